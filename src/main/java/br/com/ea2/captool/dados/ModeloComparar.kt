/*
 * Serializable holder for a list of RegiaoComparar, empty when omitted.
 */
package br.com.ea2.captool.dados

import kotlinx.serialization.Serializable

@Serializable
data class ModeloComparar(
    val regioes: List<RegiaoComparar> = emptyList()
)
