/*
 * Keeps one game instance in step with a remote manifest and then starts the game. It fetches a
 * small JSON manifest, downloads the .mrpack into the cache with resumable, hash-checked
 * transfers, and installs or updates it through the launcher's task system. It then re-checks
 * every file, adjusts options.txt and the launch settings, and starts the game. There are two
 * entry points: playWhenReady runs the full path for the play and repair buttons, and
 * prepararEnFondo only downloads or checks, silently. The running flag allows one of them at a
 * time, descargaLock stops two writers on one cache file, and jugarPendiente passes a deferred
 * play request from the background job to the foreground one.
 */
package com.renlalin.fcl.sc

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privatro.manager.RendererManager
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.game.FCLGameRepository
import com.renlalin.fcl.game.ModpackHelper
import com.renlalin.fcl.setting.Profile
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.mod.ModpackInstallTask
import com.renlalin.fclcore.mod.modrinth.ModrinthInstallTask
import com.renlalin.fclcore.mod.modrinth.ModrinthManifest
import com.renlalin.fclcore.task.FetchTask
import com.renlalin.fclcore.task.FileDownloadTask
import com.renlalin.fclcore.task.Schedulers
import com.renlalin.fclcore.task.Task
import com.renlalin.fclcore.task.TaskExecutor
import com.renlalin.fclcore.util.Logging
import com.renlalin.fclcore.util.io.ResponseCodeException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Consumer
import java.util.logging.Level
import java.util.zip.CRC32
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref

/**
 * El pack oficial del servidor: descarga el modpack desde el CDN propio (un .mrpack normal), lo
 * instala en FCL y verifica todos los archivos. Las actualizaciones las controla el servidor
 * desde `sc-pack.json` (mismo CDN): el launcher solo compara `version`.
 */
object ScPack {

    /**
     * Name of the launcher version that holds the pack. hasVersion, getRunDirectory,
     * getVersionJson and getModpackConfiguration are all called with it, so renaming it makes an
     * existing install look absent.
     */
    const val INSTANCE = "SC Cobblemon"

    /** Dirección del servidor. */
    const val SERVER = "mc.gameserver.example"

    /**
     * One preferences file holds the state below. KEY_VERSION and KEY_INSTALLED_PROFILE are
     * written together only after a full install and check, so both being present means the
     * instance matches that manifest.
     */
    private const val PREFS = "sc"
    private const val KEY_VERSION = "pack_version"
    private const val KEY_REVISADO = "revision_silenciosa"
    private const val KEY_PROFILE = "perfil"
    private const val KEY_INSTALLED_PROFILE = "pack_perfil"

    /** Perfiles del pack, elegibles en Ajustes. Cada uno es un manifest propio en el CDN. */
    const val PROFILE_PRO = "pro"
    /**
     * The internal value differs from the constant's name. It is the fallback for both profile()
     * and installedProfile(), so an unknown or missing stored profile always resolves to it.
     */
    const val PROFILE_LIGHT = "movil"
    const val PROFILE_LITE = "lite"

    /**
     * Every profile that setProfile accepts must have an entry here, because getValue on a missing
     * key throws.
     */
    private val MANIFESTS = mapOf(
        PROFILE_LIGHT to "https://descargas.gameserver.example/movil/sc-pack.json",
        PROFILE_PRO to "https://descargas.gameserver.example/movil/sc-pack-pro.json",
        PROFILE_LITE to "https://descargas.gameserver.example/movil/sc-pack-lite.json"
    )

    // Claves de depuración por perfil con una URL de manifest alternativa.
    private val DEBUG_MANIFEST_KEYS = mapOf(
        PROFILE_LIGHT to "debug_manifest_url",
        PROFILE_PRO to "debug_manifest_pro_url",
        PROFILE_LITE to "debug_manifest_lite_url"
    )

    /**
     * Returns preferences only when the app is built debuggable. In other builds it returns null,
     * so every debug_* lookup falls back to its default (false or no URL).
     */
    private fun debugPrefs(context: Context): SharedPreferences? =
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) else null

    /** Solo se acepta el modpack de nuestro propio CDN. */
    private val ALLOWED_PACK_HOSTS = setOf("descargas.gameserver.example")
    /**
     * Hosts from which verifyFiles may re-download a single indexed file; only https URLs on these
     * hosts are used.
     */
    private val ALLOWED_FILE_HOSTS = setOf(
        "cdn.modrinth.com", "descargas.gameserver.example"
    )
    /**
     * The order matters: firstNotNullOfOrNull takes options.txt from overrides/ before
     * client-overrides/ when both exist.
     */
    private val OVERRIDE_DIRS = listOf("overrides/", "client-overrides/")

    /**
     * A single busy flag shared by the background job and playWhenReady, claimed with
     * compareAndSet and released in their finally blocks.
     */
    private val running = AtomicBoolean(false)

    /** Marca del botón Cancelar: se mira cada cierto tiempo y, al verse, se aborta lo que esté en
     *  curso (se cierra la conexión HTTP y se cancela la tarea de FCL). */
    @Volatile
    private var cancelado = false

    /**
     * Set just before a blocking read so that cancelar can disconnect it; the blocked read then
     * throws and the cancel check that follows reports the cancellation.
     */
    @Volatile
    private var conexionActual: HttpURLConnection? = null

    /**
     * Executor of the install tasks; it is non-null only while install waits on its latch.
     */
    @Volatile
    private var tareaActual: TaskExecutor? = null

    /**
     * Options key for the map keybind, read and written by teclaDelMapa.
     */
    private const val TECLA_MAPA = "key_gui.xaero_open_map"

    /** Intentos automáticos de instalación antes de mostrar el error. */
    private const val INTENTOS_INSTALAR = 3

    /**
     * True while the background job runs. While it is set, ui() draws nothing and playWhenReady
     * defers instead of failing.
     */
    @Volatile
    private var enFondo = false
    /**
     * Held for the whole of a download, so a foreground download waits for a background one on the
     * same file instead of racing it.
     */
    private val descargaLock = ReentrantLock()
    /**
     * Start time of the last background run that got past its checks; it enforces the 30-minute
     * gap.
     */
    @Volatile
    private var ultimoFondo = 0L
    /**
     * Activity whose play request arrived during a background run; the background finally block
     * clears it and replays the request.
     */
    @Volatile
    private var jugarPendiente: MainActivity? = null

    /**
     * Has no effect when nothing runs, so a stray press cannot leave the flag set for the next run
     * (playWhenReady and prepararEnFondo also reset it when they start). A play deferred behind
     * the background job is dropped, and the page told so.
     */
    fun cancelar() {
        if (!running.get()) return
        cancelado = true
        jugarPendiente?.let { jugarPendiente = null; ScUi.js("scApp.cancelado()") }
        tareaActual?.cancel()
        runCatching { conexionActual?.disconnect() }
    }

    /**
     * Polled in every loop and wait. Throwing the "Cancelado" title lets callers tell a
     * cancellation apart from a real failure.
     */
    private fun siCancelado() {
        if (cancelado) throw ScError("Cancelado", "")
    }

    /** Progreso en la tarjeta de la portada; en segundo plano no se pinta nada. */
    private fun ui(texto: String, pct: Int, detalle: String = "") {
        // Background work keeps the home card untouched; JSONObject.quote escapes the text so it
        // is a valid JS string literal.
        if (enFondo) return
        ScUi.js("scApp.progreso(${JSONObject.quote(texto)}, $pct, ${JSONObject.quote(detalle)})")
    }

    /** Al volver a la portada, con una conexión sin coste: si hay versión nueva del pack (o cambió
     *  el perfil) se descarga en silencio; si ya está al día, se revisan sus archivos como mucho
     *  cada 20 h. Como mucho un intento cada 30 min. */
    fun prepararEnFondo(activity: MainActivity) {
        // The order of the checks matters: the timestamp is stored only once the connection check
        // and the busy flag both pass, so a refused attempt does not block the next one for 30
        // minutes.
        val ahora = System.currentTimeMillis()
        if (ahora - ultimoFondo < 30 * 60 * 1000) return
        if (!ScAppUpdate.sinCoste(activity)) return
        if (!running.compareAndSet(false, true)) return
        cancelado = false
        ultimoFondo = ahora
        enFondo = true
        Schedulers.io().execute {
            try {
                // Only the stored profile's normal manifest is used here; a debug manifest URL
                // applies only in the foreground path.
                val s = profile(activity)
                val repo = Profiles.getSelectedProfile().repository
                if (!repo.isLoaded) repo.refreshVersions()
                // An unreachable or invalid manifest ends the job quietly; playWhenReady will
                // surface any problem later.
                val manifest = runCatching { fetchManifest(MANIFESTS.getValue(s), null) }.getOrNull()
                    ?: return@execute
                // Up to date means the same version, the same profile and the instance present.
                // Anything else downloads the new mrpack now, and installing it is left to the
                // next play.
                if (installedVersion(activity) == manifest.version &&
                    installedProfile(activity) == s && repo.hasVersion(INSTANCE)
                ) {
                    val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    // The check runs at most every 20 h (72,000,000 ms), and only if the cached
                    // mrpack still has the announced size. The timestamp is stored even when no
                    // cached file exists, so the next try waits the full 20 h again.
                    if (ahora - prefs.getLong(KEY_REVISADO, 0L) > 20 * 60 * 60 * 1000L) {
                        val mrpack = File(FCLPath.CACHE_DIR, "sc-pack-${manifest.version}.mrpack")
                            .takeIf { it.isFile && it.length() == manifest.size }
                        if (mrpack != null) verifyFiles(mrpack, repo.getRunDirectory(INSTANCE))
                        prefs.edit().putLong(KEY_REVISADO, ahora).apply()
                    }
                } else {
                    // Download only: the silent flag hides the progress messages, and the file is
                    // then ready in the cache for prepare.
                    download(manifest, silencioso = true)
                }
            } catch (e: Throwable) {
                Logging.LOG.log(Level.INFO, "SC pack: background work stopped", e)
            } finally {
                // The flags are cleared before the deferred play is resumed, so its compareAndSet
                // on running can succeed.
                enFondo = false
                running.set(false)
                // Si se pulsó JUGAR mientras esto seguía corriendo, se retoma ahora.
                retomarPendiente()
            }
        }
    }

    /** Takes the play request deferred behind the background job, if any, and plays it now. */
    private fun retomarPendiente() {
        val pendiente = jugarPendiente ?: return
        jugarPendiente = null
        playWhenReady(pendiente)
    }

    /** Versión del pack instalada en el móvil (null si nunca se ha instalado). */
    fun installedVersion(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_VERSION, null)

    /** Perfil con el que está montada la instancia (manifest del que bajó el mrpack). */
    fun installedProfile(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_INSTALLED_PROFILE, null) ?: PROFILE_LIGHT

    /** Perfil elegido (Ajustes). Uno que no está en MANIFESTS cae al perfil por defecto. */
    fun profile(context: Context): String {
        val guardado = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PROFILE, null)
        return if (guardado != null && guardado in MANIFESTS) guardado else PROFILE_LIGHT
    }

    fun setProfile(context: Context, profile: String) {
        if (profile !in MANIFESTS) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PROFILE, profile).apply()
    }

    /** Prepara el pack y lanza el juego. forceRepair: el botón "Reparar archivos" — baja el pack y
     *  revisa todos los archivos; al terminar se avisa de que todo está bien en vez de lanzar. */
    fun playWhenReady(activity: MainActivity, forceRepair: Boolean = false) {
        // If the busy flag is held, the request is either deferred (background check, normal
        // play), answered with a cancelling message (a cancel is still unwinding), or dropped.
        if (!running.compareAndSet(false, true)) {
            if (enFondo && !forceRepair) {
                // Hay una revisión en segundo plano: JUGAR se aplaza hasta que termine.
                jugarPendiente = activity
                ScUi.js("scApp.progreso('Terminando una revisión de archivos…', -1, '')")
                // The job may have released the flag, and missed the request, since the check.
                if (!running.get()) retomarPendiente()
                return
            }
            if (cancelado) {
                ScUi.js("scApp.progreso('Cancelando…', -1, '')")
            }
            return
        }
        // Cleared only after this call owns the busy flag, so a cancel meant for the previous run
        // cannot leak into this one.
        cancelado = false
        ScServicioDescarga.empezar(activity)
        Schedulers.io().execute {
            try {
                try {
                    prepare(activity, forceRepair)
                    // In debuggable builds, debug_no_launch prepares everything but does not start
                    // the game.
                    val sinLanzar = debugPrefs(activity)?.getBoolean("debug_no_launch", false) == true
                    Schedulers.androidUIThread().execute {
                        ScUi.js("scApp.listo()")
                        if (forceRepair) {
                            ScUi.js("scApp.dialogo('Reparar archivos', 'Todos los archivos están bien.', '', 'Entendido', '')")
                        } else if (!sinLanzar) activity.scLaunch()
                    }
                } catch (se: ScError) {
                    // A cancelled run can end with some other ScError, such as a failed transfer
                    // after the disconnect, so the flag is checked as well as the title.
                    if (se.titulo == "Cancelado" || cancelado) {
                        ScUi.js("scApp.cancelado()")
                    } else {
                        // Sin conexión no se avisa: no es un fallo de la app.
                        val id = when (se.titulo) {
                            "Sin conexión" -> null
                            "Falta espacio" -> "SC-44"
                            else -> if (forceRepair) "SC-42" else "SC-40"
                        }
                        // The key sent is derived from the title: lowercased, each run of
                        // characters outside a–z turned into one underscore, edges trimmed, at
                        // most 40 characters. "Descarga dañada" becomes "descarga_da_ada".
                        if (id != null) ScAvisos.enviar(
                            activity,
                            id,
                            mapOf("k" to se.titulo.lowercase().replace(Regex("[^a-z]+"), "_").trim('_').take(40))
                        )
                        ScUi.js("scApp.error(${JSONObject.quote(se.titulo)}, ${JSONObject.quote(se.texto)})")
                    }
                } catch (t: Throwable) {
                    // Any non-ScError is unexpected. It is logged, reported by class name, and its
                    // message (or its class name when there is none) is shown.
                    Logging.LOG.log(Level.WARNING, "SC pack: unexpected error", t)
                    ScAvisos.enviar(activity, "SC-43", mapOf("n" to ScAvisos.clase(t)))
                    ScUi.js("scApp.error('No se pudo preparar el juego', ${JSONObject.quote(t.message ?: t.javaClass.simpleName)})")
                }
            } finally {
                // Runs even if error reporting throws, so the download service always stops and
                // the busy flag is always released.
                ScServicioDescarga.terminar(activity)
                running.set(false)
            }
        }
    }

    /**
     * Decides between playing offline, playing the installed pack, repairing it, or downloading
     * and installing. It always ends in antesDeJugar, so the per-launch adjustments happen on
     * every path.
     */
    private fun prepare(activity: MainActivity, forceRepair: Boolean) {
        val profile = Profiles.getSelectedProfile()
        val repo = profile.repository
        // The repository state must be loaded before hasVersion and the run directory are used.
        if (!repo.isLoaded) repo.refreshVersions()

        // Copias de reinstalaciones previas: se borran en segundo plano.
        val viejas = File(repo.baseDirectory, "backup")
            .listFiles { f -> f.isDirectory && f.name.startsWith(INSTANCE + "-") }
        // Old backup folders of this instance are deleted on a daemon thread so that play does not
        // wait for a large recursive delete.
        if (!viejas.isNullOrEmpty()) {
            Thread({ viejas.forEach { it.deleteRecursively() } }, "SC backups").apply { isDaemon = true }.start()
        }

        ui("Comprobando el modpack…", -1)
        ScAuto.perfilInicial(activity)
        ScAuto.perfilPorMemoria(activity)
        // Read after the ScAuto calls, which may change the stored profile.
        val s = profile(activity)

        // Sin conexión se juega con lo ya instalado; sin nada instalado y sin red, se avisa.
        val debugUrl = debugPrefs(activity)?.getString(DEBUG_MANIFEST_KEYS.getValue(s), null)
            ?.takeIf { it.isNotBlank() }
        // Null means the fetch failed for any reason, including a bad host or hash.
        val manifest = try {
            fetchManifest(MANIFESTS.getValue(s), debugUrl)
        } catch (t: Throwable) {
            Logging.LOG.log(Level.WARNING, "SC pack: manifest not reachable", t)
            null
        }
        val instalada = installedVersion(activity)
        val instalado = repo.hasVersion(INSTANCE)
        // With no manifest, repair is refused; play continues only if the instance and a recorded
        // version both exist.
        if (manifest == null) {
            if (forceRepair) throw ScError("Sin conexión", "Hace falta internet para comprobar y reparar los archivos.")
            if (!instalado || instalada == null) {
                throw ScError("Sin conexión", "Hace falta internet para descargar el modpack la primera vez.")
            }
            antesDeJugar(activity, repo, null)
            return
        }
        // A profile change forces a reinstall even when the version strings match, because each
        // profile has its own manifest.
        val perfilCambiado = installedProfile(activity) != s
        // Already current. Repair downloads the mrpack again (or reuses it from the cache after a
        // hash match) and checks every file before launch.
        if (instalado && instalada == manifest.version && !perfilCambiado) {
            if (forceRepair) {
                val mrpack = download(manifest)
                verifyFiles(mrpack, repo.getRunDirectory(INSTANCE))
                pantallasRevisionCompleta(repo.getRunDirectory(INSTANCE))
            }
            antesDeJugar(activity, repo, manifest)
            return
        }

        val mrpack = download(manifest)
        val dir = repo.getRunDirectory(INSTANCE)
        // The player's options are captured before install, because the install may overwrite
        // options.txt with the pack's copy.
        val misOpciones = if (instalado) readOptions(File(dir, "options.txt")) else null

        // commit() writes synchronously: if the install dies midway, no version is recorded, and
        // the next run installs again instead of trusting a half-built instance.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_VERSION).remove(KEY_INSTALLED_PROFILE).commit()
        // Solo es una actualización si la instancia la instaló FCL como modpack.
        var esActualizacion = instalado && repo.getModpackConfiguration(INSTANCE).isFile
        // An instance without a modpack configuration cannot be updated in place: its mods folder
        // and version JSON are removed and the versions reloaded so it installs fresh.
        if (instalado && !esActualizacion) {
            // Instancia sin configuración de modpack: se limpia y se instala de cero.
            File(dir, "mods").deleteRecursively()
            repo.getVersionJson(INSTANCE).delete()
            repo.refreshVersions()
        }
        // Up to INTENTOS_INSTALAR attempts. A cancellation is rethrown at once, and the last
        // attempt's error is rethrown as it is.
        var intentos = 1
        while (true) {
            try {
                install(profile, mrpack, esActualizacion)
                break
            } catch (e: ScError) {
                if (cancelado || e.titulo == "Cancelado") throw e
                if (intentos >= INTENTOS_INSTALAR) throw e
                intentos++
                if (esActualizacion) {
                    // Falló una actualización: se reinstala de cero.
                    Logging.LOG.log(Level.WARNING, "SC pack: update failed, installing from scratch")
                    ui("Reinstalando el modpack desde cero…", -1)
                    File(dir, "mods").deleteRecursively()
                } else {
                    // Cada reintento espera un poco más.
                    Logging.LOG.log(Level.WARNING, "SC pack: install failed, automatic retry $intentos of $INTENTOS_INSTALAR")
                    // The wait grows with the attempt number: attempt 2 waits 10 s and attempt 3
                    // waits 15 s. It polls for cancellation every 500 ms so the button stays
                    // responsive.
                    val fin = System.currentTimeMillis() + 5000L * intentos
                    while (System.currentTimeMillis() < fin) {
                        siCancelado()
                        ui("La conexión se cortó: reintentando sola ($intentos de $INTENTOS_INSTALAR)…", -1)
                        Thread.sleep(500)
                    }
                }
                // Before each retry the configuration and version JSON are removed so that the
                // next attempt is a clean first install.
                repo.getModpackConfiguration(INSTANCE).delete()
                repo.getVersionJson(INSTANCE).delete()
                repo.refreshVersions()
                esActualizacion = false
            }
        }
        // Every install is followed by a full check, because an install that reports success may
        // still leave missing or mismatched files.
        verifyFiles(mrpack, dir)
        pantallasRevisionCompleta(dir)
        // Only when a previous options.txt existed; its values are merged over what the install
        // wrote.
        misOpciones?.let { mergeOptions(File(dir, "options.txt"), it, packOptions(mrpack)) }
        guardarOpcionesDelPack(activity, mrpack)
        // Primera instalación: ajustes iniciales del options.txt.
        if (!instalado) ScAuto.ajustesIniciales(activity, File(dir, "options.txt"))
        // The version and profile are recorded last, after check and merge; this pair is what the
        // up-to-date tests compare.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_VERSION, manifest.version).putString(KEY_INSTALLED_PROFILE, s).apply()
        // El mrpack ya está instalado: las versiones viejas que queden en la caché sobran.
        File(FCLPath.CACHE_DIR).listFiles { f -> f.name.startsWith("sc-pack-") }?.forEach { if (it != mrpack) it.delete() }

        antesDeJugar(activity, repo, manifest)
    }

    /** Cada lanzamiento, con el pack ya preparado:
     *  - si la sesión anterior se cerró por un archivo dañado, se revisan los archivos del pack;
     *  - se reponen en options.txt las opciones de paquetes de recursos del pack;
     *  - se ajusta la tecla del mapa y se configuran la versión y el servidor. */
    private fun antesDeJugar(activity: MainActivity, repo: FCLGameRepository, manifest: Manifest?) {
        // options.txt may not exist yet; the helpers it is passed to receive the path either way.
        val dir = repo.getRunDirectory(INSTANCE)
        val opciones = File(dir, "options.txt")
        // When the previous session was flagged as ended by a damaged file, a full check runs. The
        // fresh mrpack is used when a manifest is known, with the cached copy for the installed
        // version as the fallback; any failure to get it falls back too.
        if (ScAuto.consumirReparar(activity)) {
            val mrpack = runCatching { manifest?.let { download(it) } }.getOrNull()
                ?: File(FCLPath.CACHE_DIR, "sc-pack-${installedVersion(activity)}.mrpack")
                    .takeIf { it.isFile }
            if (mrpack != null) {
                ui("Revisando los archivos tras el último fallo…", -1)
                verifyFiles(mrpack, dir)
                ScAuto.ponerNota(activity, "El juego se cerró por un archivo dañado: lo hemos revisado y reparado.")
            }
        }
        reponerPacks(activity, opciones)
        teclaDelMapa(opciones)
        ScAuto.antesDeJugar(activity, opciones)
        selectAndConfigure(serverFor(activity))
    }

    /** Opciones del options.txt del pack que se reponen en cada arranque. */
    private val PACK_OPTION_KEYS = setOf("resourcePacks", "incompatibleResourcePacks")

    /**
     * Keeps only the "resourcePacks:" and "incompatibleResourcePacks:" lines from the pack's
     * options.txt, joined by newlines. An unreadable archive, a missing file or no matching lines
     * returns early and leaves any earlier saved value untouched.
     */
    private fun guardarOpcionesDelPack(c: Context, mrpack: File) {
        val opciones = runCatching {
            ZipFile(mrpack).use { zip ->
                val entry = OVERRIDE_DIRS.firstNotNullOfOrNull { d -> zip.getEntry(d + "options.txt") }
                    ?: return@use null
                zip.getInputStream(entry).bufferedReader(Charsets.UTF_8)
                    .useLines { lines -> lines.filter { l -> PACK_OPTION_KEYS.any { l.startsWith("$it:") } }.toList() }
            }
        }.getOrNull() ?: return
        if (opciones.isEmpty()) return
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("pack_opciones", opciones.joinToString("\n")).apply()
    }

    /** Reponer lo que el pack dicta en options.txt. */
    private fun reponerPacks(c: Context, opciones: File) {
        // Uses the saved lines first, then tries the cached mrpack once. When neither yields
        // anything it does nothing.
        val guardadas = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pack_opciones", null)
            ?: run {
                // Sin la lista guardada: se lee del mrpack en caché.
                val mrpack = File(FCLPath.CACHE_DIR, "sc-pack-${installedVersion(c)}.mrpack").takeIf { it.isFile }
                mrpack?.let { guardarOpcionesDelPack(c, it) }
                c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pack_opciones", null) ?: return
            }
        // Each line is split at its first colon, so "resourcePacks:[\"a\",\"b\"]" sets key
        // resourcePacks to ["a","b"]; lines without a colon are ignored.
        guardadas.split("\n").forEach { l ->
            if (':' in l) ScAuto.opcion(opciones, l.substringBefore(':'), l.substringAfter(':'))
        }
    }

    /** options.txt como mapa ordenado `clave → línea entera`; null si no existe. */
    private fun readOptions(f: File): LinkedHashMap<String, String>? {
        // Keys are the text before the first colon. Lines with no colon get an empty key and are
        // dropped, and a repeated key keeps its last line at the position where it first appeared.
        if (!f.isFile) return null
        val m = LinkedHashMap<String, String>()
        f.readLines(Charsets.UTF_8).forEach { l ->
            val k = l.substringBefore(':', missingDelimiterValue = "")
            if (k.isNotEmpty()) m[k] = l
        }
        return m
    }

    /** La misma lectura sobre el options.txt de los overrides del mrpack. */
    private fun packOptions(mrpack: File): LinkedHashMap<String, String> {
        // An unreadable archive or a missing options.txt gives an empty map, so a merge then keeps
        // only the file and the player's values.
        val m = LinkedHashMap<String, String>()
        runCatching {
            ZipFile(mrpack).use { zip ->
                OVERRIDE_DIRS.firstNotNullOfOrNull { d -> zip.getEntry(d + "options.txt") }?.let { e ->
                    zip.getInputStream(e).bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.forEach { l ->
                            val k = l.substringBefore(':', missingDelimiterValue = "")
                            if (k.isNotEmpty()) m[k] = l
                        }
                    }
                }
            }
        }
        return m
    }

    /** options.txt recompuesto: las opciones del pack y, encima, las del jugador salvo
     *  PACK_OPTION_KEYS, que mandan las del pack. */
    private fun mergeOptions(f: File, player: Map<String, String>, pack: Map<String, String>) {
        // Starts from the file as the install left it, lays the pack lines over it, then the
        // player's lines. For example, with player fov:90 and pack fov:70, the result is fov:90;
        // for resourcePacks the pack value wins. Assigning an existing key keeps its line
        // position.
        val res = LinkedHashMap<String, String>(readOptions(f) ?: LinkedHashMap())
        for ((k, v) in pack) res[k] = v
        for ((k, v) in player) if (k !in PACK_OPTION_KEYS) res[k] = v
        // Lines without a colon are not kept in the map, so they are not written back; the file
        // always ends with a newline.
        f.writeText(res.values.joinToString("\n", postfix = "\n"), Charsets.UTF_8)
    }

    /**
     * Options key of the summary keybind, compared against the map key.
     */
    private const val TECLA_POKEMON = "key_key.cobblemon.summary"

    /** Si la tecla del mapa no está puesta o coincide con la del resumen de Cobblemon, el mapa pasa
     *  a la N (salvo que el resumen ya use la N). */
    internal fun teclaDelMapa(opciones: File) {
        // When the summary key is not set, "key.keyboard.m" is assumed. With no map key set, the
        // map goes to N; if the summary key is N, nothing changes, so the two never share N
        // through this code.
        if (!opciones.isFile) return
        val pokemon = ScAuto.leer(opciones, TECLA_POKEMON) ?: "key.keyboard.m"
        val mapa = ScAuto.leer(opciones, TECLA_MAPA)
        if ((mapa == null || mapa == pokemon) && pokemon != "key.keyboard.n")
            ScAuto.opcion(opciones, TECLA_MAPA, "key.keyboard.n")
    }

    /**
     * Parsed manifest: the sha256 is lowercased hex, and size is the exact byte count that
     * download expects.
     */
    private class Manifest(val version: String, val url: String, val sha256: String, val size: Long)

    /**
     * A missing field or wrong type makes JSONObject throw, which prepare treats like no
     * connection.
     */
    private fun fetchManifest(url: String, debugUrl: String?): Manifest {
        val json = httpText(debugUrl ?: url)
        val obj = JSONObject(json)
        val manifest = Manifest(
            obj.getString("version"),
            obj.getString("url"),
            obj.getString("sha256").lowercase(),
            obj.getLong("size")
        )
        val packUrl = URL(manifest.url)
        // A debug manifest URL skips the host check, so any pack URL is accepted from it; the hash
        // format check still applies.
        if (debugUrl == null && (packUrl.protocol != "https" || packUrl.host !in ALLOWED_PACK_HOSTS)) {
            throw IllegalArgumentException("pack URL not allowed: ${manifest.url}")
        }
        if (!manifest.sha256.matches(Regex("^[0-9a-f]{64}$"))) throw IllegalArgumentException("bad sha256")
        return manifest
    }

    /**
     * Returns the cached mrpack once its size and SHA-256 match the manifest; otherwise it resumes
     * or restarts a .part file, and renames it only after the full hash matches.
     */
    private fun download(m: Manifest, silencioso: Boolean = false): File {
        val cacheDir = File(FCLPath.CACHE_DIR).apply { mkdirs() }
        val mrpack = File(cacheDir, "sc-pack-${m.version}.mrpack")
        // Mismo mrpack ya en caché.
        if (mrpack.length() == m.size && sha256(mrpack) == m.sha256) return mrpack

        // Sin dos descargas a la par: si hay una en segundo plano, se espera a que termine.
        if (!descargaLock.tryLock()) {
            if (!silencioso) ui("Terminando la descarga que empezó en segundo plano…", -1)
            descargaLock.lock()
        }
        try {
            // Checked again under the lock: a background download that held it may have just
            // finished this same file.
            if (mrpack.length() == m.size && sha256(mrpack) == m.sha256) return mrpack
            // Holgura para el .part, el renombrado y la instalación.
            if (cacheDir.usableSpace < m.size * 3) {
                throw ScError(
                    "Falta espacio",
                    "Libera unos ${(m.size * 3) / (1024 * 1024)} MB en el móvil y vuelve a pulsar JUGAR."
                )
            }
            // Parcial y reanudable: lo bajado no vale hasta que el hash cuadra.
            val part = File(cacheDir, mrpack.name + ".part")
            // A .part longer than the announced size cannot be resumed and is deleted.
            if (part.length() > m.size) part.delete()
            // Si el pack viene de nuestro CDN, los reintentos alternan con el host directo.
            val principal = URL(m.url)
            // When the pack URL is on its own host, a second URL replaces the host's first label.
            // Attempt 0 uses the first URL, then index intento % 2 alternates: the second, first,
            // second, first. With one URL every attempt uses it.
            val urls = listOf(m.url) + listOfNotNull(
                m.url.replaceFirst("://descargas.", "://directo.")
                    .takeIf { principal.host == "descargas.gameserver.example" }
            )
            var lastError: Exception? = null
            // Five attempts with waits of 0, 3, 8, 15 and 30 s before them. The wait ticks once a
            // second so a cancel is seen within a second.
            for (intento in 0..4) {
                siCancelado()
                if (intento > 0) {
                    val espera = longArrayOf(0, 3, 8, 15, 30)[intento]
                    if (!silencioso) ui("Se cortó la conexión · reintentando en $espera s (intento ${intento + 1} de 5)", -1)
                    repeat(espera.toInt()) { siCancelado(); Thread.sleep(1000) }
                }
                val base = urls[if (intento == 0) 0 else intento % urls.size]
                try {
                    descargarTramo(m, base, part, silencioso)
                    // A connection that ends early without an exception is retried, resuming from
                    // the longer .part.
                    if (part.length() == m.size) break
                    // Sin excepción pero incompleto: otra vuelta, desde el .part.
                } catch (se: ScError) {
                    throw se
                } catch (e: Exception) {
                    lastError = e
                    Logging.LOG.log(Level.INFO, "SC pack: download try ${intento + 1} failed at ${part.length()} bytes", e)
                }
            }
            // Only a size mismatch after all attempts is fatal. The .part is kept so that the next
            // press resumes from it, and the last exception class is reported once.
            if (part.length() != m.size) {
                lastError?.let {
                    MainActivity.instance?.let { a -> ScAvisos.enviar(a, "SC-41", mapOf("n" to ScAvisos.clase(it))) }
                }
                throw ScError("No se pudo descargar", "La conexión se cortó varias veces. Lo descargado se guarda: pulsa Reintentar y seguirá donde se quedó.")
            }

            if (!silencioso) ui("Comprobando la descarga…", -1)
            // A full-size file with a wrong hash cannot be repaired by resuming, so it is deleted
            // and the next try starts from zero.
            if (sha256(part) != m.sha256) {
                part.delete()
                throw ScError("Descarga dañada", "El modpack no llegó completo. Vuelve a intentarlo.")
            }
            // The old target is removed first because renameTo may fail over an existing file.
            mrpack.delete()
            if (!part.renameTo(mrpack)) throw ScError("No se pudo guardar", "No se pudo guardar el modpack en el móvil.")
            return mrpack
        } finally {
            descargaLock.unlock()
        }
    }

    /** Un intento (o el resto de él) contra una URL: retoma el .part con Range y copia a disco en
     *  bloques de 64 KB. */
    private fun descargarTramo(m: Manifest, url: String, part: File, silencioso: Boolean) {
        // Resumes from the current .part length by sending a Range header. A 206 reply appends to
        // the file; a 200 reply carries the whole file, so the .part is rewritten from the start.
        var hecho = part.length()
        val conexion = URL(url).openConnection() as HttpURLConnection
        conexion.connectTimeout = 15_000
        conexion.readTimeout = 30_000
        if (hecho > 0) conexion.setRequestProperty("Range", "bytes=$hecho-")
        // Para que el botón Cancelar pueda cerrar esta conexión.
        conexionActual = conexion
        try {
            val code = conexion.responseCode
            val append = hecho > 0 && code == HttpURLConnection.HTTP_PARTIAL   // un 200 = el servidor manda el fichero entero
            // Any status except 200 and 206 raises an IOException, which download counts as one
            // failed attempt.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw IOException("HTTP $code")
            }
            FileOutputStream(part, append).use { out ->
                conexion.inputStream.use { input ->
                    var bytes = if (append) hecho else 0L
                    var ultimoPct = -1
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        siCancelado()
                        val leido = input.read(buffer)
                        if (leido < 0) break
                        // Going past the announced size aborts the attempt instead of growing the
                        // .part beyond what the hash can match.
                        if (bytes + leido > m.size) throw IOException("more bytes than announced")
                        out.write(buffer, 0, leido)
                        bytes += leido
                        // The percentage is of the full pack: 150 MiB of 300 MiB gives 50. The UI
                        // is repainted only when the whole-number percent changes, not on every 64
                        // KB block.
                        val pct = (bytes * 100 / m.size).toInt()
                        if (pct != ultimoPct && !silencioso) {
                            ui("Descargando el modpack ${m.version} · ${bytes / (1024 * 1024)} / ${m.size / (1024 * 1024)} MB", pct)
                            ultimoPct = pct
                        }
                    }
                }
            }
        } finally {
            // Runs even when a read fails, so the connection is always closed.
            conexion.disconnect()
        }
    }

    /** Instala (primera vez) o actualiza el modpack con las tareas de FCL, pintando el progreso y
     *  avisando del primer fallo o de una descarga atascada. */
    private fun install(profile: Profile, mrpack: File, update: Boolean) {
        // An update uses the version-specific install task directly on the existing instance,
        // while a first install takes the task chosen by ModpackHelper; both install under the
        // INSTANCE name.
        val modpack = ModpackHelper.readModpackManifest(mrpack.toPath(), StandardCharsets.UTF_8)
        val task: Task<*> = if (update)
            ModrinthInstallTask(profile.dependency, mrpack, modpack, modpack.manifest as ModrinthManifest, INSTANCE)
        else
            ModpackHelper.getInstallTask(profile, mrpack, INSTANCE, modpack)!!
        val fase = if (update) "Actualizando el modpack…" else "Instalando el modpack…"
        ui(fase, 0)

        // The latch is released by onStop, so the calling thread blocks until the executor
        // finishes, whether it succeeds or fails.
        val done = CountDownLatch(1)
        val ok = Ref.BooleanRef()
        val error = Ref.ObjectRef<Exception>()
        val executor = Ref.ObjectRef<TaskExecutor>()
        val pasosHechos = Ref.IntRef()
        // Holds the latest download speed value; zero or below hides the speed text.
        val velocidad = AtomicInteger(0)
        // Tarea de descompresión del modpack en curso, si la hay.
        val instalador = AtomicReference<ModpackInstallTask<*>>(null)
        // Tareas en curso → momento en que empezaron.
        val inicios: ConcurrentHashMap<Task<*>, Long> = ConcurrentHashMap()
        // Starts at -1 so the first reading counts as progress and sets the stall timer.
        val archivosVistos = Ref.LongRef().apply { element = -1L }
        val ultimoProgreso = Ref.LongRef()
        // Primera tarea en fallar, con su causa.
        val primerFallo = AtomicReference<Pair<Task<*>, Throwable>>(null)

        executor.element = task.executor(ScPackInstallListener(
            inicios, instalador, executor, velocidad, pasosHechos, fase,
            archivosVistos, ultimoProgreso, primerFallo, ok, error, done
        ))

        // Velocidad de descarga: se pinta y, si las descargas llevan más de 3 min sin moverse,
        // se avisa una vez con la clase de la tarea más antigua.
        val ultimoMovimiento = AtomicLong(System.currentTimeMillis())
        val atascada = AtomicBoolean(false)
        // On each speed event the speed is stored and the progress repainted. When the speed is
        // zero and a fetch task is running for more than 180 s with no movement, one notice is
        // sent naming the class of the oldest running task. Any movement, or no fetch task
        // running, resets the timer.
        val rutinaVelocidad = Consumer<FetchTask.SpeedEvent> { event ->
            runCatching {
                velocidad.set(event.speed)
                installPaint(instalador, executor, velocidad, pasosHechos, fase, archivosVistos, ultimoProgreso)
                val ahora = System.currentTimeMillis()
                if (event.speed <= 0 && inicios.keys.any { it is FetchTask<*> }) {
                    if (ahora - ultimoMovimiento.get() > 180_000L && atascada.compareAndSet(false, true)) {
                        // The class name is sent only if it matches a short plain pattern;
                        // otherwise the word "otro" is sent.
                        val clase = inicios.entries.minByOrNull { it.value }?.key?.javaClass?.simpleName
                            ?.takeIf { Regex("^[A-Za-z0-9._-]{1,60}$").matches(it) } ?: "otro"
                        MainActivity.instance?.let {
                            ScAvisos.enviar(it, "SC-41", mapOf("s" to "${pasosHechos.element}-${executor.element.taskCount}", "k" to clase))
                        }
                    }
                } else {
                    ultimoMovimiento.set(ahora)
                }
            }
        }
        // Registered weakly; the finally block below removes it explicitly so the handler never
        // outlives this call.
        FetchTask.speedEvent.channel(FetchTask.SpeedEvent::class.java).registerWeak(rutinaVelocidad)

        try {
            // Published before start so cancelar can stop the executor; siCancelado before start
            // catches a cancel pressed just before.
            tareaActual = executor.element
            siCancelado()
            executor.element.start()
            done.await()
            tareaActual = null
            // A cancel during the run surfaces as a cancellation, not as a failed install.
            siCancelado()
        } finally {
            FetchTask.speedEvent.channel(FetchTask.SpeedEvent::class.java).unregister(rutinaVelocidad)
        }

        if (!ok.element) {
            Logging.LOG.log(Level.WARNING, "SC pack: install/update failed", error.element)
            val fallo = primerFallo.get()
            // The first failed task's exception is preferred over the executor's overall
            // exception.
            val causa = fallo?.second ?: error.element
            if (causa != null) {
                var raiz: Throwable = causa
                // Walks the cause chain to its root, stopping at a self-referencing cause so the
                // loop always ends.
                while (raiz.cause != null && raiz.cause !== raiz) raiz = raiz.cause!!
                val tarea = fallo?.first
                // The file name comes from the download task when it has one, otherwise from the
                // last path segment of the root message. Unusual characters become "_" and the
                // name is cut to 60 characters.
                val mod = (tarea as? FileDownloadTask)?.file?.name
                    ?: raiz.message.orEmpty().substringAfterLast('/')
                // «f» el archivo, «k» la clase de la tarea, «h» el código HTTP si lo hay.
                val fichero = mod.replace(Regex("[^A-Za-z0-9._-]"), "_").take(60)
                val extra = mutableMapOf("n" to ScAvisos.clase(raiz), "f" to fichero).apply {
                    tarea?.javaClass?.simpleName?.takeIf { it.isNotEmpty() }?.let { put("k", it) }
                    (raiz as? ResponseCodeException)?.responseCode?.let { put("h", it.toString()) }
                }
                MainActivity.instance?.let { ScAvisos.enviar(it, "SC-40", extra) }
                Logging.LOG.log(
                    Level.WARNING,
                    "SC pack: install failed at ${tarea?.javaClass?.simpleName} ($fichero): ${raiz.javaClass.simpleName}: ${raiz.message}",
                    raiz
                )
            }
            // The caller's retry loop reads only the title, and the loop stops on the third
            // failure.
            throw ScError(
                if (update) "No se pudo actualizar" else "No se pudo instalar",
                "Ha fallado la instalación del modpack. Vuelve a intentarlo; si sigue fallando, usa «Reparar archivos»."
            )
        }
        // Reloads versions so the rest of prepare sees the new version JSON.
        profile.repository.refreshVersions()
    }

    // While the unzip task runs, progress is shown as files done of files total, and a file
    // name is added once the count has not moved for more than 3 s. Otherwise it shows
    // finished steps out of the task count.
    internal fun installPaint(
        instalador: AtomicReference<ModpackInstallTask<*>>,
        executor: Ref.ObjectRef<TaskExecutor>,
        velocidad: AtomicInteger,
        pasosHechos: Ref.IntRef,
        fase: String,
        archivosVistos: Ref.LongRef,
        ultimoProgreso: Ref.LongRef,
    ) {
        val instalando = instalador.get()
        if (instalando != null) {
            val archivos = instalando.filesDone.toLong()
            val total = instalando.filesTotal.toLong()
            val ahora = System.currentTimeMillis()
            if (archivos != archivosVistos.element) {
                archivosVistos.element = archivos
                ultimoProgreso.element = ahora
            }
            // Si un archivo tarda más de 3 s, se muestra su nombre.
            val lento = instalando.messageProperty().get()?.substringAfterLast('/')
                ?.takeIf { ahora - ultimoProgreso.element > 3000L && it.isNotEmpty() }
            // The numbers are grouped with dots: 1234 of 5678 becomes "1.234 de 5.678".
            val detalle = if (total > 0) {
                "%,d de %,d archivos".format(archivos, total).replace(',', '.') + (lento?.let { " · $it" } ?: "")
            } else ""
            ui(
                "Descomprimiendo el modpack (archivos del juego)…",
                if (total > 0) (archivos * 100 / total).toInt() else -1,
                detalle
            )
            return
        }
        // coerceAtLeast(1) avoids a division by zero before any task is known.
        val total = executor.element.taskCount.coerceAtLeast(1)
        val textoVelocidad = if (velocidad.get() > 0) " · %.1f MB/s".format(velocidad.get() / (1024.0 * 1024)) else ""

        // The step percentage is capped at 99, because the executor can finish more steps than
        // it counted at first. With 120 of 150 steps done, the 30 left are within 1..50, so
        // with a positive speed the "last files" text is shown.
        ui(
            fase,
            (pasosHechos.element * 100 / total).coerceAtMost(99),
            if (total - pasosHechos.element in 1..50 && velocidad.get() > 0) {
                "Descargando los últimos archivos$textoVelocidad"
            } else {
                "${pasosHechos.element} / $total pasos$textoVelocidad"
            }
        )
    }

    /**
     * Todos los archivos del índice del pack (salvo los que no son de cliente) con su SHA-1; cada
     * archivo que falte o no cuadre se vuelve a bajar, solo desde URLs permitidas y dentro de la
     * instancia. Después se revisan los overrides.
     */
    private fun verifyFiles(mrpack: File, runDir: File) {
        // A missing index aborts with a clear error before any file is touched.
        val index: JsonObject = ZipFile(mrpack).use { zip ->
            val entry = zip.getEntry("modrinth.index.json") ?: throw ScError("Modpack no válido", "Al modpack le falta su índice.")
            zip.getInputStream(entry).bufferedReader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
        }
        val archivos = index.getAsJsonArray("files")
        val raiz = runDir.canonicalFile

        archivos.forEachIndexed { i, el ->
            siCancelado()
            val file = el.asJsonObject
            // Files marked unsupported on the client are skipped without any check.
            if (file.getAsJsonObject("env")?.get("client")?.asString == "unsupported") return@forEachIndexed
            val ruta = file.get("path").asString
            val destino = File(raiz, ruta).canonicalFile
            // Canonical paths stop index entries such as "../x" from writing outside the run
            // directory; the separator suffix also rejects a sibling folder whose name merely
            // starts with the root's name.
            if (!destino.path.startsWith(raiz.path + File.separator)) {
                throw ScError("Modpack no válido", "Ruta no permitida: $ruta")
            }
            val sha1 = file.getAsJsonObject("hashes").get("sha1").asString.lowercase()
            // The percentage is counted before this file, so 0 of 200 shows 0% and 199 of 200
            // shows 99%.
            val pct = i * 100 / archivos.size()
            ui("Comprobando archivos…", pct, destino.name)
            // A file already present with the right SHA-1 is left untouched.
            if (destino.isFile && hash(destino, "SHA-1") == sha1) return@forEachIndexed

            val urls = file.getAsJsonArray("downloads").map { it.asString }
            // The first https URL on an allowed host is used, and there is no fallback to the
            // others; an entry with none aborts the check.
            val fuente = urls.firstOrNull {
                val url = runCatching { URL(it) }.getOrNull()
                url != null && url.protocol == "https" && url.host in ALLOWED_FILE_HOSTS
            } ?: throw ScError("Modpack no válido", "Sin descarga permitida para ${destino.name}.")

            ui("Descargando ${destino.name}…", pct)
            // Data goes to a .sc-tmp file next to the target and replaces it only after the hash
            // matches, so a broken transfer never overwrites a good file.
            val temporal = File(destino.path + ".sc-tmp")
            destino.parentFile?.mkdirs()
            runCatching {
                val c = (URL(fuente).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000
                }
                conexionActual = c
                try {
                    if (c.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${c.responseCode}")
                    c.inputStream.use { input -> temporal.outputStream().use { input.copyTo(it, 64 * 1024) } }
                } finally {
                    conexionActual = null
                    c.disconnect()
                }
            }.onFailure {
                temporal.delete()
                // Checked before the error is thrown so that a cancel shows as a cancellation
                // rather than a download failure.
                siCancelado()
                throw ScError("No se pudo descargar", "Falló la descarga de ${destino.name}. Revisa tu conexión.")
            }
            if (hash(temporal, "SHA-1") != sha1) {
                temporal.delete()
                throw ScError("Descarga dañada", "${destino.name} llegó dañado. Vuelve a intentarlo.")
            }
            destino.delete()
            if (!temporal.renameTo(destino)) throw ScError("No se pudo guardar", "No se pudo guardar ${destino.name}.")
        }

        // The indexed files come first; the override mods and resource packs, taken from the
        // archive itself, are checked after.
        verifyOverrides(mrpack, raiz)
    }

    /** Tras una revisión completa se borra la marca de revisión rápida de las pantallas del pack. */
    private fun pantallasRevisionCompleta(runDir: File) {
        // Deleting a missing file does nothing, and runCatching keeps any error from blocking
        // play.
        runCatching { File(runDir, "config/sc-menus-cliente/rapido.txt").delete() }
    }

    /** Los mods y paquetes de recursos de los overrides del pack: cada uno que falte o no cuadre
     *  (tamaño y CRC) se vuelve a extraer del mrpack. */
    private fun verifyOverrides(mrpack: File, raiz: File) {
        // Only files under an override directory whose path after the first "/" starts with mods/
        // or resourcepacks/ are checked. For example, "overrides/mods/a.jar" becomes "mods/a.jar"
        // inside the run directory.
        ZipFile(mrpack).use { zip ->
            val entradas = zip.entries().asSequence().filter { e ->
                !e.isDirectory && OVERRIDE_DIRS.any { e.name.startsWith(it) }
                    && e.name.substringAfter('/').let { it.startsWith("mods/") || it.startsWith("resourcepacks/") }
            }.toList()

            entradas.forEachIndexed { i, entrada ->
                siCancelado()
                val ruta = entrada.name.substringAfter('/')
                val destino = File(raiz, ruta).canonicalFile
                // The same canonical-path boundary check as verifyFiles applies to archive entry
                // names.
                if (!destino.path.startsWith(raiz.path + File.separator)) {
                    throw ScError("Modpack no válido", "Ruta no permitida: $ruta")
                }
                val pct = i * 100 / entradas.size
                ui("Comprobando archivos…", pct, destino.name)
                // Size is checked before CRC, so a file with the wrong size skips the full read.
                if (destino.isFile && destino.length() == entrada.size && crc32(destino) == entrada.crc) return@forEachIndexed
                val tmp = File(destino.path + ".sc-tmp")
                destino.parentFile?.mkdirs()
                zip.getInputStream(entrada).use { input -> tmp.outputStream().use { input.copyTo(it, 64 * 1024) } }
                // A copy that does not match the entry's own size and CRC means the archive itself
                // is damaged; the temp file is removed and the target stays as it was.
                if (tmp.length() != entrada.size || crc32(tmp) != entrada.crc) {
                    tmp.delete()
                    throw ScError("Modpack dañado", "${destino.name} está dañado en el modpack. Vuelve a intentarlo.")
                }
                destino.delete()
                if (!tmp.renameTo(destino)) throw ScError("No se pudo guardar", "No se pudo guardar ${destino.name}.")
            }
        }
    }

    /**
     * Reads in 64 KB blocks and returns the unsigned CRC-32, the form in which ZipEntry.crc gives
     * it.
     */
    private fun crc32(f: File): Long {
        val crc = CRC32()
        f.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) { val n = input.read(buffer); if (n < 0) break; crc.update(buffer, 0, n) }
        }
        return crc.value
    }

    /** Servidor al que entrar al lanzar; en depuración se puede dejar vacío. */
    private fun serverFor(context: Context): String {
        // In debuggable builds, debug_no_server leaves the server field empty.
        val sinServidor = debugPrefs(context)?.getBoolean("debug_no_server", false) == true
        return if (sinServidor) "" else SERVER
    }

    /** Selecciona la versión del pack y deja configurados el servidor, el renderizador y los
     *  argumentos de Java. Se hace en el hilo de la interfaz y se espera a que termine. */
    private fun selectAndConfigure(server: String) {
        // The settings are changed on the UI thread and the IO thread blocks until done; countDown
        // is in finally so that a thrown error cannot leave it waiting forever.
        val listo = CountDownLatch(1)
        Schedulers.androidUIThread().execute {
            try {
                val profile = Profiles.getSelectedProfile()
                profile.setSelectedVersion(INSTANCE)
                val setting = profile.repository.specializeVersionSetting(INSTANCE)
                // When the instance has no specialized setting, the version is selected but none
                // of the settings below are changed.
                if (setting != null) {
                    if (setting.serverIp != server) setting.serverIp = server
                    // Si la última vez fallaron los gráficos, se prueba el siguiente renderizador.
                    MainActivity.instance?.takeIf { ScAuto.consumirRender(it) }?.let { activity ->
                        val renders = RendererManager.getRendererList()
                        if (renders.size > 1) {
                            // Moves to the next renderer and wraps around: with three renderers
                            // and index 2 the next is 0. An unknown current id gives -1 + 1 = 0,
                            // the first renderer.
                            val siguiente = renders[(renders.indexOfFirst { it.id == setting.renderer } + 1).mod(renders.size)]
                            setting.renderer = siguiente.id
                            ScAuto.ponerNota(activity, "La última vez fallaron los gráficos: ahora probamos el modo «${siguiente.name}». Puedes cambiarlo en Ajustes.")
                        }
                    }
                    // Avisos: se pasan al juego como propiedad de Java.
                    val activity = MainActivity.instance
                    // The flag is "0" only when an activity exists and notices are off; without an
                    // activity it defaults to "1".
                    val flag = "-Dsc.avisos=${if (activity != null && !ScAvisos.activo(activity)) "0" else "1"}"

                    // Existing args are split on whitespace, blanks and every old -Dsc.avisos= are
                    // dropped, and one new flag is appended. So "-Xmx2G -Dsc.avisos=1" becomes
                    // "-Xmx2G -Dsc.avisos=0".
                    val args = setting.javaArgs.split(Regex("\\s+"))
                        .filter { it.isNotBlank() && !it.startsWith("-Dsc.avisos=") }
                        .plus(flag).joinToString(" ")
                    // Written only on a change, so an unchanged setting is not assigned again.
                    if (setting.javaArgs != args) setting.javaArgs = args
                }
            } finally { listo.countDown() }
        }
        listo.await()
    }

    /**
     * Short timeouts (8 s connect, 10 s read) keep an unreachable manifest from delaying offline
     * play for long. Any status other than 200 throws.
     */
    private fun httpText(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 10_000
            // Sin caché: el manifest tiene que llegar siempre fresco.
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally { c.disconnect() }
    }

    /**
     * Used for the whole mrpack; the manifest's lowercased hash is compared with this lowercase
     * hex.
     */
    private fun sha256(f: File) = hash(f, "SHA-256")

    /**
     * Streams the file through the named digest in 64 KB blocks and returns two lowercase hex
     * digits per byte, so 20 bytes of SHA-1 become 40 characters and 32 bytes of SHA-256 become
     * 64.
     */
    private fun hash(f: File, alg: String): String {
        val digest = MessageDigest.getInstance(alg)
        f.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
