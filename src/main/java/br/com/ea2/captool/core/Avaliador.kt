package br.com.ea2.captool.core

import kotlin.math.round

/**
 * Pega um [OfertaLida] e calcula reais por km total e por hora, depois classifica em BOM/MEDIO/RUIM.
 * Usa valores das [Faixas] injetadas no construtor.
 */
class Avaliador(private val faixas: Faixas) {

    /**
     * Avalia uma oferta devolvendo reais por km total, reais por hora e classe.
     */
    fun avaliar(o: OfertaLida): Avaliacao {
        val reais = o.valorCentavos / 100.0
        // a missing leg counts as zero.
        val km = (o.distanciaViagemKm ?: 0.0) + (o.distanciaEmbarqueKm ?: 0.0)
        val min = (o.tempoViagemMin ?: 0.0) + (o.tempoEmbarqueMin ?: 0.0)

        val rpk = if (km > 0) arred(reais / km) else null
        // e.g. 2500 centavos over 30 total minutes gives 50.0 per hour; a zero total gives null.
        val rph = if (min > 0) arred(reais / (min / 60.0)) else null

        // ruim is checked first, so one metric below ruim gives RUIM even if the other reaches
        // bom; rounded values are compared.
        val classe = when {
            // sem dados de distância/tempo
            rpk == null && rph == null -> Classe.MEDIO
            // abaixo do limite ruim ja desqualifica
            (rpk != null && rpk < faixas.ruim.reaisKm) ||
            (rph != null && rph < faixas.ruim.reaisHora) -> Classe.RUIM
            // alguma metrica disponivel nao atinge bom
            (rpk != null && rpk < faixas.bom.reaisKm) ||
            (rph != null && rph < faixas.bom.reaisHora) -> Classe.MEDIO
            // todas as metricas disponiveis atingem bom
            else -> Classe.BOM
        }

        return Avaliacao(rpk, rph, classe)
    }

    /**
     * Arredonda valor double pra 2 casas decimais.
     */
    private fun arred(v: Double): Double = round(v * 100.0) / 100.0
}
