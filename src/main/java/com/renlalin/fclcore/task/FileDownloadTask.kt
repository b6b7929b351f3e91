/*
 * Downloads one URL to its file, through a temporary file that replaces it only when the SHA-1
 * matches (when one is given).
 */
package com.renlalin.fclcore.task

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest

/**
 * Streams the body into a ".part" file beside the target, feeding each chunk to a SHA-1 digest as
 * it is written. The target is replaced only after the hex digest matches the expected hash,
 * compared ignoring case, or when no hash was given. A mismatch deletes the temporary file and
 * throws, leaving the old target in place.
 */
class FileDownloadTask(url: URL, val file: File, private val sha1: String?) : FetchTask<Unit>(url) {
    override fun read(input: InputStream) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".part")
        val digest = MessageDigest.getInstance("SHA-1")
        tmp.outputStream().use { out ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
                out.write(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits (0x0a gives "0a"), so the 20-byte digest
        // yields 40 characters.
        val got = digest.digest().joinToString("") { "%02x".format(it) }
        if (sha1 != null && !got.equals(sha1, ignoreCase = true)) {
            tmp.delete()
            throw IOException("SHA-1 of ${file.name} is $got, expected $sha1")
        }
        // File.renameTo may not overwrite an existing file, so the old one is removed first.
        file.delete()
        if (!tmp.renameTo(file)) throw IOException("cannot save ${file.name}")
    }
}
