/*
 * The launcher's base dialog: a plain Dialog that its screens extend.
 */
package com.renlalin.fcllibrary.component.dialog

import android.app.Dialog
import android.content.Context

open class FCLDialog(context: Context) : Dialog(context)
