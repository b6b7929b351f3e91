/*
 * The in-game menu's state behind menu-juego.html: its switches (EDIT_MODE), read as JSON by
 * scEstado and set one at a time by scAccion, and the plain native advanced menu that
 * scAbrirAvanzadas lays over the game.
 */
package com.renlalin.fcl.control

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class GameMenu(private val activity: Activity) {
    private val switches = linkedMapOf("EDIT_MODE" to false)
    private var advanced: View? = null

    /** {"switches": {"EDIT_MODE": false, ...}} */
    fun scEstado(): String = JSONObject().put("switches", JSONObject(switches)).toString()

    /** Sets switch [tag] ("1" on); other kinds of item and unknown switches are ignored. */
    fun scAccion(clase: String, tipo: String, tag: String, valor: String) {
        if (tipo == "switch" && tag in switches) switches[tag] = valor == "1"
    }

    private fun isOn(tag: String): Boolean = switches[tag] == true

    fun scAbrirAvanzadas() {
        advanced?.let { it.visibility = View.VISIBLE; it.bringToFront(); return }
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#E01E1E24"))
            addView(TextView(activity).apply {
                text = "Opciones avanzadas"
                setTextColor(Color.WHITE)
                textSize = 20f
            })
            for ((tag, _) in switches) addView(Button(activity).apply {
                text = tag
                setOnClickListener { switches[tag] = !isOn(tag) }
            })
            addView(Button(activity).apply {
                text = "Cerrar"
                setOnClickListener { advanced?.visibility = View.GONE }
            })
        }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(panel, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        panel.elevation = 2500f
        advanced = panel
    }
}
