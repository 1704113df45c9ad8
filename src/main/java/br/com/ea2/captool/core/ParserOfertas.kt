package br.com.ea2.captool.core

import java.text.Normalizer

/**
 * Analisa textos de notificações aplicando as regras ajustáveis.
 * Retorna uma [OfertaLida] ou `null` quando o texto não parece ser uma oferta
 * capturável (falta de valor, gatilho não casou, etc.).
 */
class ParserOfertas(private val regras: Regras) {

    private class Compiladas(
        val gatilhos: List<Regex>,
        val valor: List<Regex>,
        val dinamico: List<Regex>,
        val trechos: List<Pair<Regex, Trecho>>,
        val nota: List<Regex>,
        val categorias: List<Pair<Regex, String>>,
        val embarquePrimeiro: Boolean
    )

    private val compiladas: Map<String, Compiladas> = regras.plataformas.mapValues { (_, p) ->
        Compiladas(
            gatilhos = p.gatilhos.mapNotNull { regexSegura(it) },
            valor = p.valor.mapNotNull { regexSegura(it) },
            dinamico = p.dinamico.mapNotNull { regexSegura(it) },
            trechos = p.trechos.mapNotNull { t -> regexSegura(t.regex)?.let { it to t } },
            nota = p.nota.mapNotNull { regexSegura(it) },
            categorias = p.categorias
                .sortedByDescending { it.length }
                .map { Regex("(?i)(?<![\\p{L}\\d])" + Regex.escape(it) + "(?![\\p{L}\\d])") to it },
            embarquePrimeiro = p.ordemTrechos != "viagem_primeiro"
        )
    }

    // Bairros compilados com limites alfanuméricos (evita casar um nome dentro
    // de palavras maiores) e ordenados do mais longo para o mais curto.
    // Comparação sem acento.
    private val bairros: List<Pair<Regex, String>> = regras.bairros
        .sortedByDescending { it.length }
        .map { nome ->
            val alvo = normalizar(nome)
            // The name is normalized like the text, so only ASCII letters and digits need to bound
            // it.
            Regex("(?<![a-z\\d])" + Regex.escape(alvo) + "(?![a-z\\d])") to nome
        }

    /**
     * @param pacote nome do pacote que originou a notificação
     * @param textos todos os textos do agrupamento
     */
    fun analisar(pacote: String, textos: List<String>): OfertaLida? {
        val plataforma = regras.plataformaDoPacote(pacote) ?: return null
        val c = compiladas.getValue(plataforma)
        val texto = textos.filter { it.isNotBlank() }.joinToString("\n")
        if (texto.isEmpty()) return null

        // Gatilho: se configurado, exige ao menos um casamento para considerar oferta.
        if (c.gatilhos.isNotEmpty() && c.gatilhos.none { it.containsMatchIn(texto) }) return null

        val valor = primeiroGrupo(c.valor, texto)?.let(::reaisParaCentavos) ?: return null
        val trechos = trechos(c, texto)
        val cat = c.categorias.firstOrNull { (re, _) -> re.containsMatchIn(texto) }?.second
        // Values outside the range become null but do not reject the offer. Only a missing valor
        // does.
        val dinamico = primeiroGrupo(c.dinamico, texto)?.let(::numero)?.takeIf { it in 1.0..10.0 }
        val nota = primeiroGrupo(c.nota, texto)?.let(::numero)?.takeIf { it in 1.0..5.0 }

        val lida = OfertaLida(
            plataforma = plataforma,
            valorCentavos = valor,
            categoria = cat,
            dinamico = dinamico,
            distanciaViagemKm = trechos.second?.second,
            tempoViagemMin = trechos.second?.first,
            distanciaEmbarqueKm = trechos.first?.second,
            tempoEmbarqueMin = trechos.first?.first,
            notaPassageiro = nota,
            versaoRegras = regras.versao
        )
        return comBairros(lida, texto)
    }

    /**
     * Encontra os trechos (minutos, distância) no texto, devolvendo
     * (embarque, viagem). Usa a ordem do texto e a ordem configurada; se só
     * houver um trecho, é a viagem. Conversão m→km quando a unidade a indica.
     */
    private fun trechos(
        c: Compiladas,
        texto: String
    ): Pair<Pair<Double, Double>?, Pair<Double, Double>?> {
        val achados = c.trechos.flatMap { (re, t) ->
            re.findAll(texto).mapNotNull { m ->
                val min = numero(m.groupValues[t.min]) ?: return@mapNotNull null
                var km = numero(m.groupValues[t.km]) ?: return@mapNotNull null
                // A unit index of 0 means no unit group. getOrNull gives null for an index the
                // match does not have.
                val unidade = if (t.unidade > 0) {
                    m.groupValues.getOrNull(t.unidade)?.trim()?.lowercase()
                } else null
                // Only a unit of exactly "m" converts, so 800 m becomes 0.8 km. Any other unit
                // keeps the number as km.
                if (unidade == "m") km /= 1000.0
                m.range to (min to km)
            }
        }
            // Ordena pelo início e descarta casamentos que se sobrepõem a algum já
            // aceito. Evita que um mesmo trecho seja contado duas vezes quando dois
            // padrões distintos casam sobre o mesmo texto.
            .sortedBy { it.first.first }
            .fold(mutableListOf<Pair<IntRange, Pair<Double, Double>>>()) { acc, item ->
                if (acc.none { it.first.first <= item.first.last && item.first.first <= it.first.last }) {
                    acc.add(item)
                }
                acc
            }
        return when (achados.size) {
            0 -> null to null
            // A single trecho is always taken as the viagem, whatever the configured order.
            1 -> null to achados[0].second
            else -> if (c.embarquePrimeiro) achados[0].second to achados[1].second
            else achados[1].second to achados[0].second
        }
    }

    /**
     * Procura bairros no texto normalizado e os devolve na ordem em que
     * aparecem; o 1º e o 2º distintos viram bairroOrigem e bairroDestino. A normalização
     * (sem acento, minúsculas) é aplicada ao texto e aos nomes, então o match casa os dois.
     */
    private fun comBairros(lida: OfertaLida, texto: String): OfertaLida {
        if (bairros.isEmpty()) return lida
        val alvo = normalizar(texto)
        val achados = bairros
            .flatMap { (re, nome) -> re.findAll(alvo).map { it.range.first to nome } }
            .sortedBy { it.first }
            .map { it.second }
            .distinct()
        // With fewer than two distinct bairros found, the missing slots stay null.
        return lida.copy(bairroOrigem = achados.getOrNull(0), bairroDestino = achados.getOrNull(1))
    }

    companion object {
        /**
         * An invalid pattern is dropped silently. If every gatilho is invalid, the list is empty
         * and the trigger check below is skipped.
         */
        private fun regexSegura(p: String): Regex? = runCatching { Regex(p) }.getOrNull()

        /** Devolve o 1º grupo capturado pela primeira regex que casar em [texto]. */
        private fun primeiroGrupo(lista: List<Regex>, texto: String): String? {
            for (re in lista) {
                val g = re.find(texto)?.groupValues?.getOrNull(1)
                // An empty capture falls through to the next regex.
                if (!g.isNullOrEmpty()) return g
            }
            return null
        }

        /** "1.234,56" ou "17,32" → centavos (Int); o ponto é tratado como separador de milhar. */
        fun reaisParaCentavos(s: String): Int? {
            val limpo = s.replace(".", "").replace(",", ".")
            // toInt() drops digits past the second decimal, so "17,325" gives 1732. The whole
            // input is read as reais: "1.234,56" becomes "1234.56", which gives 123456. A lone dot
            // is read as a thousands mark, so "17.32" gives 173200.
            return limpo.toBigDecimalOrNull()?.movePointRight(2)?.toInt()
        }

        /** Aceita vírgula ou ponto decimal → Double. */
        fun numero(s: String): Double? = s.trim().replace(",", ".").toDoubleOrNull()

        /** Minúsculas sem acentos (NFD, removendo marcas combinadas). */
        fun normalizar(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()
    }
}
