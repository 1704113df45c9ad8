/*
 * Holds one saved parse result as a kotlinx-serializable record, with money kept as whole cents in
 * an Int and every property given a default.
 */
package br.com.ea2.captool.dados

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode input that leaves any of
 * them out, filling nulls, empty text or zero.
 */
@Serializable
data class ParseSalvo(
    val plataforma: String = "",
    val categoria: String? = null,
    val valorCentavos: Int = 0,
    val dinamico: Double? = null,
    val distanciaViagemKm: Double? = null,
    val tempoViagemMin: Double? = null,
    val distanciaEmbarqueKm: Double? = null,
    val tempoEmbarqueMin: Double? = null,
    val notaPassageiro: Double? = null,
    val bairroOrigem: String? = null,
    val bairroDestino: String? = null,
    val reaisPorKm: Double? = null,
    val reaisPorHora: Double? = null,
    val avaliacao: String? = null,
    val versaoRegras: Int = 0
)
