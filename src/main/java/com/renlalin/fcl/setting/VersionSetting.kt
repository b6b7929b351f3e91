/*
 * The launch settings of a version, or the global ones that versions may use instead. Every
 * change is saved at once through the owner's saver (a transient field, so Gson leaves it out of
 * the JSON file).
 */
package com.renlalin.fcl.setting

import com.privatro.manager.RendererManager

class VersionSetting {
    @Transient
    var saver: (() -> Unit)? = null

    var isUsesGlobal = false
        set(value) { field = value; saver?.invoke() }
    var isAutoMemory = true
        set(value) { field = value; saver?.invoke() }
    var maxMemory = 2048
        set(value) { field = value; saver?.invoke() }
    var renderer = RendererManager.getRendererList().first().id
        set(value) { field = value; saver?.invoke() }
    var serverIp = ""
        set(value) { field = value; saver?.invoke() }
    var javaArgs = ""
        set(value) { field = value; saver?.invoke() }
}
