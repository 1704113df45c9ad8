package br.com.ea2.captool.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---------- Regras ----------
@Serializable
data class RegrasPlataforma(
    val pacotes: List<String>,
    val gatilhos: List<String> = emptyList(),

    val valor: List<String>,

    val dinamico: List<String> = emptyList(),

    val trechos: List<Trecho> = emptyList(),

    @SerialName("ordem_trechos")
    val ordemTrechos: String = "embarque_primeiro",

    val nota: List<String> = emptyList(),

    val categorias: List<String> = emptyList()
)
