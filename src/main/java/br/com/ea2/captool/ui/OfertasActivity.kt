package br.com.ea2.captool.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.ea2.captool.CapToolApp
import br.com.ea2.captool.R
import br.com.ea2.captool.dados.CapturaEntity
import br.com.ea2.captool.envio.Envio
import kotlinx.coroutines.launch

/**
 * Lista das capturas, mais recentes primeiro. Toque abre a revisão; toque longo entra na seleção,
 * que categoriza as capturas escolhidas de uma vez.
 */
class OfertasActivity : AppCompatActivity() {

    private val app get() = application as CapToolApp
    private val selecionados = mutableSetOf<String>()
    private lateinit var adapter: CapturasAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!app.sessao.ativado) { finish(); return }
        setContentView(R.layout.activity_ofertas)
        supportActionBar?.title = "Capturas"

        adapter = CapturasAdapter(
            aoClicar = { c ->
                if (selecionados.isNotEmpty()) alternar(c)
                else startActivity(Intent(this, OfertaDetalheActivity::class.java).putExtra("id", c.idLocal))
            },
            aoLongo = { alternar(it) },
            estaSelecionado = { it.idLocal in selecionados },
            emSelecao = { selecionados.isNotEmpty() },
            fuso = app.sessao.fusoVisualizacao,
        )
        findViewById<RecyclerView>(R.id.lista).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        val vazio = findViewById<TextView>(R.id.vazio)
        lifecycleScope.launch {
            app.db.capturas().listar().collect {
                adapter.mostrar(it)
                vazio.isVisible = it.isEmpty()
            }
        }
        findViewById<Button>(R.id.btnCategorizarLote).setOnClickListener {
            escolherCategoria(this, "Categorizar ${selecionados.size} captura(s)") { categoria, sugestao ->
                aplicarCategoria(selecionados.toList(), categoria, sugestao)
            }
        }
        findViewById<Button>(R.id.btnFecharSelecao).setOnClickListener {
            selecionados.clear()
            atualizarSelecao()
        }
    }

    private fun alternar(c: CapturaEntity) {
        if (!selecionados.remove(c.idLocal)) selecionados += c.idLocal
        atualizarSelecao()
    }

    private fun atualizarSelecao() {
        findViewById<View>(R.id.barraSelecao).isVisible = selecionados.isNotEmpty()
        findViewById<TextView>(R.id.txtSelecao).text = "${selecionados.size} selecionada(s)"
        adapter.notifyDataSetChanged()
    }

    private fun aplicarCategoria(ids: List<String>, categoria: String, sugestao: String?) {
        lifecycleScope.launch {
            ids.forEach { app.db.capturas().atualizarCategoria(it, categoria, sugestao) }
            Envio.agendarAgora(app)
            selecionados.clear()
            atualizarSelecao()
            Toast.makeText(this@OfertasActivity, "Categoria aplicada a ${ids.size} captura(s).", Toast.LENGTH_LONG).show()
        }
    }
}
