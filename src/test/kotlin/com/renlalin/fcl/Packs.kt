/*
 * Writes a versioned pack release into a folder tree named host/path under root, so each URL in
 * the written JSON names a file written here. The flow is: the index's mod jar, then the .mrpack
 * zip wrapping that index and its overrides, then a manifest with the zip's URL, SHA-256 and size.
 * jar and hex are shared helpers, and Updates reuses hex for its APK digest.
 */
package com.renlalin.fcl

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Lays small packs on the stand-in servers' folder (<host>/<path>): the indexed mod on the file
 * CDN, the .mrpack (index, overrides/options.txt, an override mod and a resource pack) and the
 * profile's sc-pack manifest on the pack CDN. Used by the tests and by the start command.
 */
object Packs {
    /**
     * Used both as the folder under root and as the host/path in the manifest's URL, which keeps
     * the two in step.
     */
    const val PACKS = "descargas.gameserver.example/movil"

    /** A small valid mod jar whose one entry says [text]. */
    fun jar(text: String): ByteArray = java.io.ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> z.putNextEntry(ZipEntry("fabric.mod.json").apply { time = 0 }); z.write(text.toByteArray()); z.closeEntry() }
    }.toByteArray()

    /**
     * Lowercase hex, two digits per byte. Formatting a negative Byte with x adds 2^8, so -1 prints
     * as ff.
     */
    fun hex(bytes: ByteArray, alg: String) = MessageDigest.getInstance(alg).digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * indexPath is where the index places the mod, and options becomes overrides/options.txt.
     * padding above zero adds an extra resource pack of that many bytes. Returns the written
     * .mrpack.
     */
    fun publish(
        root: File,
        version: String,
        profile: String = "movil",
        indexPath: String = "mods/sc-mod.jar",
        options: String = "fov:70\nresourcePacks:[\"vanilla\",\"file/sc.zip\"]\nrenderDistance:8\n",
        padding: Int = 0,
    ): File {
        // The jar text includes the version, so each version's jar, and with it the SHA-1 and
        // fileSize in the index, differs.
        val mod = jar("indexed mod $version")
        File(root, "cdn.modrinth.com/data/sc/sc-mod-$version.jar").apply { parentFile.mkdirs() }.writeBytes(mod)
        // Only the first file entry has a file written for its download URL. The second is marked
        // unsupported on the client and has nothing behind its URL.
        val index = JSONObject()
            .put("formatVersion", 1).put("game", "minecraft").put("versionId", version).put("name", "SC Cobblemon")
            .put("dependencies", JSONObject().put("minecraft", "1.21.1").put("fabric-loader", "0.16.9"))
            .put("files", JSONArray()
                .put(JSONObject().put("path", indexPath)
                    .put("hashes", JSONObject().put("sha1", hex(mod, "SHA-1")))
                    .put("env", JSONObject().put("client", "required").put("server", "required"))
                    .put("downloads", JSONArray().put("https://cdn.modrinth.com/data/sc/sc-mod-$version.jar"))
                    .put("fileSize", mod.size))
                .put(JSONObject().put("path", "mods/server-only.jar")
                    .put("hashes", JSONObject().put("sha1", "0".repeat(40)))
                    .put("env", JSONObject().put("client", "unsupported").put("server", "required"))
                    .put("downloads", JSONArray().put("https://cdn.modrinth.com/data/sc/none.jar"))
                    .put("fileSize", 1)))
        val mrpack = File(root, "$PACKS/sc-pack-$version.mrpack").apply { parentFile.mkdirs() }
        // The index and overrides go into the zip; each entry is opened, written and closed before
        // the next.
        ZipOutputStream(mrpack.outputStream()).use { z ->
            fun put(name: String, data: ByteArray) { z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() }
            put("modrinth.index.json", index.toString().toByteArray())
            put("overrides/options.txt", options.toByteArray())
            put("overrides/mods/override-mod.jar", jar("override mod $version"))
            put("overrides/resourcepacks/sc.zip", "resource pack $version".toByteArray())
            // Random(1) is seeded, so the padding bytes are the same in every run. Random bytes
            // barely compress, so the zip grows by about the padding size.
            if (padding > 0) put("overrides/resourcepacks/big.zip", java.util.Random(1).let { r -> ByteArray(padding).also { r.nextBytes(it) } })
        }
        // The bytes are read only after use has closed the zip, so the manifest's hash and size
        // match the finished file.
        val bytes = mrpack.readBytes()
        manifest(root, profile).writeText(
            JSONObject().put("version", version).put("url", "https://$PACKS/sc-pack-$version.mrpack")
                .put("sha256", hex(bytes, "SHA-256")).put("size", bytes.size).toString()
        )
        return mrpack
    }

    /** The profile's sc-pack manifest on the pack CDN. */
    fun manifest(root: File, profile: String = "movil") =
        File(root, "$PACKS/" + if (profile == "movil") "sc-pack.json" else "sc-pack-$profile.json")
}
