/*
 * Shows one stored capture for review and saves the user's screen type and review. onCreate reads
 * the "id" extra and loads the entity in a coroutine. montar then fills the image, location, raw
 * texts and one row per recognized field, restoring any review already saved as JSON, and keeps
 * each row's widgets in linhas. salvar reads those widgets back, writes the category and/or the
 * review to the database, and schedules sending. The save button is wired only inside montar, so
 * nothing can be saved before the load finishes.
 */
package br.com.ea2.captool.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import br.com.ea2.captool.CapToolApp
import br.com.ea2.captool.R
import br.com.ea2.captool.dados.CapturaEntity
import br.com.ea2.captool.dados.RevisaoCampo
import br.com.ea2.captool.dados.RevisaoSalva
import br.com.ea2.captool.dados.ParseSalvo
import br.com.ea2.captool.dados.jsonCaptura
import br.com.ea2.captool.envio.Envio

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText

import java.io.File
import java.util.Locale

import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Revisão detalhada de uma captura: imagem maior, textos, resultado de cada
 * campo (valor reconhecido) com opção de descartar e observação, e veredito.
 */
class OfertaDetalheActivity : AppCompatActivity() {

    /**
     * Casts the application to CapToolApp to reach the session, the database and the scheduler.
     */
    val app get() = application as CapToolApp
    /**
     * Null until the coroutine in onCreate finds the capture.
     */
    private var captura: CapturaEntity? = null
    /**
     * One entry per inflated field row, in display order; stays empty when the capture has no
     * usable parse, so salvar then builds an empty field map.
     */
    private val linhas = mutableListOf<Campo>()

    /**
     * Pairs a field key with the checkbox and note widgets of its row, so salvar can read them
     * back.
     */
    private data class Campo(
        val chave: String,
        val descartar: MaterialCheckBox,
        val nota: TextInputEditText
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an active session the screen closes before any layout is inflated or data is
        // read.
        if (!app.sessao.ativado) { finish(); return }
        setContentView(R.layout.activity_oferta_detalhe)
        supportActionBar?.also {
            it.title = "Revisão da captura"
            it.setDisplayHomeAsUpEnabled(true)
        }

        // A missing "id" extra closes the screen at once.
        val id = intent.getStringExtra("id")
            ?: run { finish(); return }

        // The query runs on lifecycleScope; until it returns, the layout is shown empty and has no
        // save handler.
        lifecycleScope.launch {
            val c = app.db.capturas().obter(id)
            if (c == null) { toast("Captura não encontrada"); finish(); return@launch }
            captura = c
            montar(c)
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun montar(c: CapturaEntity) {
        // Cabeçalho
        val print = findViewById<ZoomImageView>(R.id.print)
        val semPrint = findViewById<TextView>(R.id.semPrint)
        val telaCheia = findViewById<TextView>(R.id.abrirTelaCheia)
        // A null path and a file that no longer exists are handled the same way: the placeholder
        // text is shown and the image view is hidden.
        val arq = c.imagem?.let { File(it) }
        if (arq != null && arq.exists()) {
            print.setImageBitmap(BitmapFactory.decodeFile(arq.absolutePath))
            telaCheia.visibility = View.VISIBLE
            // A mesma imagem, aberta em tela cheia.
            telaCheia.setOnClickListener {
                startActivity(
                    Intent(this, ImageViewerActivity::class.java)
                        .putExtra("caminho", arq.absolutePath)
                )
            }
        } else {
            print.visibility = View.GONE
            semPrint.visibility = View.VISIBLE
        }

        val geo = findViewById<TextView>(R.id.txtGeo)
        if (c.lat != null && c.lng != null) {
            geo.visibility = View.VISIBLE
            // Locale.US keeps a dot as the decimal separator, e.g. "📍 -23.55052, -46.63331",
            // whatever the device language.
            geo.text = String.format(Locale.US, "📍 %.5f, %.5f · ver no mapa", c.lat, c.lng)
            geo.setOnClickListener {
                val uri = Uri.parse("geo:${c.lat},${c.lng}?q=${c.lat},${c.lng}(Captura)")
                // With no installed app able to handle the geo URI, startActivity throws, and a
                // toast is shown instead.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Throwable) {
                    toast("Nenhum app de mapas disponível.")
                }
            }
        }

        // Classificação do tipo de tela; a sugestão só aparece para "outra".
        val dropdown = findViewById<MaterialAutoCompleteTextView>(R.id.categoria)
        val sugestaoLayout = findViewById<View>(R.id.categoriaSugestaoLayout)
        val sugestaoCampo = findViewById<TextInputEditText>(R.id.categoriaSugestao)
        // Each entry of categoriasCaptura() is used as a (code, label) pair: the dropdown lists
        // the labels, and the code is later found again by matching the label.
        dropdown.setSimpleItems(categoriasCaptura().map { it.second }.toTypedArray())
        // A stored code without a label leaves the dropdown empty.
        rotuloCategoria(c.categoria)?.also { dropdown.setText(it, false) }
        c.categoriaSugestao?.also { sugestaoCampo.setText(it) }
        // Text that matches no label, including empty text, gives a null code, so the suggestion
        // box stays hidden.
        fun atualizarSugestao() {
            val ehOutra = categoriasCaptura().firstOrNull { it.second == dropdown.text?.toString() }
                ?.first == CATEGORIA_OUTRA
            sugestaoLayout.visibility = if (ehOutra) View.VISIBLE else View.GONE
        }
        atualizarSugestao()
        // Reacts only to picks from the list; the initial setText above passes false, so it does
        // not filter the list.
        dropdown.setOnItemClickListener { _, _, _, _ -> atualizarSugestao() }

        // Textos lidos (bruto)
        val textos = runCatching {
            jsonCaptura.decodeFromString(ListSerializer(String.serializer()), c.textos)
        }.getOrDefault(emptyList())
        findViewById<TextView>(R.id.textoBruto).text = textos.joinToString("\n")

        // Revisão salva (se já existir) para preencher estado inicial
        val revisao = c.revisao?.let {
            runCatching { jsonCaptura.decodeFromString(RevisaoSalva.serializer(), it) }.getOrNull()
        }

        // Campos
        val container = findViewById<LinearLayout>(R.id.campos)
        val parse = c.parse?.let {
            runCatching { jsonCaptura.decodeFromString(ParseSalvo.serializer(), it) }.getOrNull()
        }
        // Null when the capture has no parse or its JSON fails to decode; in that case a red
        // notice replaces the field rows.
        if (parse == null) {
            val aviso = TextView(this).apply {
                text = "Nenhum campo foi reconhecido nesta tela. Classifique o tipo acima e, se for uma oferta, descreva o que deveria ter sido lido."
                setTextColor(0xFFC5221F.toInt())
                textSize = 14f
            }
            container.addView(aviso)
        } else {
            for (d in descreverCampos(parse)) {
                val v = LayoutInflater.from(this).inflate(R.layout.item_campo_revisao, container, false)
                v.findViewById<TextView>(R.id.rotulo).text = d.rotulo
                v.findViewById<TextView>(R.id.valor).text = d.valor
                val chk = v.findViewById<MaterialCheckBox>(R.id.descartar)
                val nota = v.findViewById<TextInputEditText>(R.id.nota)
                // A saved field entry is matched by the same chave that descreverCampos assigns,
                // which restores the checkbox and the note.
                revisao?.campos?.get(d.chave)?.let {
                    chk.isChecked = it.descartar
                    nota.setText(it.nota)
                }
                container.addView(v)
                linhas += Campo(d.chave, chk, nota)
            }
        }

        // Veredito inicial
        revisao?.let {
            // A verdict string other than these three leaves every radio button unchecked.
            when (it.veredito) {
                "ok" -> findViewById<RadioButton>(R.id.vOk).isChecked = true
                "corrigir" -> findViewById<RadioButton>(R.id.vCorrigir).isChecked = true
                "descartar" -> findViewById<RadioButton>(R.id.vDescartar).isChecked = true
            }
            findViewById<TextInputEditText>(R.id.observacao).setText(it.observacao)
        }

        findViewById<MaterialButton>(R.id.btnSalvar).setOnClickListener { salvar(c) }
    }

    private fun salvar(c: CapturaEntity) {
        // A categoria é gravada primeiro e vale mesmo se a revisão abaixo não
        // for preenchida.
        val categoriaNova: String? = categoriasCaptura()
            .firstOrNull { it.second == findViewById<MaterialAutoCompleteTextView>(R.id.categoria).text?.toString() }
            ?.first
        // The suggestion is kept only for CATEGORIA_OUTRA, and a blank one becomes null; choosing
        // any other type clears it.
        val sugestaoNova: String? = if (categoriaNova == CATEGORIA_OUTRA) {
            findViewById<TextInputEditText>(R.id.categoriaSugestao).text?.toString()?.trim()
                ?.takeIf { it.isNotBlank() }
        } else null

        // With no verdict selected the result is "", which does not count as a review below.
        val veredito = when (findViewById<RadioGroup>(R.id.veredito).checkedRadioButtonId) {
            R.id.vOk -> "ok"
            R.id.vCorrigir -> "corrigir"
            R.id.vDescartar -> "descartar"
            else -> ""
        }
        // Keeps only rows that are discarded or carry a non-blank note; for example, 14 rows with
        // a single note give a one-entry map.
        val campos = linhas.associate { l ->
            l.chave to RevisaoCampo(
                descartar = l.descartar.isChecked,
                nota = l.nota.text?.toString()?.trim().orEmpty()
            )
        }.filterValues { it.descartar || it.nota.isNotBlank() }
        val observacao = findViewById<TextInputEditText>(R.id.observacao).text?.toString()?.trim().orEmpty()
        val temRevisao =
            veredito.isNotBlank() || campos.isNotEmpty() || observacao.isNotBlank()
        // Compares against the values loaded when the screen opened, not the current database
        // contents.
        val mudouCategoria =
            categoriaNova != c.categoria || sugestaoNova != c.categoriaSugestao

        // With nothing to save, the screen stays open with a hint.
        if (!temRevisao && !mudouCategoria) {
            toast("Classifique a tela, marque um veredito, descarte/comente um campo ou escreva uma observação.")
            return
        }

        lifecycleScope.launch {
            if (mudouCategoria) {
                // Writes the new category and suggestion for this capture by idLocal.
                app.db.capturas().atualizarCategoria(c.idLocal, categoriaNova, sugestaoNova)
            }
            if (!temRevisao) {
                // Só a categoria mudou: não há revisão a enviar.
                toast("Tipo da tela salvo.")
                finish()
                return@launch
            }
            val revisao = RevisaoSalva(
                veredito = veredito,
                campos = campos,
                observacao = observacao
            )
            // Stores the whole review as JSON, replacing any earlier one; Envio.agendarAgora then
            // queues the upload.
            app.db.capturas().salvarRevisao(
                c.idLocal,
                jsonCaptura.encodeToString(RevisaoSalva.serializer(), revisao)
            )
            Envio.agendarAgora(app)
            toast("Salvo. Será enviado quando houver internet.")
            finish()
        }
    }

    /**
     * chave is the key under which a field's review is saved; rotulo and valor are the texts shown
     * in the row.
     */
    private data class Desc(val chave: String, val rotulo: String, val valor: String)

    /** Descreve cada campo do parse (síncrono, em memória). */
    private fun descreverCampos(p: ParseSalvo): List<Desc> {
        /**
         * The pt-BR locale formats decimals with a comma: valorCentavos 1234 shows as "R$ 12,34",
         * and dinamico 1.5 shows as "1,5×". Null optional values show as "—".
         */
        val br = Locale("pt", "BR")
        return listOf(
            Desc("plataforma", "Plataforma", rotuloPlataforma(p.plataforma)),
            Desc("categoria", "Categoria", p.categoria ?: "—"),
            Desc("valor_centavos", "Valor", "R$ %.2f".format(br, p.valorCentavos / 100.0)),
            Desc("dinamico", "Dinâmico", p.dinamico?.let { "%.1f×".format(br, it) } ?: "—"),
            Desc("distancia_viagem_km", "Distância da viagem", p.distanciaViagemKm?.let { "%.2f km".format(br, it) } ?: "—"),
            Desc("tempo_viagem_min", "Tempo da viagem", p.tempoViagemMin?.let { "%.0f min".format(br, it) } ?: "—"),
            Desc("distancia_embarque_km", "Distância até o embarque", p.distanciaEmbarqueKm?.let { "%.2f km".format(br, it) } ?: "—"),
            Desc("tempo_embarque_min", "Tempo até o embarque", p.tempoEmbarqueMin?.let { "%.0f min".format(br, it) } ?: "—"),
            Desc("nota_passageiro", "Nota do passageiro", p.notaPassageiro?.let { "%.1f".format(br, it) } ?: "—"),
            Desc("bairro_origem", "Bairro de origem", p.bairroOrigem ?: "—"),
            Desc("bairro_destino", "Bairro de destino", p.bairroDestino ?: "—"),
            Desc("reais_por_km", "R$/km", p.reaisPorKm?.let { "R$ %.2f".format(br, it) } ?: "—"),
            Desc("reais_por_hora", "R$/hora", p.reaisPorHora?.let { "R$ %.2f".format(br, it) } ?: "—"),
            Desc("avaliacao", "Avaliação", p.avaliacao?.uppercase(br) ?: "—")
        )
    }

    /**
     * Uses a long toast; it is called both from click handlers and from the lifecycleScope
     * coroutines.
     */
    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
