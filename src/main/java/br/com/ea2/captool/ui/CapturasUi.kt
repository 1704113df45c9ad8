package br.com.ea2.captool.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.EditText
import android.widget.FrameLayout
import br.com.ea2.captool.CapToolApp
import br.com.ea2.captool.dados.ParseSalvo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Locale

/** Código fixo da opção "Outra" no seletor de categoria (abre o campo de sugestão). */
const val CATEGORIA_OUTRA = "outra"

/**
 * Categorias padrão, usadas quando a sessão não fornece nenhuma ou a consulta falha.
 * categoriasCaptura() sempre anexa "Outra" ao final — abre o campo de sugestão.
 */
private val CATEGORIAS_PADRAO = listOf(
    "oferta" to "Oferta de corrida",
    "corrida" to "Corrida em andamento",
    "inicio" to "Tela inicial / mapa",
    "ganhos" to "Resumo de ganhos",
    "promocao" to "Promoção / missão / meta",
    "historico" to "Histórico de corridas",
)

fun categoriasCaptura(): List<Pair<String, String>> {
    // Any failure or an empty reply from the session falls back to the default list.
    val srv = runCatching { CapToolApp.instancia.sessao.categoriasCaptura() }
        .getOrDefault(emptyList())
    // A server-sent "outra" is dropped so that it appears exactly once, always last.
    val base = srv.ifEmpty { CATEGORIAS_PADRAO }.filterNot { it.first == CATEGORIA_OUTRA }
    return base + (CATEGORIA_OUTRA to "Outra (sugerir)")
}

/**
 * null stays null; an unknown key is shown as the raw key. Each call queries the session again.
 */
fun rotuloCategoria(chave: String?): String? =
    chave?.let { k -> categoriasCaptura().firstOrNull { it.first == k }?.second ?: k }

/**
 * Ícone do app: primeiro o arquivo em filesDir/icones/<cod>; se não existir ou não
 * decodificar, o ícone do pacote instalado. null se nenhum estiver disponível.
 */
fun iconeApp(ctx: Context, cod: String, pacote: String): Drawable? {
    val arq = File(File(ctx.filesDir, "icones"), cod)
    if (arq.exists()) {
        // A file that does not decode falls through to the installed package icon.
        runCatching { BitmapFactory.decodeFile(arq.absolutePath) }.getOrNull()
            ?.let { return BitmapDrawable(ctx.resources, it) }
    }
    // An uninstalled package throws here and yields null.
    return runCatching { ctx.packageManager.getApplicationIcon(pacote) }.getOrNull()
}

/** Nome legível do app-fonte canônico. */
fun rotuloPlataforma(p: String): String = when (p) {
    "99" -> "99"
    "uber" -> "Uber"
    "" -> "App monitorado"
    else -> p
}

/** Resumo numérico da oferta para a linha da lista: "R$ 12,50 · 4,2 km · R$3,31/km". */
fun resumoOferta(p: ParseSalvo): String {
    val br = Locale("pt", "BR")
    // Amounts are in cents: 1250 becomes "R$ 12,50" with the pt-BR comma.
    val valor = String.format(br, "R$ %.2f", p.valorCentavos / 100.0)
    val partes = mutableListOf(valor)
    // Missing distance or rate is left out, so the summary can be just the value.
    p.distanciaViagemKm?.let { partes += String.format(br, "%.1f km", it) }
    p.reaisPorKm?.let { partes += String.format(br, "R$%.2f/km", it) }
    return partes.joinToString("  ·  ")
}

/**
 * Dialogo para escolher a categoria. O seletor lista categoriasCaptura(), com
 * "Outra (sugerir)" por ultimo; ao escolher "outra", o campo livre de sugestao abre sozinho.
 * `aoAplicar(categoria, sugestao)`: sugestao so vem preenchida em "outra".
 */
fun escolherCategoria(
    ctx: Context,
    titulo: String,
    aoAplicar: (categoria: String, sugestao: String?) -> Unit,
) {
    val cats = categoriasCaptura()
    val nomes = cats.map { it.second }.toTypedArray()
    MaterialAlertDialogBuilder(ctx)
        .setTitle(titulo)
        .setItems(nomes) { _, which ->
            val codigo = cats[which].first
            if (codigo == CATEGORIA_OUTRA) {
                // The category is applied only when the suggestion dialog is confirmed; cancelling
                // it applies nothing.
                pedirSugestaoCategoria(ctx) { sug -> aoAplicar(codigo, sug) }
            } else {
                aoAplicar(codigo, null)
            }
        }
        .setNegativeButton("Cancelar", null)
        .show()
}

/** Campo de texto livre para sugerir a tipologia (categoria "Outra"). `aoConfirmar(null)` = vazio. */
fun pedirSugestaoCategoria(
    ctx: Context,
    textoInicial: String? = null,
    aoConfirmar: (String?) -> Unit,
) {
    val input = EditText(ctx).apply {
        hint = "Ex.: tela de suporte, promoção especial…"
        inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        setText(textoInicial)
    }
    // 20dp in pixels: at density 2.625 this is 52 px, with half of that on top.
    val p = (20 * ctx.resources.displayMetrics.density).toInt()
    val cont = FrameLayout(ctx).apply { setPadding(p, p / 2, p, 0); addView(input) }
    MaterialAlertDialogBuilder(ctx)
        .setTitle("Sugestão de categoria")
        .setMessage("Descreva o tipo desta tela. O texto vai para revisão da equipe.")
        .setView(cont)
        .setPositiveButton("Aplicar") { _, _ ->
            aoConfirmar(input.text?.toString()?.trim()?.ifBlank { null })
        }
        .setNegativeButton("Cancelar", null)
        .show()
}
