/*
 * Runs one foreground payment attempt at a time, plus detached attempts that keep polling for a
 * final result after their UI closes or after being rebuilt from the pending store. Network and
 * store work goes through execute, which runs it on worker and posts the reply to main, where a
 * resultVersion check drops stale replies. Create saves a pending record before and after the
 * server call. Query then polls until the order is final, and a PAID query or orderConfirmed
 * removes the record. Every public action looks its attempt up through current, which first ends
 * attempts from an older auth generation. Observers are notified after each state change.
 */
package com.talrivan.sdk.payment

import android.app.Activity
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.LogoutReason
import com.talrivan.sdk.api.PayRequest
import com.talrivan.sdk.api.PayResult
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.auth.AuthCoordinator
import com.talrivan.sdk.network.ApiClient
import com.talrivan.sdk.network.ApiException
import com.talrivan.sdk.network.PaymentApi
import com.talrivan.sdk.network.PaymentOrder
import com.talrivan.sdk.network.PaymentStatus
import java.util.UUID
import java.util.concurrent.Executor

/** 支付状态机：网络与存储操作在 worker 执行，结果回到主线程提交。 */
internal class PaymentCoordinator(
    private val auth: AuthCoordinator,
    private val client: ApiClient,
    private val worker: Executor,
    private val main: Executor,
    private val pendingStore: PendingPaymentStore = PendingPaymentStore.Memory(),
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val schedule: (Long, () -> Unit) -> Unit,
) {
    // The attempt shown to the user; begin refuses a new one while this is set.
    var active: Attempt? = null
        private set
    // Attempts with no UI that still poll, keyed by Attempt.id; stopPolling always removes an
    // entry from here.
    private val detached = linkedMapOf<String, Attempt>()
    private val api = PaymentApi(client)
    // A linked set, so a lambda registered twice is notified once, in registration order.
    private val observers = linkedSetOf<() -> Unit>()
    // Auth generation whose pending records were already requested; -1 means none. resumePending
    // therefore loads once per generation unless loading failed.
    private var recoveryGeneration = -1L
    // Called on main for each PAID query reply, before the host callback; orderConfirmed does not
    // call it.
    var onPaymentSucceeded: (PaymentOrder, PayRequest) -> Unit = { _, _ -> }
    var onRecoveryError: (Throwable) -> Unit = {}

    fun observe(observer: () -> Unit) { observers += observer }
    fun removeObserver(observer: () -> Unit) { observers -= observer }
    // Iterates a copy, so an observer may add or remove observers while being notified.
    private fun changed() { observers.toList().forEach { it() } }

    // Returns the new attempt id, or null after reporting to callback. The in-progress check runs
    // first, so a logged-out user with an active attempt gets PAYMENT_IN_PROGRESS rather than
    // NOT_LOGGED_IN.
    fun begin(hostId: String, request: PayRequest, callback: Callback<PayResult>): String? {
        if (active != null || detached.values.any { it.openId == auth.currentSession()?.loginResult?.userInfo?.userId && it.request.gameOrderId == request.gameOrderId }) {
            callback.onFailure(SdkError(SdkError.Code.PAYMENT_IN_PROGRESS, "支付正在进行中")); return null
        }
        val session = auth.currentSession() ?: run { callback.onFailure(SdkError(SdkError.Code.NOT_LOGGED_IN, "请先登录")); return null }
        // The attempt captures generation, token and user id, so a later session change shows up
        // as a generation mismatch.
        return Attempt(request, auth.generation, session.sessionToken, session.loginResult.userInfo.userId, hostId, callback)
            .also { active = it }.id
    }

    // Drops detached attempts from an older generation without any callback. It ends the active
    // one with SESSION_CHANGED, and end then stops its polling because the generations differ.
    fun sessionChanged() {
        detached.values.filter { it.generation != auth.generation }.forEach { stopPolling(it); detached.remove(it.id) }
        active?.takeIf { it.generation != auth.generation }?.let {
            end(it, SdkError(SdkError.Code.SESSION_CHANGED, "账号状态已变化"))
        }
    }

    // Loads persisted pending payments for the logged-in user on worker, then rebuilds them on
    // main as detached polling attempts.
    fun resumePending() {
        val session = auth.currentSession() ?: return
        val generation = auth.generation
        if (recoveryGeneration == generation) return
        recoveryGeneration = generation
        val openId = session.loginResult.userInfo.userId
        worker.execute {
            val loaded = runCatching { pendingStore.load(openId) }
            main.execute {
                // Discards the load if the user switched or logged out meanwhile;
                // recoveryGeneration stays set for that generation.
                if (auth.generation != generation || auth.currentSession() == null) return@execute
                loaded.onFailure {
                    // Resetting lets a later resumePending call retry the load for the same
                    // generation.
                    recoveryGeneration = -1L
                    onRecoveryError(it)
                }
                loaded.getOrNull()?.forEach { item ->
                    if (active?.takeIf { it.submitted }?.let { it.openId == openId && it.request.gameOrderId == item.request.gameOrderId } == true) return@forEach
                    if (detached.values.any { it.openId == openId && it.request.gameOrderId == item.request.gameOrderId }) return@forEach
                    // Recovered attempts have no host and no callback. They are marked submitted
                    // so query and polling accept them, and they carry the saved orderId so accept
                    // matches only that order.
                    val attempt = Attempt(item.request, generation, session.sessionToken, openId, "", null).apply {
                        submitted = true; payType = item.payType
                        item.orderId?.let { order = PaymentOrder(it, request.gameOrderId, request.amountMinor, PaymentStatus.CREATED) }
                    }
                    detached[attempt.id] = attempt
                    startResultPolling(attempt.id)
                }
            }
        }
    }

    // Applies a pushed order status to every matching attempt and ignores non-final statuses. An
    // attempt matches on user, game order and amount, and also on orderId when it already has one.
    fun orderConfirmed(order: PaymentOrder) {
        if (order.status !in listOf(PaymentStatus.PAID, PaymentStatus.FAILED, PaymentStatus.CANCELLED)) return
        val openId = auth.currentSession()?.loginResult?.userInfo?.userId ?: return
        (listOfNotNull(active) + detached.values).filter {
            it.openId == openId && it.request.gameOrderId == order.gameOrderId &&
                it.request.amountMinor == order.amountMinor &&
                (it.order == null || it.order?.orderId == order.orderId)
        }.forEach { attempt ->
            attempt.resultVersion++; attempt.busy = false
            // accept cannot throw here because the filter already applied its three checks.
            accept(attempt, order); attempt.uncertain = false; attempt.createRetry = false
            attempt.page = Page.RESULT; stopPolling(attempt)
            // Only PAID fires the success callback here; FAILED and CANCELLED leave the callback
            // for close or end to report.
            if (order.status == PaymentStatus.PAID) {
                val callback = attempt.callback; attempt.callback = null
                callback?.onSuccess(order.toPayResult())
            }
        }
        // The pending record is removed even when no attempt matched.
        forgetPending(openId, order.gameOrderId)
        changed()
    }

    // Removes the persisted record on worker; a failure is reported through onRecoveryError on
    // main.
    private fun forgetPending(openId: String, gameOrderId: String) {
        worker.execute {
            runCatching { pendingStore.remove(openId, gameOrderId) }.onFailure { error ->
                main.execute { onRecoveryError(error) }
            }
        }
    }

    // Closes the active attempt only when its host is truly finishing, not when it is recreated
    // for a configuration change.
    fun hostDestroyed(activity: Activity, hostId: String) {
        active?.takeIf { hostId == it.hostId && activity.isFinishing && !activity.isChangingConfigurations }?.let { close(it.id) }
    }

    // Returns the active or detached attempt after letting sessionChanged end stale ones. It
    // returns null if that call removed the attempt, so no action runs on an attempt from an old
    // generation.
    fun current(id: String): Attempt? = active?.takeIf { it.id == id }?.also {
        auth.currentSession()
        sessionChanged()
        if (active != it && detached[id] != it) return null
    } ?: detached[id]?.also {
        auth.currentSession()
        sessionChanged()
        if (active != it && detached[id] != it) return null
    }

    // Create is allowed once, or again while createRetry is still set after a failed create. A
    // detached attempt for the same order ends this one instead.
    fun create(id: String) {
        val a = current(id) ?: return
        if (a.busy || a.submitted && !a.createRetry) return
        if (detached.values.any { it.openId == a.openId && it.request.gameOrderId == a.request.gameOrderId }) {
            end(a, SdkError(SdkError.Code.PAYMENT_IN_PROGRESS, "订单正在确认中，请稍后查询")); return
        }
        // The attempt is uncertain from here, since once the request is sent its outcome is
        // unknown until a query confirms it.
        a.submitted = true; a.uncertain = true
        a.createRetry = true
        execute(a, {
            // The record is saved before the call and again with the orderId after it, so
            // resumePending finds it even if the process dies in between.
            pendingStore.save(pendingRecord(a))
            api.create(a.token, a.openId, a.request, a.payType).also {
                pendingStore.save(pendingRecord(a).copy(orderId = it.orderId))
            }
        }) {
            // On success createRetry is cleared and an immediate query fetches the status; on
            // failure createRetry stays true so create can run again.
            it.onSuccess { o ->
                accept(a, o); a.createRetry = false; query(id)
            }.onFailure { failure(a, it) }
        }
    }

    // Returns true once per launch, for a confirmed PENDING order on the LAUNCH page; moving to
    // RESULT makes a repeated call return false.
    fun consumeLaunch(id: String): Boolean {
        val a = current(id) ?: return false
        if (a.page != Page.LAUNCH || a.busy || a.uncertain || a.order?.status != PaymentStatus.PENDING) return false
        a.page = Page.RESULT
        return true
    }

    fun retry(id: String) {
        val a = current(id) ?: return
        // Only a confirmed CREATED or PENDING order can go back to LAUNCH to open the channel
        // again.
        if (a.busy || a.uncertain || a.order?.status !in listOf(PaymentStatus.CREATED, PaymentStatus.PENDING)) return
        a.page = Page.LAUNCH; a.message = ""; changed()
    }

    fun selectPayType(id: String, payType: Int) {
        val a = current(id) ?: return
        // Pay type is fixed once the order is submitted; only 1 and 2 are accepted.
        if (!a.submitted && !a.busy && payType in 1..2) { a.payType = payType; changed() }
    }

    fun channelUnavailable(id: String) {
        val a = current(id) ?: return
        a.page = Page.RESULT
        a.uncertain = true; a.message = "当前支付渠道不可用，请安装支付应用或稍后查询订单结果"; changed()
    }

    // Resets polling bookkeeping when not polling, so the next startResultPolling begins a fresh
    // window.
    fun prepareChannelLaunch(id: String) { current(id)?.takeIf { !it.polling }?.apply { pollStarted = false; pollCount = 0 } }

    // Restarts polling for a submitted, non-PAID attempt whose status is unknown or not final;
    // clearing pollStarted lets startResultPolling run again.
    fun restartResultPolling(id: String) {
        val a = current(id) ?: return
        if (!a.busy && !a.polling && a.submitted && a.order?.status != PaymentStatus.PAID &&
            (a.uncertain || a.order?.status !in listOf(PaymentStatus.FAILED, PaymentStatus.CANCELLED))) {
            a.pollStarted = false; a.pollCount = 0; startResultPolling(id)
        }
    }

    // Opens a 120-second polling window, once per pollStarted reset. The first query runs at once
    // unless a request is in flight, in which case its reply drives advancePolling.
    fun startResultPolling(id: String) {
        val a = current(id) ?: return
        if (!a.submitted || a.pollStarted || isTerminal(a)) return
        a.pollStarted = true; a.polling = true; a.pollCount = 0
        // Invalidates any timer scheduled in an earlier window.
        a.pollVersion++
        a.pollDeadline = clock() + 120_000
        a.page = Page.RESULT; changed()
        if (!a.busy) query(a.id)
    }

    // Each timer captures a fresh pollVersion, so only the latest one runs; a busy attempt retries
    // one second later.
    private fun schedulePoll(a: Attempt, delay: Long) {
        val version = ++a.pollVersion
        // The wait is capped by the time left, e.g. delay 5000 with 3000 ms left waits 3000, and
        // the deadline check then stops polling.
        schedule(minOf(delay, (a.pollDeadline - clock()).coerceAtLeast(0))) {
            if (current(a.id) != a || !a.polling || a.pollVersion != version) return@schedule
            if (clock() >= a.pollDeadline) { stopPolling(a); changed() }
            else if (a.busy) schedulePoll(a, 1_000) else query(a.id)
        }
    }

    // Also drops the attempt from detached, so a background attempt is forgotten once polling
    // stops.
    private fun stopPolling(a: Attempt) {
        a.polling = false; a.pollVersion++; detached.remove(a.id)
    }

    // Final only when the last reply was trusted and the status is PAID, FAILED or CANCELLED.
    private fun isTerminal(a: Attempt) = !a.uncertain &&
        a.order?.status in listOf(PaymentStatus.PAID, PaymentStatus.FAILED, PaymentStatus.CANCELLED)

    // Delay index is pollCount-1. After the 1st to 5th polled queries it waits 1, 2, 2, 5 and 8
    // seconds, and after the 6th it stops; pollCount 0 also maps to 1 second.
    private fun advancePolling(a: Attempt) {
        if (!a.polling) return
        val delays = longArrayOf(1_000, 2_000, 2_000, 5_000, 8_000)
        if (!isTerminal(a) && a.pollCount < delays.size + 1 && clock() < a.pollDeadline) {
            schedulePoll(a, delays[(a.pollCount - 1).coerceAtLeast(0)])
        } else {
            stopPolling(a)
        }
    }

    private fun pendingRecord(a: Attempt) =
        PendingPayment(a.openId, a.request, a.payType, a.order?.orderId)

    // Skipped while busy, before submit, after PAID, or for a confirmed FAILED or CANCELLED order
    // outside polling.
    fun query(id: String) {
        val a = current(id) ?: return
        if (a.busy || !a.submitted || a.order?.status == PaymentStatus.PAID) return
        if (!a.polling && !a.uncertain && a.order?.status in listOf(PaymentStatus.FAILED, PaymentStatus.CANCELLED)) return
        // A query started during polling is counted at launch, and one that only finishes during
        // polling is counted on return, so each query counts once.
        val countedByPolling = a.polling
        if (countedByPolling) a.pollCount++
        a.uncertain = true
        execute(a, {
            api.query(a.token, a.openId, a.request.gameOrderId, a.request, a.order?.orderId, a.payType)
        }) {
            if (a.polling && !countedByPolling) a.pollCount++
            it.onSuccess { order ->
                accept(a, order); a.uncertain = false; a.createRetry = false
                // From CONFIRM, a PENDING order goes to LAUNCH so consumeLaunch can open the
                // channel; every other case shows RESULT.
                a.page = if (a.page == Page.CONFIRM && order.status == PaymentStatus.PENDING) Page.LAUNCH else Page.RESULT
                a.message = ""
                if (isTerminal(a)) {
                    forgetPending(a.openId, order.gameOrderId)
                }
                // Runs before the callbacks, so polling has already stopped for a final order when
                // host code runs.
                advancePolling(a)
                if (order.status == PaymentStatus.PAID) {
                    // The callback is cleared first so it fires once, after onPaymentSucceeded and
                    // observers.
                    val callback = a.callback; a.callback = null
                    onPaymentSucceeded(order, a.request)
                    changed()
                    callback?.onSuccess(order.toPayResult())
                } else changed()
            }.onFailure { failure(a, it) }
        }
    }

    // Throws INVALID_RESPONSE for a different game order, amount or known orderId. Otherwise it
    // stores the order, keeping data, channelKey, channelSubKey and referer from the order stored
    // first.
    private fun accept(a: Attempt, order: PaymentOrder) {
        if (a.request.gameOrderId != order.gameOrderId ||
            a.request.amountMinor != order.amountMinor ||
            a.order != null && a.order?.orderId != order.orderId
        ) throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "支付订单不一致"))
        val current = a.order
        a.order = if (current == null) order else order.copy(
            data = current.data,
            channelKey = current.channelKey,
            channelSubKey = current.channelSubKey,
            referer = current.referer
        )
    }

    // Runs action on worker and done on main. The resultVersion taken here lets orderConfirmed or
    // a newer execute cancel this reply, and a generation change fails the action before it runs.
    private fun execute(a: Attempt, action: () -> PaymentOrder, done: (Result<PaymentOrder>) -> Unit) {
        val version = ++a.resultVersion; a.busy = true; a.message = ""; changed()
        worker.execute {
            val result = runCatching {
                if (a.generation != auth.generation) {
                    throw ApiException(SdkError(SdkError.Code.SESSION_CHANGED, "账号状态已变化"))
                }
                action().also {
                    // The same consistency checks as accept, run on worker before the reply is
                    // posted.
                    if (a.request.gameOrderId != it.gameOrderId ||
                        a.request.amountMinor != it.amountMinor ||
                        a.order != null && a.order?.orderId != it.orderId) {
                        throw ApiException(SdkError(SdkError.Code.INVALID_RESPONSE, "支付订单不一致"))
                    }
                }
            }
            main.execute {
                // Drops the reply if the attempt is gone or a newer request superseded it; busy is
                // then left as that newer request set it.
                if (current(a.id) != a || a.resultVersion != version) return@execute
                a.busy = false
                // An expired session logs out and skips done.
                result.exceptionOrNull()?.let { AuthCoordinator.errorOf(it) }?.let { error ->
                    if (error.code == SdkError.Code.SESSION_EXPIRED) return@execute auth.logout(null, LogoutReason.SESSION_EXPIRED)
                }
                done(result)
            }
        }
    }

    // Any failure leaves the outcome unknown and shows RESULT with the error message;
    // advancePolling then schedules the next poll or stops.
    private fun failure(a: Attempt, throwable: Throwable) {
        a.uncertain = true; a.page = Page.RESULT
        a.message = AuthCoordinator.errorOf(throwable).message
        advancePolling(a); changed()
    }

    // Never submitted maps to CANCELLED, unknown or in flight to PAYMENT_PENDING, and confirmed
    // FAILED or CANCELLED to those codes. Anything else, such as CREATED or PENDING, maps to
    // PAYMENT_PENDING.
    fun close(id: String) {
        val a = active ?: return
        if (a.id != id) return
        val code = when {
            !a.submitted -> SdkError.Code.CANCELLED
            a.uncertain || a.busy -> SdkError.Code.PAYMENT_PENDING
            a.order?.status == PaymentStatus.FAILED -> SdkError.Code.PAYMENT_FAILED
            a.order?.status == PaymentStatus.CANCELLED -> SdkError.Code.CANCELLED
            else -> SdkError.Code.PAYMENT_PENDING
        }
        end(a, SdkError(code, when (code) {
            SdkError.Code.CANCELLED -> "已取消支付"; SdkError.Code.PAYMENT_FAILED -> "支付失败"
            else -> "支付结果待确认，请查询订单"
        }))
    }

    // A submitted, non-final attempt of the current session moves to detached and keeps polling.
    // It is dropped if polling cannot start or has already ended; anything else stops polling.
    private fun end(a: Attempt, error: SdkError) {
        if (active != a) return
        val callback = a.callback; a.callback = null
        active = null
        if (a.submitted && !isTerminal(a) && a.generation == auth.generation && auth.currentSession() != null) {
            detached[a.id] = a
            if (!a.pollStarted) startResultPolling(a.id)
            if (!a.polling) detached.remove(a.id)
        } else stopPolling(a)
        // Observers see active cleared before the callback receives the error.
        changed(); callback?.onFailure(error)
    }

    // Holds one attempt's state; generation, token and openId are captured at creation and never
    // change.
    class Attempt(val request: PayRequest, val generation: Long, val token: String, val openId: String, val hostId: String, var callback: Callback<PayResult>?) {
        val id = UUID.randomUUID().toString(); var page = Page.CONFIRM; var payType = 2
        var submitted = false; var createRetry = false; var busy = false; var uncertain = false; var resultVersion = 0L
        /**
         * pollDeadline is in clock milliseconds; pollVersion and resultVersion only grow, which
         * invalidates older timers and replies.
         */
        var polling = false; var pollStarted = false; var pollVersion = 0L; var pollCount = 0; var pollDeadline = 0L; var order: PaymentOrder? = null; var message = ""
    }

    // CONFIRM before create, LAUNCH when the channel should open, RESULT while waiting for or
    // showing an outcome.
    enum class Page { CONFIRM, LAUNCH, RESULT }
}
