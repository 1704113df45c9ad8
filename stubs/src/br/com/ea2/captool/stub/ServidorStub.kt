// Substituto local (stand-in) do servidor CapTool, só para testes e uso em loopback.
package br.com.ea2.captool.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.*

/** Usuários em `dados/usuarios.json`; tokens e pedidos de troca de aparelho só em memória; envios
 *  nas listas e em `dados/recebidos/<tipo>.jsonl`. Os arquivos são relidos a cada pedido. */
class ServidorStub(
    private val dados: File,
    private val regras: File,
    private val porta: Int = 0,
    private val relogio: () -> Long = System::currentTimeMillis,
) {
    private class Falha(val codigo: Int) : Exception()
    private class Sessao(val email: String, val dispositivo: String)
    private class Pedido(val email: String, val dispositivo: String, val criadoEm: Long) {
        var estado = "pendente"
        var saida: JsonObject? = null
    }
    private class Resposta(val codigo: Int, val corpo: String? = null, val etag: String? = null)

    private val sessoes = HashMap<String, Sessao>()
    private val pedidos = HashMap<String, Pedido>()
    private val esqueceram = mutableListOf<String>()
    private val recebidos = TIPOS.associateWith { mutableListOf<JsonObject>() }
    private var http: HttpServer? = null

    /** E-mails pedidos em "esqueci a senha". */
    val esquecimentos: List<String> get() = synchronized(this) { esqueceram.toList() }
    val ofertas get() = recebidos("ofertas")
    val capturas get() = recebidos("capturas")
    val revisoes get() = recebidos("revisoes")
    val categorias get() = recebidos("categorias")
    val trajeto get() = recebidos("trajeto")
    val url: String get() = "http://127.0.0.1:${http!!.address.port}"

    fun iniciar() = apply {
        http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 0).apply {
            executor = Executors.newFixedThreadPool(4); createContext("/") { atender(it) }; start()
        }
    }

    fun parar() { http?.run { stop(0); (executor as ExecutorService).shutdownNow() }; http = null }

    /** O aparelho que já detém a sessão (substituto dele): entra e devolve o token. */
    fun entrarComo(email: String, senha: String, dispositivo: String): String = synchronized(this) {
        objeto(login(buildJsonObject { put("email", email); put("senha", senha); put("dispositivo", dispositivo) })
            .corpo!!).txt("token")!!
    }

    /** Pedidos de troca pendentes para o usuário do [token], como o aparelho que detém a sessão os vê. */
    fun pedidosPendentes(token: String): List<String> = synchronized(this) {
        val s = sessao(token)
        pedidos.keys.filter { pedido(it).run { estado == "pendente" && email == s.email } }
    }

    /** O aparelho que detém a sessão aprova ou nega o pedido [id]. */
    fun responderPedido(token: String, id: String, aprovar: Boolean) = synchronized(this) {
        responder(sessao(token), pedido(id), buildJsonObject { put("aprovar", aprovar) }).codigo
    }

    private fun recebidos(tipo: String): List<JsonObject> = synchronized(this) { recebidos.getValue(tipo).toList() }

    private fun atender(t: HttpExchange): Unit = t.use {
        val r = try {
            val p = t.requestURI.path.split('/').filter { it.isNotEmpty() }
            if (p.firstOrNull() != "api") throw Falha(404)
            val corpo = t.requestBody.readBytes().toString(Charsets.UTF_8)
            val token = t.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
            synchronized(this) { rotear(t.requestMethod, p.drop(1), token, t.requestHeaders.getFirst("If-None-Match"), corpo) }
        } catch (e: Falha) { Resposta(e.codigo)
        } catch (e: IllegalArgumentException) { Resposta(400)   // JSON inválido
        } catch (e: Exception) { e.printStackTrace(); Resposta(500) }
        r.etag?.let { t.responseHeaders.add("ETag", it) }
        val b = r.corpo?.toByteArray()
        if (b != null) t.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        t.sendResponseHeaders(r.codigo, b?.size?.toLong() ?: -1)
        b?.let { t.responseBody.write(it) }
    }

    private fun rotear(m: String, p: List<String>, token: String?, ifNoneMatch: String?, corpo: String): Resposta =
        when ("$m ${p.firstOrNull()} ${p.size}") {
            "POST login 1" -> login(objeto(corpo))
            "GET takeover 1" -> json(200) { putJsonArray("pendentes") { pedidosPendentes(token ?: "").forEach { add(it) } } }
            "GET takeover 2" -> pedido(p[1]).let { pe -> json(200) { put("estado", pe.estado); pe.saida?.let { put("saida", it) } } }
            "POST takeover 3" -> if (p[2] != "resposta") throw Falha(404) else responder(sessao(token), pedido(p[1]), objeto(corpo))
            "POST esqueci 1" -> {
                esqueceram += runCatching { objeto(corpo).txt("email") }.getOrNull() ?: corpo
                json(200) {}
            }
            "GET regras 1" -> {
                val b = if (regras.isFile) regras.readBytes() else throw Falha(404)
                val etag = MessageDigest.getInstance("SHA-256").digest(b).joinToString("", "\"", "\"") { "%02x".format(it) }
                if (ifNoneMatch == etag) Resposta(304, etag = etag) else Resposta(200, String(b), etag)
            }
            "GET config 1" -> {
                val u = usuario(sessao(token).email) ?: throw Falha(401)
                Resposta(200, JsonObject(u.filterKeys { it in listOf("calibracaoApps", "categorias", "gps") }).toString())
            }
            in TIPOS.map { "POST $it 1" } -> { sessao(token); receber(p[0], corpo) }
            else -> throw Falha(404)
        }

    /** Outro aparelho com sessão viva → 202 e pedido de troca; o mesmo aparelho só troca de token. */
    private fun login(c: JsonObject): Resposta {
        val u = usuario(c.txt("email")?.trim() ?: "")?.takeIf { it.txt("senha") == c.txt("senha") } ?: throw Falha(401)
        when (u.txt("situacao")) { "vencida" -> throw Falha(402); "sem_acesso" -> throw Falha(403) }
        val disp = c.txt("dispositivo")?.takeIf { it.isNotBlank() } ?: throw Falha(400)
        val email = u.txt("email")!!
        if (sessoes.values.any { it.email == email && it.dispositivo != disp }) {
            val id = UUID.randomUUID().toString()
            pedidos[id] = Pedido(email, disp, relogio())
            return json(202) { put("takeoverId", id) }
        }
        sessoes.values.removeIf { it.email == email }
        return Resposta(200, abrir(u, disp).toString())
    }

    private fun abrir(u: JsonObject, dispositivo: String): JsonObject {
        val token = UUID.randomUUID().toString()
        sessoes[token] = Sessao(u.txt("email")!!, dispositivo)
        return buildJsonObject {
            put("token", token); put("organizacao", u.txt("organizacao"))
            put("motoristaNome", u.txt("nome")); put("matricula", u.txt("matricula"))
        }
    }

    /** Pendente há 30 s ou mais vira "expirada". */
    private fun pedido(id: String) = (pedidos[id] ?: throw Falha(404)).also {
        if (it.estado == "pendente" && relogio() - it.criadoEm >= 30_000) it.estado = "expirada"
    }

    /** Quem responde é o aparelho que detém a sessão (pelo token dele); aprovar revoga os tokens antigos. */
    private fun responder(s: Sessao, p: Pedido, c: JsonObject): Resposta {
        if (s.email != p.email) throw Falha(403)
        if (p.estado != "pendente") throw Falha(409)
        val aprovar = c["aprovar"]?.jsonPrimitive?.booleanOrNull ?: throw Falha(400)
        if (aprovar) {
            sessoes.values.removeIf { it.email == p.email }
            p.saida = abrir(usuario(p.email) ?: throw Falha(404), p.dispositivo)
        }
        p.estado = if (aprovar) "aprovada" else "negada"
        return json(200) { put("estado", p.estado) }
    }

    private fun receber(tipo: String, corpo: String): Resposta {
        val itens = Json.parseToJsonElement(corpo).jsonArray.map { it.jsonObject }
        val arquivo = File(dados, "recebidos").apply { mkdirs() }.resolve("$tipo.jsonl")
        itens.forEach { recebidos.getValue(tipo) += it; arquivo.appendText("$it\n") }
        return json(200) {
            if (tipo == "trajeto") put("aceitos", itens.size)
            else putJsonArray("aceitos") { itens.forEach { i -> i.txt("idLocal")?.let { add(it) } } }
        }
    }

    private fun json(codigo: Int, f: JsonObjectBuilder.() -> Unit) = Resposta(codigo, buildJsonObject(f).toString())
    private fun sessao(token: String?) = token?.let { sessoes[it] } ?: throw Falha(401)
    private fun objeto(corpo: String) = Json.parseToJsonElement(corpo).jsonObject
    private fun JsonObject.txt(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun usuario(email: String) = Json.parseToJsonElement(File(dados, "usuarios.json").readText())
        .jsonArray.map { it.jsonObject }.firstOrNull { it.txt("email").equals(email, ignoreCase = true) }

    companion object {
        val TIPOS = listOf("ofertas", "capturas", "revisoes", "categorias", "trajeto")

        /** Args: [porta=8089] [dados=stubs] [regras=<dados>/../src/main/assets/regras_padrao.json]. */
        @JvmStatic fun main(args: Array<String>) {
            val dados = File(args.getOrElse(1) { "stubs" }).absoluteFile
            val regras = File(args.getOrElse(2) { "$dados/../src/main/assets/regras_padrao.json" }).normalize()
            val s = ServidorStub(dados, regras, args.getOrNull(0)?.toInt() ?: 8089).iniciar()
            println("ServidorStub em ${s.url} (dados: $dados, regras: $regras)")
            Thread.currentThread().join()
        }
    }
}
