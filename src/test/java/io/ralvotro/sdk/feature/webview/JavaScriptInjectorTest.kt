/*
 * Checks the JSON session description that JavaScriptInjector gives page scripts through the
 * IMQANative JavaScript interface. The test reads it back through Robolectric's WebView shadow.
 */
package io.ralvotro.sdk.feature.webview

import android.webkit.WebView
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.core.IMQAOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JavaScriptInjectorTest {
    /**
     * Runs init with the given option, injects into a fresh WebView, and calls the bridge's
     * getSession as a page script would.
     */
    private fun pageSession(option: IMQAOption): String {
        val context = RuntimeEnvironment.getApplication()
        IMQA.init(context, option)
        val webView = WebView(context)
        JavaScriptInjector.injectSession(webView)
        return (shadowOf(webView).getJavascriptInterface("IMQANative") as JavaScriptInjector.SessionBridge).getSession()
    }

    @Test
    fun pageScriptGetsTheSession() {
        val session = pageSession(IMQAOption("key-1", "shop", "2.0", "https://collector.test/v1"))

        // Key order is part of the expected string. The collector URL passes through unchanged,
        // and the shared session flag defaults to false.
        assertEquals(
            """{"__imqa_session_id":"${IMQA.getSessionId()}","__imqa_service_name":"shop","__imqa_service_version":"2.0",""" +
                """"__imqa_service_key":"key-1","__imqa_shared_session":false,"__imqa_collector_url":"https://collector.test/v1"}""",
            session
        )
    }

    @Test
    fun sessionIsMarkedDeactivatedWhenTelemetryIsOff() {
        // With sendTelemetry off, a deactivated flag is appended as the last key.
        assertTrue(pageSession(IMQAOption(sendTelemetry = false)).endsWith(""","__imqa_deactivated":true}"""))
    }
}
