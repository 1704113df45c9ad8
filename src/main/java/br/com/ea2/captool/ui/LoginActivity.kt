/*
 * Drives the login screen: it skips straight to the main menu when the session is already active,
 * otherwise it collects the server, e-mail and password and logs in through the API only after
 * consent has been given. A successful result, whether immediate or after another device approves
 * the takeover, goes through concluir, which fills the shared session, schedules sending and opens
 * the menu. Every failure path turns the Entrar button back on so the user can retry.
 */
package br.com.ea2.captool.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import br.com.ea2.captool.BuildConfig
import br.com.ea2.captool.CapToolApp
import br.com.ea2.captool.R
import br.com.ea2.captool.envio.Envio
import br.com.ea2.captool.rede.ApiCapTool

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tela de login. */
class LoginActivity : AppCompatActivity() {

    private val app get() = application as CapToolApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This returns before setContentView, so no layout is inflated; irParaPrincipal finishes
        // this activity at once.
        if (app.sessao.ativado) { irParaPrincipal(); return }   // já logado: vai direto
        setContentView(R.layout.activity_login)

        val edtServidor = findViewById<EditText>(R.id.edtServidor)
        edtServidor.setText(app.sessao.servidor)
        val edtEmail = findViewById<EditText>(R.id.edtEmail)
        val edtSenha = findViewById<EditText>(R.id.edtSenha)
        val chkLembrar = findViewById<CheckBox>(R.id.chkLembrar)

        // Lembrar credenciais: preenche se o usuário quis guardar antes.
        if (app.sessao.lembrarCredenciais) {
            chkLembrar.isChecked = true
            // A null saved value becomes an empty field rather than the text "null".
            edtEmail.setText(app.sessao.emailSalvo ?: "")
            edtSenha.setText(app.sessao.senhaSalva ?: "")
        }

        findViewById<Button>(R.id.btnEntrar).setOnClickListener {
            // The field values are read at click time, inside the consent callback, so edits made
            // while the consent dialog is open are still used.
            comConsentimento { entrar(edtServidor.text.toString(), edtEmail.text.toString(), edtSenha.text.toString(), chkLembrar.isChecked) }
        }
        findViewById<TextView>(R.id.btnEsqueci).setOnClickListener { esqueciSenha(edtEmail.text.toString()) }
    }

    private fun entrar(servidor: String, email: String, senha: String, lembrar: Boolean) {
        if (email.isBlank() || senha.isBlank()) { toast("Informe o e-mail e a senha"); return }
        // A blank server field is replaced by the default and stored in the session before
        // app.api.login is called, so it is kept even if the login then fails.
        app.sessao.servidor = servidor.ifBlank { "https://servidor.example" }
        val btn = findViewById<Button>(R.id.btnEntrar)
        // The button stays disabled during the request so repeated taps cannot start parallel
        // logins; only the failure paths turn it back on, because success leaves the screen.
        btn.isEnabled = false
        lifecycleScope.launch {
            try {
                // A Pendente result keeps this same coroutine suspended inside aguardarTakeover
                // until the takeover is decided or runs out of time.
                when (val r = app.api.login(email, senha)) {
                    is ApiCapTool.Login.Ok -> concluir(r.saida, lembrar, email, senha)
                    is ApiCapTool.Login.Pendente -> aguardarTakeover(r.takeoverId, lembrar, email, senha, btn)
                }
            } catch (e: ApiCapTool.ErroApi) {
                // Codes outside 401 to 403 fall to the generic message, so 500 shows "Erro do
                // servidor (500)".
                val msg = when (e.codigo) {
                    401 -> "E-mail ou senha inválidos"
                    402 -> "Acesso bloqueado: licença vencida ou não liberada"
                    403 -> "Este usuário não tem acesso ao CapTool"
                    else -> "Erro do servidor (${e.codigo})"
                }
                toast(msg); btn.isEnabled = true
            } catch (e: Exception) {
                // ErroApi is caught first so its codes get specific messages; any other exception
                // ends here and shows its message text.
                toast("Sem conexão com o servidor: ${e.message}"); btn.isEnabled = true
            }
        }
    }

    /** Login OK: salva token + credenciais (se opt-in), inicia o motor de envio. */
    private fun concluir(saida: ApiCapTool.AtivarSaida, lembrar: Boolean, email: String, senha: String) {
        // A blank token returns before anything is stored, so no session fields change and no
        // sending is scheduled; the Entrar button comes back for a retry.
        if (saida.token.isBlank()) { toast("Falha ao obter a sessão. Tente de novo."); findViewById<Button>(R.id.btnEntrar).isEnabled = true; return }
        app.sessao.token = saida.token
        app.sessao.organizacao = saida.organizacao
        app.sessao.nomeMotorista = saida.motoristaNome
        app.sessao.matricula = saida.matricula
        // The e-mail is trimmed before saving, but the password is saved exactly as typed.
        if (lembrar) app.sessao.salvarCredenciais(email.trim(), senha)
        else app.sessao.esquecerCredenciais()
        Envio.agendarPeriodico(app)
        // The periodic schedule and a one-off run are both requested, so pending data goes out
        // right away instead of waiting for the first period.
        Envio.agendarAgora(app)
        // Regras e configuração da API: baixa logo após o login, fora da tela (que fecha); ignora falhas.
        app.escopo.launch { runCatching { app.regras.atualizar() }; runCatching { app.atualizarConfig() } }
        toast("Bem-vindo, ${saida.motoristaNome}!")
        irParaPrincipal()
    }

    /** Mesma conta logada em outro aparelho: consulta a aprovação a cada 2s, até 22 vezes. */
    private suspend fun aguardarTakeover(id: String, lembrar: Boolean, email: String, senha: String, btn: Button) {
        // The dialog cannot be cancelled, so it stays up until one of the outcomes below dismisses
        // it.
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle("Sessão ativa em outro dispositivo")
            .setMessage("Já existe uma sessão ativa para este usuário. Aguardando liberação (até 30s)…")
            .setCancelable(false).show()
        repeat(22) {
            // The delay comes before each query, so the first check is 2 s in and the last is
            // about 44 s in, not counting request time.
            delay(2000)
            // A failing status request turns into null and falls into else, so it only uses up one
            // attempt.
            when (val st = runCatching { app.api.takeoverStatus(id) }.getOrNull()) {
                is ApiCapTool.Takeover.Aprovada -> { dlg.dismiss(); concluir(st.saida, lembrar, email, senha); return }
                is ApiCapTool.Takeover.Negada -> { dlg.dismiss(); toast("Acesso negado pelo dispositivo que já estava conectado."); btn.isEnabled = true; return }
                is ApiCapTool.Takeover.Expirada -> { dlg.dismiss(); toast("Pedido expirado. Tente novamente."); btn.isEnabled = true; return }
                else -> {}
            }
        }
        // Reached only when all attempts return no decision.
        dlg.dismiss(); toast("Tempo esgotado. Tente novamente."); btn.isEnabled = true
    }

    /** Pede o consentimento antes de permitir o login. */
    private fun comConsentimento(acao: () -> Unit) {
        // After consent has been recorded once, the action runs with no dialog.
        if (app.sessao.consentiu) { acao(); return }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.consentimento_titulo)
            .setMessage(getText(R.string.consentimento_texto))
            .setCancelable(false)
            .setPositiveButton(R.string.consentimento_aceito) { _, _ ->
                app.sessao.consentimento = BuildConfig.VERSAO_CONSENTIMENTO
                acao()
            }
            .setNegativeButton(R.string.consentimento_recusa, null)
            .show()
    }

    /** "Esqueci minha senha" — dispara o endpoint da API. Resposta é sempre a genérica. */
    private fun esqueciSenha(emailCampo: String) {
        val campo = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hint = "E-mail"
            setText(emailCampo.trim())
            setPadding(48, 24, 48, 24)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Redefinir senha")
            .setMessage("Enviaremos um link para redefinir a senha ao e-mail cadastrado.")
            .setView(campo)
            .setPositiveButton("Enviar") { _, _ ->
                val alvo = campo.text.toString().trim()
                // The label return exits only the click handler, and the dialog still closes
                // without a request.
                if (alvo.isBlank()) { toast("Informe o e-mail"); return@setPositiveButton }
                lifecycleScope.launch {
                    try { app.api.esqueciSenha(alvo) } catch (e: Exception) { }   // resultado ignorado de propósito
                    // The same message appears whether the call succeeded or threw, once the call
                    // has ended.
                    toast("Se o e-mail estiver cadastrado, enviamos um link para redefinir a senha.")
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun irParaPrincipal() {
        startActivity(Intent(this, MenuActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back from the menu does not
        // return here.
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
