package br.com.ea2.captool.core

import kotlinx.serialization.Serializable

/**
 * Um trecho do trajeto que vem na oferta, descrito por uma regex.
 */
@Serializable
data class Trecho(
    /** A regex que localiza o trecho no texto. */
    val regex: String,
    /** Minutos. */
    val min: Int,
    /** Quilômetros. */
    val km: Int,
    /** Unidade do trecho. Ausente = 0. */
    val unidade: Int = 0,
)
