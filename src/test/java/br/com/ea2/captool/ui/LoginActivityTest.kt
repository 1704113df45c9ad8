package br.com.ea2.captool.ui

import android.content.DialogInterface
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog as AppCompatDialog
import br.com.ea2.captool.Apoio
import br.com.ea2.captool.Apoio.app
import br.com.ea2.captool.Apoio.esperar
import br.com.ea2.captool.BuildConfig
import br.com.ea2.captool.R
import br.com.ea2.captool.stub.ChaveiroAndroid
import br.com.ea2.captool.stub.ServidorStub
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var stub: ServidorStub

    @Before fun iniciar() { ChaveiroAndroid.instalar(); stub = Apoio.stub() }
    @After fun parar() { app.escopo.cancel(); stub.parar() }

    private fun abrir() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.preencher(email: String, senha: String, lembrar: Boolean = false) {
        findViewById<EditText>(R.id.edtServidor).setText(stub.url)
        findViewById<EditText>(R.id.edtEmail).setText(email)
        findViewById<EditText>(R.id.edtSenha).setText(senha)
        findViewById<CheckBox>(R.id.chkLembrar).isChecked = lembrar
        findViewById<Button>(R.id.btnEntrar).performClick()
    }

    private fun dialogo() = ShadowDialog.getLatestDialog() as AppCompatDialog

    private fun proxima(a: LoginActivity) = shadowOf(a).nextStartedActivity

    @Test fun abreComOsCampos() {
        val a = abrir()
        assertNotNull(a.findViewById<EditText>(R.id.edtEmail))
        assertNotNull(a.findViewById<EditText>(R.id.edtSenha))
        assertEquals("https://servidor.example", a.findViewById<EditText>(R.id.edtServidor).text.toString())
        // com sessão aberta, vai direto para a tela inicial
        app.sessao.token = "t"
        val b = abrir()
        assertTrue(b.isFinishing)
        assertEquals(MenuActivity::class.java.name, proxima(b).component!!.className)
    }

    @Test fun entraComConsentimentoEGuardaASessao() {
        val a = abrir()
        a.preencher("ana@exemplo.com.br", "ana123", lembrar = true)
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()   // consentimento
        esperar { a.isFinishing }
        assertEquals(MenuActivity::class.java.name, proxima(a).component!!.className)
        val s = app.sessao
        assertEquals(stub.url, s.servidor)
        assertNotNull(s.token)
        assertEquals("Ana Souza", s.nomeMotorista)
        assertEquals("Frota Exemplo", s.organizacao)
        assertEquals("M-0001", s.matricula)
        assertEquals("ana@exemplo.com.br", s.emailSalvo)
        assertTrue(s.consentiu)
        // regras e configuração do usuário baixadas depois do login
        esperar { s.calibracaoApp("uber") }
        assertEquals(250, s.gpsDistanciaM)

        // consentimento lembrado: um novo login não pergunta de novo
        s.sair()
        val b = abrir()
        // senha lembrada: volta ao campo, mas fica guardada cifrada
        assertEquals("ana123", b.findViewById<EditText>(R.id.edtSenha).text.toString())
        assertNotEquals("ana123", app.getSharedPreferences("sessao", 0).getString("senha_salva", null))
        b.preencher("ana@exemplo.com.br", "ana123")
        esperar { b.isFinishing }
        assertNull(s.emailSalvo)
    }

    @Test fun errosDoServidorViramMensagens() {
        app.sessao.consentimento = BuildConfig.VERSAO_CONSENTIMENTO
        val a = abrir()
        for ((email, senha, msg) in listOf(
            Triple("ana@exemplo.com.br", "errada", "E-mail ou senha inválidos"),
            Triple("bruno@exemplo.com.br", "bruno123", "Acesso bloqueado: licença vencida ou não liberada"),
            Triple("carla@exemplo.com.br", "carla123", "Este usuário não tem acesso ao CapTool"),
        )) {
            a.preencher(email, senha)
            esperar { ShadowToast.getTextOfLatestToast() == msg }
            assertTrue(a.findViewById<Button>(R.id.btnEntrar).isEnabled)
        }
        a.preencher("", "x")
        assertEquals("Informe o e-mail e a senha", ShadowToast.getTextOfLatestToast())
        assertNull(app.sessao.token)
    }

    @Test fun outroAparelhoLiberaATroca() {
        app.sessao.consentimento = BuildConfig.VERSAO_CONSENTIMENTO
        val outro = stub.entrarComo("ana@exemplo.com.br", "ana123", "aparelho-antigo")
        val a = abrir()
        a.preencher("ana@exemplo.com.br", "ana123")
        esperar { stub.pedidosPendentes(outro).isNotEmpty() }
        stub.responderPedido(outro, stub.pedidosPendentes(outro).single(), aprovar = false)
        esperar { ShadowToast.getTextOfLatestToast() == "Acesso negado pelo dispositivo que já estava conectado." }
        assertNull(app.sessao.token)
        a.findViewById<Button>(R.id.btnEntrar).performClick()
        esperar { stub.pedidosPendentes(outro).isNotEmpty() }
        stub.responderPedido(outro, stub.pedidosPendentes(outro).single(), aprovar = true)
        esperar { a.isFinishing }
        assertNotNull(app.sessao.token)
        assertEquals(MenuActivity::class.java.name, proxima(a).component!!.className)
    }

    @Test fun esqueciSenhaMostraAMensagemGenerica() {
        app.sessao.servidor = stub.url
        val a = abrir()
        a.findViewById<EditText>(R.id.edtEmail).setText(" ana@exemplo.com.br ")
        a.findViewById<TextView>(R.id.btnEsqueci).performClick()
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { stub.esquecimentos == listOf("ana@exemplo.com.br") }
        esperar { ShadowToast.getTextOfLatestToast()?.startsWith("Se o e-mail estiver cadastrado") == true }
    }
}
