/*
 * The index of a Modrinth modpack. Filled by the play issue (modpack install).
 */
package com.renlalin.fclcore.mod.modrinth

class ModrinthManifest
