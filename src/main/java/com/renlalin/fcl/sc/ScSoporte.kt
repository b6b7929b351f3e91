/*
 * Builds a support zip in the app cache and hands it to the Android share sheet. crearYCompartir
 * runs everything on one daemon background thread. crear gathers candidate files into an ordered
 * map, writes the summary from resumen first, then writes each file's tail from cola, passing
 * every entry through limpia. The URI and share intent are built on the UI thread, and failures
 * are logged and shown through ScUi.js.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.StatFs
import androidx.core.content.FileProvider
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.util.Logging
import com.renlalin.fclcore.util.platform.MemoryUtils
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.logging.Level
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * "Enviar informe a soporte": empaqueta en un zip lo que un chico necesita para que se
 * arregle: el log del launcher, el log / crash del juego de la instancia SC, el hs_err de
 * la JVM y un resumen de su móvil (modelo, Android, RAM, GPU, versión de la app). El zip se
 * sirve desde caché (FileProvider) y se manda con el selector de compartir de Android. Todo
 * lo que no existe, se omite; nada es fatal.
 */
object ScSoporte {

    /** Cada archivo de registro se corta a sus últimos 2 MB: a soporte le interesa el final,
     *  donde está el error. */
    private const val MAX_BYTES = 2_097_152

    /** Hilo propio: escribir un zip recortando tarda y NO debe meterse al hilo de la UI. */
    private val fondo = Executors.newSingleThreadExecutor { r ->
        Thread(r, "SC Soporte").apply { isDaemon = true }
    }

    /**
     * Red de seguridad de privacidad: los registros que generamos salen del launcher, pero
     * también se llevan registros del JUEGO, y ahí puede haber de todo. Estas reglas tapan
     * lo que parece token de acceso / de sesión de Microsoft / JWT (eyJ…) o un encabezado
     * con credenciales, justo lo que no debe salir en un mensaje a soporte.
     */
    private val SECRETOS: List<Regex> = listOf(
        Regex("(--(?:accessToken|clientId|xuid|session)\\s+)\\S+", RegexOption.IGNORE_CASE),
        Regex("(\"(?:access_?token|refresh_?token|id_?token|token|xuid|clientToken|Authorization)\"\\s*:\\s*\")[^\"]*", RegexOption.IGNORE_CASE),
        Regex("(\\b(?:access_?token|refresh_?token|id_?token|code|code_verifier)=)[^&\\s\"]+", RegexOption.IGNORE_CASE),
        Regex("(Authorization:\\s*(?:Bearer|XBL3\\.0)?\\s*)\\S.*", RegexOption.IGNORE_CASE),
        Regex("()eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]*"),
        Regex("()(?:EwA|M\\.C\\d|M\\.R\\d)[A-Za-z0-9!*_.\$-]{40,}"),
    )

    /**
     * Applies each pattern in turn and replaces every match with its first captured group plus
     * <oculto>, so the label stays and only the value is hidden. For example, '--accessToken
     * abc123' becomes '--accessToken <oculto>'. Patterns that start with an empty group () lose
     * the whole match.
     */
    fun limpia(texto: String): String {
        var t = texto
        for (re in SECRETOS) {
            t = re.replace(t) { m -> m.groupValues[1] + "<oculto>" }
        }
        return t
    }

    /** Arma el informe y abre el selector de compartir. Todo en un hilo propio. */
    fun crearYCompartir(activity: Activity) {
        // A single-thread executor, so two quick requests queue one report after the other instead
        // of writing zips in parallel.
        fondo.execute {
            try {
            val zip = crear(activity)
            // startActivity must run on the UI thread. The zip is complete at this point because
            // crear has returned and its stream is closed.
            activity.runOnUiThread {
                val uri = FileProvider.getUriForFile(
                    activity, activity.packageName + ".provider", zip)
                val send = Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, "Informe SC Launcher móvil")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(Intent.createChooser(send, "Enviar el informe a soporte"))
            }
            } catch (t: Throwable) {
                // Un fallo (caché sin sitio, etc.) se registra y se avisa al usuario.
                Logging.LOG.log(Level.WARNING, "SC soporte: report failed", t)
                // JSONObject.quote produces an escaped, quoted JS string literal, so the class
                // name cannot break the call. ScUi.js posts to the WebView, so calling it from
                // this background thread works.
                ScUi.js("scApp.dialogo('Informe para soporte', " +
                    JSONObject.quote("No se pudo crear el informe " +
                        "(${t.javaClass.simpleName}).") + ", '', 'Entendido', '')")
            }
        }
    }

    private fun crear(activity: Activity): File {
        val base = File(activity.cacheDir, "soporte").apply { mkdirs() }
        // Se borran los informes de más de una hora: cada uno son varios MB de logs.
        val limite = System.currentTimeMillis() - 60 * 60_000L
        // The cutoff is 60 × 60,000 ms = 3,600,000 ms before now. Only files whose lastModified is
        // older are deleted, so recent reports stay.
        base.listFiles()?.filter { it.lastModified() < limite }?.forEach { it.delete() }
        // The millisecond stamp keeps two reports made within the same second from sharing a name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(Date())
        val zip = File(base, "SC-informe-$stamp.zip")

        // Any failure to resolve the selected profile's run directory becomes null, which skips
        // every game-side entry below.
        val runDir = runCatching {
            Profiles.getSelectedProfile().repository.getRunDirectory("SC Cobblemon")
        }.getOrNull()

        // Entradas del zip: ruta dentro del zip → archivo de origen.
        val candidatos = LinkedHashMap<String, File>()
        // Takes the six most recently modified launcher logs, newest first. Map keys are the paths
        // inside the zip, and LinkedHashMap keeps insertion order for both the summary list and
        // the write loop.
        File(FCLPath.LOG_DIR).listFiles()?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() }?.take(6)
            ?.forEach { candidatos["launcher/${it.name}"] = it }
        if (runDir != null) {
            File(runDir, "logs/latest.log").takeIf { it.isFile }?.let {
                candidatos["juego/latest.log"] = it
            }
            File(runDir, "logs/debug.log").takeIf { it.isFile }?.let {
                candidatos["juego/debug.log"] = it
            }
            File(runDir, "options.txt").takeIf { it.isFile }?.let {
                candidatos["juego/options.txt"] = it
            }
            File(runDir, "crash-reports").listFiles()?.filter { it.isFile }
                ?.sortedByDescending { it.lastModified() }?.take(3)
                ?.forEach { candidatos["crash-reports/${it.name}"] = it }
            // Volcados hs_err de la JVM en la carpeta del juego.
            runDir.listFiles { f -> f.isFile && f.name.startsWith("hs_err") }
                ?.sortedByDescending { it.lastModified() }?.take(2)
                ?.forEach { candidatos["jvm/${it.name}"] = it }
        }
        File(FCLPath.FILES_DIR, "menu_setting.json").takeIf { it.isFile }?.let {
            candidatos["app/menu_setting.json"] = it
        }
        ZipOutputStream(zip.outputStream().buffered()).use { out ->
            fun add(name: String, text: String) {
                out.putNextEntry(ZipEntry(name))
                out.write(limpia(text).toByteArray(Charsets.UTF_8))
                out.closeEntry()
            }
            // Primero el resumen: es lo único que siempre sale.
            add("informe.txt", resumen(activity, runDir, candidatos.keys))
            for ((name, f) in candidatos) {
                // Un registro que falle NO tumba el resto del informe.
                try { add(name, cola(f, MAX_BYTES)) } catch (t: Throwable) {
                    Logging.LOG.log(Level.INFO, "SC soporte: skipped $name", t)
                }
            }
        }
        return zip
    }

    /** Últimos [max] bytes del archivo como texto (una cola: a soporte le importa el final). */
    private fun cola(f: File, max: Int): String {
        RandomAccessFile(f, "r").use { raf ->
            val largo = raf.length()
            // For a 5,242,880-byte file, desde is 3,145,728 and 2,097,152 bytes are read. A
            // 1,000-byte file gives desde 0 and is read whole. The array size never exceeds max,
            // so toInt cannot overflow.
            val desde = (largo - max).coerceAtLeast(0)
            val bytes = ByteArray((largo - desde).toInt())
            raf.seek(desde)
            raf.readFully(bytes)
            // Starting at an arbitrary offset can split a multi-byte character. That fragment lies
            // in the first partial line, which is dropped below when a line break exists. The note
            // shows max / 1024, so 2,097,152 prints 2048 KB.
            val txt = String(bytes, Charsets.UTF_8)
            // Si se recortó, el texto empieza a mitad de línea: arrancar en el primer salto.
            return if (desde > 0)
                "[… recortado: solo los últimos ${max / 1024} KB …]\n" + txt.substringAfter('\n')
            else txt
        }
    }

    /**
     * Free space in whole MB on the volume holding ruta. A value of -1 marks a path that StatFs
     * could not read.
     */
    private fun libreMb(ruta: String): Long =
        runCatching { StatFs(ruta).availableBytes / (1024 * 1024) }.getOrDefault(-1L)

    private fun resumen(activity: Activity, runDir: File?,
                        incluidos: Collection<String>): String {
        val info = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0)
        }.getOrNull()
        return buildString {
            appendLine("Informe SC Launcher móvil · " +
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(Date()))
            // longVersionCode needs API 28, so older devices show 0 as the code. If info is null,
            // both values print as null.
            appendLine("App: ${info?.versionName} (${
                if (Build.VERSION.SDK_INT >= 28) info?.longVersionCode else 0L})")
            appendLine("Móvil: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}) " +
                "· Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("ABI: ${Build.SUPPORTED_ABIS.joinToString()}")
            appendLine("RAM total: ${MemoryUtils.getTotalDeviceMemory(activity)} MB · " +
                "núcleos: ${Runtime.getRuntime().availableProcessors()}")
            // Each lookup is wrapped so that a failure prints '?' instead of losing the whole
            // summary.
            appendLine("GPU: ${runCatching { ScAuto.gpu(activity) }.getOrDefault("?")} · " +
                "gama: ${runCatching { ScAuto.gama(activity) }.getOrDefault("?")}")
            appendLine("Espacio libre: compartido ${libreMb(FCLPath.SC_SHARED_ROOT)} MB · " +
                "interno ${libreMb(activity.filesDir.absolutePath)} MB")
            appendLine("Perfil elegido: ${ScPack.profile(activity)} · instalado: " +
                "${ScPack.installedProfile(activity)} ${ScPack.installedVersion(activity) ?: "(ninguno)"}")
            appendLine("Escalón de rendimiento: ${ScAuto.nivelActual(activity)}")
            append("Carpeta del juego: ${if (runDir?.isDirectory == true) "sí" else "no"}")
            appendLine("\n\nIncluido:")
            // Lists the planned zip paths, so an entry later skipped in the write loop still
            // appears here.
            for (name in incluidos) appendLine("- $name")
        }
    }
}
