package br.com.ea2.captool.rede

import br.com.ea2.captool.dados.CapturaEntity
import br.com.ea2.captool.dados.OfertaEntity
import br.com.ea2.captool.dados.Sessao
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*

/** Cliente HTTP do servidor CapTool. O endereço vem de [Sessao.servidor], lido a cada chamada. */
class ApiCapTool(private val sessao: Sessao) {

    @Serializable
    data class AtivarSaida(
        val token: String, val organizacao: String? = null, val motoristaNome: String? = null, val matricula: String? = null)

    /** Login: sessão aberta, ou a conta está em outro aparelho e o pedido de troca aguarda. */
    sealed class Login {
        data class Ok(val saida: AtivarSaida) : Login()
        data class Pendente(val takeoverId: String) : Login()
    }

    /** Situação do pedido de troca de aparelho (takeover). */
    sealed class Takeover {
        data class Aprovada(val saida: AtivarSaida) : Takeover()
        object Negada : Takeover()
        object Expirada : Takeover()
        object Pendente : Takeover()
    }

    /** Resposta HTTP fora de 2xx. */
    class ErroApi(val codigo: Int) : Exception("HTTP $codigo")

    @Serializable data class Categoria(val codigo: String, val nome: String)
    @Serializable data class Gps(val distanciaM: Int = 300, val tempoS: Int = 20, val precisaoMinM: Int = 30,
        val anguloG: Int = 20, val anguloS: Int = 5, val trilha: Boolean = true)
    @Serializable data class Configuracao(val calibracaoApps: List<String> = emptyList(),
        val categorias: List<Categoria> = emptyList(), val gps: Gps = Gps())
    @Serializable data class PontoTrajeto(val lat: Double, val lng: Double, val ts: Long, val precisaoM: Double? = null,
        val velocidadeMs: Double? = null, val rumoG: Double? = null)

    @Serializable private class EstadoTakeover(val estado: String, val saida: AtivarSaida? = null)
    @Serializable private class Aceitos(val aceitos: List<String> = emptyList())
    private class Resposta(val codigo: Int, val corpo: String, val etag: String?)

    /** Envia e-mail, senha e o [Sessao.dispositivoUid]. 202 = conta ativa em outro aparelho. */
    suspend fun login(email: String, senha: String): Login {
        val corpo = buildJsonObject { put("email", email.trim()); put("senha", senha); put("dispositivo", sessao.dispositivoUid) }
        val r = chamar("POST", "/api/login", corpo.toString(), autenticar = false)
        return if (r.codigo == 202) Login.Pendente(json.decodeFromString<JsonObject>(r.corpo).getValue("takeoverId").jsonPrimitive.content)
        else Login.Ok(json.decodeFromString(r.corpo))
    }

    suspend fun takeoverStatus(id: String): Takeover {
        val e = json.decodeFromString<EstadoTakeover>(chamar("GET", "/api/takeover/$id", autenticar = false).corpo)
        return when (e.estado) {
            "aprovada" -> e.saida?.let(Takeover::Aprovada) ?: Takeover.Pendente
            "negada" -> Takeover.Negada
            "expirada" -> Takeover.Expirada
            else -> Takeover.Pendente
        }
    }

    suspend fun esqueciSenha(email: String) {
        chamar("POST", "/api/esqueci", buildJsonObject { put("email", email) }.toString(), autenticar = false)
    }

    /** (json, novo ETag), ou null se o servidor responder 304 ao [etag] enviado. */
    suspend fun regras(etag: String?): Pair<String, String?>? {
        val r = chamar("GET", "/api/regras", autenticar = false, ifNoneMatch = etag)
        return if (r.codigo == 304) null else r.corpo to r.etag
    }

    suspend fun configuracao(): Configuracao = json.decodeFromString(chamar("GET", "/api/config").corpo)

    /** Os envios devolvem os idLocal aceitos pelo servidor; lista vazia não chama a rede. */
    suspend fun enviarOfertas(ofertas: List<OfertaEntity>): List<String> = enviar("ofertas", json.encodeToJsonElement(ofertas))

    suspend fun enviarCapturas(capturas: List<CapturaEntity>): List<String> = enviar("capturas", json.encodeToJsonElement(capturas))

    /** A revisão (texto JSON) vai como elemento JSON; se inválida, como string. */
    suspend fun enviarRevisoes(capturas: List<CapturaEntity>): List<String> =
        enviar("revisoes", JsonArray(capturas.map { c ->
            val r = c.revisao?.let { runCatching { json.parseToJsonElement(it) }.getOrDefault(JsonPrimitive(it)) }
            buildJsonObject { put("idLocal", c.idLocal); put("revisao", r ?: JsonNull) }
        }))

    suspend fun enviarCategorias(capturas: List<CapturaEntity>): List<String> =
        enviar("categorias", JsonArray(capturas.map { c ->
            buildJsonObject { put("idLocal", c.idLocal); put("categoria", c.categoria); put("categoriaSugestao", c.categoriaSugestao) }
        }))

    suspend fun enviarTrajeto(pontos: List<PontoTrajeto>) {
        if (pontos.isEmpty()) return
        chamar("POST", "/api/trajeto", json.encodeToString(pontos))
    }

    private suspend fun enviar(tipo: String, itens: JsonElement): List<String> =
        if (itens.jsonArray.isEmpty()) emptyList()
        else json.decodeFromString<Aceitos>(chamar("POST", "/api/$tipo", itens.toString()).corpo).aceitos

    /** Uma requisição; 304 só é aceito quando houve If-None-Match. */
    private suspend fun chamar(metodo: String, caminho: String, corpo: String? = null, autenticar: Boolean = true,
        ifNoneMatch: String? = null) = withContext(Dispatchers.IO) {
        (URL(sessao.servidor.trim().trimEnd('/') + caminho).openConnection() as HttpURLConnection).run {
            try {
                requestMethod = metodo
                connectTimeout = 15_000; readTimeout = 30_000; useCaches = false
                if (autenticar) sessao.token?.let { setRequestProperty("Authorization", "Bearer $it") }
                ifNoneMatch?.let { setRequestProperty("If-None-Match", it) }
                if (corpo != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(corpo.toByteArray()) }
                }
                when {
                    responseCode == 304 && ifNoneMatch != null -> Resposta(304, "", null)
                    responseCode !in 200..299 -> throw ErroApi(responseCode)
                    else -> Resposta(responseCode, inputStream.bufferedReader().use { it.readText() }, getHeaderField("ETag"))
                }
            } finally {
                disconnect()
            }
        }
    }

    private companion object { val json = Json { ignoreUnknownKeys = true; encodeDefaults = true } }
}
