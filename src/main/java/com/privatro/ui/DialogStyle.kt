/*
 * Shared looks of the dialogs' cards and selectable rows: a rounded card background, and a row
 * that is highlighted and shows its check mark while selected.
 */
package com.privatro.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.renlalin.fcl.R

fun dialogCardBackground(context: Context, density: Float): Drawable? =
    GradientDrawable().apply {
        cornerRadius = 8 * density
        setColor(context.getColor(R.color.card))
    }

fun applySelectableItemStyle(context: Context, item: View, check: View, selected: Boolean, density: Float) {
    item.background = GradientDrawable().apply {
        cornerRadius = 8 * density
        setColor(context.getColor(if (selected) R.color.card_selected else R.color.card))
    }
    item.isSelected = selected
    check.visibility = if (selected) View.VISIBLE else View.INVISIBLE
}
