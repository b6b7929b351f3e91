/*
 * A modpack read from its archive. Filled by the play issue (modpack install).
 */
package com.renlalin.fclcore.mod

class Modpack(val manifest: Any)
