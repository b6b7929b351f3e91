/*
 * Shows a dialog that lists every SkinAnimations entry as a tappable row, with a check on the
 * entry whose class matches the current animation, above a switch row for the solid layer. Tapping
 * a row passes that row's animation to the selection listener and closes the dialog. Flipping the
 * switch reports the new state right away and leaves the dialog open.
 */
package com.privatro.skin

import android.content.Context
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.privatro.ui.applySelectableItemStyle
import com.privatro.ui.dialogCardBackground
import com.privatro.util.getScreenWidth
import com.renlalin.fcl.databinding.DialogAnimationSwitchBinding
import com.renlalin.fcl.databinding.ItemAnimationBinding
import com.renlalin.fcllibrary.component.dialog.FCLDialog

class AnimationDialog(
    context: Context,
    private val current: PlayerAnimation?,
    private val overlayEnabled: Boolean,
    private val onSelected: OnAnimationSelectedListener,
    private val onOverlayToggled: OnOverlayToggledListener,
) : FCLDialog(context) {

    private val binding: DialogAnimationSwitchBinding =
        DialogAnimationSwitchBinding.inflate(layoutInflater)
    private val density = context.resources.displayMetrics.density

    init {
        setContentView(binding.root)
        setCancelable(true)

        // The initial state is set before the change listener is attached, so it does not fire
        // onToggled.
        binding.solidLayerSwitch.isChecked = overlayEnabled
        binding.solidLayerRow.background = dialogCardBackground(context, density)
        // A tap anywhere on the row flips the switch, which then reports through its change
        // callback.
        binding.solidLayerRow.setOnClickListener { binding.solidLayerSwitch.toggle() }
        binding.solidLayerSwitch.setOnCheckedChangeListener { _, checked ->
            onOverlayToggled.onToggled(checked)
        }

        // Rows are matched by class, not identity, because factory() builds a new instance for
        // each row when the dialog is constructed.
        SkinAnimations.entries.forEach { entry ->
            val isSelected = current != null && entry.type == current.javaClass
            binding.container.addView(
                createRow(entry.nameRes, entry.factory(), isSelected),
                rowParams(),
            )
        }
    }

    private fun createRow(nameRes: Int, animation: PlayerAnimation, selected: Boolean): View {
        val rowBinding = ItemAnimationBinding.inflate(layoutInflater)
        rowBinding.text.setText(nameRes)

        rowBinding.root.setOnClickListener {
            // This is the instance built for this row, so repeated taps hand over the same object.
            onSelected.onSelected(animation)
            dismiss()
        }

        applySelectableItemStyle(context, rowBinding.root, rowBinding.check, selected, density)
        return rowBinding.root
    }

    private fun rowParams(): LinearLayoutCompat.LayoutParams {
        val params = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
        )
        // Density-independent sizes become pixels: at density 2.0 this is a 6px side margin and a
        // 12px top gap.
        val m = (3 * density).toInt()
        params.topMargin = (6 * density).toInt()
        params.marginStart = m
        params.marginEnd = m
        return params
    }

    override fun show() {
        // Width is half the screen, e.g. 540px on a 1080px screen; height wraps the content.
        window?.setLayout(getScreenWidth() / 2, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
        super.show()
    }
}
