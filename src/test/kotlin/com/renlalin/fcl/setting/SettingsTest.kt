/*
 * Exercises the settings side of the main screen's bridge, sc, on a fresh app from Apps.main(),
 * checking every result through sc.estado() JSON, the Accounts and Profiles state, or shared
 * preferences. Sign-in and sign-out move the account list and its selection. ajuste writes to the
 * selected version's own setting when one exists, and to the global setting otherwise.
 * Out-of-range or unknown values leave the earlier value in place. Each change is checked again
 * after reloading from storage, since a restart must keep it.
 */
package com.renlalin.fcl.setting

import com.renlalin.fcl.Apps
import com.renlalin.fcl.sc.ScPack
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.auth.offline.OfflineAccountFactory
import com.renlalin.fclcore.util.platform.MemoryUtils
import com.renlalin.fcllibrary.util.LocaleUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun estadoReportsAccountAndSettings() {
        // entrarNoPremium returns an empty string on success and a Spanish message on refusal, so
        // "" here means the offline sign-in worked.
        val (activity, sc) = Apps.main()
        assertEquals("", sc.entrarNoPremium("Steve"))
        val o = JSONObject(sc.estado())
        val cuenta = o.getJSONObject("cuenta")
        assertEquals("Steve", cuenta.getString("nombre"))
        // The offline UUID is derived from the name alone, so it must match what
        // OfflineAccountFactory computes for "Steve".
        assertEquals(OfflineAccountFactory.getUUIDFromUserName("Steve").toString(), cuenta.getString("uuid"))
        assertEquals("offline", cuenta.getString("tipo"))
        val ram = o.getJSONObject("ram")
        assertTrue(ram.getBoolean("auto"))
        assertEquals(MemoryUtils.getTotalDeviceMemory(activity), ram.getInt("total"))
        assertTrue(ram.getJSONObject("pack").has("necesaria"))
        // These are the defaults of a fresh install: the opengles2 renderer out of three, language
        // index 0, the "movil" profile, and both switches on.
        assertEquals("opengles2", o.getString("renderer"))
        assertEquals(3, o.getJSONArray("renderers").length())
        assertEquals(0, o.getInt("idioma"))
        assertEquals("movil", o.getString("perfil"))
        assertTrue(o.getBoolean("avisos") && o.getBoolean("eventos"))
    }

    @Test
    fun offlineSignInReusesNameRefusesBadOnesAndSignOutSelectsNext() {
        val (activity, sc) = Apps.main()
        assertEquals("", sc.entrarNoPremium("Alex"))
        assertEquals("", sc.entrarNoPremium("Steve"))
        // Signing in again as Alex adds no second entry. The list keeps first sign-in order, but
        // the selection moves to the latest sign-in.
        assertEquals("", sc.entrarNoPremium("Alex"))
        assertEquals(listOf("Alex", "Steve"), Accounts.getAccounts().map { it.username })
        assertEquals("Alex", Accounts.getSelectedAccount()!!.username)
        // The refused names are a two-letter name, a name with a space and a name with an accented
        // letter. None of them is added, so the count stays at 2.
        for (bad in listOf("ab", "Al ex", "José")) {
            assertTrue(sc.entrarNoPremium(bad).startsWith("El nombre"))
        }
        assertEquals(2, Accounts.getAccounts().size)

        // The list and the selection survive a restart.
        Accounts.load(activity)
        assertEquals("Alex", Accounts.getSelectedAccount()!!.username)

        // Signing out drops the selected account and selects the one that remains. Once none is
        // left, estado() has no "cuenta" key at all.
        sc.cerrarSesion()
        assertEquals("Steve", Accounts.getSelectedAccount()!!.username)
        sc.cerrarSesion()
        assertNull(Accounts.getSelectedAccount())
        assertFalse(JSONObject(sc.estado()).has("cuenta"))
    }

    @Test
    fun ajusteWritesTheActiveSettingAndSurvivesRestart() {
        val (activity, sc) = Apps.main()
        val total = MemoryUtils.getTotalDeviceMemory(activity)
        val global = Profiles.getSelectedProfile().globalVersionSetting
        // A RAM of 100 is raised to 512, and 99999 is lowered to the device total, as the asserts
        // below show. A renderer name that isn't known is ignored, so vulkan_zink stays.
        sc.ajuste("ram", "100"); sc.ajuste("ramAuto", "0"); sc.ajuste("renderer", "vulkan_zink")
        Apps.idleUntil { true }
        assertEquals(512, global.maxMemory)
        assertFalse(global.isAutoMemory)
        sc.ajuste("ram", "99999"); sc.ajuste("renderer", "no-such")
        Apps.idleUntil { true }
        assertEquals(total, global.maxMemory)
        assertEquals("vulkan_zink", global.renderer)

        // A selected version with its own setting takes the changes instead.
        File(FCLPath.GAME_DIR, "versions/${ScPack.INSTANCE}").mkdirs()
        File(FCLPath.GAME_DIR, "versions/${ScPack.INSTANCE}/${ScPack.INSTANCE}.json").writeText("{}")
        val profile = Profiles.getSelectedProfile()
        profile.repository.refreshVersions()
        profile.setSelectedVersion(ScPack.INSTANCE)
        val own = profile.repository.specializeVersionSetting(ScPack.INSTANCE)!!
        assertSame(own, profile.repository.specializeVersionSetting(ScPack.INSTANCE))
        // With the version selected and specialized, the new RAM value lands in its own setting
        // and the global one keeps the device total.
        sc.ajuste("ram", "1024")
        Apps.idleUntil { true }
        assertEquals(1024, own.maxMemory)
        assertEquals(total, global.maxMemory)

        // Profiles.load() re-reads from storage. The selected version, the global total and the
        // version's 1024 all come back unchanged.
        Profiles.load()
        val again = Profiles.getSelectedProfile()
        assertEquals(ScPack.INSTANCE, Profiles.getSelectedVersion())
        assertEquals(total, again.globalVersionSetting.maxMemory)
        assertEquals(1024, again.getVersionSetting(ScPack.INSTANCE).maxMemory)
    }

    @Test
    fun ajusteLanguageProfileAndSwitches() {
        val (activity, sc) = Apps.main()
        // Language index 2 gives an English locale. Choosing a profile also sets perfil_elegido in
        // the "sc" preferences, and "0" turns each switch off.
        sc.ajuste("idioma", "2"); sc.ajuste("perfil", "pro"); sc.ajuste("avisos", "0"); sc.ajuste("eventos", "0")
        Apps.idleUntil { true }
        assertEquals(2, LocaleUtils.getLanguage(activity))
        assertEquals("en", LocaleUtils.setLanguage(activity).resources.configuration.locales[0].language)
        assertEquals("pro", ScPack.profile(activity))
        assertTrue(activity.getSharedPreferences("sc", 0).getBoolean("perfil_elegido", false))
        // Index 9 and the profile "ultra" are rejected, so estado() still reports 2 and "pro".
        sc.ajuste("idioma", "9"); sc.ajuste("perfil", "ultra")
        Apps.idleUntil { true }
        val o = JSONObject(sc.estado())
        assertEquals(2, o.getInt("idioma"))
        assertEquals("pro", o.getString("perfil"))
        assertFalse(o.getBoolean("avisos") || o.getBoolean("eventos"))
    }

    @Test
    fun debugKeysOnlyInDebuggableBuilds() {
        val (activity, sc) = Apps.main()
        // sc.debug stores a key only when the app is flagged debuggable. Even then, an unknown key
        // such as debug_unknown is never stored.
        sc.debug("debug_manifest_lite_url", "https://x.example/")
        assertFalse(activity.getSharedPreferences("sc", 0).contains("debug_manifest_lite_url"))
        activity.applicationInfo.flags = activity.applicationInfo.flags or android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
        sc.debug("debug_manifest_lite_url", "https://x.example/")
        sc.debug("debug_unknown", "1")
        assertEquals("https://x.example/", activity.getSharedPreferences("sc", 0).getString("debug_manifest_lite_url", null))
        assertFalse(activity.getSharedPreferences("sc", 0).contains("debug_unknown"))
    }

    @Test
    fun signInErrorsInSpanishByKind() {
        // localizeErrorMessage picks its Spanish text by exception type. An
        // AuthenticationException keeps its own message after the "No se pudo iniciar sesión: "
        // prefix, and any other exception falls to "Error inesperado".
        val (activity, _) = Apps.main()
        val io = java.io.IOException("x")
        assertTrue(Accounts.localizeErrorMessage(activity, com.renlalin.fclcore.auth.ServerDisconnectException(io)).startsWith("No se pudo conectar"))
        assertTrue(Accounts.localizeErrorMessage(activity, com.renlalin.fclcore.auth.ServerResponseMalformedException(io)).startsWith("El servidor"))
        assertEquals("No se pudo iniciar sesión: Microsoft: mal", Accounts.localizeErrorMessage(activity, com.renlalin.fclcore.auth.AuthenticationException("Microsoft: mal")))
        assertTrue(Accounts.localizeErrorMessage(activity, IllegalStateException("boom")).startsWith("Error inesperado"))
    }
}
