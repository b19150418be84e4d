/*
 * Holds the SDK's settings, each with a default, so callers name only what they change.
 * collectorURL and httpInstEnabled are private and are read through getter methods.
 */
package io.ralvotro.sdk.core

class IMQAOption(
    val serviceKey: String = "",
    val serviceName: String = "",
    val serviceVersion: String = "",
    private val collectorURL: String = "",
    val sendTelemetry: Boolean = true,
    private val httpInstEnabled: Boolean = true,
    val advancedNetworkCapture: Boolean = false,
    val sharedSession: Boolean = false
) {
    fun getCollectorURL() = collectorURL

    fun isHttpInstEnabled() = httpInstEnabled
}
