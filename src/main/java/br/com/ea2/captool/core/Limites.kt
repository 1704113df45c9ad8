package br.com.ea2.captool.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * limites de:
 * reais/km: quanto de reais ganhou por km
 * reais/hora: quanto por hora que ta ganhando
 */
@Serializable
data class Limites(
    @SerialName("reais_km") val reaisKm: Double,
    @SerialName("reais_hora") val reaisHora: Double,
)
