package br.com.ea2.captool.captura

import br.com.ea2.captool.CapToolApp
import br.com.ea2.captool.core.Avaliacao
import br.com.ea2.captool.core.Avaliador
import br.com.ea2.captool.core.Deduplicador
import br.com.ea2.captool.core.OfertaLida
import br.com.ea2.captool.core.ParserOfertas
import br.com.ea2.captool.core.Regras
import br.com.ea2.captool.dados.BlocoTexto
import br.com.ea2.captool.dados.OfertaEntity
import br.com.ea2.captool.envio.Envio

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * Núcleo que processa os textos capturados de um app monitorado.
 * Texto -> parser -> avaliação -> deduplicação -> entidade -> gravação e envio.
 *
 * Com a calibração ligada para a plataforma, registra também a captura, mesmo quando
 * não há oferta aproveitável.
 *
 * O motor (parser + avaliador + deduplicador) é recriado sempre que as regras mudam.
 */
class ProcessadorOfertas(private val app: CapToolApp) {

    data class Resultado(val oferta: OfertaLida, val avaliacao: Avaliacao)

    /** Saida do processador: oferta válida (se houver), id do registro de calibração e flag. */
    data class Saida(
        val resultado: Resultado?,
        val calibId: String?,
        val ehOferta: Boolean,
        val calibAssinatura: String? = null,
    )

    /**
     * Volatile because the rule-change callback replaces the motor, and processar must see the new
     * instance.
     */
    @Volatile private var motor = Motor(app.regras.atuais)
    private val calibracao = Calibracao(app)

    init {
        // recria o motor quando as regras mudam
        app.regras.aoMudar { nova -> motor = Motor(nova) }
    }

    /** Reinicia a sessão de calibração. */
    fun reiniciarCalibracao() = calibracao.reiniciarSessao()

    /** Indica se a assinatura de um texto capturado é única no processo até o momento. */
    fun calibracaoUnicoNoProcesso(assinatura: String): Boolean = calibracao.unicoNoProcesso(assinatura)

    /** Pacotes das plataformas cujo app está monitorado. */
    val pacotesMonitorados: Set<String>
        get() = app.regras.atuais.plataformas.filterKeys { app.sessao.appMonitorado(it) }
            .values.flatMap { it.pacotes }.toSet()

    /** @param textos fragmentos de texto da tela/notificação; @param blocos linhas estruturadas (Accessibility). */
    fun processar(
        pacote: String,
        textos: List<String>,
        fonte: String,
        blocos: List<BlocoTexto> = emptyList(),
    ): Saida {
        // Read the motor once so that parser, evaluator and dedup all come from the same rules,
        // even if a rule change swaps the motor during this call.
        val m = motor
        val oferta = m.parser.analisar(pacote, textos)
        val av = oferta?.let { m.avaliador.avaliar(it) }
        // A text is still treated as an offer when parsing fails if any fragment has "R$" followed
        // by a digit, for example "R$ 12,50".
        val ehOferta = oferta != null || textos.any { TEM_DINHEIRO.containsMatchIn(it) }

        // Calibração só se ligada para a plataforma do pacote.
        val plataforma = app.regras.atuais.plataformaDoPacote(pacote)
        val calibLigada = app.sessao.calibracaoApp(plataforma)
        // Calibration records the capture before dedup runs, so repeated captures and unparsed
        // ones are recorded as well.
        val calibId = if (calibLigada) calibracao.registrar(pacote, fonte, textos, oferta, av, ehOferta, blocos) else null
        val calibAssinatura = if (calibLigada) calibracao.assinatura(pacote, textos) else null

        var resultado: Resultado? = null
        // ehNova is evaluated last, so it is reached only for offers that were both parsed and
        // evaluated.
        if (oferta != null && av != null && m.dedup.ehNova(oferta)) {
            resultado = Resultado(oferta, av)
            // The result is returned even when the session is not activated; only saving and
            // sending depend on ativado.
            if (app.sessao.ativado) {
                app.escopo.launch {
                    app.db.ofertas().inserir(paraEntidade(oferta, av, fonte))
                    // Sending is scheduled only after inserir returns, in the same coroutine.
                    Envio.agendarAgora(app)
                }
            }
        }
        return Saida(resultado, calibId, ehOferta, calibAssinatura)
    }

    /**
     * Called inside the coroutine, so recebidaEm is the time the entity is built. Each call gets
     * a fresh random id, and the class is stored lowercased.
     */
    private fun paraEntidade(o: OfertaLida, av: Avaliacao, fonte: String): OfertaEntity =
        OfertaEntity(
            UUID.randomUUID().toString(),
            o.plataforma, o.categoria,
            o.valorCentavos, o.dinamico,
            o.distanciaViagemKm, o.tempoViagemMin,
            o.distanciaEmbarqueKm, o.tempoEmbarqueMin,
            o.notaPassageiro,
            o.bairroOrigem, o.bairroDestino,
            av.reaisPorKm, av.reaisPorHora,
            av.classe.name.lowercase(),
            fonte = fonte, versaoRegras = o.versaoRegras,
            recebidaEm = System.currentTimeMillis(),
        )

    /** Par parser+avaliador+dedup recriado quando as regras mudam. */
    private class Motor(regras: Regras) {
        val parser = ParserOfertas(regras)
        val avaliador = Avaliador(regras.avaliacao)
        // The window is given in seconds and converted to milliseconds, so 30 becomes 30000.
        val dedup = Deduplicador(regras.dedupSegundos * 1000L)
    }

    companion object {
        /** Qualquer trecho com "R$" seguido por dígito. */
        private val TEM_DINHEIRO = Regex("""R\$\s*\d""")

    }
}
