/*
 * Holds an area code and user id that serialize to JSON; setting the user id also tags telemetry.
 */
package io.ralvotro.sdk.custom

import agent.internal.core.telemetry.TelemetryRegistry
import org.json.JSONObject

data class CustomAttributes(
    var areaCode: String = "",
    var userId: String = ""
){
    fun toJsonObject(): JSONObject {
        val json = JSONObject()
        json.put("areaCode", areaCode)
        json.put("userId", userId)
        return json
    }

    fun setupUserId(userId: String) {
        this.userId = userId
        // While the registry has no builder, only the local field changes.
        TelemetryRegistry.attributesBuilder?.put("user.id", userId)
    }
}
