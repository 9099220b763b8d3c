/*
 * Drives LXGameSDK's payment, order query, role report and conversion paths through the pay panel
 * against the backend from SdkTestSupport, then reads back orders, role reports and log lines.
 * Most tests sign a new user in and start a payment. order() then finds that payment's backend
 * order by the user's openId and the game order id, and the test sets its status to decide what
 * the next query reads. Outcome records the single callback an SDK call makes. idleSlowlyUntil
 * advances the main looper's clock for the polling timers. Calls into the conversion library and
 * the payment SDK are observed through ShadowLog tags.
 */
package com.talrivan.sdk.payment

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.talrivan.sdk.LXGameSDK
import com.talrivan.sdk.SdkTestSupport
import com.talrivan.sdk.api.Callback
import com.talrivan.sdk.api.PayRequest
import com.talrivan.sdk.api.PayResult
import com.talrivan.sdk.api.RoleEvent
import com.talrivan.sdk.api.RoleInfo
import com.talrivan.sdk.api.RoleReportResult
import com.talrivan.sdk.api.SdkError
import com.talrivan.sdk.third.ByteDanceConfig
import com.talrivan.sdk.third.ThirdSdkDelegate
import com.talrivan.sdk.third.ThirdSdkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdkbackend.SdkBackend
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest : SdkTestSupport() {
    @Test
    fun payWithAlipayLoadsTheOrderPageAndReportsThePaidOrder() {
        signIn()
        val paid = Outcome<PayResult>()
        LXGameSDK.pay(activity, request("g-pay"), paid)
        idleUntil { hasText("确认支付") }
        assertTrue(hasText("月卡") && hasText("一区") && hasText("¥30.00"))
        click("支付宝")
        click("确认支付")
        idleUntil { webView() != null }
        val order = order("g-pay")
        assertEquals(1, order.payType)
        // The panel loads the backend's H5 page for the order it just created, so the order id in
        // the URL ties the page to that order.
        assertEquals(backend.baseUrl() + "/h5/pay?order=" + order.orderId, shadowOf(webView()).lastLoadedUrl)

        // Status 2 on the backend order is what the query started by the next click reads as PAID.
        order.status = 2
        click("返回并查询支付结果")
        idleUntil { paid.done }
        assertEquals("PAID", paid.value?.status)
        assertEquals(order.orderId, paid.value?.orderId)
        assertTrue(hasText("支付成功"))
        // The trailing 30 is the request's 3000 minor units as whole yuan, the same amount the
        // panel shows as ¥30.00.
        assertEquals(listOf("purchase game 月卡 p-1 1 alipay CNY true 30"), conversions().filter { it.startsWith("purchase") })
    }

    @Test
    fun anOutsideLinkOpensThePayApp() {
        signIn()
        // In "link" mode the created order answers with an outside URL, which the SDK opens as an
        // ACTION_VIEW intent instead of a WebView; the finally resets the mode so it does not
        // outlast this test.
        backend.launch = "link"
        try {
            LXGameSDK.pay(activity, request("g-wx"), Outcome())
            idleUntil { hasText("确认支付") }
            click("微信支付")
            click("确认支付")
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("weixin://wxpay/bizpayurl?pr=" + order("g-wx").orderId, intent.dataString)
        } finally {
            backend.launch = "h5"
        }
    }

    @Test
    fun theAppModeGoesThroughTheTengtrenSdkAndThenPolls() {
        signIn()
        backend.launch = "app"
        try {
            LXGameSDK.pay(activity, request("g-app"), Outcome())
            idleUntil { hasText("确认支付") }
            click("确认支付")
            // The Tengtren stand-in takes no money and reports back, so the panel polls the order.
            idleSlowlyUntil { hasText("暂未确认支付结果，请稍后查询") }
            // Exactly one call reached the payment SDK, logged with the order id and pay type 1.
            assertEquals(listOf("toPay order=${order("g-app").orderId} type=1"), ShadowLog.getLogsForTag("PayApi").map { it.msg })
        } finally {
            backend.launch = "h5"
        }
    }

    @Test
    fun wrongPaymentInputIsRefusedBeforeAnyRequest() {
        // Each attempt waits for its callback and records its error code, or null on success.
        val refused = mutableListOf<SdkError.Code?>()
        fun pay(request: PayRequest) {
            val outcome = Outcome<PayResult>()
            LXGameSDK.pay(activity, request, outcome)
            idleUntil { outcome.done }
            refused += outcome.error?.code
        }
        // The first attempt is made before sign-in, so it gets NOT_LOGGED_IN.
        pay(request("g-in"))
        signIn()
        pay(request("g-in", productId = " "))
        pay(request("g-in", currency = "USD"))
        // This leaves a panel open and unconfirmed, so the next attempt meets an attempt already
        // in progress.
        LXGameSDK.pay(activity, request("g-in"), Outcome())
        idleUntil { hasText("确认支付") }
        pay(request("g-in-2"))
        assertEquals(listOf(SdkError.Code.NOT_LOGGED_IN, SdkError.Code.INVALID_ARGUMENT,
            SdkError.Code.INVALID_ARGUMENT, SdkError.Code.PAYMENT_IN_PROGRESS), refused)
        // No order exists for the user, so neither the refused attempts nor the open, unconfirmed
        // panel created one.
        assertTrue(backend.orders().values.none { it.openId == openId() })
    }

    @Test
    fun queryPayOrderAnswersTheOrderAndRefusesBlankOrUnknownIds() {
        signIn()
        LXGameSDK.pay(activity, request("g-query"), Outcome())
        idleUntil { hasText("确认支付") }
        click("确认支付")
        idleUntil { webView() != null }
        val order = order("g-query")
        assertEquals("PENDING", query("g-query").value?.status)
        order.status = 2
        val paid = query("g-query").value
        assertEquals(listOf("g-query", "PAID", order.orderId), listOf(paid?.gameOrderId, paid?.status, paid?.orderId))
        // A blank id is refused as INVALID_ARGUMENT, while an id the backend has no order for
        // comes back as BUSINESS_ERROR.
        assertEquals(SdkError.Code.INVALID_ARGUMENT, query(" ").error?.code)
        assertEquals(SdkError.Code.BUSINESS_ERROR, query("g-unknown").error?.code)
    }

    @Test
    fun reportRoleSendsEachEventAndCreateRoleReachesConversion() {
        signIn()
        val role = RoleInfo("r-1", "勇者", "s-1", "一区", 1)
        assertTrue(report(RoleEvent.CREATE_ROLE, role).value!!.requestId.isNotBlank())
        report(RoleEvent.ENTER_GAME, role)
        report(RoleEvent.LEVEL_UP, role.copy(level = 2))
        // Level 0 is refused, and the backend holds three reports, so the refused report was not
        // sent.
        assertEquals(SdkError.Code.INVALID_ARGUMENT, report(RoleEvent.LEVEL_UP, role.copy(level = 0)).error?.code)
        val reports = backend.roleReports().filter { it.getString("openId") == openId() }
        assertEquals(listOf("CREATE_ROLE:1", "ENTER_GAME:1", "LEVEL_UP:2"),
            reports.map { it.getString("event") + ":" + it.getInt("level") })
        // Of the three events sent, CREATE_ROLE alone produces a create_gamerole conversion.
        assertEquals(listOf("create_gamerole r-1"), conversions().filter { it.startsWith("create_gamerole") })
    }

    @Test
    fun conversionEventsReachTheLibraryOnceEach() {
        // This call produces the "init" entry that heads the expected list below.
        LXGameSDK.initializeConversionAfterConsent(app)
        idle()
        signIn()
        // Signed in already: the host gets the login result again, and no second login is reported.
        LXGameSDK.login(activity)
        idle()
        report(RoleEvent.CREATE_ROLE, RoleInfo("r-9", "勇者", "s-1", "一区", 1))
        LXGameSDK.pay(activity, request("g-conv"), Outcome())
        idleUntil { hasText("确认支付") }
        click("确认支付")
        idleUntil { webView() != null }
        order("g-conv").status = 2
        click("返回并查询支付结果")
        idleUntil { hasText("支付成功") }
        // A query of the same paid order reports no second purchase.
        assertEquals("PAID", query("g-conv").value?.status)
        // Each event appears once: the second login() call on a signed-in user adds no login
        // entry, and the repeated query of the paid order adds no purchase.
        assertEquals(listOf("init", "register", "login", "create_gamerole", "purchase"),
            conversions().map { it.substringBefore(' ') })
        // The login entry carries the user's id, taken from conversions()[2] because init and
        // register come first.
        assertEquals("login ${openId()} true", conversions()[2])
    }

    @Test
    fun aConfigWithoutAUsableByteDanceValueAddsNoDelegate() {
        // built records each config handed to the delegate factory, and forwarded records each
        // call that reaches the delegate.
        val built = mutableListOf<ByteDanceConfig>()
        val forwarded = mutableListOf<String>()
        val delegate = object : ThirdSdkDelegate {
            override fun initialize() { forwarded += "initialize" }
            override fun registered() { forwarded += "registered" }
            override fun loggedIn(userId: String) { forwarded += "loggedIn" }
            override fun roleCreated(roleId: String) { forwarded += "roleCreated" }
            override fun purchased(orderId: String, amountMinor: Long, source: String?, productId: String?, productName: String?) { forwarded += "purchased" }
        }
        // The factory records its config and returns the same delegate, and then every event the
        // manager takes is fired once.
        fun run(json: String?) = ThirdSdkManager({ built += it; delegate }).apply {
            initialize(json)
            registered(); loggedIn("u-1", 1); roleCreated("r-1"); purchased("o-1", 100, "alipay")
        }
        // Missing, empty, unparsable, non-string, blank, zero-id and two-part values each lead to
        // no factory call and no forwarded event.
        listOf(null, "{}", "not json", """{"byteDance":"0"}""", """{"byteDance":" "}""",
            """{"byteDance":7}""", """{"byteDance":"100001|wanxin"}""", """{"byteDance":"0|wanxin|legend"}""").forEach(::run)
        assertEquals(listOf<ByteDanceConfig>(), built)
        assertEquals(listOf<String>(), forwarded)

        // A three-part value with a non-zero first part is split into the config's three fields,
        // and every event then reaches the delegate.
        run("""{"byteDance":"100001|wanxin|legend"}""")
        assertEquals(listOf(ByteDanceConfig("100001", "wanxin", "legend")), built)
        assertEquals(listOf("initialize", "registered", "loggedIn", "roleCreated", "purchased"), forwarded)
    }

    @Test
    fun pollingEndsAfterItsLastQueryOrOnAFinalStatus() {
        signIn()
        val outcome = Outcome<PayResult>()
        LXGameSDK.pay(activity, request("g-poll"), outcome)
        idleUntil { hasText("确认支付") }
        click("确认支付")
        idleUntil { webView() != null }
        click("返回并查询支付结果")
        // Polling starts as soon as the return button is clicked, and the confirming text is
        // already shown.
        assertTrue(hasText("正在确认支付结果"))
        // Unpaid: six queries over 1 + 2 + 2 + 5 + 8 s, then the result page asks the user to query.
        idleSlowlyUntil { hasText("查询支付结果") }
        assertTrue(hasText("暂未确认支付结果，请稍后查询") && !hasText("正在确认支付结果"))
        // The callback stays open after polling stops, so the attempt waits for a query by the
        // user.
        assertFalse(outcome.done)

        // Status 3 is read as a failed payment; the callback is checked only after the result page
        // is closed.
        order("g-poll").status = 3
        click("查询支付结果")
        idleUntil { hasText("支付失败") }
        click("返回游戏")
        assertEquals(SdkError.Code.PAYMENT_FAILED, outcome.error?.code)
        assertFalse(hasText("支付失败"))
    }

    @Test
    fun anAttemptEndsWithItsDestroyedHost() {
        signIn()
        val unsent = Outcome<PayResult>()
        LXGameSDK.pay(activity, request("g-host-1"), unsent)
        idleUntil { hasText("确认支付") }
        // The host is finished before the payment is confirmed, so the attempt ends with
        // CANCELLED.
        activity.finish()
        idleUntil { unsent.done }
        assertEquals(SdkError.Code.CANCELLED, unsent.error?.code)
        controller.pause().stop().destroy()

        controller = Robolectric.buildActivity(android.app.Activity::class.java).setup()
        val sent = Outcome<PayResult>()
        LXGameSDK.pay(activity, request("g-host-2"), sent)
        idleUntil { hasText("确认支付") }
        click("确认支付")
        idleUntil { webView() != null }
        activity.finish()
        controller.pause().stop().destroy()
        idleUntil { sent.done }
        // An order was created before the host went, so the attempt ends with PAYMENT_PENDING
        // instead of CANCELLED.
        assertEquals(SdkError.Code.PAYMENT_PENDING, sent.error?.code)

        // The order keeps being confirmed in the background, so paying it again is refused.
        controller = Robolectric.buildActivity(android.app.Activity::class.java).setup()
        val again = Outcome<PayResult>()
        // This reuses g-host-2, the game order id of the pending attempt.
        LXGameSDK.pay(activity, request("g-host-2"), again)
        idleUntil { again.done }
        assertEquals(SdkError.Code.PAYMENT_IN_PROGRESS, again.error?.code)
    }

    /**
     * Records whichever callback arrives, and done lets idleUntil wait for either a success or a
     * failure.
     */
    private class Outcome<T> : Callback<T> {
        var done = false
        var value: T? = null
        var error: SdkError? = null
        override fun onSuccess(value: T?) { this.value = value; done = true }
        override fun onFailure(error: SdkError) { this.error = error; done = true }
    }

    /**
     * The amount 3000 is shown as ¥30.00 on the panel, and the trailing "一区" is the server name
     * the panel displays.
     */
    private fun request(id: String, productId: String = "p-1", currency: String = "CNY") =
        PayRequest(id, productId, "月卡", currency, 3000, "r-1", "s-1", null, null, null, "一区")

    /** Signs a new user in through quick register and the real-name form. */
    private fun signIn() {
        LXGameSDK.login(activity)
        registerThroughPanel()
        idleUntil { "login" in events }
    }

    /**
     * The user id serves as the openId on backend orders and role reports; the !! requires a
     * signed-in user.
     */
    private fun openId() = LXGameSDK.getCurrentUser()!!.userId

    /**
     * single fails the test if no order or several orders match, so each test uses a game order id
     * only once per user.
     */
    private fun order(gameOrderId: String): SdkBackend.Order =
        backend.orders().values.single { it.openId == openId() && it.cpOrderId == gameOrderId }

    /**
     * Null until the panel shows a WebView, and also null if more than one is shown.
     */
    private fun webView(): WebView? = shownViews().filterIsInstance<WebView>().singleOrNull()

    private fun query(gameOrderId: String) = Outcome<PayResult>().also { outcome ->
        LXGameSDK.queryPayOrder(gameOrderId, outcome)
        idleUntil { outcome.done }
    }

    private fun report(event: RoleEvent, info: RoleInfo) = Outcome<RoleReportResult>().also { outcome ->
        LXGameSDK.reportRole(event, info, outcome)
        idleUntil { outcome.done }
    }

    /** What the conversion library stand-in received, "init" or the event and its arguments. */
    private fun conversions() = ShadowLog.getLogsForTag("BDConvert").map { it.msg.removePrefix("event ") }

    /** Like idleUntil, in steps of 200 ms of the main looper's clock, for the polling timers. */
    private fun idleSlowlyUntil(done: () -> Boolean) {
        // Thirty seconds of wall clock give room for 1 + 2 + 2 + 5 + 8 = 18 s of polling timers,
        // which takes 90 steps of 200 ms.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
            // The short real sleep gives other threads time to answer between looper steps.
            Thread.sleep(10)
        }
    }
}
