/*
 * A modpack read from its archive: its name, version, the game version it needs, and the manifest
 * of its format.
 */
package com.renlalin.fclcore.mod

class Modpack(val name: String, val version: String, val gameVersion: String?, val manifest: Any)
