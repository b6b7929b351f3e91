/*
 * Size of the device's screen, in pixels.
 */
package com.privatro.util

import android.content.res.Resources

fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
