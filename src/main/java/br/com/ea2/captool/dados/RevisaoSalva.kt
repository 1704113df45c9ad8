package br.com.ea2.captool.dados

import kotlinx.serialization.Serializable

/** Revisão de uma captura feita pelo usuário: veredito, campos comentados e observação. */
@Serializable
data class RevisaoSalva(
    val veredito: String,
    val campos: Map<String, RevisaoCampo> = emptyMap(),
    val observacao: String = "",
)

/** Revisão de um campo do parse: descartado e/ou com uma nota. */
@Serializable
data class RevisaoCampo(val descartar: Boolean = false, val nota: String = "")
