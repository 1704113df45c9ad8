package br.com.ea2.captool.dados

import kotlinx.serialization.Serializable

/**
 * Bloco de texto visível na tela, com a caixa que ele ocupa
 * (x = esquerda, y = topo, w/h = largura e altura).
 */
@Serializable
data class BlocoTexto(val t: String, val x: Float, val y: Float, val w: Float, val h: Float)
