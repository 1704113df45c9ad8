package br.com.ea2.captool.captura

import android.location.Location
import kotlin.math.abs
import kotlin.math.max

/**
 * Decide quando um fix de GPS entra no trajeto:
 *  - andou >= [distanciaM] além da tolerância do fix; ou
 *  - passaram >= [tempoS] segundos e houve deslocamento além da tolerância; ou
 *  - curva significativa = ângulo em relação à última gravada >= [anguloG], mantida por
 *    >= [anguloS] segundos consecutivos. O tempo mínimo filtra ruído de bearing de poucos fixes.
 * Cada limiar avalia com tolerância ao erro do fix (ruído de GPS não conta como movimento).
 */
class TrajetoGps(
    var distanciaM: Double = 300.0,   // metros entre pontos enquanto se move (a cada 300 m)
    var tempoS: Double = 20.0,        // segundos mínimos entre pontos com deslocamento além do ruído
    var precisaoMinM: Double = 30.0,  // tolerância mínima do erro de GPS (metros)
    var anguloG: Double = 20.0,       // variação de rumo (graus) que caracteriza uma curva
    var anguloS: Double = 5.0         // tempo mínimo da mudança (segundos) — filtra ruído do GPS
) {
    private var ultimo: Location? = null
    private var rumoRef: Float? = null
    private var mudancaDesde: Long = 0L   // início da mudança de rumo significativa em curso (0 = nenhuma)

    /** Decide se o fix entra no trajeto; se entrar, vira a nova referência. */
    fun avaliar(loc: Location): Boolean {
        val ref = ultimo
        // The first fix after creation or reiniciar is always accepted.
        if (ref == null) { fixar(loc); return true }

        // The tolerance is never below precisaoMinM. An accuracy of 50 m gives tol 50 and a
        // distance threshold of 350 m.
        val tol = max(precisaoMinM, if (loc.hasAccuracy()) loc.accuracy.toDouble() else 0.0)
        val dist = ref.distanceTo(loc).toDouble()
        val dt = (loc.time - ref.time) / 1000.0

        // 1) distância — se moveu de fato além do ruído.
        if (dist >= distanciaM + tol) { fixar(loc); return true }
        // 2) tempo decorrido, desde que tenha se movido além do ruído do fix.
        if (dt >= tempoS && dist > tol) { fixar(loc); return true }
        // 3) curva/retorno (ângulo desde a última gravada), confirmada por N segundos.
        if (loc.hasBearing() && rumoRef != null && dist > tol) {
            // Fixes without a bearing, or within the noise, leave the curve timer untouched.
            val ang = diferencaAngular(rumoRef!!, loc.bearing)
            if (ang >= anguloG) {
                // The first fix past the angle starts the timer. A later one at least anguloS
                // seconds after it is recorded.
                if (mudancaDesde == 0L) mudancaDesde = loc.time          // inicia o timer da curva
                else if ((loc.time - mudancaDesde) / 1000.0 >= anguloS) { fixar(loc); return true }
                // ainda dentro da curva mas o tempo ainda não estourou: não conta, não fixa.
            } else {
                mudancaDesde = 0L                                         // sem curva → zera o timer
            }
        }
        return false
    }

    /** Força um ponto (âncora de início/fim), independente dos limiares. */
    fun forcar(loc: Location) = fixar(loc)

    fun reiniciar() { ultimo = null; rumoRef = null; mudancaDesde = 0L }

    private fun fixar(loc: Location) {
        ultimo = loc
        // A fix without a bearing keeps the previous reference angle.
        if (loc.hasBearing()) rumoRef = loc.bearing   // referência dos ângulos
        mudancaDesde = 0L
    }

    companion object {
        /** Menor diferença entre dois rumos (0..180°). */
        fun diferencaAngular(a: Float, b: Float): Double {
            // For 350° and 10°, the raw difference 340 becomes 20.
            var d = abs(a - b) % 360.0
            if (d > 180.0) d = 360.0 - d
            return d
        }
    }
}
