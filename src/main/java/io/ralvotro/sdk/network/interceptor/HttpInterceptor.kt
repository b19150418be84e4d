/*
 * Records each OkHttp call as a client span carrying URL, method, host, scheme and headers, then
 * status code and response headers. A pending click root span name on IMQA routes the call into
 * ClickSpanTracker and is cleared afterwards; otherwise a standalone span named by the URL is made
 * current for the call and tagged with any pending click trace id.
 */
package io.ralvotro.sdk.network.interceptor

import android.util.Log
import app.crash.report.ClickSpanTracker
import agent.internal.core.telemetry.TelemetryRegistry
import agent.internal.core.telemetry.attributes.AttributeNames
import agent.internal.core.telemetry.context.TraceContext
import io.ralvotro.sdk.core.IMQA
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import shaded.io.opentelemetry.api.trace.SpanKind
import shaded.io.opentelemetry.api.trace.Span
import shaded.io.opentelemetry.api.trace.Tracer

class HttpInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        Log.d("HttpInterceptor", "intercept")
        val option = IMQA.option
        // Either switch off sends the request through with no span.
        if (!option.sendTelemetry || !option.isHttpInstEnabled()) {
            return chain.proceed(chain.request())
        }

        val request = chain.request()
        // If the tracer cannot be obtained, the request still proceeds, just untraced.
        val tracer: Tracer = try {
            TelemetryRegistry.getTracer()
        } catch (e: Exception) {
            return chain.proceed(request)
        }

        // A non-empty name means a click span is waiting, so this request is recorded under it
        // instead of as its own root.
        if (IMQA.clickRootSpanName.isNotEmpty()) {
            val span: Span? = ClickSpanTracker.startSpan(
                IMQA.clickRootSpanName, "xhr", request.url().toString(), kind = SpanKind.CLIENT, attributes = mapOf(
                    AttributeNames.HTTP_URL to request.url().toString(),
                    AttributeNames.HTTP_HOST to request.url().host(),
                    AttributeNames.HTTP_SCHEME to request.url().scheme(),
                    AttributeNames.HTTP_METHOD to request.method().uppercase(Locale.ROOT),
                    AttributeNames.HTTP_REQUEST_METHOD to request.method().uppercase(Locale.ROOT),
                    AttributeNames.HTTP_REQUEST_HEADERS to request.headers().toString()
                ))
            if (option.advancedNetworkCapture) {
                // The body is written into a fresh buffer and stored as UTF-8 text; a request
                // without a body gives an empty string.
                span?.setAttribute(AttributeNames.HTTP_REQUEST_BODY, Buffer().also { request.body()?.writeTo(it) }.readUtf8())
            }

            try {
                val response = chain.proceed(request)
                span?.setAttribute(AttributeNames.HTTP_STATUS_CODE, response.code().toString())
                span?.setAttribute(AttributeNames.HTTP_RESPONSE_HEADERS, response.headers().toString())
                return response
            } finally {
                // Runs whether proceed returns or throws, so the click span is closed and the name
                // reset; only the first request after a click joins it.
                ClickSpanTracker.endSpan(IMQA.clickRootSpanName, true)
                IMQA.clickRootSpanName = ""
            }
        } else {
            val rootSpan: Span = TraceContext.configureSpan(tracer.spanBuilder(request.url().toString()), "xhr")
                .setAttribute(AttributeNames.HTTP_URL, request.url().toString())
                .setAttribute(AttributeNames.HTTP_HOST, request.url().host())
                .setAttribute(AttributeNames.HTTP_SCHEME, request.url().scheme())
                .setAttribute(AttributeNames.HTTP_METHOD, request.method().uppercase(Locale.ROOT))
                .setAttribute(AttributeNames.HTTP_REQUEST_METHOD, request.method().uppercase(Locale.ROOT))
                .setAttribute(AttributeNames.HTTP_REQUEST_HEADERS, request.headers().toString())
                .apply {
                    if (option.advancedNetworkCapture) {
                        setAttribute(AttributeNames.HTTP_REQUEST_BODY, Buffer().also { request.body()?.writeTo(it) }.readUtf8())
                    }
                }
                .setSpanKind(SpanKind.CLIENT)
                .startSpan()

            // While this scope is open, spans started down the chain take this span as parent.
            val requestScope = rootSpan.makeCurrent()
            // A click trace id is consumed by one request: copied onto this span, then cleared.
            if (TraceContext.clickTraceId.isNotEmpty()) {
                rootSpan.setAttribute("click.trace.id", TraceContext.clickTraceId)
                TraceContext.clickTraceId = ""
            }

            try {
                val response = chain.proceed(request)
                // If proceed throws, neither status nor response headers are set.
                rootSpan.setAttribute(AttributeNames.HTTP_STATUS_CODE, response.code().toString())
                rootSpan.setAttribute(AttributeNames.HTTP_RESPONSE_HEADERS, response.headers().toString())
                return response
            } finally {
                // Ending and closing in finally keeps this span from staying current after a
                // failed call.
                rootSpan.end()
                requestScope.close()
            }
        }
    }
}
