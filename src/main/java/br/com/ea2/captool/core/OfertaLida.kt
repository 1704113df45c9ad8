package br.com.ea2.captool.core

/**
 * Dados de uma oferta lida para uma plataforma; o valor é guardado em centavos.
 */
data class OfertaLida(
    val plataforma: String,
    val valorCentavos: Int,
    val categoria: String? = null,
    val dinamico: Double? = null,
    val distanciaViagemKm: Double? = null,
    val tempoViagemMin: Double? = null,
    val distanciaEmbarqueKm: Double? = null,
    val tempoEmbarqueMin: Double? = null,
    val notaPassageiro: Double? = null,
    val bairroOrigem: String? = null,
    val bairroDestino: String? = null,
    val versaoRegras: Int,
) {
    // Chave para reconhecer a mesma oferta lida mais de uma vez.
    val chaveDedup: String
        get() = listOf(plataforma, valorCentavos, distanciaViagemKm, tempoViagemMin, distanciaEmbarqueKm)
            .joinToString("|")
}
