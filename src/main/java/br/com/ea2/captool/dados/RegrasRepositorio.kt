package br.com.ea2.captool.dados

import android.content.Context
import android.util.Log
import br.com.ea2.captool.core.Regras
import br.com.ea2.captool.rede.ApiCapTool
import java.io.File

/**
 * Mantém as regras em cache local e adota as recebidas do servidor, desde que
 * a versão recebida não seja menor que a atual.
 */
class RegrasRepositorio(
    private val ctx: Context,
    private val api: ApiCapTool,
) {
    private val arquivo = File(ctx.filesDir, "regras.json")
    private val arquivoEtag = File(ctx.filesDir, "regras.etag")
    private val ouvintes = mutableListOf<(Regras) -> Unit>()

    /** Regras atualmente em vigor. Nunca nulo: cai no asset empacotado se necessário. */
    @Volatile
    var atuais: Regras = carregarLocal()
        private set

    fun aoMudar(f: (Regras) -> Unit) = synchronized(ouvintes) { ouvintes += f }

    /**
     * Runs from the initializer of atuais, so arquivo must stay declared above it.
     */
    private fun carregarLocal(): Regras {
        if (arquivo.exists()) {
            // On success this return leaves carregarLocal directly; a parse failure falls through
            // to the bundled asset.
            runCatching { return Regras.deJson(arquivo.readText()) }
                .onFailure { Log.w(TAG, "cache de regras corrompido, usando o embutido", it) }
        }
        return Regras.deJson(ctx.assets.open("regras_padrao.json").bufferedReader().use { it.readText() })
    }

    /**
     * Busca novas regras. Devolve `true` apenas se houve substituição.
     *
     * Envia o ETag gravado, se houver. Se a resposta for nula ou a versão recebida
     * for anterior à atual, as regras atuais são preservadas e o resultado é `false`.
     */
    suspend fun atualizar(): Boolean {
        val etagAtual = if (arquivoEtag.exists()) arquivoEtag.readText() else null
        val resposta = api.regras(etagAtual) ?: return false
        val (json, novoEtag) = resposta
        val novas = Regras.deJson(json)
        // An equal version is still adopted; only a strictly lower one is rejected.
        if (novas.versao < atuais.versao) return false        // downgrade — ignora
        arquivo.writeText(json)
        // With no new ETag, the previous one stays on disk.
        if (novoEtag != null) arquivoEtag.writeText(novoEtag)
        atuais = novas
        // Listeners run on a copy outside the lock, so one can register another listener
        // meanwhile.
        synchronized(ouvintes) { ouvintes.toList() }.forEach { it(novas) }
        Log.i(TAG, "regras atualizadas para a versão ${novas.versao}")
        return true
    }

    companion object { private const val TAG = "CapToolRegras" }
}
