/*
 * Robolectric tests that carry a play past preparation into the game activity, using the intent
 * captured by GameSession.launchIntent. The first test reads what the main page was told through
 * PageRecorder.scripts: the loading stage and the stage count. It also checks the JVM arguments
 * and renderer carried by the intent. The second builds the JVMActivity from that intent and
 * follows its startup overlay, first-frame history and quit path back to MainActivity. The third
 * opens the in-game menu page and calls its SCM JavaScript interface by reflection.
 * PageRecorder.scripts is global, so each check reads it after the relevant run has finished.
 */
package com.renlalin.fcl.game

import android.webkit.WebView
import com.renlalin.fcl.Apps
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.activity.JVMActivity
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.sc.ScAuto
import com.renlalin.fcl.sc.ScMemoria
import com.renlalin.fcl.sc.ScPack
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.bridge.FCLBridge
import com.renlalin.fclauncher.utils.FCLPath
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameLaunchTest : GameSession() {

    @Test
    fun launchReportsItsStagesAndStartsTheGameWithTheSettings() {
        val intent = launchIntent()
        // The first script starting with scApp.carga( wraps a JSON object, and stripping the call
        // prefix and closing parenthesis leaves just that object to parse.
        val carga = JSONObject(PageRecorder.scripts.first { it.startsWith("scApp.carga(") }.removePrefix("scApp.carga(").removeSuffix(")"))
        assertEquals("launch.state.version", carga.getString("etapa"))
        assertEquals("Comprobando la versión del juego", carga.getString("titulo"))
        assertEquals(6, carga.getJSONArray("etapas").length())
        // By the time the JVMActivity intent has been captured, the page must already have been
        // told that loading finished with true.
        assertTrue(PageRecorder.scripts.contains("scApp.cargaFin(true)"))

        val setting = Profiles.getSelectedProfile().getVersionSetting(ScPack.INSTANCE)
        val args = intent.getStringArrayExtra(JVMActivity.EXTRA_ARGS)!!.toList()
        // The heap flag must be the first argument, and its size is recomputed here from
        // ScMemoria.heapMb with the same activity, pack and version setting, so the two must stay
        // derived from the same inputs.
        assertEquals("-Xmx${ScMemoria.heapMb(activity, ScPack.INSTANCE, setting)}m", args[0])
        assertEquals("-Dsc.avisos=1", args[1])
        // The quick-play pair must be the last two arguments, so anything appended after it breaks
        // this check.
        assertEquals(listOf("--quickPlayMultiplayer", ScPack.SERVER), args.takeLast(2))
        // The username is the token right after --username; "Steve" comes from the non-premium
        // sign-in that PlaySession.open performs.
        assertEquals("Steve", args[args.indexOf("--username") + 1])
        assertEquals(setting.renderer, intent.getStringExtra(JVMActivity.EXTRA_RENDERER))
    }

    @Test
    fun overlayFollowsTheLogFadesAtTheFirstFrameAndAQuitReturnsToTheMenu() {
        val game = game(launchIntent())
        // Re-evaluated on every call: it is true while any WebView in the game window's view tree
        // last loaded a page ending in arranque.html.
        val overlay = { game.window.decorView.let { root -> collect(root).any { shadowOf(it).lastLoadedUrl?.endsWith("arranque.html") == true } } }
        assertTrue(overlay())
        // Waits for an overlay update that carries a "k" key; the last scArranque call is then
        // parsed and must report 2 mods and a first run.
        Apps.idleUntil { PageRecorder.scripts.any { it.startsWith("window.scArranque && window.scArranque(") && it.contains("\"k\"") } }
        val estado = JSONObject(PageRecorder.scripts.last { it.startsWith("window.scArranque && ") }.substringAfter("window.scArranque(").removeSuffix(")"))
        assertEquals(2, estado.getInt("mods"))
        assertTrue(estado.getBoolean("primera"))
        // The overlay has to leave the view tree once the first frame is reported.
        Apps.idleUntil { !overlay() }
        // The startup time is kept in the sc_arranque preferences under h_movil_1_frio, and its
        // "d" must be positive.
        val history = game.getSharedPreferences("sc_arranque", 0).getString("h_movil_1_frio", null)
        assertTrue(JSONObject(history!!).getLong("d") > 0)
        // Waits until the instance's latest.log in the run directory has the game's startup-time
        // line.
        Apps.idleUntil { File(Profiles.getSelectedProfile().repository.getRunDirectory(ScPack.INSTANCE), "logs/latest.log").readText().contains("Game took") }

        FCLBridge.quit()
        Apps.idleUntil { game.isFinishing }
        // A quit finishes the game activity and starts MainActivity next, and the count of
        // consecutive closes is back to 0.
        assertEquals(MainActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        assertEquals(0, ScAuto.cierresSeguidos(game))
    }

    @Test
    fun inGameMenuReflectsAndChangesGameMenu() {
        // The controller is kept so the activity can be recreated at the end of the test.
        val controller = Robolectric.buildActivity(JVMActivity::class.java, launchIntent()).setup()
        val page = menuPage(controller.get())
        val scm = shadowOf(page).getJavascriptInterface("SCM")
        // Invokes the only declared method with that name on the interface object; single() throws
        // if the name is missing or overloaded, and isAccessible allows non-public methods.
        fun call(name: String, vararg args: Any): Any? =
            scm.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(scm, *args)
        fun switches() = JSONObject(call("estado") as String).getJSONObject("switches")
        // An exact string match, so EDIT_MODE must be the only switch reported and must start off.
        assertEquals("""{"EDIT_MODE":false}""", switches().toString())
        call("editar")
        Apps.idleUntil { true }
        assertTrue(switches().getBoolean("EDIT_MODE"))
        // A left action on the EDIT_MODE switch with value "0" turns edit mode off again.
        call("accion", "izq", "switch", "EDIT_MODE", "0")
        Apps.idleUntil { true }
        assertFalse(switches().getBoolean("EDIT_MODE"))

        // A player's own layout is written under the controller directory before restaurar is
        // called.
        val layout = File(FCLPath.CONTROLLER_DIR, "00000000.json").apply { parentFile!!.mkdirs(); writeText("{\"mine\":1}") }
        assertEquals(true, call("restaurar"))
        // restaurar keeps the previous layout beside the file with the .anterior suffix and writes
        // a new layout whose versionCode is 1.
        assertEquals("{\"mine\":1}", File(layout.path + ".anterior").readText())
        assertEquals(1, JSONObject(layout.readText()).getInt("versionCode"))

        // Recreated (a rotation), the game screen opens its own menu.
        menuPage(controller.recreate().get())
    }

    /**
     * Clicks the menu button, then requires exactly one WebView showing menu-juego.html; single()
     * fails if the menu is missing or was opened twice in the same window.
     */
    private fun menuPage(game: JVMActivity): WebView {
        game.findViewById<android.view.View>(com.renlalin.fcl.R.id.menu).performClick()
        return collect(game.window.decorView).single { shadowOf(it).lastLoadedUrl?.endsWith("menu-juego.html") == true }
    }

    /**
     * Walks the view tree depth-first and collects every WebView; any view that is neither a
     * WebView nor a ViewGroup adds nothing.
     */
    private fun collect(v: android.view.View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { collect(v.getChildAt(it)) }
        else -> emptyList()
    }
}
