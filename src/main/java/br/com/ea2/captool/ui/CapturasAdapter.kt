/*
 * Shows saved captures as a RecyclerView list. The owner hands over a whole list through mostrar,
 * and onBindViewHolder fills one row per CapturaEntity. Each row gets the platform and category
 * labels, the formatted time, an offer summary decoded from the stored JSON and a sync badge.
 * Selection is not stored here: each bind asks the emSelecao and estaSelecionado callbacks, so a
 * row only shows a selection change once it is rebound.
 */
package br.com.ea2.captool.ui

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import br.com.ea2.captool.R
import br.com.ea2.captool.dados.CapturaEntity
import br.com.ea2.captool.dados.ParseSalvo
import br.com.ea2.captool.dados.jsonCaptura
import com.google.android.material.checkbox.MaterialCheckBox
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Lista de capturas. Cada linha mostra: miniatura, plataforma, resumo da oferta
 * parseada (valor · distância · R$/km), categoria, data e o estado de sync. Toque chama
 * aoClicar; long-press chama aoLongo.
 */
class CapturasAdapter(
    val aoClicar: (CapturaEntity) -> Unit,
    val aoLongo: (CapturaEntity) -> Unit,
    val estaSelecionado: (CapturaEntity) -> Boolean,
    val emSelecao: () -> Boolean,
    fuso: String = ""
) : RecyclerView.Adapter<CapturasAdapter.VH>() {

    /**
     * One formatter is reused for every row, so the time zone set in init applies to all of them.
     * It gives, e.g., "05/03 14:30".
     */
    private val hora = SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR"))
    private var itens: List<CapturaEntity> = emptyList()

    init {
        // Mostra a hora no fuso informado, se houver, em vez da hora local do aparelho.
        if (fuso.isNotBlank()) runCatching { hora.timeZone = TimeZone.getTimeZone(fuso) }
    }

    /**
     * Replaces the list as a whole, and notifyDataSetChanged rebinds every visible row, with no
     * diffing.
     */
    fun mostrar(novos: List<CapturaEntity>) {
        itens = novos
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val selecao: MaterialCheckBox = v.findViewById(R.id.selecao)
        val thumb: ImageView = v.findViewById(R.id.thumb)
        val titulo: TextView = v.findViewById(R.id.titulo)
        val resumo: TextView = v.findViewById(R.id.resumo)
        val quando: TextView = v.findViewById(R.id.quando)
        val badge: TextView = v.findViewById(R.id.badge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_oferta, parent, false)
        return VH(v)
    }

    override fun getItemCount() = itens.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val c = itens[i]
        val categoria = rotuloCategoria(c.categoria)
        h.titulo.text = buildString {
            append(rotuloPlataforma(c.plataforma))
            if (categoria != null) append("  ·  ").append(categoria)
        }
        // The pin is added only when lat is non-null.
        h.quando.text = hora.format(Date(c.ts)) + if (c.lat != null) "  ·  📍" else ""

        // Malformed JSON becomes null here rather than throwing, so the summary falls through to
        // the next case.
        val parse = c.parse
            ?.let { runCatching { jsonCaptura.decodeFromString<ParseSalvo>(it) }.getOrNull() }
        // Order decides precedence: a parsed offer beats a suggestion, and a suggestion beats the
        // category message.
        h.resumo.text = when {
            parse != null -> resumoOferta(parse)
            c.categoriaSugestao != null -> "Sugestão: ${c.categoriaSugestao}"
            categoria != null -> "Tela sem oferta reconhecida"
            else -> "Tela capturada — toque para classificar"
        }

        // estado de sync: verde = enviada, âmbar = com observações, cinza = só local
        when {
            // This is checked first, so a capture already sent shows green even when revisao is
            // set.
            c.correcaoEnviada -> {
                h.badge.text = "● sincronizado"
                h.badge.setTextColor(0xFF1E8E3E.toInt())
            }
            c.revisao != null -> {
                h.badge.text = "● com observações"
                h.badge.setTextColor(0xFFF2A900.toInt())
            }
            else -> {
                h.badge.text = "● só local"
                h.badge.setTextColor(0xFF9E9E9E.toInt())
            }
        }

        h.selecao.isVisible = emSelecao()
        h.selecao.isChecked = estaSelecionado(c)

        // A null path or missing file clears the thumbnail, so a recycled row doesn't keep the
        // previous capture's image.
        val img = c.imagem?.let { File(it) }
        if (img != null && img.exists()) {
            // miniatura em resolução reduzida para não estourar memória
            val opt = BitmapFactory.Options().apply { inSampleSize = 4 }
            // inSampleSize 4 decodes at a quarter of the width and height, e.g. 1080×2400 becomes
            // 270×600.
            h.thumb.setImageBitmap(BitmapFactory.decodeFile(img.absolutePath, opt))
        } else h.thumb.setImageDrawable(null)

        // Listeners are set again on every bind, so a recycled view acts on its current item.
        h.itemView.setOnClickListener { aoClicar(c) }
        // Returning true consumes the long press.
        h.itemView.setOnLongClickListener { aoLongo(c); true }
    }
}
