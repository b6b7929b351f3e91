/*
 * Upgrades the installed default touch layout from the copy bundled in the assets, but only when
 * the bundled versionCode is higher. Before the swap the current file is backed up, and the new
 * content is written to a temporary file that is then renamed over the destination. Every failure
 * is logged and never thrown to the caller.
 */
package com.renlalin.fcl.sc

import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.util.Logging
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.logging.Level

/**
 * SC — actualización del layout por defecto de los controles táctiles (00000000.json).
 *
 * Solo se sustituye el layout instalado cuando el de los assets trae un versionCode mayor;
 * el anterior se guarda como «00000000.json.anterior».
 */
object ScControls {

    private const val DEFAULT = "00000000.json"

    @JvmStatic
    fun updateDefault() {
        try {
            val dest = File(FCLPath.CONTROLLER_DIR, DEFAULT)
            if (!dest.isFile) return // si aún no está instalado, no se toca
            // When the bundled asset is absent, it returns silently.
            val res = ScControls::class.java.getResourceAsStream("/assets/controllers/$DEFAULT") ?: return
            val assetText = BufferedReader(InputStreamReader(res, Charsets.UTF_8))
                .use(BufferedReader::readText)
            // An installed file that cannot be parsed counts as version 0, so any bundled layout
            // with a positive versionCode replaces it.
            val current = runCatching { JSONObject(dest.readText()).optInt("versionCode", 0) }.getOrDefault(0)
            // If the bundled text is not valid JSON, this throws and the outer catch logs it.
            val assetCode = JSONObject(assetText).optInt("versionCode", 0)
            // Equal versions also skip the update; for example, installed 3 and bundled 3 leave
            // the layout unchanged.
            if (current >= assetCode) return
            // Copia atómica: primero a un temporal de la misma carpeta y luego renombrado, para
            // que nunca se lea un JSON a medias. El layout anterior queda como copia de seguridad.
            dest.copyTo(File(dest.parentFile, DEFAULT + ".anterior"), overwrite = true)
            val tmp = File(dest.parentFile, "$DEFAULT.sc-tmp")
            tmp.writeText(assetText)
            // When the rename fails, the temporary file is deleted and the backup written just
            // before is left in place.
            if (!tmp.renameTo(dest)) {
                tmp.delete()
                Logging.LOG.log(Level.WARNING, "SC: could not swap in the new default touch layout; the old one stays")
                return
            }
            Logging.LOG.log(Level.INFO, "SC: default touch layout updated $current -> $assetCode")
        } catch (e: Exception) {
            Logging.LOG.log(Level.WARNING, "SC: could not update the default touch layout", e)
        }
    }
}
