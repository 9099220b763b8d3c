/*
 * Checks two wanxin rules in isolation. The first is SessionGate's token generations: each token
 * from begin or newAccount replaces the previous one, verification needs a prior initialize, and
 * destroy resets the gate. The second is how SDKLogin.fromAccount maps the account payload into
 * the login JSON.
 */
package com.dordavia.sdk.wanxin

import com.dordavia.sdk.ChannelTestSupport
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest : ChannelTestSupport() {
    @Test
    fun sessionGateAcceptsOnlyTheCurrentTokenAndVerifiesOnlyAfterInit() {
        val gate = SessionGate()
        val opened = gate.begin()
        // Verification fails before initialization, even with the current token.
        assertFalse(gate.verify(opened))
        assertTrue(gate.initialize(opened))

        // A new account token makes the opened token stale for both calls, while the gate stays
        // initialized.
        val account = gate.newAccount()
        assertFalse(gate.initialize(opened))
        assertFalse(gate.verify(opened))
        assertTrue(gate.isInitialized())
        assertTrue(gate.verify(account))
        assertTrue(gate.isVerified())

        // Another new account clears the verified state.
        gate.newAccount()
        assertFalse(gate.isVerified())
        gate.destroy()
        assertFalse(gate.isInitialized())
        assertFalse(gate.current(gate.generation()))
    }

    @Test
    fun loginPayloadNeedsATextAuthorizationCode() {
        val text = """{"authorize_code":"abc","user_name":"n","xx_game_id":"g"}"""
        val login = JSONObject(SDKLogin.fromAccount(text))
        assertEquals("1", login.getString("success"))
        assertEquals("abc", login.getString("userToken"))
        // userId is left empty, the authorization code goes out as userToken, and the raw text
        // goes out as thirddata.
        assertEquals("", login.getString("userId"))
        assertEquals("g", login.getString("appId"))
        assertEquals(text, login.getString("thirddata"))

        // A numeric, blank or missing authorize_code is rejected with IllegalArgumentException,
        // while text that is not JSON fails earlier with JSONException.
        for (payload in listOf(JSONObject().put("authorize_code", 5), JSONObject().put("authorize_code", " "), JSONObject())) {
            assertThrows(IllegalArgumentException::class.java) { SDKLogin.fromAccount(payload) }
        }
        assertThrows(JSONException::class.java) { SDKLogin.fromAccount("not json") }
    }
}
