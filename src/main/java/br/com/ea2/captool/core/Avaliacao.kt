package br.com.ea2.captool.core

/**
 * data class Avaliacao — resultado da avaliação financeira de uma oferta.
 * reaisPorKm: reais por km total (null se distância total for zero).
 * reaisPorHora: reais por hora (null se tempo total for zero).
 * classe: classificação calculada pelo Avaliador.
 */
data class Avaliacao(
    val reaisPorKm: Double?,
    val reaisPorHora: Double?,
    val classe: Classe,
)
