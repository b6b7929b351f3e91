/*
 * Reports launch-preparation progress to the web UI by listening to a TaskExecutor. Each tracked
 * stage gets a count of tasks that became ready and a count of tasks that finished. The current
 * stage only moves forward in ETAPAS order. Download speed events from FetchTask feed the same
 * report. Every update goes through enviar, which sends at most one snapshot every 250 ms unless
 * forced. The counters for one attach live in local atomics captured by the listener closures,
 * while actualExecutor and alVelocidad are shared and replaced on each adjuntar call.
 */
package com.renlalin.fcl.sc

import com.renlalin.fclcore.task.FetchTask
import com.renlalin.fclcore.task.Task
import com.renlalin.fclcore.task.TaskExecutor
import com.renlalin.fclcore.task.TaskListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

/**
 * SC — informe de preparación traducido para el usuario.
 *
 * Escucha las tareas del executor y registra las etapas visibles (`stage`), con cuántas tareas
 * de cada etapa se han visto y terminado. También envía la velocidad real de descarga.
 * Si la preparación acaba bien, se guardan los segundos que tardó.
 */
object ScCarga {
    /** Conmutador: false desactiva el informe. */
    const val ACTIVO = true

    /**
     * The insertion order of this linked map defines each stage's index and the forward-only
     * order; for example "launch.state.java" has index 2. Keys are matched against task stages,
     * and values are the titles sent to the UI.
     */
    private val ETAPAS = linkedMapOf(
        "launch.state.version" to "Comprobando la versión del juego",
        "launch.state.mods" to "Revisando los mods",
        "launch.state.java" to "Preparando Java",
        "launch.state.dependencies" to "Descargando recursos de Minecraft",
        "launch.state.logging_in" to "Iniciando sesión",
        "launch.state.waiting_launching" to "Abriendo el juego",
    )

    /**
     * Holds the most recently attached executor so that cancelar can reach it; it stays null until
     * the first adjuntar.
     */
    @Volatile
    private var actualExecutor: TaskExecutor? = null

    // El bus guarda el oyente de velocidad con una referencia débil (registerWeak); se guarda
    // aquí para que el GC no lo recoja mientras dura la carga.
    @Volatile
    private var alVelocidad: Consumer<FetchTask.SpeedEvent>? = null

    /** Cancela la carga actual. */
    fun cancelar() {
        // Does nothing when no executor has been attached yet.
        actualExecutor?.cancel()
    }

    /**
     * Tasks that become ready before this listener is added are not counted.
     */
    @JvmStatic
    fun adjuntar(executor: TaskExecutor) {
        if (!ACTIVO) return
        actualExecutor = executor
        val inicio = System.currentTimeMillis()
        // Las etapas se registran en onReady: solo cuentan las que realmente se ejecutan.
        val vistos = ConcurrentHashMap<String, AtomicInteger>()
        // Holds finished-task counts per stage; the counters in vistos come from onReady.
        val hechos = ConcurrentHashMap<String, AtomicInteger>()
        // Records the time the first task of each stage became ready, which is the base for the
        // remaining-time estimate.
        val inicioEtapa = ConcurrentHashMap<String, Long>()
        // Starts at the first stage so that the initial forced send already has a title and an
        // index.
        val actual = AtomicReference("launch.state.version")
        val velocidad = AtomicLong(0)
        // Starting at 0 lets the first throttled check pass.
        val ultimoEnvio = AtomicLong(0)

        executor.addTaskListener(object : TaskListener() {
            override fun onReady(task: Task<*>) {
                val etapa = etapaDe(task) ?: return
                // computeIfAbsent creates each counter once, so concurrent callbacks increment the
                // same counter instead of replacing it.
                vistos.computeIfAbsent(etapa) { AtomicInteger() }.incrementAndGet()
                // putIfAbsent keeps only the earliest ready time for the stage.
                inicioEtapa.putIfAbsent(etapa, System.currentTimeMillis())
                // La etapa actual solo avanza según el orden de ETAPAS.
                val indice = ETAPAS.keys.indexOf(etapa)
                // Here etapa is always a key of ETAPAS, so indexOf never returns -1. Example: if
                // actual is java (2) and a mods task (1) becomes ready, 1 < 2 and the stage stays
                // java.
                actual.updateAndGet { if (indice >= ETAPAS.keys.indexOf(it)) etapa else it }
                enviar(ultimoEnvio, actual, hechos, vistos, velocidad, inicio, inicioEtapa)
            }

            // Finishes in a stage that is no longer current are still counted but are not sent,
            // because enviar reports only the current stage.
            override fun onFinished(task: Task<*>) {
                val etapa = etapaDe(task) ?: return
                hechos.computeIfAbsent(etapa) { AtomicInteger() }.incrementAndGet()
                enviar(ultimoEnvio, actual, hechos, vistos, velocidad, inicio, inicioEtapa)
            }

            override fun onStop(success: Boolean, executor: TaskExecutor) {
                if (success) {
                    // Integer division truncates the elapsed time, so 2999 ms is recorded as 2
                    // seconds.
                    ScArranque.segundosPreparacion = (System.currentTimeMillis() - inicio) / 1000
                }
                // runCatching swallows any failure while unregistering the speed listener.
                alVelocidad?.let { runCatching { FetchTask.speedEvent.channel(FetchTask.SpeedEvent::class.java).unregister(it) } }
                // The UI is told the load ended on both success and failure.
                ScUi.js("scApp.cargaFin($success)")
            }
        })

        // Velocidad real descargando (FetchTask avisa por el bus de eventos).
        alVelocidad = Consumer { event ->
            velocidad.set(event.speed.toLong())
            enviar(ultimoEnvio, actual, hechos, vistos, velocidad, inicio, inicioEtapa)
        }
        // The bus keeps only a weak reference, so alVelocidad is what keeps this listener
        // reachable.
        FetchTask.speedEvent.channel(FetchTask.SpeedEvent::class.java).registerWeak(alVelocidad!!)

        // forzar skips the 250 ms throttle so the UI gets a first snapshot at once.
        enviar(ultimoEnvio, actual, hechos, vistos, velocidad, inicio, inicioEtapa, forzar = true)
    }

    /** La etapa visible de la tarea (`stage`): la heredada o la propia. Null = tarea sin una etapa de ETAPAS. */
    private fun etapaDe(task: Task<*>): String? =
        (task.inheritedStage ?: task.stage)?.takeIf { it in ETAPAS }

    /**
     * Builds a JSON snapshot of the current stage and pushes it to scApp.carga. etapas carries
     * every title so the UI can draw all steps, and segundos is the total elapsed time.
     */
    private fun enviar(
        ultimoEnvio: AtomicLong,
        actual: AtomicReference<String>,
        hechos: ConcurrentHashMap<String, AtomicInteger>,
        vistos: ConcurrentHashMap<String, AtomicInteger>,
        velocidad: AtomicLong,
        inicio: Long,
        inicioEtapa: ConcurrentHashMap<String, Long>,
        forzar: Boolean = false,
    ) {
        val ahora = System.currentTimeMillis()
        if (!forzar && ahora - ultimoEnvio.get() < 250) return
        ultimoEnvio.set(ahora)
        val etapa = actual.get()
        val hechosN = hechos[etapa]?.get() ?: 0
        // A stage with no counter yet is reported as 0 done of 0.
        val totalN = vistos[etapa]?.get() ?: 0

        val json = JSONObject()
            .put("etapa", etapa)
            .put("titulo", ETAPAS[etapa])
            .put("hechos", hechosN)
            .put("total", totalN)
            .put("indice", ETAPAS.keys.indexOf(etapa))
            .put("etapas", JSONArray(ETAPAS.values.toList()))
            .put("bps", velocidad.get())
            .put("segundos", (ahora - inicio) / 1000)
        // Tiempo restante: solo cuando hay tareas pendientes y una base mínima, para no inventar un ETA.
        val t0 = inicioEtapa[etapa]
        if (t0 != null && hechosN >= 5 && totalN > hechosN) {
            // Example: the stage started 10 000 ms ago with 5 of 20 tasks done, giving 2000 ms per
            // task and 15 × 2 = 30 s remaining. total only counts tasks seen so far, so the
            // estimate can grow.
            val msPorTarea = (ahora - t0).toDouble() / hechosN
            json.put("restante", ((totalN - hechosN) * msPorTarea / 1000).toLong())
        }
        ScUi.js("scApp.carga($json)")
    }
}
