/*
 * Tests HttpInterceptor through a real OkHttp client against MockWebServer. Calls become CLIENT
 * spans with HTTP details. A pending click root name or click trace id is attached to the next
 * call and then cleared. A user id set after init appears on later spans. Calls pass through
 * without spans before init, or with telemetry or HTTP instrumentation off. Tests run in name
 * order because one of them depends on IMQA not yet being initialised in this JVM.
 */
package io.ralvotro.sdk.network.interceptor

import agent.internal.core.telemetry.context.TraceContext
import io.ralvotro.sdk.ExportedTelemetry
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.core.IMQAOption
import io.ralvotro.sdk.traceIdOf
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class HttpInterceptorTest {
    @get:Rule
    val exported = ExportedTelemetry()
    @get:Rule
    val server = MockWebServer()
    /**
     * Built once, before any init, so these tests rely on each test's later init still taking
     * effect on this client.
     */
    private val client = OkHttpClient.Builder().addInterceptor(HttpInterceptor()).build()

    private fun url(path: String) = server.url(path).toString()

    private fun call(path: String, body: RequestBody? = null): String {
        // Queues exactly one response per call, so the server's queue matches the calls made.
        server.enqueue(MockResponse().setResponseCode(201).setHeader("X-Shop", "cart").setBody("ok"))
        val request = Request.Builder().url(url(path)).apply { if (body != null) post(body) }.build()
        // Returns the code and body, for example "201 ok", which shows the response reaches the
        // caller unchanged.
        return client.newCall(request).execute().use { "${it.code()} ${it.body()!!.string()}" }
    }

    private fun init(option: IMQAOption) = IMQA.init(RuntimeEnvironment.getApplication(), option)

    @Test
    fun callsBecomeClientSpans() {
        // With advancedNetworkCapture on, the span is expected to carry the request body and the
        // response headers.
        init(IMQAOption(advancedNetworkCapture = true))

        assertEquals("201 ok", call("/items"))
        // A null media type sends the text without a content type.
        assertEquals("201 ok", call("/pay", RequestBody.create(null, "name=apple")))

        val get = exported.span(url("/items"))
        listOf(
            " CLIENT ", "span.type=xhr", "session.id=${IMQA.getSessionId()}", "http.url=${url("/items")}",
            "http.method=GET", "http.status_code=201", "X-Shop: cart"
        ).forEach { assertTrue(it, get.contains(it)) }
        val post = exported.span(url("/pay"))
        assertTrue(post, post.contains("http.method=POST") && post.contains("http.request.body=name=apple"))

        // The URL is taken before shutdown. The call then fails, yet an xhr span for it must still
        // be exported.
        val down = url("/down")
        server.shutdown()
        runCatching { call("/down") }
        assertTrue(exported.span(down).contains("span.type=xhr"))
    }

    // Runs first (NAME_ASCENDING), before any IMQA.init in this class's JVM.
    @Test
    fun beforeInitOrWithTracingOffCallsPassThrough() {
        // Custom attributes can be set and read before init.
        IMQA.custom.setupUserId("user-7")
        assertEquals("user-7", IMQA.custom.userId)
        assertEquals("201 ok", call("/items"))
        // Either switch alone is enough to stop spans from being made.
        for (option in listOf(IMQAOption(sendTelemetry = false), IMQAOption(httpInstEnabled = false))) {
            init(option)
            assertEquals("201 ok", call("/items"))
        }
        assertTrue(exported.spans.isEmpty())
    }

    @Test
    fun clickJoinsTheNextCall() {
        init(IMQAOption())
        // Makes the next call join the click:login root. The xhr span must share the root's trace
        // id, and the name is cleared afterwards.
        IMQA.clickRootSpanName = "click:login"
        call("/login")

        val xhr = exported.span(url("/login"))
        assertTrue(xhr, xhr.contains("span.type=xhr") && xhr.contains("http.status_code=201"))
        assertEquals(traceIdOf(exported.span("click:login")), traceIdOf(xhr))
        assertEquals("", IMQA.clickRootSpanName)

        // Copied onto the next HTTP span as click.trace.id, then reset to empty.
        TraceContext.clickTraceId = "trace-1"
        call("/home")
        assertTrue(exported.span(url("/home")).contains("click.trace.id=trace-1"))
        assertEquals("", TraceContext.clickTraceId)
    }

    @Test
    fun userIdGoesOnLaterSpans() {
        init(IMQAOption())
        // A user id set after init still reaches the next span.
        IMQA.custom.setupUserId("user-7")
        call("/profile")

        assertTrue(exported.span(url("/profile")).contains("user.id=user-7"))
        // areaCode stays empty when only the user id has been set.
        assertEquals("""{"areaCode":"","userId":"user-7"}""", IMQA.custom.toJsonObject().toString())
    }
}
