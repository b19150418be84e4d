/*
 * Gathers device, battery, CPU, memory and network readings into SystemInfo maps that turn into
 * JSON objects. init stores the application context that the context-based getters draw on.
 * getPublicIp needs no context and can be called at any time.
 */
package apm.agent.core.sysinfo

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.NetworkInterface
import org.json.JSONObject

/**
 * The map goes straight to JSONObject, so values must be types it accepts; here they are strings,
 * numbers and booleans.
 */
class SystemInfo(private val values: Map<String, Any>) {
    fun toJsonObject() = JSONObject(values)
}

// Reads the device's state when called; each info getter gives null before init.
object SystemInfoManager {
    private var context: Context? = null

    fun init(context: Context) {
        // Keeps the application context rather than the caller's, so this singleton does not hold
        // on to an Activity.
        this.context = context.applicationContext
    }

    // This device's first non-loopback address, "" when it has none.
    fun getPublicIp(): String = NetworkInterface.getNetworkInterfaces().toList()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { !it.isLoopbackAddress }?.hostAddress ?: ""

    fun getDeviceInfo() = context?.let {
        // ANDROID_ID can come back null, and then the device id is an empty string.
        val deviceId = Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        SystemInfo(mapOf("deviceId" to deviceId, "manufacturer" to Build.MANUFACTURER, "brand" to Build.BRAND, "model" to Build.MODEL))
    }

    fun getBatteryInfo() = context?.let {
        val battery = it.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        SystemInfo(mapOf("level" to battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY), "isCharging" to battery.isCharging))
    }

    // utime, field 14 of /proc/self/stat (index 11 after the command name), in clock ticks.
    fun getCpuInfo() = context?.let {
        // Cutting after the last ')' skips the command name, which may itself hold spaces or
        // parentheses. Counting from the state field at index 0, utime then lands at index 11.
        SystemInfo(mapOf("user" to File("/proc/self/stat").readText().substringAfterLast(")").trim().split(" ")[11].toLong()))
    }

    fun getMemoryInfo() = context?.let {
        val memory = ActivityManager.MemoryInfo()
        (it.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        val runtime = Runtime.getRuntime()
        // allocated is the heap this runtime has in use: reserved minus free. For example, 64 MB
        // reserved with 20 MB free gives 44 MB.
        SystemInfo(mapOf("totalMemory" to memory.totalMem, "freeMemory" to memory.availMem, "allocated" to runtime.totalMemory() - runtime.freeMemory()))
    }

    fun getNetworkInfo() = context?.let {
        val connectivity = it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork is null when there is no connection. capabilities is then null, so
        // availableNetwork, hasMobileData and hasWifi are all false.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        SystemInfo(mapOf(
            "availableNetwork" to (capabilities != null),
            "hasMobileData" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true),
            "hasWifi" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
        ))
    }
}
