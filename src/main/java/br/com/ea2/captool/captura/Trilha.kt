package br.com.ea2.captool.captura

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import br.com.ea2.captool.CapToolApp
import br.com.ea2.captool.dados.Localizador
import br.com.ea2.captool.rede.ApiCapTool.PontoTrajeto

/**
 * Trilha de GPS: enquanto há sessão, permissão e [br.com.ea2.captool.dados.Sessao.gpsTrilha],
 * recebe as posições do aparelho, filtra com um [TrajetoGps] e guarda os pontos aceitos até o
 * Envio mandá-los ao servidor.
 */
class Trilha(private val app: CapToolApp) : LocationListener {
    private val trajeto = TrajetoGps()
    private val pendentes = mutableListOf<PontoTrajeto>()
    private var ligada = false

    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Liga as atualizações de posição, se ainda não estão ligadas e tudo permite. */
    fun iniciar() {
        if (ligada || !app.sessao.ativado || !app.sessao.gpsTrilha || !Localizador.temPermissao(app)) return
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
            ligada = true
        } catch (_: SecurityException) {
        } catch (_: IllegalArgumentException) {
            // aparelho sem GPS
        }
    }

    fun parar() {
        if (ligada) lm.removeUpdates(this)
        ligada = false
        trajeto.reiniciar()
    }

    override fun onLocationChanged(loc: Location) {
        val s = app.sessao
        if (!s.ativado || !s.gpsTrilha) { parar(); return }
        // Os parâmetros vêm da sessão a cada fix, então uma nova configuração vale na hora.
        trajeto.distanciaM = s.gpsDistanciaM.toDouble()
        trajeto.tempoS = s.gpsTempoS.toDouble()
        trajeto.precisaoMinM = s.gpsPrecisaoMinM.toDouble()
        trajeto.anguloG = s.gpsAnguloG.toDouble()
        trajeto.anguloS = s.gpsAnguloConfirmaS.toDouble()
        if (!trajeto.avaliar(loc)) return
        val p = PontoTrajeto(
            loc.latitude, loc.longitude, loc.time,
            loc.takeIf { it.hasAccuracy() }?.accuracy?.toDouble(),
            loc.takeIf { it.hasSpeed() }?.speed?.toDouble(),
            loc.takeIf { it.hasBearing() }?.bearing?.toDouble(),
        )
        synchronized(pendentes) { pendentes += p }
    }

    /** Pontos aceitos e ainda não enviados, mais antigos primeiro. */
    fun pendentes(): List<PontoTrajeto> = synchronized(pendentes) { pendentes.toList() }

    /** Tira da fila os [n] primeiros pontos, já enviados. */
    fun confirmarEnviados(n: Int) = synchronized(pendentes) { pendentes.subList(0, n).clear() }
}
