package br.com.ea2.captool.dados

import kotlinx.serialization.Serializable

/**
 * Região da tela (posição `x`/`y` e tamanho `w`/`h`) com os textos esperados nela.
 */
@Serializable
data class RegiaoComparar(
    val x: Float = 0f,
    val y: Float = 0f,
    val w: Float = 0f,
    val h: Float = 0f,
    /** Textos que devem aparecer dentro desta região. */
    val textos: List<String> = emptyList(),
)
