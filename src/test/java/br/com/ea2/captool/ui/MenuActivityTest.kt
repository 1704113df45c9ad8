package br.com.ea2.captool.ui

import android.Manifest
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import br.com.ea2.captool.Apoio
import br.com.ea2.captool.Apoio.app
import br.com.ea2.captool.Apoio.esperar
import br.com.ea2.captool.Apoio.notificar
import br.com.ea2.captool.R
import br.com.ea2.captool.stub.ServidorStub
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {
    private lateinit var stub: ServidorStub

    @Before fun iniciar() { stub = Apoio.stub(); Apoio.entrar(stub) }
    @After fun parar() { app.escopo.cancel(); stub.parar() }

    private fun abrir() = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
    private fun texto(a: MenuActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun inicioMostraUsuarioFilaEApps() {
        stub.parar()   // sem servidor, a oferta fica na fila
        notificar("com.ubercab.driver", "UberX · R$ 18,50", "4 min (1,2 km) de distância", "Viagem: 15 min (7,8 km)")
        val a = abrir()
        assertEquals("Olá, Ana Souza!", texto(a, R.id.txtSaudacao))
        assertEquals("Frota Exemplo · matrícula M-0001", texto(a, R.id.txtIdent))
        esperar { texto(a, R.id.txtFila) == "1 oferta(s) aguardando envio" }
        esperar { texto(a, R.id.txtFilaSub) == "1 oferta(s) capturada(s) hoje" }

        val apps = a.findViewById<LinearLayout>(R.id.appsContainer)
        assertEquals(listOf("Uber Driver", "99 Motorista"),
            (0 until apps.childCount).map { apps.getChildAt(it).findViewById<TextView>(R.id.nome).text.toString() })
        apps.getChildAt(1).findViewById<CompoundButton>(R.id.liga).performClick()
        assertFalse(app.sessao.appMonitorado("99"))

        a.findViewById<Button>(R.id.btnLocalizacao).performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
    }

    @Test fun enviarTudoMandaAsCapturas() {
        // a configuração da usuária liga a calibração do Uber: a notificação vira captura
        notificar("com.ubercab.driver", "Uber", "Você está online")
        val a = abrir()
        esperar { runBlocking { app.db.capturas().paraEnviar(true, 9) }.size == 1 }
        assertEquals(0, stub.capturas.size)
        a.findViewById<Button>(R.id.btnEnviarTudo).performClick()
        esperar { stub.capturas.size == 1 }
        assertEquals("[\"Uber\",\"Você está online\"]", stub.capturas[0].getValue("textos").jsonPrimitive.content)
        esperar { runBlocking { app.db.capturas().paraEnviar(true, 9) }.isEmpty() }
    }

    @Test fun atualizarESair() {
        val a = abrir()
        shadowOf(a).clickMenuItem(R.id.menu_atualizar)
        esperar { ShadowToast.getTextOfLatestToast() == "Regras e configuração atualizadas." }
        shadowOf(a).clickMenuItem(R.id.menu_ofertas)
        assertEquals(OfertasActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        shadowOf(a).clickMenuItem(R.id.menu_sair)
        assertFalse(app.sessao.ativado)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
