/*
 * The launcher's switch: a plain Switch, usable from layouts.
 */
package com.renlalin.fcllibrary.component.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class FCLSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Switch(context, attrs)
