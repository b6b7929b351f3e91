/*
 * The device's memory as Android reports it.
 */
package com.renlalin.fclcore.util.platform

import android.app.ActivityManager
import android.content.Context

object MemoryUtils {
    /** Total memory of the device, in megabytes. */
    @JvmStatic
    fun getTotalDeviceMemory(context: Context): Int {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return (info.totalMem / (1024 * 1024)).toInt()
    }
}
