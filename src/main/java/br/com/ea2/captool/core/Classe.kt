package br.com.ea2.captool.core

/**
 * enum class Classe — classificação financeira de uma oferta.
 * BOM: todas as métricas disponíveis >= bom.
 * RUIM: alguma métrica abaixo de [Faixas.ruim].
 * MEDIO: entre ruim e bom, ou sem métricas.
 */
enum class Classe { BOM, MEDIO, RUIM }
