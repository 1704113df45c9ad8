package br.com.ea2.captool.dados

import kotlinx.serialization.json.Json

/** Json dos campos JSON das capturas (textos, blocos, parse, revisão) e das configurações. */
val jsonCaptura = Json { ignoreUnknownKeys = true }
