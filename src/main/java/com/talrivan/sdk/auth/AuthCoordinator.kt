/*
 * Drives the SDK's sign-in state machine: it restores a saved session or saved credentials, runs
 * password, phone and registration logins, refreshes the game token, and handles the real-name
 * check, logout and cancel. Blocking backend and store calls run on `worker` or `storeWorker`, and
 * their results come back through `main`, where all fields are mutated. Each transition that
 * supersedes in-flight work bumps `generation`, and each async step captures the value it started
 * with, so it drops its result once a newer transition has happened. `onChanged` is fired after
 * every visible change, and the host `listener` gets login, failure, logout and cancel events.
 */
package com.talrivan.sdk.auth

import com.talrivan.sdk.api.AuthState
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.LoginResult
import com.talrivan.sdk.api.LogoutReason
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.api.SdkListener
import com.talrivan.sdk.api.UserInfo
import com.talrivan.sdk.network.ApiException
import com.talrivan.sdk.storage.SessionStore
import java.net.SocketTimeoutException
import java.util.concurrent.Executor

/**
 * Callers are expected to invoke the public methods on the thread behind `main`, since the
 * non-volatile fields are only written there or before work is dispatched.
 */
internal class AuthCoordinator(
    private val backend: AuthBackend,
    private val store: SessionStore,
    private val worker: Executor,
    private val main: Executor,
    var listener: SdkListener,
    private val storeWorker: Executor = worker,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    @Volatile
    var state = AuthState.UNINITIALIZED
        private set
    var message = ""; private set
    // Set while an auth action or a two-step registration is in flight, so that `submit`,
    // `restore` and `refreshGameToken` return early.
    private var busy = false
    var lastLogin: LoginRecord? = null; private set
    var registeredAccount: String? = null; private set
    @Volatile
    var session: Session? = null
        private set
    // The saved token that `restore` can retry; it is set only when the backend supports restore.
    private var recoveryToken: String? = null
    private var recoverySession: SavedSession? = null
    // The saved account and password that are replayed through `backend.login` when the backend
    // cannot restore by token.
    private var recoveryCredentials: SavedSession? = null

    var pendingRegistration: PendingRegistration? = null
        private set
    /** Incremented before every transition that invalidates an in-flight auth action. */
    @Volatile
    var generation = 0L
        private set

    var onChanged: () -> Unit = {}
    var onRegistrationSucceeded: () -> Unit = {}
    /** Called only when an authentication transaction is still current. */
    var onAuthenticationSucceeded: (Session, Long) -> Unit = { _, _ -> }

    // `busy` stays set from here until the load finishes on `main`. If the generation moved on in
    // the meantime, the loaded data is discarded and only `done` and `onChanged` run.
    fun initialize(done: () -> Unit) {
        busy = true
        val requestGeneration = generation
        storeWorker.execute {
            val saved = try {
                store.load()
            } catch (e: Exception) {
                null
            }
            // A failure to load the login record is treated like having no record, so a corrupt
            // record never blocks initialization.
            val record = runCatching { store.loadLogin() }.getOrNull()
            main.execute {
                if (requestGeneration != generation) {
                    done()
                    onChanged()
                    return@execute
                }
                // The stored record is kept only when it belongs to the saved session's account.
                // For example, with saved account "a" and record account "b", `lastLogin` becomes
                // `LoginRecord("a")`.
                lastLogin = if (saved == null || saved.account.isBlank() || record?.account == saved.account) {
                    record
                } else {
                    LoginRecord(saved.account)
                }
                state = AuthState.SIGNED_OUT
                busy = false
                // A token is only worth restoring if it has not expired. An expiry of 0 counts as
                // "no expiry" only when `openId` and `account` are both present.
                recoveryToken = saved?.takeIf {
                    backend.supportsRestore && it.token.isNotBlank() &&
                        (it.expiresAtMillis > clock() ||
                            (it.expiresAtMillis == 0L && it.openId.isNotBlank() && it.account.isNotBlank()))
                }?.token
                recoverySession = saved?.takeIf { recoveryToken != null }
                recoveryCredentials = saved?.takeIf { !backend.supportsRestore && it.hasPasswordCredentials }
                // A saved session that is neither restorable nor replayable is wiped, so the next
                // start does not load it again.
                if (saved != null && recoveryToken == null && recoveryCredentials == null) {
                    storeWorker.execute { runCatching { store.clear() } }
                }
                if (recoveryToken != null || recoveryCredentials != null) state = AuthState.RESTORING
                done()
                onChanged()
            }
        }
    }

    val isBusy: Boolean get() = busy

    fun clearMessage() {
        message = ""
        onChanged()
    }

    // A retry is only offered for token restore, and only while no session is active.
    fun canRetryRestore(): Boolean = recoveryToken != null && session == null

    fun restore() {
        // The credential replay takes precedence over the token path, and `restore` returns here
        // even when busy, so the token path is never tried while credentials exist.
        recoveryCredentials?.let { saved ->
            if (!busy) {
                authenticate(AuthState.RESTORING, credentialsToSave = saved) {
                    backend.login(saved.account, saved.password)
                }
            }
            return
        }
        val token = recoveryToken ?: return
        if (busy) return
        authenticate(AuthState.RESTORING) {
            // If `recoverySession` is missing, the token is sent with expiry 0 and no account.
            backend.restore(recoverySession ?: SavedSession(token, 0))
        }
    }

    fun submit(
        account: String,
        password: String,
        register: Boolean = false,
        onRegistered: ((() -> Unit) -> Unit)? = null,
    ) {
        if (busy) return
        if (!InputValidator.isAccountValid(account) || !InputValidator.isPasswordValid(password)) {
            message = "账号或密码格式不正确"
            onChanged()
            return
        }
        // This is the two-step flow. The account is registered first, and the host gets a
        // continuation to call once it has dealt with the receipt. `busy` stays true until
        // `continueRegistration` or a failure clears it.
        if (register && registeredAccount != account && onRegistered != null) {
            val pending = PendingRegistration(account, password)
            pendingRegistration = pending
            busy = true
            state = AuthState.AUTHENTICATING
            message = "正在注册"
            // The generation is bumped here by hand because this path does not go through
            // `authenticate`.
            generation += 1
            val requestGeneration = generation
            onChanged()
            worker.execute {
                val result = runCatching { backend.register(account, password) }
                main.execute {
                    // A successful registration is reported even if this request was superseded.
                    if (result.isSuccess) onRegistrationSucceeded()

                    if (requestGeneration != generation) return@execute

                    result.onSuccess {
                        registeredAccount = account
                        rememberRegistration(account, password)
                        pending.ready = true
                        message = "注册成功，正在保存账号密码"
                        onChanged()
                        // The host decides when to proceed. `continueRegistration` checks that
                        // `pending` is still the current registration before logging in.
                        onRegistered { continueRegistration(pending) }
                    }.onFailure {
                        pendingRegistration = null
                        busy = false
                        state = AuthState.SIGNED_OUT
                        message = errorOf(it).message
                        onChanged()
                    }
                }
            }
            return
        }
        // Without an `onRegistered` handler, registration and login run as one `authenticate`
        // action. A registration failure then fails the whole login.
        val registerRequest = register && registeredAccount != account
        // This equals the value that `authenticate` is about to assign with `++generation`. That
        // lets the registration callback below check that this login is still current.
        val nextGeneration = generation + 1
        authenticate(AuthState.AUTHENTICATING,
            credentialsToSave = SavedSession("", 0, account, password),
            loginRecord = LoginRecord(account, password = password)) {
            if (registerRequest) {
                backend.register(account, password)
                main.execute {
                    onRegistrationSucceeded()
                    if (nextGeneration == generation) {
                        registeredAccount = account
                        rememberRegistration(account, password)
                    }
                }
            }
            backend.login(account, password)
        }
    }

    private fun rememberRegistration(account: String, password: String) {
        // The record stays in memory even when persisting it fails; a failed save clears the stored one.
        val record = LoginRecord(account, password = password)
        lastLogin = record
        storeWorker.execute {
            runCatching { store.saveLogin(record) }.onFailure {
                runCatching { store.clearLogin() }
            }
        }
    }

    // The `action` supplies the session. Phone logins never keep password credentials, so
    // `clearSavedCredentials` is set.
    fun submitPhone(phone: String = "", action: () -> Session) {
        if (busy) return
        authenticate(AuthState.AUTHENTICATING,
            clearSavedCredentials = true,
            loginRecord = LoginRecord("", phone, true)) {
            action().also { session ->
                if (session.phoneRegistration) {
                    main.execute { onRegistrationSucceeded() }
                }
            }
        }
    }

    fun forgetRememberedPassword(account: String) {
        // Only a matching record that still holds a password is changed. The in-memory copy is
        // updated immediately, and the stored copy is updated later.
        lastLogin?.takeIf { it.account == account && it.password.isNotEmpty() }?.let { record ->
            lastLogin = record.copy(password = "")
            storeWorker.execute {
                runCatching {
                    // The record is reloaded from the store because it may have changed since
                    // `lastLogin` was read. It is rewritten only if it is still for the same
                    // account.
                    val current = store.loadLogin()
                    if (current?.account == account) store.saveLogin(current.copy(password = ""))
                }.onFailure { runCatching { store.clearLogin() } }
            }
        }
    }

    // Drops every recovery path, both in memory and in the store, so the next start shows a plain
    // sign-in.
    fun clearSavedPassword() {
        lastLogin?.let { forgetRememberedPassword(it.account) }
        recoveryCredentials = null
        recoveryToken = null
        recoverySession = null
        storeWorker.execute { runCatching { store.clear() } }
    }

    // The game token is reissued on top of the current session, and the session token and expiry
    // are kept. Because this goes through `authenticate`, a success puts the state back into
    // `REAL_NAME_CHECKING`.
    fun refreshGameToken() {
        val source = session ?: return
        if (busy) return
        authenticate(AuthState.AUTHENTICATING) {
            Session(backend.gameToken(source), source.sessionToken, source.sessionExpiresAtMillis,
                source.phoneRegistration)
        }
    }

    private fun authenticate(
        next: AuthState,
        credentialsToSave: SavedSession? = null,
        clearSavedCredentials: Boolean = false,
        loginRecord: LoginRecord? = null,
        action: () -> Session,
    ) {
        // Kept so that a failed refresh can return to the previous session and state instead of
        // signing the user out.
        val previousSession = session
        val previousState = state
        busy = true
        state = next
        message = if (next == AuthState.RESTORING) "正在自动登录" else "正在登录"
        val requestGeneration = ++generation
        onChanged()
        worker.execute {
            // An action that was superseded before the worker picked it up never calls the
            // backend.
            if (requestGeneration != generation) return@execute
            val outcome = runCatching {
                action().also { result ->
                    val userValid = result.loginResult.userInfo.userId.isNotBlank() &&
                        result.loginResult.userInfo.account.isNotBlank()
                    // A session is rejected if it has a blank session token, a blank user id or
                    // account, or either expiry already in the past. An expiry of 0 is accepted as
                    // "no expiry".
                    if (result.sessionToken.isBlank() || !userValid ||
                        (result.sessionExpiresAtMillis != 0L && result.sessionExpiresAtMillis <= clock()) ||
                        (result.loginResult.expiresAtMillis != 0L &&
                            result.loginResult.expiresAtMillis <= clock())) {
                        throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "登录响应无效"))
                    }
                    // This is posted before the persistence step below. It can therefore run even
                    // when the save then turns the outcome into a failure.
                    main.execute {
                        if (requestGeneration == generation) {
                            onAuthenticationSucceeded(result, requestGeneration)
                        }
                    }
                }
            }

            storeWorker.execute {
                // Credential persistence belongs to this same operation; a failed save fails the login.
                val stored = outcome.mapCatching {
                    // With token restore, only the session token and identity are stored. Without
                    // it, the caller's `credentialsToSave` are stored, and they may include the
                    // password.
                    if (requestGeneration == generation && backend.supportsRestore) {
                        try {
                            store.save(SavedSession(it.sessionToken, it.sessionExpiresAtMillis,
                                it.loginResult.userInfo.account,
                                openId = it.loginResult.userInfo.userId))
                        } catch (e: Exception) {
                            throw ApiException(SdkError(SdkError.Code.STORAGE_ERROR, "无法保存登录状态"))
                        }
                    } else if (requestGeneration == generation && !backend.supportsRestore &&
                        credentialsToSave != null) {
                        try {
                            store.save(credentialsToSave)
                        } catch (e: Exception) {
                            throw ApiException(SdkError(SdkError.Code.STORAGE_ERROR, "无法保存登录状态"))
                        }
                    }
                    if (requestGeneration == generation && clearSavedCredentials && !backend.supportsRestore) {
                        // Logins that must not keep password credentials remove the saved ones.
                        store.clear()
                    }
                    // The login record is stored under the account the server returned, not the
                    // one that was typed. Failing to save it does not fail the login.
                    if (requestGeneration == generation && loginRecord != null) {
                        runCatching {
                            store.saveLogin(loginRecord.copy(account = it.loginResult.userInfo.account))
                        }.onFailure { runCatching { store.clearLogin() } }
                    }
                    it
                }

                main.execute {
                    if (requestGeneration != generation) return@execute
                    busy = false
                    stored.onSuccess { result ->
                        session = result
                        loginRecord?.let {
                            lastLogin = it.copy(account = result.loginResult.userInfo.account)
                        }
                        // A successful login replaces every recovery path. Token fields are kept
                        // only when the backend can restore.
                        recoveryToken = result.sessionToken.takeIf { backend.supportsRestore }
                        recoverySession = result.takeIf { backend.supportsRestore }?.let {
                            SavedSession(it.sessionToken, it.sessionExpiresAtMillis,
                                it.loginResult.userInfo.account, openId = it.loginResult.userInfo.userId)
                        }
                        recoveryCredentials = null
                        registeredAccount = null
                        pendingRegistration = null
                        // Success does not mean signed in. The host must follow with
                        // `completeRealNameVerification` or `requireRealName`.
                        state = AuthState.REAL_NAME_CHECKING
                        message = "正在检查实名认证状态"
                        onChanged()
                    }.onFailure {
                        val error = errorOf(it)
                        val expired = error.code == SdkError.Code.SESSION_EXPIRED
                        // Only `SESSION_EXPIRED` discards the previous session. Any other failure
                        // keeps the session they had, as happens when a game-token refresh fails,
                        // and a session still awaiting the real-name check keeps awaiting it.
                        session = if (expired) null else previousSession
                        state = if (session == null) AuthState.SIGNED_OUT
                        else if (previousState == AuthState.REAL_NAME_CHECKING ||
                            previousState == AuthState.REAL_NAME_REQUIRED) previousState
                        else AuthState.SIGNED_IN
                        // A failed credential replay clears the saved credentials, so a later
                        // start does not retry the same failing login.
                        if (expired || (next == AuthState.RESTORING && recoveryCredentials != null)) {
                            recoveryToken = null
                            recoverySession = null
                            recoveryCredentials = null
                            storeWorker.execute { runCatching { store.clear() } }
                        }
                        message = if (next == AuthState.RESTORING) {
                            ""
                        } else if (registeredAccount != null) "注册成功，登录失败，请重试登录"
                        else error.message
                        onChanged()
                        // The generation is checked again because `onChanged` may have started a
                        // new transition synchronously.
                        if (requestGeneration == generation && expired && previousSession != null) {
                            listener.onLogout(LogoutReason.SESSION_EXPIRED)
                        }
                        if (requestGeneration == generation) {
                            listener.onLoginFailure(error)
                        }
                    }
                }
            }
        }
    }

    // Abandons any restore path so the user can type a password instead. The generation bump makes
    // an in-flight restore drop its result.
    fun choosePassword() {
        if (
            state == AuthState.RESTORING ||
            canRetryRestore() ||
            recoveryCredentials != null
        ) {
            generation += 1
            busy = false
            state = AuthState.SIGNED_OUT
            recoveryToken = null
            recoverySession = null
            recoveryCredentials = null
            storeWorker.execute { runCatching { store.clear() } }
            message = ""
            onChanged()
        }
    }

    // All in-memory state is cleared before the store is cleared. The callback therefore reports
    // only the store clear, on `main`, while `onLogout` fires only if a session existed.
    fun logout(callback: Callback<Void>?, reason: LogoutReason = LogoutReason.USER_REQUEST) {
        val hadSession = session != null
        generation += 1
        busy = false
        session = null
        recoveryToken = null
        recoverySession = null
        recoveryCredentials = null
        registeredAccount = null
        pendingRegistration = null
        state = AuthState.SIGNED_OUT
        message = "已退出登录"
        storeWorker.execute {
            val result = runCatching { store.clear() }
            main.execute {
                result.onSuccess { callback?.onSuccess(null) }
                    .onFailure {
                        callback?.onFailure(SdkError(SdkError.Code.STORAGE_ERROR, "无法清除登录记录"))
                    }
            }
        }
        onChanged()
        if (hadSession) listener.onLogout(reason)
    }

    // This only applies after a login that succeeded and is waiting on the real-name check.
    fun requireRealName(message: String = "请完成实名认证后进入游戏") {
        if (state != AuthState.REAL_NAME_CHECKING && state != AuthState.REAL_NAME_REQUIRED) return
        state = AuthState.REAL_NAME_REQUIRED
        this.message = message
        onChanged()
    }

    fun completeRealNameVerification() {
        val active = session ?: return
        if (state != AuthState.REAL_NAME_CHECKING && state != AuthState.REAL_NAME_REQUIRED) return
        state = AuthState.SIGNED_IN
        message = "登录成功"
        onChanged()
        // onChanged may have changed the state synchronously.
        if (state == AuthState.SIGNED_IN) listener.onLoginSuccess(active.loginResult)
    }

    // Because this goes through `currentSession`, it can log the user out as a side effect when
    // the session has expired.
    fun isGameLoggedIn(): Boolean = state == AuthState.SIGNED_IN && currentSession() != null

    // An expired session (a non-zero expiry that is not after `clock()`) triggers `logout` with
    // `SESSION_EXPIRED`, and null is returned.
    fun currentSession(): Session? {
        val active = session ?: return null
        if (active.sessionExpiresAtMillis != 0L && active.sessionExpiresAtMillis <= clock()) {
            logout(null, LogoutReason.SESSION_EXPIRED)
            return null
        }
        return active
    }

    // This is a no-op once the user is signed in. Otherwise it wipes all auth state and the stored
    // session, and it tells the host only when `notifyHost` is set.
    fun cancel(notifyHost: Boolean = false) {
        if (state == AuthState.SIGNED_IN) return
        generation += 1
        busy = false
        message = ""
        state = AuthState.SIGNED_OUT
        registeredAccount = null
        pendingRegistration = null
        session = null
        recoveryToken = null
        recoverySession = null
        recoveryCredentials = null
        storeWorker.execute { runCatching { store.clear() } }
        onChanged()
        if (notifyHost) listener.onLoginCancelled()
    }

    // Swaps in new user info and keeps every token and expiry. This neither persists the change
    // nor calls `onChanged`.
    fun updateUser(user: UserInfo) {
        val active = session ?: return
        session = Session(LoginResult(user, active.loginResult.token,
            active.loginResult.expiresAtMillis), active.sessionToken, active.sessionExpiresAtMillis,
            active.phoneRegistration)
    }

    fun continueRegistration(expected: PendingRegistration) {
        // The match is by reference, so a continuation from an older registration does nothing.
        // `busy` is cleared first so that `submit`'s busy guard lets the login through.
        if (pendingRegistration != expected || !expected.ready || !busy) return
        pendingRegistration = null
        busy = false
        // With `register` false, this resubmits as a plain password login, which saves credentials
        // and the login record.
        submit(expected.account, expected.password, false, null)
    }

    // If the receipt was saved, login continues. Otherwise the registration stays pending with
    // `busy` set, and `manualSave` is raised so the host can prompt the user.
    fun registrationReceiptSaved(pending: PendingRegistration, saved: Boolean) {
        if (pendingRegistration != pending) return
        pending.saving = false
        if (saved) {
            continueRegistration(pending)
        } else {
            pending.manualSave = true
            message = "截图保存失败，请手动保存"
            onChanged()
        }
    }

    // Plain class identity is used as the token that ties host callbacks to one registration
    // attempt.
    internal class PendingRegistration(
        val account: String,
        val password: String,
    ) {
        var saving = false
        var ready = false
        var manualSave = false
    }

    companion object {
        /**
         * Backend errors keep their own code and message, and socket timeouts map to `TIMEOUT`.
         * Everything else, including storage and parsing exceptions, is reported as
         * `NETWORK_ERROR`.
         */
        fun errorOf(error: Throwable): SdkError =
            if (error is ApiException) error.error
            else if (error is SocketTimeoutException) {
                SdkError(SdkError.Code.TIMEOUT, "请求超时，请重试")
            } else {
                SdkError(SdkError.Code.NETWORK_ERROR, "请求失败，请重试")
            }
    }
}
