/*
 * The launcher's text view: a plain TextView, usable from layouts.
 */
package com.renlalin.fcllibrary.component.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class FCLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)
