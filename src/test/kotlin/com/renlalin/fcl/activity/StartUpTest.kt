/*
 * Drives the splash and main screens through their page bridges under Robolectric. PageRecorder
 * records each evaluated script and returns its answer. The tests cover the first start installing
 * the bundled control layout with progress reports, later starts replacing only an older layout,
 * and the main screen's back, advanced view and one-shot note. They also cover the support report
 * zip with the game's token masked and the host filter applied before a link opens.
 */
package com.renlalin.fcl.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.renlalin.fcl.Apps
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.sc.ScAuto
import com.renlalin.fcl.sc.ScPack
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.util.Logging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.logging.Level
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The installed control layout, compared against the copy bundled in the app's assets.
     */
    private val layout get() = File(FCLPath.CONTROLLER_DIR, "00000000.json")
    private val bundled get() = app.assets.open("controllers/00000000.json").use { it.readBytes().decodeToString() }

    /**
     * PageRecorder keeps its state in its companion, which outlives each test, so it is reset
     * before each one.
     */
    @Before
    fun reset() {
        PageRecorder.scripts.clear()
        PageRecorder.answer = { "null" }
    }

    /**
     * Bridge methods are found by reflection, by name alone, so the bridge's type need not be
     * known here. single throws unless exactly one declared method has that name.
     */
    private fun call(bridge: Any, name: String, vararg args: Any): Any? =
        bridge.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)

    private val splashes = mutableListOf<ActivityController<SplashActivity>>()

    /** Each splash is destroyed at the end, as Android does when it leaves, which closes its page. */
    @After
    fun destroy() = splashes.forEach { it.destroy() }

    /**
     * Earlier splashes are destroyed first, so only one splash page is live. The page is the
     * root's last child, and its bridge is the interface named SCB.
     */
    private fun splash(): Pair<SplashActivity, Any> {
        splashes.forEach { it.destroy() }
        splashes.clear()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().also { splashes += it }.get()
        val page = splash.binding.root.getChildAt(splash.binding.root.childCount - 1) as WebView
        assertEquals("file:///android_asset/sc_ui/bienvenida.html", shadowOf(page).lastLoadedUrl)
        return splash to shadowOf(page).getJavascriptInterface("SCB")
    }

    @Test
    fun firstStartInstallsTheLayoutAndStartGoesToTheMenu() {
        val (splash, scb) = splash()
        // Pumps the main looper until the page is told listo, the last script of start-up.
        Apps.idleUntil { PageRecorder.scripts.any { it.endsWith("scBienvenida.listo()") } }
        // The guard prefix is stripped so scripts compare with or without it. The permission
        // prompt is checked separately, then left out of the list below, which fixes the order
        // only of the progress scripts.
        assertTrue("scBienvenida.permiso()" in PageRecorder.scripts.map { it.removePrefix("window.scBienvenida && ") })
        // Expected sequence: waiting at 0 of 1, the single step named Controles táctiles, 1 of 1
        // done, then ready.
        assertEquals(
            listOf(
                "scBienvenida.esperando(); scBienvenida.progreso(0, 1, '')",
                "scBienvenida.progreso(0, 1, \"Controles táctiles\")",
                "scBienvenida.progreso(1, 1, '')",
                "scBienvenida.listo()",
            ),
            PageRecorder.scripts.map { it.removePrefix("window.scBienvenida && ") } - "scBienvenida.permiso()",
        )
        assertEquals(bundled, layout.readText())
        assertEquals("1.0.0", call(scb, "version"))

        // One idle pass is enough for empezar to start MainActivity and finish the splash.
        call(scb, "empezar")
        Apps.idleUntil { true }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun laterStartUpgradesOnlyAnOlderLayout() {
        layout.parentFile!!.mkdirs()
        // A layout with versionCode 0 is expected to be replaced by the bundled one, with its old
        // text kept beside it as .anterior.
        layout.writeText("""{"versionCode":0}""")
        splash()
        Apps.idleUntil { PageRecorder.scripts.any { it.endsWith("listo()") } }
        assertEquals(bundled, layout.readText())
        assertEquals("""{"versionCode":0}""", File(layout.path + ".anterior").readText())

        File(layout.path + ".anterior").delete()
        // A layout with versionCode 99 is expected to stay untouched, with no .anterior written.
        layout.writeText("""{"versionCode":99}""")
        // Clearing the scripts makes the wait below see only the second splash's listo.
        PageRecorder.scripts.clear()
        splash()
        Apps.idleUntil { PageRecorder.scripts.any { it.endsWith("listo()") } }
        assertEquals("""{"versionCode":99}""", layout.readText())
        assertFalse(File(layout.path + ".anterior").exists())
    }

    @Test
    fun mainScreenBackAdvancedAndNote() {
        val (activity, sc) = Apps.main()
        val page = Apps.page(activity)
        assertEquals("file:///android_asset/sc_ui/index.html", shadowOf(page).lastLoadedUrl)

        // When the page answers true to the back script, the page has handled back and the
        // activity stays open.
        PageRecorder.answer = { if ("atras" in it) "true" else "null" }
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        // avanzado hides the page and scIsOnHome becomes true; back from there is expected to
        // bring the page back.
        sc.avanzado()
        Apps.idleUntil { true }
        assertEquals(View.GONE, page.visibility)
        assertTrue(activity.scIsOnHome())
        activity.onBackPressed()
        assertEquals(View.VISIBLE, page.visibility)
        assertFalse(activity.scIsOnHome())

        // A note set through ScAuto is read once: the second read returns an empty string.
        ScAuto.ponerNota(activity, "Título|Texto")
        assertEquals("Título|Texto", sc.notaAuto())
        assertEquals("", sc.notaAuto())

        // When the page answers false, back is not handled by the page and the activity finishes.
        PageRecorder.answer = { "false" }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun supportReportZipsLogsWithTokensHiddenAndShares() {
        val (activity, sc) = Apps.main()
        Logging.LOG.log(Level.INFO, "SC test: launcher line")
        val run = Profiles.getSelectedProfile().repository.getRunDirectory(ScPack.INSTANCE)
        File(run, "logs").mkdirs()
        // The report is expected to replace only the value after --accessToken with <oculto>,
        // keeping the rest of the line.
        File(run, "logs/latest.log").writeText("Setting user: Steve --accessToken abc123 --uuid x\n")
        File(run, "options.txt").writeText("fov:90\n")

        sc.informeSoporte()
        // The report is built asynchronously, so the looper is pumped until the chooser has been
        // started.
        Apps.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.renlalin.fcl.provider", uri.authority)

        // Exactly one zip is expected in the cache's soporte folder, shared through the app's
        // content provider under its own file name. Inside, the launcher log goes under launcher/
        // and the game's files under juego/.
        val zip = File(activity.cacheDir, "soporte").listFiles()!!.single()
        assertEquals(uri.lastPathSegment, zip.name)
        ZipFile(zip).use { z ->
            fun text(name: String) = z.getInputStream(z.getEntry(name)).readBytes().decodeToString()
            assertTrue(text("informe.txt").startsWith("Informe SC Launcher móvil"))
            assertTrue(text("launcher/fcl.log").contains("SC test: launcher line"))
            assertEquals("Setting user: Steve --accessToken <oculto> --uuid x\n", text("juego/latest.log"))
            assertEquals("fov:90\n", text("juego/options.txt"))
        }
    }

    @Test
    fun linksOpenOnlyForAllowedHosts() {
        val (activity, sc) = Apps.main()
        // All three should be rejected: plain http, an unrelated host, and a host that only begins
        // with an allowed name.
        for (url in listOf("http://game-host.example/", "https://evil.example/", "https://discord.gg.evil.example/")) sc.abrir(url)
        sc.abrir("https://www.discord.com/invite/x")
        Apps.idleUntil { true }
        assertEquals("https://www.discord.com/invite/x", shadowOf(activity).nextStartedActivity.dataString)
        // null here shows that only one activity was started, the allowed link.
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val (splash, scb) = splash()
        // The splash bridge applies its own filter: the first URL is expected to be dropped and
        // only the second to open.
        call(scb, "abrir", "https://sub.juegos.example/")
        call(scb, "abrir", "https://github.com/x")
        Apps.idleUntil { true }
        assertEquals("https://github.com/x", shadowOf(splash).nextStartedActivity.dataString)
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
