/*
 * Extracts a modpack's override folders (overrides/, client-overrides/) into the instance, the
 * later folder over the earlier. filesDone and filesTotal count the files; messageProperty gives
 * the file in hand. paths holds what it wrote, relative to the instance.
 */
package com.renlalin.fclcore.mod

import com.renlalin.fclcore.task.Task
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Supplier
import java.util.zip.ZipFile

class ModpackInstallTask<T>(
    private val zipFile: File,
    private val dest: File,
    val manifest: T,
    private val subDirectories: List<String>,
) : Task<Unit>() {
    @Volatile var filesDone = 0
        private set
    @Volatile var filesTotal = 0
        private set
    val paths: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private val message = AtomicReference<String?>()

    fun messageProperty(): Supplier<String?> = Supplier { message.get() }

    override fun execute() {
        val root = dest.canonicalFile
        ZipFile(zipFile).use { zip ->
            val entries = subDirectories.flatMap { dir ->
                zip.entries().asSequence().filter { !it.isDirectory && it.name.startsWith(dir) }.map { it to it.name.removePrefix(dir) }.toList()
            }
            filesTotal = entries.size
            for ((entry, path) in entries) {
                if (Thread.interrupted()) throw InterruptedException("cancelled")
                val target = File(root, path).canonicalFile
                if (!target.path.startsWith(root.path + File.separator)) throw IOException("path outside the instance: $path")
                message.set(entry.name)
                target.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                paths += path
                filesDone++
            }
        }
    }
}
