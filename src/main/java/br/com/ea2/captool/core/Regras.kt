package br.com.ea2.captool.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Modelo das regras, carregado de JSON. Só o pacote identifica a plataforma.
@Serializable
data class Regras(
    val versao: Int,
    val observacao: String = "",
    @SerialName("dedup_segundos") val dedupSegundos: Int = 45,
    val plataformas: Map<String, RegrasPlataforma>,
    val avaliacao: Faixas,
    val bairros: List<String> = emptyList()
) {
    // Descobre o id da plataforma pelo pacote do SO. Sem correspondência → null.
    fun plataformaDoPacote(pacote: String): String? =
        plataformas.entries.firstOrNull { pacote in it.value.pacotes }?.key

    /**
     * The set drops a package listed under two platforms.
     */
    fun getTodosPacotes() = plataformas.values.flatMap { it.pacotes }.toSet()

    companion object {
        // Unknown keys are skipped, so rules files carrying extra fields still decode instead of
        // failing.
        val json = Json { ignoreUnknownKeys = true }
        // Malformed text or a missing versao, plataformas or avaliacao throws rather than
        // returning defaults.
        fun deJson(texto: String): Regras = json.decodeFromString(serializer(), texto)
    }
}
