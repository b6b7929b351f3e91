package com.renlalin.fcl.sc

import android.content.Context
import android.os.Build
import com.renlalin.fclauncher.bridge.FCLBridge
import com.renlalin.fclcore.util.platform.MemoryUtils

/**
 * Ajustes automáticos de Sky Craft.
 *
 * - Tras un cierre con error por mods o mixin marca que hay que reparar.
 * - Tras un cierre con error gráfico o nativo marca que hay que revisar el render.
 * - Elige el perfil de modpack según la memoria del móvil.
 * - Baja los gráficos si la sesión anterior fue lenta o con calor, y los sube
 *   de nuevo tras varias sesiones fluidas.
 */
object ScAuto {
    /**
     * Every value below lives in one private SharedPreferences file with this name, and prefs()
     * reopens it on each call, so all methods share the same state across launches.
     */
    private const val PREFS = "sc"
    /**
     * Set by cierreConError for the causes "mods" or "mixin", and cleared only when
     * consumirReparar reads it as true.
     */
    private const val K_REPARAR = "auto_reparar"
    private const val K_RENDER = "auto_render"
    private const val K_NOTA = "auto_nota"
    /**
     * Counts crashes in a row: cierreConError adds one and cierreNormal resets it to zero.
     */
    private const val K_SEGUIDOS = "cierres_seguidos"
    private const val K_SIN_MEMORIA = "pack_sin_memoria"
    /**
     * Holds "calor" or "fps", written by the watcher thread, and read and removed by the next
     * antesDeJugar.
     */
    private const val K_LENTO = "auto_lento"
    /**
     * Current reduction level, from 0 (none) to NIVEL_MAX; aplicarNivel and subirNivel are the
     * only writers.
     */
    private const val K_NIVEL = "rend_nivel"
    /**
     * Counts smooth sessions in a row, and is reset to zero by a slow session or after a level is
     * raised.
     */
    private const val K_BUENAS = "rend_buenas"
    private const val K_BUENO = "rend_bueno"
    /**
     * Shared guard: only ajustesIniciales sets it, so perfilInicial does nothing once
     * ajustesIniciales has run and must be called before it.
     */
    private const val K_INICIAL = "auto_inicial_hecho"
    private const val K_GAMA_HECHA = "rend_gama_hecha"
    private const val K_GPU = "gpu"
    private const val K_SEGURO = "modo_seguro"
    private const val K_ELEGIDO = "perfil_elegido"
    /**
     * First windowScale that escala ever sees, kept so subirNivel can restore it when leaving
     * level 3.
     */
    private const val K_ESCALA_ORIGINAL = "rend_escala_original"
    private const val NIVEL_MAX = 5

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Registra un cierre del juego con error y su causa. */
    @JvmStatic
    fun cierreConError(c: Context, causa: String) {
        // The counter is read through a second prefs() call before this edit is committed, so it
        // sees the value stored before this crash.
        prefs(c).edit().apply {
            if (causa == "mods" || causa == "mixin") putBoolean(K_REPARAR, true)
            if (causa == "graficos" || causa == "nativo") putBoolean(K_RENDER, true)
            // Cuenta cierres con error seguidos.
            putInt(K_SEGUIDOS, prefs(c).getInt(K_SEGUIDOS, 0) + 1)
        }.commit()
    }

    /** Registra un cierre sin error: vuelve a contar los cierres seguidos desde cero. */
    @JvmStatic
    fun cierreNormal(c: Context) {
        prefs(c).edit().putInt(K_SEGUIDOS, 0).commit()
    }

    fun cierresSeguidos(c: Context): Int = prefs(c).getInt(K_SEGUIDOS, 0)

    /** Lee y borra la bandera de "hay que reparar mods". */
    fun consumirReparar(c: Context): Boolean {
        // Read-and-clear: a true value is returned exactly once, and the following calls return
        // false until the flag is set again.
        val v = prefs(c).getBoolean(K_REPARAR, false)
        if (v) prefs(c).edit().remove(K_REPARAR).apply()
        return v
    }

    /** Lee y borra la bandera de "hay que arreglar gráficos". */
    fun consumirRender(c: Context): Boolean {
        val v = prefs(c).getBoolean(K_RENDER, false)
        if (v) prefs(c).edit().remove(K_RENDER).apply()
        return v
    }

    // ---------- Modo seguro ----------

    /** Pide el modo seguro: se aplica en el siguiente antesDeJugar. */
    fun pedirModoSeguro(c: Context) {
        prefs(c).edit().putBoolean(K_SEGURO, true).apply()
    }

    /** Lee y borra la petición de modo seguro. */
    fun consumirModoSeguro(c: Context): Boolean {
        val v = prefs(c).getBoolean(K_SEGURO, false)
        if (v) prefs(c).edit().remove(K_SEGURO).apply()
        return v
    }

    /** Lee y borra el último aviso que Sky Craft le debe enseñar al usuario. */
    fun nota(c: Context): String {
        // A missing note comes back as an empty string, and the stored note is removed only when
        // there was one to return.
        val t = prefs(c).getString(K_NOTA, null).orEmpty()
        if (t.isNotEmpty()) prefs(c).edit().remove(K_NOTA).apply()
        return t
    }

    /** Guarda un aviso para enseñarlo más tarde. */
    fun ponerNota(c: Context, texto: String) {
        // Only one note is kept, so a later call overwrites an earlier note that has not been read
        // yet.
        prefs(c).edit().putString(K_NOTA, texto).apply()
    }

    /** Marca que el usuario ya eligió su modpack a mano:
     *  a partir de ahí Sky Craft no vuelve a tocar el modpack por su cuenta. */
    fun perfilElegido(c: Context) {
        prefs(c).edit().putBoolean(K_ELEGIDO, true).apply()
    }

    /** Si el modpack es "movil" y la memoria no le cabe (o ya tuvo un fallo de
     *  memoria), y el usuario no eligió nada a mano, pasa a "Móvil lite" y deja
     *  un aviso. */
    fun perfilPorMemoria(c: Context) {
        // The checks run in order: a manual choice blocks everything, and so does any profile
        // other than "movil".
        if (prefs(c).getBoolean(K_ELEGIDO, false)) return
        if (ScPack.profile(c) != "movil") return
        // The switch happens when the memory check says the pack does not fit, or when sinMemoria
        // marked an out-of-memory failure. The failure mark is cleared after the switch.
        if (ScMemoria.cabeMovil(c) && !prefs(c).getBoolean(K_SIN_MEMORIA, false)) return
        ScPack.setProfile(c, "lite")
        prefs(c).edit().remove(K_SIN_MEMORIA).apply()
        ponerNota(c, "Tu móvil tiene poca memoria: usamos el modpack Móvil Lite " +
            "(sin skins de Pokémon) para que veas todas las texturas del servidor. " +
            "Puedes cambiarlo en Ajustes.")
    }

    // ---------- Modpack pesado: memoria real y primer arranque ----------

    /** Marca que el modpack se quedó sin memoria: el siguiente perfilPorMemoria
     *  pasa a "Móvil lite". */
    fun sinMemoria(c: Context) {
        prefs(c).edit().putBoolean(K_SIN_MEMORIA, true).apply()
    }

    /** Primer arranque: elige "pro" si el móvil tiene al menos 11 GB de memoria,
     *  si no "movil". */
    fun perfilInicial(c: Context) {
        // Acts only on a first install: it needs no installed version and no "perfil" key in this
        // preferences file. Example: with 12288 MB, 12288 >= 11264, so the profile is "pro".
        if (prefs(c).getBoolean(K_INICIAL, false)) return
        // Solo aplica si (aún) no se eligió perfil ni se instaló nada.
        if (ScPack.installedVersion(c) != null || prefs(c).contains("perfil")) return
        val mem = MemoryUtils.getTotalDeviceMemory(c)
        ScPack.setProfile(c, if (mem >= 11264) "pro" else "movil")
    }

    /** Una sola vez: fija renderDistance según la memoria total del móvil (en MB). */
    fun ajustesIniciales(c: Context, opciones: java.io.File) {
        if (prefs(c).getBoolean(K_INICIAL, false)) return
        val mb = MemoryUtils.getTotalDeviceMemory(c)

        // The memory value is in MB. Example: 6144 MB is below 7168 but at least 5120, so the
        // render distance is 4.
        val rd = when {
            mb >= 11264 -> 6
            mb >= 7168  -> 5
            mb >= 5120  -> 4
            else        -> 3
        }
        opcion(opciones, "renderDistance", rd.toString())

        // The flag is set only after the write, so if opcion throws, the next call tries again.
        prefs(c).edit().putBoolean(K_INICIAL, true).apply()
    }

    /** Antes de lanzar el juego: aplica el modo seguro si se pidió; la primera
     *  vez ajusta los gráficos a la gama del móvil; si la última sesión fue
     *  lenta o con calor baja un nivel; tras 3 sesiones fluidas sube uno. */
    fun antesDeJugar(c: Context, opciones: java.io.File) {
        // Safe mode is consumed first and returns early, so that launch skips both the first-time
        // tuning and the processing of the previous session's result.
        if (consumirModoSeguro(c)) {
            opcion(opciones, "renderDistance", "2")
            opcion(opciones, "simulationDistance", "5")
            opcion(opciones, "graphicsMode", "0")
            opcion(opciones, "particles", "2")
            opcion(opciones, "entityShadows", "false")
            ponerNota(c, "Modo seguro: gráficos básicos y distancia mínima. Puedes subirlos en las opciones del juego.")
            return
        }
        val p = prefs(c)
        // Primera vez: nivel inicial según la gama del móvil.
        if (!p.getBoolean(K_GAMA_HECHA, false)) {
            // The done flag is stored before comparing, so the tuning by device class happens once
            // even if it changes nothing. If the level it picks is not above the current one, the
            // code falls through to the session checks in the same call.
            val gama = gama(c)
            val nuevo = when (gama) {
                "baja" -> 2
                "media" -> 1
                else -> 0
            }
            p.edit().putBoolean(K_GAMA_HECHA, true).apply()
            if (nuevo > nivel(c)) {
                aplicarNivel(c, opciones, nuevo)
                ponerNota(c, "Hemos ajustado los gráficos a tu móvil para que el juego " +
                    "vaya fluido. Puedes cambiarlos en las opciones del juego.")
                return
            }
        }
        // Resultado de la vigilancia de la sesión anterior.
        val lento = p.getString(K_LENTO, null)
        val bueno = p.getBoolean(K_BUENO, false)
        // Both results are removed up front, so each session's verdict is used by one launch only.
        p.edit().remove(K_LENTO).remove(K_BUENO).apply()

        // A slow session wins over a smooth one and resets the smooth counter. Example: at level 2
        // with lento "fps", level 3 is applied, which also scales windowScale to 0.75.
        if (lento != null) {
            p.edit().putInt(K_BUENAS, 0).apply()
            val nivelAhora = nivel(c)
            if (nivelAhora < NIVEL_MAX) {
                val nuevo = nivelAhora + 1
                aplicarNivel(c, opciones, nuevo)
                ponerNota(c, (if (lento == "calor") "La última vez el móvil se calentó"
                    else "La última vez el juego iba a tirones") +
                    (if (nivel(c) == NIVEL_MAX && ScPack.profile(c) == "lite") ": cambiamos al modpack Móvil Lite y bajamos los gráficos." else ": hemos bajado los gráficos un poco para que vaya más fluido."))
            }
        } else if (bueno) {
            // Example: with a stored count of 2 and level 1, buenas becomes 3, so the count is
            // reset and subirNivel moves the level to 0. At level 0 the count just keeps rising.
            val buenas = p.getInt(K_BUENAS, 0) + 1
            if (buenas >= 3 && nivel(c) != 0) { // 3 sesiones fluidas: sube un nivel
                p.edit().putInt(K_BUENAS, 0).apply()
                subirNivel(c, opciones)
            } else p.edit().putInt(K_BUENAS, buenas).apply()
        }
    }

    // ---------- Gama baja: nivel de rendimiento ----------

    private fun nivel(c: Context) = prefs(c).getInt(K_NIVEL, 0)

    /** Nivel de rendimiento aplicado por Sky Craft: 0 normal hasta 5, el mayor recorte. */
    fun nivelActual(c: Context): Int = nivel(c)

    /** Aplica el nivel de reducción `n`:
     *  1 gráficos rápidos, sin nubes ni sombras, partículas reducidas;
     *  2 distancias bajas y sin mipmaps; 3 resolución interna al 75 %;
     *  4 distancia 2, partículas mínimas y resolución al 60 %;
     *  5 pasa el perfil "movil" a "lite" si el usuario no lo eligió a mano.
     *  Si el nivel 5 no puede cambiar de perfil, se guarda el nivel 4. */
    private fun aplicarNivel(c: Context, opciones: java.io.File, n: Int) {
        // The levels add up: applying n also applies every step below it, so jumping from 0 to 3
        // gets the settings of levels 1 and 2 as well.
        if (n >= 1) {
            opcion(opciones, "graphicsMode", "0")
            // The value is written together with its double quotes.
            opcion(opciones, "renderClouds", "\"false\"")
            opcion(opciones, "entityShadows", "false")
            opcion(opciones, "biomeBlendRadius", "0")
            // Mínimo "1" (reducidas).
            val p = leer(opciones, "particles")?.toIntOrNull() ?: 0
            if (p < 1) opcion(opciones, "particles", "1")
        }
        if (n >= 2) {
            // limitar only lowers the value, so a render distance already at or below 4 is left
            // alone.
            limitar(opciones, "renderDistance", 4)
            opcion(opciones, "simulationDistance", "5")
            opcion(opciones, "mipmapLevels", "0")
        }
        if (n >= 3) escala(c, 0.75)
        if (n >= 4) {
            limitar(opciones, "renderDistance", 2)
            opcion(opciones, "particles", "2")
            escala(c, 0.6)
        }
        // Example: n = 5 while the profile is "lite", or "movil" after a manual choice, leaves the
        // profile unchanged and stores level 4. The option edits above have still been made.
        var guardar = n
        if (n >= 5) {
            // Único cambio de perfil de modpack que Sky Craft hace por su cuenta.
            if (ScPack.profile(c) == "movil" && !prefs(c).getBoolean(K_ELEGIDO, false)) {
                ScPack.setProfile(c, "lite")
            } else guardar = 4
        }
        prefs(c).edit().putInt(K_NIVEL, guardar).apply()
    }

    /** Baja el valor numérico de `clave` solo si está por encima del tope. */
    private fun limitar(opciones: java.io.File, clave: String, tope: Int) {
        // A missing key or a non-numeric value leaves the file untouched.
        val v = leer(opciones, clave)?.toIntOrNull() ?: return
        if (v > tope) opcion(opciones, clave, tope.toString())
    }

    /** Sube UN paso el nivel de rendimiento (recuperar gráficos por sesiones fluidas). */
    private fun subirNivel(c: Context, opciones: java.io.File) {
        // This moves back only one level per call. Example: going from 4 to 3 sets the scale back
        // up to 0.75 and allows a distance up to 4. Going from 3 to 2 then restores the saved
        // original scale.
        val nuevo = nivel(c) - 1
        // With subir=true, escala only raises the scale, so a user value at or above 0.75 is kept.
        if (nuevo < 4) escala(c, 0.75, subir = true) // salimos del nivel 4: vuelve a 0.75
        if (nuevo < 3) escala(c, prefs(c).getFloat(K_ESCALA_ORIGINAL, 1f).toDouble(), subir = true)
        val distActual = leer(opciones, "renderDistance")?.toIntOrNull()
        // Tope de distancia del nuevo nivel.
        val tope = when (nuevo) {
            // Levels 0 and 1 go back to the same limit by memory that ajustesIniciales uses.
            0, 1 -> distanciaPorMemoria(c)
            2, 3 -> 4
            else -> 2
        }
        // The distance rises by at most 1 per step. Example: with a distance of 2 and a limit of 4
        // it becomes 3, and it reaches 4 only after another round of three smooth sessions.
        if (distActual != null && distActual < tope) opcion(opciones, "renderDistance", (distActual + 1).toString())
        prefs(c).edit().putInt(K_NIVEL, nuevo).apply()
        ponerNota(c, "El juego va fluido: hemos subido un poco la calidad.")
    }

    /** Achica (o, con subir=true, agranda) la resolución interna en
     *  menu_setting.json (clave windowScale). Guarda el original solo
     *  la primera vez, para restaurarlo en subirNivel. */
    private fun escala(c: Context, valor: Double, subir: Boolean = false) {
        // The return inside runCatching leaves escala itself, because runCatching is inline.
        runCatching {
            val f = java.io.File(com.renlalin.fclauncher.utils.FCLPath.FILES_DIR, "menu_setting.json")
            if (!f.isFile) return // sin archivo: nada que tocar
            val j = org.json.JSONObject(f.readText())
            val actual = j.optDouble("windowScale", 1.0)
            // The original is saved on the first call in either direction, and it is never
            // overwritten afterwards.
            if (!prefs(c).contains(K_ESCALA_ORIGINAL))
                prefs(c).edit().putFloat(K_ESCALA_ORIGINAL, actual.toFloat()).apply()
            // Bajar: solo si el nuevo valor achica. Recuperar: solo si crece.
            if (if (subir) valor <= actual else valor >= actual) return
            j.put("windowScale", valor)
            // The JSON object is written back with an indent of 2, and every other key is kept.
            f.writeText(j.toString(2))
        }
        // Archivo ilegible o inválido: se omite el ajuste en silencio.
    }

    /** Distancia de render máxima según la memoria total del móvil (en MB). */
    private fun distanciaPorMemoria(c: Context): Int {
        // These are the same limits as in ajustesIniciales. Example: 8192 MB gives 5.
        val mb = MemoryUtils.getTotalDeviceMemory(c)
        return when {
            mb >= 11264 -> 6
            mb >= 7168 -> 5
            mb >= 5120 -> 4
            else -> 3
        }
    }

    /** Gama por especificaciones: "baja" con menos de 4.5 GB de memoria, 4 núcleos
     *  o menos, o una GPU antigua por nombre; "alta" con al menos 7 GB y una GPU
     *  fuera de la lista de gama media; si no, "media". */
    fun gama(c: Context): String {
        val memMB = MemoryUtils.getTotalDeviceMemory(c)
        val cores = Runtime.getRuntime().availableProcessors()
        val gpu = gpu(c)
        // Example: "Mali-G52" (G5[0-7]) or "Adreno (TM) 610" (6[01]\d) makes the device "baja",
        // whatever its memory.
        val gpuBaja = Regex("""Mali-(4\d\d|T\d+|G3\d|G5[0-7])\b|PowerVR|Adreno \(TM\) ([1-5]\d\d|6[01]\d)\b""").containsMatchIn(gpu)
        // Matching this list keeps a device out of "alta". Example: 8192 MB, 8 cores and "Adreno
        // (TM) 640" gives "media", while "Adreno (TM) 730" matches neither list and gives "alta".
        // An empty name also matches neither list.
        val gpuAlta = Regex("""Mali-G(6\d|7[0-6])\b|Adreno \(TM\) 6[2-4]\d\b""").containsMatchIn(gpu)
        return when {
            // Any single condition for "baja" is enough, and they are checked before "alta".
            memMB < 4608 || cores <= 4 || gpuBaja -> "baja"
            memMB >= 7168 && !gpuAlta -> "alta"
            else -> "media"
        }
    }

    /** Nombre de la GPU del dispositivo vía EGL/GLES 2: se crea un contexto
     *  efímero, se lee GL_RENDERER y se limpia. Cacheado en prefs. */
    fun gpu(c: Context): String {
        // Once a name is stored it is returned without probing EGL again for as long as the
        // preference exists.
        val cached = prefs(c).getString(K_GPU, null)
        if (cached != null) return cached
        // Any exception during the EGL setup makes the result "", and the GL objects are released
        // only when every step succeeds.
        val nombre = runCatching {
            val dpy = android.opengl.EGL14.eglGetDisplay(android.opengl.EGL14.EGL_DEFAULT_DISPLAY)
            android.opengl.EGL14.eglInitialize(dpy, IntArray(1), 0, IntArray(1), 0)
            val cfg = arrayOfNulls<android.opengl.EGLConfig>(1)
            android.opengl.EGL14.eglChooseConfig(dpy, intArrayOf(android.opengl.EGL14.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT, android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT, android.opengl.EGL14.EGL_NONE), 0, cfg, 0, 1, IntArray(1), 0)
            val ctx = android.opengl.EGL14.eglCreateContext(dpy, cfg[0], android.opengl.EGL14.EGL_NO_CONTEXT, intArrayOf(android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, android.opengl.EGL14.EGL_NONE), 0)
            val surf = android.opengl.EGL14.eglCreatePbufferSurface(dpy, cfg[0], intArrayOf(android.opengl.EGL14.EGL_WIDTH, 1, android.opengl.EGL14.EGL_HEIGHT, 1, android.opengl.EGL14.EGL_NONE), 0)
            android.opengl.EGL14.eglMakeCurrent(dpy, surf, surf, ctx)
            // glGetString needs the context made current just above; a null result becomes "".
            val r = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_RENDERER).orEmpty()
            android.opengl.EGL14.eglMakeCurrent(dpy, android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_CONTEXT)
            android.opengl.EGL14.eglDestroySurface(dpy, surf)
            android.opengl.EGL14.eglDestroyContext(dpy, ctx)
            android.opengl.EGL14.eglTerminate(dpy)
            r
        }.getOrDefault("")
        // Solo se guarda un nombre real: si el sondeo EGL falla, no se guarda
        // "" y se reintenta la próxima vez.
        if (nombre.isNotBlank()) prefs(c).edit().putString(K_GPU, nombre).apply()
        return nombre
    }

    // ---------- Detección de lentitud severa ----------

    /** Saneo de campos del aviso: sin espacios ni caracteres raros, máximo 60. */
    private fun limpio(s: String): String =
        s.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(60).ifEmpty { "x" }

    /** Vigila el juego en segundo plano. Tras el primer fotograma y 2 minutos de
     *  calentamiento, mide los FPS cada 5 s: con calor severo o una media menor
     *  de 20 FPS en las últimas 24 muestras guarda la causa (para bajar
     *  gráficos en el siguiente lanzamiento), envía un aviso y termina; con una
     *  media global de al menos 45 FPS tras 120 muestras marca la sesión como
     *  fluida. */
    @JvmStatic
    fun vigilarRendimiento(activity: android.app.Activity) {
        val app = activity.applicationContext
        // A daemon thread does not keep the process alive. Only applicationContext is used for
        // preferences and services.
        Thread({ vigilar(activity, app) }, "SC rendimiento").apply { isDaemon = true }.start()
    }

    private fun vigilar(activity: android.app.Activity, app: android.content.Context) {
        runCatching {
            // Esperar el primer fotograma.
            while (!activity.isFinishing && ScArranque.primerFotograma == 0L) {
                Thread.sleep(5000)
            }
            if (activity.isFinishing) return
            // Calentamiento: los primeros 2 minutos no cuentan.
            Thread.sleep(120_000)
            // Últimas 24 muestras de 5 s (~2 min).
            val recientes = ArrayDeque<Int>()
            // FPS comes from the difference in the total frame counter between polls, not from a
            // rate reported by the counter itself.
            var ultimos = FCLBridge.getFramesTotal()
            var tUlt = android.os.SystemClock.elapsedRealtime()
            var fpsAcum = 0L
            var muestras = 0
            val pw = app.getSystemService(android.content.Context.POWER_SERVICE)
                as android.os.PowerManager
            // Storing a slow result also removes K_BUENO, so a session is never marked both slow
            // and smooth.
            fun anunciar(causa: String, fps: Int) {
                val p = prefs(app)
                p.edit().putString(K_LENTO, causa).remove(K_BUENO).apply()
                ScAvisos.enviar(app, "SC-46", mapOf(
                    "x" to causa,
                    "f" to fps.toString(),
                    "n" to nivel(app).toString(),
                    "m" to limpio(Build.MODEL),
                    "g" to limpio(p.getString(K_GPU, null).orEmpty())))
            }
            while (!activity.isFinishing) {
                Thread.sleep(5000)
                // The thermal status check needs API 29 or later; on older devices only FPS is
                // checked. The reported FPS is the mean over the whole session so far, or 0 if
                // there are no samples yet.
                if (Build.VERSION.SDK_INT >= 29
                        && pw.currentThermalStatus >= android.os.PowerManager.THERMAL_STATUS_SEVERE) {
                    anunciar("calor", if (muestras > 0) (fpsAcum / muestras).toInt() else 0)
                    return
                }
                val f = FCLBridge.getFramesTotal()
                val t = android.os.SystemClock.elapsedRealtime()
                val dtMs = t - tUlt
                // Example: 150 new frames in 5000 ms gives 150 * 1000 / 5000 = 30 FPS.
                val fps = if (dtMs > 0) ((f - ultimos) * 1000L / dtMs).toInt() else 0
                ultimos = f; tUlt = t
                // Polls without new frames, such as pauses, add nothing to the mean or to the
                // recent window.
                if (fps <= 0) continue
                fpsAcum += fps; muestras++
                recientes.addLast(fps)
                if (recientes.size > 24) recientes.removeFirst()
                // The window must be full, with 24 samples, before the average below 20 is
                // checked, so a short dip cannot trigger it.
                if (recientes.size == 24 && recientes.average() < 20) {
                    anunciar("fps", recientes.average().toInt())
                    return
                }
                // This needs at least 120 counted samples, about 10 minutes of rendering, and the
                // integer mean over the whole session. The flag is set once and the loop keeps
                // running.
                if (muestras >= 120 && fpsAcum / muestras >= 45) {
                    val p = prefs(app)
                    if (!p.getBoolean(K_BUENO, false)) p.edit().putBoolean(K_BUENO, true).apply()
                }
            }
        }
        // Cualquier error se ignora: la vigilancia nunca tumba al juego.
    }

    // ---------- Utilidades de archivos clave:valor ----------

    fun leer(f: java.io.File, clave: String): String? = runCatching {
        // Returns the text after the first colon of the first line starting with "clave:", or null
        // if the key is missing or the file cannot be read.
        f.readLines(Charsets.UTF_8).firstOrNull { it.startsWith("$clave:") }?.substringAfter(':')
    }.getOrNull()

    /** Fija "clave:valor" en un archivo clave:valor, preservando el resto. */
    fun opcion(f: java.io.File, clave: String, valor: String) {
        // A missing file is skipped, but read and write errors after this check are not caught
        // here and reach the caller.
        if (!f.isFile) return
        val lineas = f.readLines(Charsets.UTF_8).toMutableList()
        val i = lineas.indexOfFirst { it.startsWith("$clave:") }
        // Only the first matching line is replaced. A key that is not there is appended at the
        // end, and the file is rewritten with "\n" endings and a final newline.
        if (i >= 0) lineas[i] = "$clave:$valor" else lineas.add("$clave:$valor")
        f.writeText(lineas.joinToString("\n", postfix = "\n"), Charsets.UTF_8)
    }
}
