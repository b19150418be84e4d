/*
 * Exposes IMQA session details to JavaScript in a WebView: a bridge registered as "IMQANative"
 * returns a JSON string with session id, service name, version and key, shared session, and
 * collector URL, plus a deactivation flag when telemetry sending is off.
 */
package io.ralvotro.sdk.feature.webview

import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import io.ralvotro.sdk.core.IMQA
import org.json.JSONObject

object JavaScriptInjector {

    // IMQA session bridge 를 제공하는 클래스
    class SessionBridge(webView: WebView) {
        @JavascriptInterface
        fun getSession(): String {
            return getSessionInfoJson()
        }
    }

    // 특정 WebView 에 session bridge 를 inject 하는 함수
    @JvmStatic
    fun injectSession(webView: WebView) {
        // Registered only on API 17 and above; on older devices JavaScript finds no IMQANative
        // object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(SessionBridge(webView), "IMQANative")
        }
    }

    // JSON 형태의 session 문자열을 반환하는 함수
    @JvmStatic
    fun getSessionInfoJson(): String {
        val sessionInfo = JSONObject()

        sessionInfo.put("__imqa_session_id", IMQA.getSessionId())
        sessionInfo.put("__imqa_service_name", IMQA.getServiceName())
        sessionInfo.put("__imqa_service_version", IMQA.getServiceVersion())
        sessionInfo.put("__imqa_service_key", IMQA.getServiceKey())
        sessionInfo.put("__imqa_shared_session", IMQA.getSharedSession())

        val imqaOption = IMQA.option
        sessionInfo.put("__imqa_collector_url", imqaOption.getCollectorURL())

        // The flag is added only when sending is off, so its absence means active.
        if (!imqaOption.sendTelemetry) {
            sessionInfo.put("__imqa_deactivated", true)
        }
        // org.json escapes slashes as "\/"; undoing that leaves URLs in the string plain.
        return sessionInfo.toString().replace("\\/", "/")
    }
}
