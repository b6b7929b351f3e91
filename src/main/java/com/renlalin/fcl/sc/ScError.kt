package com.renlalin.fcl.sc

/**
 * SC — un error con un título y un [texto] amable para mostrar al usuario final.
 */
class ScError(val titulo: String, val texto: String) : Exception(texto)
