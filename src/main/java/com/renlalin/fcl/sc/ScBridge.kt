/*
 * Connects the SC web page shown in the WebView to the launcher's accounts, version settings and
 * pack, update and reminder helpers. Calls from JavaScript arrive on a WebView bridge thread, not
 * the UI thread. Anything that reads or changes account or setting state is therefore run through
 * onMain, which blocks the caller until the main looper has run it, or is posted to main without
 * waiting. Network and long work goes to the io pool. Results that cannot be returned directly go
 * back to the page as JavaScript calls through ScUi.js, such as scApp.respuesta, scApp.refrescar
 * or scApp.dialogo.
 */
package com.renlalin.fcl.sc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.privatro.manager.RendererManager
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.setting.Accounts
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fcl.setting.VersionSetting
import com.renlalin.fclcore.auth.CharacterSelector
import com.renlalin.fclcore.auth.NoSelectedCharacterException
import com.renlalin.fclcore.auth.microsoft.MicrosoftAccount
import com.renlalin.fclcore.auth.offline.OfflineAccountFactory
import com.renlalin.fclcore.util.Logging
import com.renlalin.fclcore.util.platform.MemoryUtils
import com.renlalin.fcllibrary.util.LocaleUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import org.json.JSONObject

/**
 * Canal entre la web de SC y la app.
 *
 * - Lo que llega desde JS se valida aquí (hosts permitidos, rangos).
 * - Lo que toca estado de la app va al hilo principal.
 * - Los datos remotos de pedir() vuelven por scApp.respuesta(id, ok, data).
 */
class ScBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {
    /**
     * Handler on the main looper, used both by onMain and for fire-and-forget posts whose result
     * the page does not need.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Two worker threads shared by every asynchronous bridge call, so at most two downloads,
     * sign-ins or update checks run at once and the rest queue.
     */
    private val io = Executors.newFixedThreadPool(2)

    /**
     * Runs block on the main thread and hands back its value or rethrows its exception. Called
     * from main itself, it runs inline, because posting and waiting there would deadlock.
     */
    private fun <T> onMain(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        var out: Result<T>? = null
        val latch = CountDownLatch(1)
        main.post { out = runCatching(block); latch.countDown() }
        // The wait is capped at ten seconds, so a busy main thread makes the caller fail instead
        // of hanging the bridge thread forever.
        latch.await(10, TimeUnit.SECONDS)
        // Un resultado null es válido; solo la falta de resultado es timeout.
        val result = out ?: throw IllegalStateException("main thread timeout")
        return result.getOrThrow()
    }

    /**
     * Returns the setting object that the RAM and renderer options should read and write, shared
     * by estado and ajuste.
     */
    private fun activeSetting(): VersionSetting {
        // La versión seleccionada manda salvo que use la configuración global.
        val profile = Profiles.getSelectedProfile()
        val setting = profile.getVersionSetting(Profiles.getSelectedVersion())
        return if (setting.isUsesGlobal) profile.globalVersionSetting else setting
    }

    // --------------------------------------------------------------
    // Estado para la web. Síncrono: solo lee estado local (main hop).
    // --------------------------------------------------------------
    @JavascriptInterface
    fun estado(): String = onMain {
        // Builds one JSON snapshot for the page. The cuenta key is present only when an account is
        // selected, and tipo is "offline" for any account that is not a MicrosoftAccount.
        val o = JSONObject()
        Accounts.getSelectedAccount()?.let { a ->
            o.put(
                "cuenta",
                JSONObject()
                    .put("nombre", a.username)
                    .put("uuid", a.uuid.toString())
                    .put("tipo", if (a is MicrosoftAccount) "microsoft" else "offline")
            )
        }
        // If the package info lookup fails, versionApp becomes an empty string rather than failing
        // the whole snapshot.
        o.put(
            "versionApp",
            runCatching { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName }
                .getOrNull().orEmpty()
        )
        val setting = activeSetting()
        o.put(
            "ram",
            JSONObject()
                .put("auto", setting.isAutoMemory)
                .put("max", setting.maxMemory)
                .put("total", MemoryUtils.getTotalDeviceMemory(activity))
                .put("pack", ScMemoria.estado(activity, setting))
        )
        // Renderers disponibles.
        val renderers = org.json.JSONArray()
        // Lists renderers as id and name pairs. ajuste later accepts only ids that appear in this
        // same list.
        for (r in RendererManager.getRendererList()) {
            renderers.put(JSONObject().put("id", r.id).put("nombre", r.name))
        }
        o.put("renderers", renderers)
        o.put("renderer", setting.renderer)
        o.put("idioma", LocaleUtils.getLanguage(activity))
        o.put("pack", ScPack.installedVersion(activity).orEmpty())
        o.put("perfil", ScPack.profile(activity))
        o.put("perfilInstalado", ScPack.installedProfile(activity))
        o.put("avisos", ScAvisos.activo(activity))
        o.put("eventos", ScRecordatorios.activo(activity))
        o.toString()
    }

    // --------------------------------------------------------------
    // Datos remotos. Solo hosts de datos conocidos; el resultado vuelve
    // por scApp.respuesta.
    // --------------------------------------------------------------
    @JavascriptInterface
    fun pedir(id: String, url: String) {
        // Runs off the bridge thread and never returns a value directly. The page matches the
        // answer to its request through id.
        io.execute {
            val result = runCatching {
                val u = URL(url)
                // Only https URLs whose host is exactly one of HOSTS_DATOS are fetched. Subdomains
                // of those hosts are refused, unlike in abrir.
                if (u.protocol != "https" || u.host !in HOSTS_DATOS) {
                    throw IllegalArgumentException("host not allowed")
                }
                val conn = u.openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 8_000
                    conn.readTimeout = 10_000
                    conn.useCaches = false
                    conn.setRequestProperty("Cache-Control", "no-cache")
                    // Reading responseCode performs the request. Any status other than 200,
                    // redirects included, becomes a failure carrying text such as "HTTP 404".
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("HTTP ${conn.responseCode}")
                    }
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
            }
            // JSONObject.quote turns id and the body or error text into quoted JavaScript string
            // literals, so quotes or newlines in them cannot break the call. On failure the third
            // argument is the exception message, or "error" when it has none.
            ScUi.js(
                "scApp.respuesta(${JSONObject.quote(id)}, " +
                        "${result.isSuccess}, ${JSONObject.quote(result.getOrElse { it.message ?: "error" })})"
            )
        }
    }

    // --------------------------------------------------------------
    // Cuentas.
    // --------------------------------------------------------------
    @JavascriptInterface
    fun entrarNoPremium(nombre: String): String {
        // Accepts 3 to 16 ASCII letters, digits or underscores. "Steve_1" passes, while "ab" or
        // "José" return the Spanish error text; an empty return means success.
        if (!nombre.matches(Regex("^[A-Za-z0-9_]{3,16}$"))) {
            return "El nombre debe tener de 3 a 16 letras, números o guion bajo."
        }
        return onMain {
            // The UUID is derived from the name, so entering the same name again finds and reuses
            // the existing offline account instead of adding a duplicate.
            val uuid = OfflineAccountFactory.getUUIDFromUserName(nombre)
            val cuenta = Accounts.getAccounts()
                .find { it.uuid == uuid && it !is MicrosoftAccount }
                ?: Accounts.FACTORY_OFFLINE.create(nombre, uuid).also(Accounts::addAccount)
            Accounts.setSelectedAccount(cuenta)
            ""
        }
    }

    @JavascriptInterface
    fun entrarMicrosoft() {
        // Selector que devuelve el primer personaje.
        io.execute {
            try {
                // Sign-in never asks the user to pick a character: the first one is chosen, and an
                // empty list aborts with NoSelectedCharacterException.
                val selector = CharacterSelector { _, characters ->
                    characters.firstOrNull() ?: throw NoSelectedCharacterException()
                }
                // The account is created on the io thread, outside onMain, so the sign-in flow
                // does not block the main thread.
                val account = Accounts.FACTORY_MICROSOFT.create(selector, null, null, null, null)
                onMain {
                    // Any stored Microsoft account with the same UUID is removed before the new
                    // one is added, so signing in again replaces it rather than duplicating it.
                    Accounts.getAccounts()
                        .find { it is MicrosoftAccount && it.uuid == account.uuid }
                        ?.let { Accounts.getAccounts().remove(it) }
                    Accounts.addAccount(account)
                    Accounts.setSelectedAccount(account)
                }
                ScUi.js("scApp.refrescar()")
            } catch (e: Exception) {
                // A missing character or a cancelled sign-in ends silently. Only other errors are
                // logged and shown to the user as a dialog.
                if (e !is NoSelectedCharacterException && e !is CancellationException) {
                    Logging.LOG.log(Level.WARNING, "SC: Microsoft sign-in failed", e)
                    ScUi.js(
                        "scApp.dialogo('No se pudo entrar con Microsoft', " +
                                "${JSONObject.quote(Accounts.localizeErrorMessage(activity, e))}, '', 'Entendido', '')"
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun cerrarSesion() {
        onMain {
            // Removes the selected account from the list entirely, then selects the first
            // remaining one, or null when none is left.
            Accounts.getSelectedAccount()?.let { Accounts.getAccounts().remove(it) }
            Accounts.setSelectedAccount(Accounts.getAccounts().firstOrNull())
        }
    }

    // --------------------------------------------------------------
    // Acciones.
    // --------------------------------------------------------------
    @JavascriptInterface
    fun jugar() {
        // Sin cuenta seleccionada no se juega.
        if (onMain { Accounts.getSelectedAccount() } == null) return
        // Primero se comprueba si hace falta actualizar la app.
        io.execute {
            // The app update check runs before any game launch. An empty answer, or a failed
            // check, lets the game start at once.
            val app = ScAppUpdate.check(activity)
            if (app.isEmpty() || ScAppUpdate.fallo()) {
                ScPack.playWhenReady(activity)
                return@execute
            }
            // When an update is found, the game is not started; only the update dialog is shown.
            pedirActualizacion(app)
        }
    }

    /**
     * Pide a la web el diálogo de actualización obligatoria de la app,
     * con un solo botón ("Actualizar").
     */
    private fun pedirActualizacion(raw: String) {
        // raw must be JSON with a version field, or getString throws on the io thread.
        val j = JSONObject(raw)
        val version = j.getString("version")
        // Blank or missing notes add nothing; otherwise they are prefixed with a space so they
        // follow the sentence's period, as in "…para jugar. Mejoras".
        val notas = j.optString("notas").takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        ScUi.js(
            "scApp.dialogo('Actualiza la app', " +
                    "${JSONObject.quote("Ya está la versión $version de SC Launcher y hace falta para jugar.$notas")}, " +
                    "'', 'Actualizar', 'actualizarApp')"
        )
    }

    @JavascriptInterface
    fun reparar() {
        // Same launch path as jugar but with the second argument set to true, and it skips both
        // the account check and the app update check.
        ScPack.playWhenReady(activity, true)
    }

    @JavascriptInterface
    fun avanzado() {
        main.post { ScUi.hide() }
    }

    @JavascriptInterface
    fun abrir(url: String) {
        // A URL that cannot be parsed is ignored without any reply to the page.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        // Solo https hacia los hosts de enlaces o sus subdominios.
        if (uri.scheme != "https" || HOSTS_ENLACES.none { uri.host == it || uri.host?.endsWith(".$it") == true }) return
        main.post {
            // A failure to start the viewing activity, for example when no app handles the link,
            // is only logged.
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                .onFailure { Logging.LOG.log(Level.WARNING, "Cannot open $url", it) }
        }
    }

    @JavascriptInterface
    fun ajuste(clave: String, valor: String) {
        // Posted without waiting, so the page gets no confirmation. Unknown keys and unparsable
        // numbers are ignored.
        main.post {
            val setting = activeSetting()
            when (clave) {
                "ram" -> valor.toIntOrNull()?.let {
                    val total = MemoryUtils.getTotalDeviceMemory(activity)
                    // Clamped to the range from 512 up to the device total. With 4096 total, "256"
                    // stores 512 and "8000" stores 4096.
                    setting.maxMemory = it.coerceIn(512, total)
                }
                "ramAuto" -> setting.isAutoMemory = valor == "1"
                "renderer" -> {
                    // Solo renderers que están en la lista de este dispositivo.
                    val ok = RendererManager.getRendererList().any { it.id == valor }
                    // An id not found in the device's renderer list leaves the current renderer
                    // unchanged.
                    if (ok) setting.renderer = valor
                }
                "idioma" -> valor.toIntOrNull()?.let { tag ->
                    // El cambio se ve al reabrir la app.
                    LocaleUtils.changeLanguage(activity, tag)
                    ScUi.js("scApp.dialogo('Idioma', 'El idioma de las opciones avanzadas cambiará al volver a abrir la app.', '', 'Entendido', '')")
                }
                "perfil" -> {
                    // Stores the chosen profile first, then calls ScAuto.perfilElegido, which runs
                    // after the new profile is already saved.
                    ScPack.setProfile(activity, valor)
                    ScAuto.perfilElegido(activity)
                }
                "avisos" -> ScAvisos.setActivo(activity, valor == "1")
                "eventos" -> ScRecordatorios.setActivo(activity, valor == "1")
            }
        }
    }

    /**
     * Ajustes de depuración: solo en builds depurables y solo para
     * claves conocidas.
     */
    @JavascriptInterface
    fun debug(clave: String, valor: String) {
        // Does nothing unless the app is built with the debuggable flag.
        if (activity.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        if (clave !in setOf("debug_manifest_url", "debug_no_launch", "debug_app_manifest_url", "debug_ms_authorize_url", "debug_no_server", "debug_manifest_pro_url", "debug_manifest_lite_url")) return
        activity.getSharedPreferences("sc", Context.MODE_PRIVATE).edit().apply {
            // The two no_* keys are stored as booleans, true only for "1". Every other allowed key
            // is stored as a string in the private "sc" preferences.
            if (clave == "debug_no_launch" || clave == "debug_no_server") putBoolean(clave, valor == "1")
            else putString(clave, valor)
            apply()
        }
    }

    /** Acciones de los botones de diálogo de la web. */
    @JavascriptInterface
    fun accion(nombre: String) {
        // Only the "actualizarApp" button name has an action; any other name does nothing.
        when (nombre) {
            "actualizarApp" -> io.execute { ScAppUpdate.downloadAndInstall(activity) }
        }
    }

    /** Cierre pendiente guardado, como JSON; vacío si no hay. */
    @JavascriptInterface
    fun cierrePendiente(): String {
        val raw = ScCierre.pendiente(activity)
        if (raw.isEmpty()) return raw
        // Empty or unparsable text is returned unchanged and no report is sent.
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return raw
        // Se envía el aviso del cierre con el modelo del dispositivo saneado.
        val modelo = Build.MODEL.replace(Regex("[^A-Za-z0-9._-]"), "_").take(40)
        ScAvisos.enviar(
            activity, "SC-45",
            mapOf(
                "n" to j.optString("causa", "otro"),
                "x" to j.optInt("codigo").toString(),
                "m" to modelo
            )
        )
        // Marks the stored JSON as reported and adds the count from ScAuto.cierresSeguidos before
        // returning it to the page.
        return j.put("enviado", true)
            .put("seguidos", ScAuto.cierresSeguidos(activity))
            .toString()
    }

    /** Recordatorios de eventos: la app los programa y pide permiso. */
    @JavascriptInterface
    fun programarEventos(eventos: String) {
        // Schedules first and then asks for permission, both on the calling bridge thread.
        ScRecordatorios.programar(activity, eventos)
        ScRecordatorios.pedirPermiso(activity)
    }

    /** Vigila los reinicios de las regiones indicadas por la web. */
    @JavascriptInterface
    fun vigilarReinicio(regiones: String) {
        ScRecordatorios.vigilarReinicio(activity, regiones)
    }

    /** Prepara el pack en segundo plano. */
    @JavascriptInterface
    fun prepararEnFondo() {
        // Called directly on the bridge thread, with no main-thread hop.
        ScPack.prepararEnFondo(activity)
    }

    @JavascriptInterface
    fun notaAuto(): String = ScAuto.nota(activity)

    @JavascriptInterface
    fun modoSeguro() {
        // Called directly on the bridge thread, with nothing returned to the page.
        ScAuto.pedirModoSeguro(activity)
    }

    /** Pack que falló, según ScMemoria. */
    @JavascriptInterface
    fun packFallido(): String = onMain { ScMemoria.packFallido(activity) }

    /** Envía un informe de cierre con su causa y código. */
    @JavascriptInterface
    fun enviarInformeCierre(causa: String, codigo: String) {
        // Same report code as cierrePendiente, but causa and codigo are passed through as given
        // and no device model is sent.
        ScAvisos.enviar(activity, "SC-45", mapOf("n" to causa, "x" to codigo))
    }

    /** Crea y comparte el informe de soporte. */
    @JavascriptInterface
    fun informeSoporte() {
        ScSoporte.crearYCompartir(activity)
    }

    /** Cancela la carga en curso y la preparación del pack. */
    @JavascriptInterface
    fun cancelarCarga() {
        // Cancels the load first, then the pack preparation.
        ScCarga.cancelar()
        ScPack.cancelar()
    }

    /** Vuelve a buscar una versión nueva de la app: con red sin coste se
     *  instala sola si se puede; si no, se pide actualizar. */
    @JavascriptInterface
    fun buscarActualizacion() {
        io.execute {
            val app = ScAppUpdate.check(activity)
            if (app.isNotEmpty() && ScAppUpdate.sinCoste(activity) && ScAppUpdate.puedeAuto()) {
                ScAppUpdate.downloadAndInstall(activity)
                return@execute
            }
            // Reached when no automatic install was started; an empty result means there is no
            // update and nothing is shown.
            if (app.isNotEmpty()) {
                pedirActualizacion(app)
            }
        }
    }

    companion object {
        /**
         * Hosts that pedir may fetch from, matched exactly.
         */
        private val HOSTS_DATOS = setOf(
            "files.game-host.example", "game-host.example"
        )
        /**
         * Hosts that abrir may open, matched exactly or as a parent domain.
         */
        private val HOSTS_ENLACES = setOf(
            "game-host.example", "discord.gg", "discord.com"
        )
    }
}
