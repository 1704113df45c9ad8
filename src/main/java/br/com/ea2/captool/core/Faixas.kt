package br.com.ea2.captool.core

import kotlinx.serialization.Serializable

/**
 * limites de reais/km e reais/hora que separam regioes bom/ruim.
 */
@Serializable
data class Faixas(
    val bom: Limites,
    val ruim: Limites,
)
