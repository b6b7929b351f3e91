/*
 * The renderers this launcher offers for the game, each with the id stored in a version's
 * setting and the name shown to the player. The first one is the default.
 */
package com.privatro.manager

object RendererManager {
    class Renderer(val id: String, val name: String)

    private val RENDERERS = listOf(
        Renderer("opengles2", "Holy GL4ES"),
        Renderer("vulkan_zink", "Zink"),
        Renderer("opengles3_virgl", "VirGL"),
    )

    @JvmStatic
    fun getRendererList(): List<Renderer> = RENDERERS
}
