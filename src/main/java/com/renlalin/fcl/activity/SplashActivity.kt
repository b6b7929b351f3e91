/*
 * The launcher activity. Filled by the start-up issue.
 */
package com.renlalin.fcl.activity

import android.app.Activity
import com.renlalin.fcl.databinding.ActivitySplashBinding

class SplashActivity : Activity() {
    lateinit var binding: ActivitySplashBinding
}
