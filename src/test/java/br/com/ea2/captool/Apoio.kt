package br.com.ea2.captool

import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.widget.Button
import android.widget.EditText
import br.com.ea2.captool.captura.LeitorNotificacoes
import br.com.ea2.captool.stub.ServidorStub
import java.io.File
import java.nio.file.Files
import java.time.Duration
import br.com.ea2.captool.ui.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Apoio dos testes: o app do Robolectric, o servidor substituto e a espera pelo trabalho assíncrono. */
object Apoio {
    val app: CapToolApp get() = RuntimeEnvironment.getApplication() as CapToolApp

    /** O arquivo de regras que o último [stub] serve. */
    lateinit var regras: File

    /** Servidor substituto numa pasta temporária, com os usuários de stubs/ e as regras empacotadas. */
    fun stub(relogio: () -> Long = System::currentTimeMillis): ServidorStub {
        val dir = Files.createTempDirectory("stub").toFile()
        File("stubs/usuarios.json").copyTo(File(dir, "usuarios.json"))
        regras = File("src/main/assets/regras_padrao.json").copyTo(File(dir, "regras.json"))
        return ServidorStub(dir, regras, relogio = relogio).iniciar()
    }

    /** Entra pela tela de login (consentimento já dado), como um usuário, no [stub]. */
    fun entrar(stub: ServidorStub, email: String = "ana@exemplo.com.br", senha: String = "ana123") {
        app.sessao.consentimento = BuildConfig.VERSAO_CONSENTIMENTO
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.edtServidor).setText(stub.url)
        a.findViewById<EditText>(R.id.edtEmail).setText(email)
        a.findViewById<EditText>(R.id.edtSenha).setText(senha)
        a.findViewById<Button>(R.id.btnEntrar).performClick()
        // sessão aberta, regras e configuração do usuário já baixadas
        esperar { app.sessao.ativado && File(app.filesDir, "regras.etag").exists() && app.sessao.calibracaoAtivaAlgum }
    }

    /** Entrega ao serviço de notificações do app uma notificação de [pacote] com esses textos. */
    fun notificar(pacote: String, titulo: String, texto: String, grande: String? = null) {
        val n = Notification.Builder(app, "ofertas").setContentTitle(titulo).setContentText(texto)
            .apply { grande?.let { style = Notification.BigTextStyle().bigText(it) } }.build()
        Robolectric.setupService(LeitorNotificacoes::class.java).onNotificationPosted(
            StatusBarNotification(pacote, pacote, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
        )
    }

    /** Roda o looper principal (avançando o relógio dele) até [cond] valer; falha em 15 s. */
    fun esperar(cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < fim) { "a condição não se cumpriu" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
