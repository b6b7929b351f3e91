/*
 * The app's start-up, before any activity runs (activities are also started cold): the folders,
 * the log file, the profile and the accounts.
 */
package com.renlalin.fcl

import android.app.Application
import com.renlalin.fcl.setting.Accounts
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.util.Logging

class FCLApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FCLPath.loadPaths(this)
        Logging.start(FCLPath.LOG_DIR)
        Profiles.load()
        Accounts.load(this)
    }
}
