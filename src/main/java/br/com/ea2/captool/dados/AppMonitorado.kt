package br.com.ea2.captool.dados

/** App cujas ofertas o coletor acompanha. */
data class AppMonitorado(val codigo: String, val nome: String, val pacote: String)
