package br.com.ea2.captool.dados

import br.com.ea2.captool.Apoio
import br.com.ea2.captool.Apoio.app
import br.com.ea2.captool.stub.ServidorStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegrasRepositorioTest {
    private lateinit var stub: ServidorStub
    private val padrao = File("src/main/assets/regras_padrao.json").readText()

    @Before fun iniciar() {
        stub = Apoio.stub()
        app.sessao.servidor = stub.url
    }
    @After fun parar() = stub.parar()

    private fun atualizar() = runBlocking { app.regras.atualizar() }
    private fun publicar(versao: Int, categoria: String) =
        Apoio.regras.writeText(padrao.replace("\"versao\":1", "\"versao\":$versao").replace("\"Pop\"", "\"$categoria\""))

    @Test fun etagVersaoEMotor() {
        assertEquals(1, app.regras.atuais.versao)   // o asset empacotado
        assertTrue(atualizar())                      // mesma versão, mas nova do servidor: adotada, ETag gravado
        assertFalse(atualizar())                     // 304 com o ETag gravado

        publicar(2, "Pop Plus")
        assertTrue(atualizar())
        assertEquals(2, app.regras.atuais.versao)
        // o processador passou a usar as regras novas
        val s = app.processador.processar("com.app99.driver",
            listOf("Pop Plus · R$ 23,40", "Embarque 3 min · 800 m", "Corrida 22 min · 11,4 km"), "notificacao")
        assertEquals("Pop Plus", s.resultado!!.oferta.categoria)
        assertEquals(2, s.resultado!!.oferta.versaoRegras)

        publicar(1, "Pop")                           // versão menor: ignorada
        assertFalse(atualizar())
        assertEquals(2, app.regras.atuais.versao)
        assertEquals(2, RegrasRepositorio(app, app.api).atuais.versao)   // do cache gravado
    }
}
