package br.com.ea2.captool.captura

import br.com.ea2.captool.CapToolApp
import br.com.ea2.captool.core.Avaliacao
import br.com.ea2.captool.core.OfertaLida
import br.com.ea2.captool.dados.BlocoTexto
import br.com.ea2.captool.dados.CapturaEntity
import br.com.ea2.captool.dados.Localizador
import br.com.ea2.captool.dados.ParseSalvo
import br.com.ea2.captool.dados.jsonCaptura
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Capturas de calibração: cada texto de um app em calibração vira uma [CapturaEntity] com os
 * textos, o parse e a posição do aparelho. Cada assinatura é registrada uma vez por sessão.
 */
class Calibracao(private val app: CapToolApp) {
    private val daSessao = mutableSetOf<String>()
    private val vistasNoProcesso = mutableMapOf<String, Int>()

    /** Nova sessão de calibração: as assinaturas já registradas podem ser registradas de novo. */
    @Synchronized
    fun reiniciarSessao() = daSessao.clear()

    /** A assinatura foi vista uma única vez no processo até agora? */
    @Synchronized
    fun unicoNoProcesso(assinatura: String): Boolean = (vistasNoProcesso[assinatura] ?: 0) <= 1

    /** Assinatura estável da captura: SHA-256 do pacote e dos textos. */
    fun assinatura(pacote: String, textos: List<String>): String =
        MessageDigest.getInstance("SHA-256")
            .digest((listOf(pacote) + textos).joinToString("\u001f").toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Grava a captura; devolve o id, ou null se a assinatura já foi registrada nesta sessão. */
    fun registrar(
        pacote: String,
        fonte: String,
        textos: List<String>,
        oferta: OfertaLida?,
        av: Avaliacao?,
        ehOferta: Boolean,
        blocos: List<BlocoTexto>,
    ): String? {
        val ass = assinatura(pacote, textos)
        synchronized(this) {
            vistasNoProcesso[ass] = (vistasNoProcesso[ass] ?: 0) + 1
            if (!daSessao.add(ass)) return null
        }
        val loc = Localizador.ultimaLocation(app)
        val parse = oferta?.let { o ->
            ParseSalvo(
                o.plataforma, o.categoria, o.valorCentavos, o.dinamico,
                o.distanciaViagemKm, o.tempoViagemMin, o.distanciaEmbarqueKm, o.tempoEmbarqueMin,
                o.notaPassageiro, o.bairroOrigem, o.bairroDestino,
                av?.reaisPorKm, av?.reaisPorHora, av?.classe?.name?.lowercase(), o.versaoRegras,
            )
        }
        val c = CapturaEntity(
            idLocal = UUID.randomUUID().toString(),
            ts = System.currentTimeMillis(),
            pacote = pacote,
            plataforma = app.regras.atuais.plataformaDoPacote(pacote) ?: "",
            fonte = fonte,
            textos = jsonCaptura.encodeToString(textos),
            blocos = blocos.takeIf { it.isNotEmpty() }?.let { jsonCaptura.encodeToString(it) },
            ehOferta = ehOferta,
            parse = parse?.let { jsonCaptura.encodeToString(it) },
            lat = loc?.latitude,
            lng = loc?.longitude,
            precisaoM = loc?.takeIf { it.hasAccuracy() }?.accuracy?.toDouble(),
            altitudeM = loc?.takeIf { it.hasAltitude() }?.altitude,
            velocidadeMs = loc?.takeIf { it.hasSpeed() }?.speed?.toDouble(),
            rumoG = loc?.takeIf { it.hasBearing() }?.bearing?.toDouble(),
            satelites = loc?.extras?.takeIf { it.containsKey("satellites") }?.getInt("satellites"),
            provedor = loc?.provider,
        )
        app.escopo.launch { app.db.capturas().inserir(c) }
        return c.idLocal
    }
}
