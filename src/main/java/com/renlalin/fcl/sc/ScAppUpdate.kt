/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK for the first
 * supported ABI the manifest lists, verifies it and installs it. check must run first, because it
 * fills the shared pending record that fallo and downloadAndInstall read; until then
 * downloadAndInstall returns at once. The download is compared with the announced size and
 * SHA-256. verifyApk then compares package name, version code and signer certificate digests with
 * the installed app, and openInstaller commits a PackageInstaller session. Progress and errors go
 * out as JavaScript calls through ScUi, and busy, esperando and fallida hold state shared across
 * calls.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fclcore.util.Logging
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level

/**
 * SC Launcher's own update channel: reads the `sc-app.json` manifest,
 * compares `versionCode`, downloads the APK for this device's ABI, checks its
 * SHA-256, package, version and signing certificates, and installs it through
 * an Android PackageInstaller session.
 */
object ScAppUpdate {

    /**
     * Default manifest location. In debuggable builds, check lets a preference value replace it.
     */
    private const val MANIFEST_URL =
        "https://updates.example/movil/app/sc-app.json"
    /**
     * In non-debuggable builds an APK URL must use https and one of these hosts, or check offers
     * nothing.
     */
    private val ALLOWED_HOSTS = setOf("updates.example")
    /**
     * Upper bound for the announced APK size: 300 MiB, which is 314,572,800 bytes. A larger or
     * non-positive size stops downloadAndInstall before anything is downloaded.
     */
    private const val MAX_APK = 300L * 1024 * 1024

    /** This update channel takes the place of FCL's own updater. */
    const val REPLACES_FCL_UPDATER = true

    /**
     * Build offered by the last successful check. sha256 is stored lowercase so it compares
     * directly with the lowercase hex that sha256() produces.
     */
    private data class Pending(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sha256: String,
        val size: Long,
    )

    /**
     * Assigned by check only when a newer compatible build is found. fallo and downloadAndInstall
     * read it.
     */
    @Volatile private var pending: Pending? = null
    /**
     * Time in milliseconds of the last auto-check that puedeAuto allowed. The initial 0 lets the
     * first call through.
     */
    @Volatile private var ultimoAuto = 0L
    /**
     * Version code of the build whose install attempt last ended in an error. It is -1 while
     * nothing has failed.
     */
    @Volatile private var fallida = -1L
    /**
     * Claimed atomically at the start of downloadAndInstall and released in its finally, so only
     * one run proceeds at a time.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Session id waiting for an installer answer, or -1 for none. openInstaller sets it; respuesta
     * or the 20-second timer clears it.
     */
    @Volatile private var esperando = -1

    /**
     * Debuggable builds accept an override manifest URL and skip the https and host check on the
     * APK URL.
     */
    private fun debuggable(c: Context) =
        (c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * API 28+ exposes the long version code; older APIs give the int form, widened here.
     */
    private fun currentVersionCode(c: Context): Long {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    }

    /** Checks the manifest; on a newer compatible build returns `{version, notas}`
     *  for the App panel and stores the pending install, or "" when there is
     *  nothing to offer. Network or manifest problems are only logged. */
    fun check(c: Context): String {
        // In debuggable builds a non-blank "debug_app_manifest_url" in the "sc" preferences wins.
        // A blank or missing value falls back to the default.
        val manifestUrl = if (debuggable(c)) {
            c.getSharedPreferences("sc", Context.MODE_PRIVATE)
                .getString("debug_app_manifest_url", null)
                ?.takeIf { it.isNotBlank() }
                ?: MANIFEST_URL
        } else {
            MANIFEST_URL
        }
        return try {
            // Any failure from here on ends in the catch and yields "". That covers network
            // errors, a non-200 status, malformed JSON, a missing key or a malformed URL.
            val manifest = JSONObject(httpText(manifestUrl))
            val remoteCode = manifest.getLong("versionCode")
            // An equal version code also returns "", so only strictly newer builds are offered.
            if (remoteCode <= currentVersionCode(c)) return ""
            val apks = manifest.getJSONObject("apks")
            // ABIs are tried in the device's preference order. With SUPPORTED_ABIS [arm64-v8a,
            // armeabi-v7a] and apks holding only armeabi-v7a, that entry is chosen. If no ABI
            // matches, the result is "".
            val abi = Build.SUPPORTED_ABIS.firstOrNull { apks.has(it) } ?: return ""
            val apk = apks.getJSONObject(abi)
            val url = apk.getString("url")
            val uri = URL(url)
            if (!debuggable(c) && (uri.protocol != "https" || uri.host !in ALLOWED_HOSTS)) return ""
            // Every field is read while building the arguments. If one read throws, no Pending is
            // built and the previous value stays.
            pending = Pending(
                versionCode = remoteCode,
                versionName = manifest.getString("versionName"),
                url = url,
                sha256 = apk.getString("sha256").lowercase(Locale.ROOT),
                size = apk.getLong("size"),
            )
            // "notas" is optional: optString gives "" when it is absent. "versionName" is required
            // and was already read above.
            JSONObject()
                .put("version", manifest.getString("versionName"))
                .put("notas", manifest.optString("notas"))
                .toString()
        } catch (e: Exception) {
            Logging.LOG.log(Level.INFO, "SC app update: manifest not reachable", e)
            ""
        }
    }

    /** True when the active network is not metered. */
    fun sinCoste(c: Context): Boolean = runCatching {
        // Any failure to reach the service counts as metered, because the default is false.
        val cm = (c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        !cm.isActiveNetworkMetered
    }.getOrDefault(false)

    /** Auto-check gate: at most one check every 10 minutes. */
    fun puedeAuto(): Boolean {
        val now = System.currentTimeMillis()
        // Example: a call 300,000 ms after the last allowed one is refused and does not move the
        // window. One at 600,000 ms or later passes and restarts it.
        if (now - ultimoAuto < 10 * 60 * 1000) return false
        ultimoAuto = now
        return true
    }

    /** True when this exact build already failed to install. */
    fun fallo(): Boolean {
        // Only the exact build that failed is blocked. A manifest announcing a different version
        // code makes this false again.
        val p = pending ?: return false
        return p.versionCode == fallida
    }

    /** Downloads, verifies and hands over the APK of the last
     *  manifest-compatible build. Progress and errors go through ScUi. */
    fun downloadAndInstall(activity: MainActivity) {
        // With no pending build the call does nothing and shows nothing.
        val p = pending ?: return
        // A second caller gets an informative dialog while the first run keeps the flag.
        if (!busy.compareAndSet(false, true)) {
            ScUi.js("scApp.dialogo('Actualización en marcha', 'La nueva versión ya se está preparando. Espera unos segundos: Android te pedirá instalarla.', '', 'Entendido', null)")
            return
        }
        val task = "Descargando SC Launcher ${p.versionName}"
        try {
            progress(task, -1, "Comprobando la nueva versión…")
            // Guards against a zero, negative or oversized size before any disk or network work.
            // The percentage division below also relies on size being positive.
            if (p.size <= 0 || p.size > MAX_APK) {
                throw ScError("No se pudo actualizar", "La nueva versión anunciada no es válida.")
            }
            val dir = File(activity.cacheDir, "sc-app").apply { mkdirs() }
            // Removes every cached entry whose name lacks this version name, such as older APKs
            // and their .part files. Files for the current version are kept for reuse.
            dir.listFiles()?.filter { !it.name.contains(p.versionName) }?.forEach { it.delete() }
            // A missing file has length 0, which never equals the positive size. The check below
            // therefore short-circuits before sha256 would open it.
            val apk = File(dir, "SC-Launcher-${p.versionName}.apk")
            // A cached copy that already matches is reused without downloading.
            if (apk.length() != p.size || sha256(apk) != p.sha256) {
                // The free space must be twice the APK size. For a 100 MiB APK the message asks
                // for 200 MB, computed in whole MiB.
                if (dir.usableSpace < p.size * 2) {
                    throw ScError("Falta espacio", "Libera unos ${(p.size * 2) / (1024 * 1024)} MB y vuelve a intentarlo.")
                }
                // Data goes to a .part file and is renamed only after it matches. The final name
                // therefore only ever holds a file that passed the size and digest check.
                val temp = File(dir, apk.name + ".part")
                val connection = (URL(p.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                }
                try {
                    try {
                        // Only an exact 200 is accepted. Any other code is shown to the user in
                        // the message.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            throw ScError("No se pudo descargar", "El servidor respondió ${connection.responseCode}. Vuelve a intentarlo más tarde.")
                        }
                        var done = 0L
                        var lastPct = -1
                        connection.inputStream.use { input ->
                            temp.outputStream().use { out ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    done += read
                                    // The download stops as soon as the stream passes the
                                    // announced size, so an oversized body never fully lands on
                                    // disk.
                                    if (done > p.size) {
                                        throw ScError("Descarga dañada", "La nueva versión llegó dañada. Vuelve a intentarlo.")
                                    }
                                    out.write(buffer, 0, read)
                                    // Example: 52,428,800 of 104,857,600 bytes gives 50. A UI
                                    // update is sent only when this integer changes, so at most
                                    // 101 of them.
                                    val pct = (done * 100 / p.size).toInt()
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        progress(task, pct, "${done / (1024 * 1024)}/${p.size / (1024 * 1024)} MB")
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Removes the partial file on any failure, then rethrows so the outer
                        // handlers report it and record fallida.
                        temp.delete()
                        throw e
                    }
                } finally {
                    // Runs whether the download succeeded or not.
                    connection.disconnect()
                }
                // A stream that ended early fails here, because its length differs from the
                // announced size.
                if (temp.length() != p.size || sha256(temp) != p.sha256) {
                    temp.delete()
                    throw ScError("Descarga dañada", "La nueva versión llegó dañada. Vuelve a intentarlo.")
                }
                // Clears any stale file at the target name before the rename.
                apk.delete()
                if (!temp.renameTo(apk)) {
                    throw ScError("No se pudo guardar", "No se pudo guardar la nueva versión.")
                }
            }
            progress(task, -1, "Comprobando la nueva versión…")
            // Also runs for a reused cached copy, so that copy is checked again against the
            // installed app.
            verifyApk(activity, apk, p)
            progress(task, 100, "Abriendo el instalador de Android…")
            openInstaller(activity, apk)
            // Also reached when openInstaller only showed the permission dialog or fell back to
            // the installer screen.
            ScUi.js("scApp.listo()")
        } catch (e: ScError) {
            // ScError carries a title and text for the user, quoted as JS string literals. Setting
            // fallida makes fallo() true for this build.
            fallida = p.versionCode
            ScUi.js("scApp.error(${JSONObject.quote(e.titulo)}, ${JSONObject.quote(e.texto)})")
        } catch (e: Exception) {
            // Unexpected errors are logged, and the user sees a generic connection message.
            fallida = p.versionCode
            Logging.LOG.log(Level.WARNING, "SC app update failed", e)
            ScUi.js("scApp.error('No se pudo actualizar la app', 'Revisa tu conexión y vuelve a intentarlo.')")
        } finally {
            busy.set(false)
        }
    }

    /** Package name, version and signing certificates must match what is
     *  installed and what the manifest announced; otherwise the APK is
     *  deleted and the failure reported. */
    private fun verifyApk(c: Context, apk: File, p: Pending) {
        val pm = c.packageManager
        // API 28+ reports signing certificates including rotation history. Older APIs use the
        // deprecated signatures flag.
        val sigFlags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // Read without flags, only for the package name and version code checks.
        val info = pm.getPackageArchiveInfo(apk.path, 0)
        val installed = pm.getPackageInfo(c.packageName, sigFlags)
        val ourCerts = certs(installed)
        // Signers reported by PackageManager and signers read straight from
        // the signing block both count.
        val theirCerts =
            (runCatching {
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(apk.path, sigFlags)?.let { certs(it) }.orEmpty()
            }.getOrDefault(emptySet())) +
                runCatching { certsDelBloque(apk) }.getOrDefault(emptySet())
        val motivo = when {
            info == null -> "lectura"
            info.packageName != c.packageName -> "paquete"
            versionCode(info) != p.versionCode -> "version"
            p.versionCode <= currentVersionCode(c) -> "version"
            ourCerts.isEmpty() || theirCerts.none { it in ourCerts } -> "firma"
            else -> null
        }
        if (motivo != null) {
            // Deleting the APK stops the cache from reusing it. The report sends the reason and
            // the SDK level.
            apk.delete()
            ScAvisos.enviar(c, "SC-48", mapOf("x" to motivo, "s" to Build.VERSION.SDK_INT.toString()))
            val texto = when (motivo) {
                "firma" -> "La nueva versión no está firmada por el servidor. No se ha instalado nada."
                "lectura" -> "Tu móvil no pudo leer la nueva versión. No se ha instalado nada."
                else -> "La nueva versión no coincide con la anunciada. No se ha instalado nada."
            }
            // Caught in downloadAndInstall, which records fallida and shows the title and text.
            throw ScError("Actualización no válida", "$texto Puedes seguir jugando.")
        }
    }

    /**
     * Reads the SHA-256 digests of the signer certificates straight from the
     * APK Signing Block: the v3 scheme block, or the v2 one when v3 is absent.
     */
    private fun certsDelBloque(apk: File): Set<String> {
        // Locates the central directory through the end record, reads the signing block just
        // before it, and collects certificate digests. Any structure that does not match returns
        // an empty set.
        RandomAccessFile(apk, "r").use { raf ->
            val longitud = raf.length()
            // The 22-byte end record plus a comment of at most 65,535 bytes fit in the last 65,557
            // bytes. Smaller files are read whole.
            val cola = minOf(longitud, 65557L).toInt()
            val fin = ByteArray(cola)
            raf.seek(longitud - cola)
            raf.readFully(fin)
            // Little-endian view of b starting at off and running to its end.
            fun bb(b: ByteArray, off: Int) =
                ByteBuffer.wrap(b, off, b.size - off).order(ByteOrder.LITTLE_ENDIAN)
            // Reads a 4-byte length, returns a view limited to that many bytes, and moves b past
            // them, so nested entries can be walked in sequence.
            fun leerEntrada(b: ByteBuffer): ByteBuffer {
                val len = b.int
                val sub = b.slice().order(ByteOrder.LITTLE_ENDIAN)
                sub.limit(len)
                b.position(b.position() + len)
                return sub
            }
            // El fin del bloque central (EOCD) arranca a 22 del final.
            var e = cola - 22
            // Scans backward from the last possible start of the end record for its signature. If
            // none is found, the result is empty.
            while (e >= 0 && bb(fin, e).int != 0x06054b50) e--
            if (e < 0) return emptySet()
            // The central directory offset sits 16 bytes into the end record and is read as an
            // unsigned 32-bit value.
            val cdOffset = bb(fin, e + 16).int.toLong() and 0xffffffffL
            // Justo antes del bloque central vive el pie del bloque de firmas.
            val pie = ByteArray(24)
            // The footer is an 8-byte block size followed by the 16-byte magic text.
            raf.seek(cdOffset - 24)
            raf.readFully(pie)
            if (String(pie, 8, 16, Charsets.ISO_8859_1) != "APK Sig Block 42") return emptySet()
            // The size excludes the block's leading 8-byte size field. Example: with 4096, reading
            // 4080 bytes from cdOffset - 4096 covers the id-value pairs plus the trailing 8-byte
            // size copy. The loop below leaves that copy unparsed because it is under 12 bytes.
            val bloque = bb(pie, 0).long
            // Rejects sizes too small to hold the footer or larger than the space before the
            // central directory.
            if (bloque < 24 || bloque > cdOffset) return emptySet()
            val datos = ByteArray((bloque - 16).toInt())
            raf.seek(cdOffset - bloque)
            raf.readFully(datos)
            // Entradas id-valor; las firmas v3 y, si faltan, las v2.
            val cuerpo = bb(datos, 0)
            val valores = HashMap<Int, ByteBuffer>()
            // Each pair has an 8-byte length that covers the 4-byte id and the value, so the value
            // view is length minus 4. A repeated id keeps the last value.
            while (cuerpo.remaining() >= 12) {
                val largo = cuerpo.long.toInt()
                val id = cuerpo.int
                val valor = cuerpo.slice().order(ByteOrder.LITTLE_ENDIAN)
                valor.limit(largo - 4)
                valores[id] = valor
                cuerpo.position(cuerpo.position() + largo - 4)
            }
            val esquema = valores[0xf05368c0.toInt()] ?: valores[0x7109871a] ?: return emptySet()
            // Secuencia de firmantes.
            val bloqueFirmas = leerEntrada(esquema)
            val digests = HashSet<String>()
            while (bloqueFirmas.hasRemaining()) {
                val firmante = leerEntrada(bloqueFirmas)
                val signedData = leerEntrada(firmante)
                leerEntrada(signedData) // digests: omitidos
                val certs = leerEntrada(signedData)
                while (certs.hasRemaining()) {
                    val cert = leerEntrada(certs)
                    val der = ByteArray(cert.remaining())
                    cert.get(der)
                    // Lowercase hex, the same form certs() produces, so verifyApk can compare the
                    // two sets directly.
                    digests.add(MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) })
                }
            }
            return digests
        }
    }

    /**
     * Same version split as currentVersionCode, but for any PackageInfo, such as one read from an
     * archive.
     */
    private fun versionCode(pi: android.content.pm.PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()

    private fun certs(pi: android.content.pm.PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= 28) {
            val signingInfo = pi.signingInfo ?: return emptySet()
            // With several signers the current ones are used. With one, the whole certificate
            // history counts, so a match with any past key in that history is accepted.
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners else signingInfo.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") pi.signatures
        }
        // Null signers give an empty set, which verifyApk reports as "firma" when it is the
        // installed side.
        return (signers ?: emptyArray())
            .map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
            .toSet()
    }

    /** Marks the installer session as answered. */
    fun respuesta(id: Int) {
        // Clears only when the id matches, so an answer for an older session leaves the current
        // timer running.
        if (esperando == id) esperando = -1
    }

    /** Opens the classic system installer screen (the user taps Install). */
    fun pantallaInstalar(activity: Activity, apk: File) {
        // Runs on the UI thread. runCatching turns any failure into a log entry and an error shown
        // through ScUi.
        activity.runOnUiThread {
            runCatching {
                // The content URI comes from the FileProvider registered under the app's package
                // name plus ".provider".
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", apk)
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }.onFailure { e ->
                Logging.LOG.log(Level.WARNING, "SC app update: installer screen failed", e)
                ScUi.js("scApp.error('No se pudo abrir el instalador', 'Descarga la app desde updates.example e instálala encima: no pierdes nada.')")
            }
        }
    }

    /** Installs through a PackageInstaller session, asking for no user action
     *  where Android allows it. The result arrives at ScResultadoInstalacion;
     *  with no answer within 20 seconds, or when the session fails, the
     *  classic installer screen opens instead. */
    private fun openInstaller(activity: MainActivity, apk: File) {
        // Without permission to install packages, opens the system setting and shows a dialog. No
        // session is created, and the verified APK stays cached for the next run.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.runOnUiThread {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                )
            }
            ScUi.js("scApp.dialogo('Permite instalar la actualización', 'Activa «Permitir de esta fuente» para SC Launcher, vuelve aquí y pulsa Continuar.', 'Más tarde', 'Continuar', 'actualizarApp')")
            return
        }
        val packageInstaller = activity.packageManager.packageInstaller
        // A full install of this same package, with its size declared from the verified file.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(activity.packageName)
        params.setSize(apk.length())
        // On API 31+ the session asks to install without user action. On 34+ it also requests
        // update ownership.
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        if (Build.VERSION.SDK_INT >= 34) {
            params.setRequestUpdateOwnership(true)
        }
        // If the session cannot be created or opened, the classic installer screen is used
        // instead.
        val (sid, session) = try {
            val id = packageInstaller.createSession(params)
            id to packageInstaller.openSession(id)
        } catch (e: Exception) {
            Logging.LOG.log(Level.WARNING, "SC app update: session failed, falling back to the installer screen", e)
            pantallaInstalar(activity, apk)
            return
        }
        try {
            // use closes the session once commit has been called.
            session.use { s ->
                s.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out, 256 * 1024) }
                    s.fsync(out)
                }
                val app = activity.applicationContext
                // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the intent
                // it delivers.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                // Using the session id as request code keeps the pending intents of different
                // sessions apart.
                val pi = PendingIntent.getActivity(
                    app, sid,
                    Intent(app, ScResultadoInstalacion::class.java)
                        .putExtra("sc_sesion", sid)
                        .putExtra("sc_apk", apk.path),
                    flags
                )
                // Set before commit so an answer arriving quickly through respuesta is not missed.
                esperando = sid
                s.commit(pi.intentSender)
            }
            // If no answer has cleared esperando after 20 seconds, the session is abandoned and
            // the installer screen opens.
            Handler(Looper.getMainLooper()).postDelayed({
                if (esperando == sid) {
                    esperando = -1
                    Logging.LOG.log(Level.WARNING, "SC app update: no answer for session $sid in 20 s, installer screen")
                    // Failures are ignored, for example when the session has already ended.
                    runCatching { packageInstaller.abandonSession(sid) }
                    pantallaInstalar(activity, apk)
                }
            }, 20_000)
        } catch (e: Exception) {
            // A failure while writing or committing also falls back to the installer screen.
            Logging.LOG.log(Level.WARNING, "SC app update: session failed, falling back to the installer screen", e)
            pantallaInstalar(activity, apk)
        }
    }

    /**
     * pct is -1 during the verification steps, where no percentage applies.
     */
    private fun progress(texto: String, pct: Int, detalle: String) {
        ScUi.js("scApp.progreso(${JSONObject.quote(texto)}, $pct, ${JSONObject.quote(detalle)})")
    }

    /**
     * Shorter timeouts than the APK download, with caching off, so each check sees the current
     * manifest. A non-200 status throws an IllegalStateException.
     */
    private fun httpText(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 10000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex, the form stored in
     * Pending.sha256.
     */
    private fun sha256(f: File): String =
        MessageDigest.getInstance("SHA-256").run {
            f.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    update(buffer, 0, read)
                }
            }
            digest().joinToString("") { "%02x".format(it) }
        }
}
