package br.com.ea2.captool.envio

import android.util.Log
import br.com.ea2.captool.CapToolApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Envio da fila local ao servidor: ofertas, capturas autorizadas, revisões, categorias e pontos
 * da trilha. Um passe por vez; o que falha continua pendente para o próximo passe.
 */
object Envio {
    private const val TAG = "CapToolEnvio"
    private const val LOTE = 50
    /** Ofertas enviadas há mais que isso são apagadas do aparelho. */
    private const val GUARDAR_ENVIADAS_MS = 3 * 24 * 3600_000L
    private val trava = Mutex()
    private var periodico: Job? = null

    /** Um passe de envio agora, em segundo plano. */
    fun agendarAgora(app: CapToolApp) {
        app.escopo.launch { passe(app) }
    }

    /** Um passe a cada [br.com.ea2.captool.dados.Sessao.envioIntervaloSeg] enquanto houver sessão. */
    @Synchronized
    fun agendarPeriodico(app: CapToolApp) {
        if (periodico?.isActive == true) return
        periodico = app.escopo.launch {
            while (app.sessao.ativado) {
                delay(app.sessao.envioIntervaloSeg * 1000L)
                passe(app)
            }
        }
    }

    /** Envia tudo o que está pendente; só marca o que o servidor aceitou. */
    suspend fun passe(app: CapToolApp) = trava.withLock {
        if (!app.sessao.ativado) return@withLock
        val api = app.api
        val ofertas = app.db.ofertas()
        val capturas = app.db.capturas()
        drenar({ ofertas.pendentes(LOTE) }, { api.enviarOfertas(it) }, { ofertas.marcarEnviadas(it) })
        runCatching { ofertas.limparEnviadas(System.currentTimeMillis() - GUARDAR_ENVIADAS_MS) }
        drenar({ capturas.paraEnviar(app.sessao.envioAutomatico, LOTE) }, { api.enviarCapturas(it) },
            { capturas.marcarEnviadas(it) })
        drenar({ capturas.revisoesPendentes(LOTE) }, { api.enviarRevisoes(it) },
            { capturas.marcarCorrecoesEnviadas(it) })
        drenar({ capturas.categoriasPendentes(LOTE) }, { api.enviarCategorias(it) },
            { capturas.marcarCategoriasEnviadas(it) })
        runCatching {
            val pontos = app.trilha.pendentes()
            if (pontos.isNotEmpty()) {
                api.enviarTrajeto(pontos)
                app.trilha.confirmarEnviados(pontos.size)
            }
        }.onFailure { Log.w(TAG, "trilha não enviada", it) }
    }

    /** Envia em lotes até esvaziar; para no primeiro erro ou quando o servidor recusa algum item. */
    private suspend fun <T> drenar(
        buscar: suspend () -> List<T>,
        enviar: suspend (List<T>) -> List<String>,
        marcar: suspend (List<String>) -> Unit,
    ) {
        runCatching {
            while (true) {
                val lote = buscar()
                if (lote.isEmpty()) return
                val aceitos = enviar(lote)
                if (aceitos.isNotEmpty()) marcar(aceitos)
                if (lote.size < LOTE || aceitos.size < lote.size) return
            }
        }.onFailure { Log.w(TAG, "envio falhou; fica para o próximo passe", it) }
    }
}
