/*
 * The index of a Modrinth modpack (modrinth.index.json): its name and version, the files to
 * download (path, hashes, env, downloads, fileSize) and the game and loader versions it depends
 * on. Read with Gson.
 */
package com.renlalin.fclcore.mod.modrinth

class ModrinthManifest(
    val name: String = "",
    val versionId: String = "",
    val files: List<File> = emptyList(),
    val dependencies: Map<String, String> = emptyMap(),
) {
    class File(
        val path: String = "",
        val hashes: Map<String, String> = emptyMap(),
        val env: Map<String, String>? = null,
        val downloads: List<String> = emptyList(),
        val fileSize: Long = 0,
    )
}
