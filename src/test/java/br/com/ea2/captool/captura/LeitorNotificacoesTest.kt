package br.com.ea2.captool.captura

import br.com.ea2.captool.Apoio
import br.com.ea2.captool.Apoio.app
import br.com.ea2.captool.Apoio.esperar
import br.com.ea2.captool.Apoio.notificar
import br.com.ea2.captool.envio.Envio
import br.com.ea2.captool.stub.ServidorStub
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeitorNotificacoesTest {
    private lateinit var stub: ServidorStub

    @Before fun iniciar() { stub = Apoio.stub(); Apoio.entrar(stub) }
    @After fun parar() { app.escopo.cancel(); stub.parar() }

    private fun JsonObject.txt(k: String) = getValue(k).jsonPrimitive.content
    private fun pendentes() = runBlocking { app.db.ofertas().contarPendentes().first() }

    private fun uber() = notificar("com.ubercab.driver", "UberX · R$ 18,50", "4 min (1,2 km) de distância",
        "★ 4,92 · Pinheiros\nViagem: 15 min (7,8 km)\nVila Madalena")

    @Test fun ofertaDeCadaAppEhGravadaEEnviada() {
        uber()
        notificar("com.app99.driver", "Pop · R$ 23,40", "Embarque 3 min · 800 m",
            "Corrida 22 min · 11,4 km\nNota 4,85\nTatuapé → Consolação")
        esperar { stub.ofertas.size == 2 && pendentes() == 0 }
        val (n99, u) = stub.ofertas.sortedBy { it.txt("plataforma") }
        assertEquals(listOf("uber", "1850", "UberX", "7.8", "15.0", "1.2", "4.0", "4.92", "Pinheiros", "Vila Madalena", "bom", "notificacao"),
            listOf("plataforma", "valorCentavos", "categoria", "distanciaViagemKm", "tempoViagemMin", "distanciaEmbarqueKm",
                "tempoEmbarqueMin", "notaPassageiro", "bairroOrigem", "bairroDestino", "avaliacao", "fonte").map { u.txt(it) })
        assertEquals(listOf("2340", "Pop", "11.4", "0.8", "Tatuapé", "Consolação", "1.92", "56.16", "medio"),
            listOf("valorCentavos", "categoria", "distanciaViagemKm", "distanciaEmbarqueKm", "bairroOrigem",
                "bairroDestino", "reaisPorKm", "reaisPorHora", "avaliacao").map { n99.txt(it) })
    }

    @Test fun mesmaOfertaNaJanelaEhDescartada() {
        uber()
        esperar { stub.ofertas.size == 1 }
        val saida = app.processador.processar("com.ubercab.driver",
            listOf("UberX · R$ 18,50", "4 min (1,2 km) de distância", "Viagem: 15 min (7,8 km)"), "notificacao")
        assertNull(saida.resultado)
        assertEquals(1, runBlocking { app.db.ofertas().contarDesde(0).first() })
    }

    @Test fun appNaoMonitoradoOuDesligadoEhIgnorado() {
        app.sessao.definirAppMonitorado("99", false)
        notificar("com.app99.driver", "Pop · R$ 23,40", "Embarque 3 min · 800 m", "Corrida 22 min · 11,4 km")
        notificar("com.whatsapp", "UberX · R$ 18,50", "4 min (1,2 km) de distância", "Viagem: 15 min (7,8 km)")
        uber()
        esperar { stub.ofertas.size == 1 && pendentes() == 0 }
        assertEquals("uber", stub.ofertas.single().txt("plataforma"))
        assertEquals(1, runBlocking { app.db.ofertas().contarDesde(0).first() })
    }

    @Test fun falhaNoEnvioDeixaNaFila() {
        stub.parar()
        uber()
        esperar { runBlocking { app.db.ofertas().contarDesde(0).first() } == 1 }
        runBlocking { Envio.passe(app) }
        assertEquals(1, pendentes())
    }
}
