/*
 * The launch settings of a version. Filled by the settings issue.
 */
package com.renlalin.fcl.setting

class VersionSetting {
    var isUsesGlobal = false
    var isAutoMemory = true
    var maxMemory = 0
    var renderer = ""
    var serverIp = ""
    var javaArgs = ""
}
