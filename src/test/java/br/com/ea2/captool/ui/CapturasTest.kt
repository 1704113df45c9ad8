package br.com.ea2.captool.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import br.com.ea2.captool.Apoio
import br.com.ea2.captool.Apoio.app
import br.com.ea2.captool.Apoio.esperar
import br.com.ea2.captool.Apoio.notificar
import br.com.ea2.captool.R
import br.com.ea2.captool.dados.CapturaEntity
import br.com.ea2.captool.dados.ParseSalvo
import br.com.ea2.captool.dados.RevisaoSalva
import br.com.ea2.captool.dados.jsonCaptura
import br.com.ea2.captool.stub.ServidorStub
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Capturas de calibração: registro, lista, categoria em lote, revisão e visualizador do print. */
@RunWith(RobolectricTestRunner::class)
class CapturasTest {
    private lateinit var stub: ServidorStub

    @Before fun iniciar() { stub = Apoio.stub(); Apoio.entrar(stub) }
    @After fun parar() { app.escopo.cancel(); stub.parar() }

    private fun capturas() = runBlocking { app.db.capturas().listar().first() }

    private fun linha(rv: RecyclerView, i: Int): View {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Uma oferta e, depois, uma tela sem oferta, já na lista de capturas. */
    private fun abrirLista(): OfertasActivity {
        oferta()
        notificar("com.ubercab.driver", "Uber", "Você está online")
        esperar { capturas().size == 2 }
        val a = Robolectric.buildActivity(OfertasActivity::class.java).setup().get()
        esperar { a.findViewById<RecyclerView>(R.id.lista).adapter!!.itemCount == 2 }
        return a
    }

    private fun oferta() = notificar("com.ubercab.driver", "UberX · R$ 18,50", "4 min (1,2 km) de distância",
        "★ 4,92 · Pinheiros\nViagem: 15 min (7,8 km)\nVila Madalena")

    @Test fun notificacaoEmCalibracaoViraCapturaUmaVezPorSessao() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.56; longitude = -46.69; accuracy = 8f; time = System.currentTimeMillis() })
        oferta()
        oferta()
        notificar("com.app99.driver", "99", "Você está online")   // 99 não está em calibração
        esperar { capturas().size == 1 }
        val c = capturas().single()
        assertEquals(listOf("uber", "notificacao", -23.56, 8.0, true), listOf(c.plataforma, c.fonte, c.lat, c.precisaoM, c.ehOferta))
        val p = jsonCaptura.decodeFromString<ParseSalvo>(c.parse!!)
        assertEquals(listOf(1850, 7.8, "bom"), listOf(p.valorCentavos, p.distanciaViagemKm, p.avaliacao))
        assertEquals(3, jsonCaptura.decodeFromString<List<String>>(c.textos).size)

        app.processador.reiniciarCalibracao()
        oferta()
        esperar { capturas().size == 2 }
    }

    @Test fun listaAbreRevisaoQueChegaAoServidor() {
        val lista = abrirLista()
        val rv = lista.findViewById<RecyclerView>(R.id.lista)
        fun linha(i: Int) = linha(rv, i)
        // mais recente primeiro: a tela sem oferta
        assertEquals("Tela capturada — toque para classificar", linha(0).findViewById<TextView>(R.id.resumo).text.toString())
        assertTrue(linha(1).findViewById<TextView>(R.id.resumo).text.startsWith("R$ 18,50"))
        linha(1).performClick()
        val intent = shadowOf(lista).nextStartedActivity
        assertEquals(OfertaDetalheActivity::class.java.name, intent.component!!.className)

        val d = Robolectric.buildActivity(OfertaDetalheActivity::class.java, intent).setup().get()
        val campos = d.findViewById<LinearLayout>(R.id.campos)
        esperar { campos.childCount == 14 }
        campos.getChildAt(2).findViewById<TextInputEditText>(R.id.nota).setText("era R$ 18,90")
        d.findViewById<RadioButton>(R.id.vCorrigir).isChecked = true
        d.findViewById<TextInputEditText>(R.id.observacao).setText("valor lido errado")
        d.findViewById<Button>(R.id.btnSalvar).performClick()
        esperar { stub.revisoes.size == 1 }
        val enviada = jsonCaptura.decodeFromJsonElement(RevisaoSalva.serializer(), stub.revisoes[0].getValue("revisao"))
        assertEquals("corrigir", enviada.veredito)
        assertEquals("era R$ 18,90", enviada.campos.getValue("valor_centavos").nota)
        esperar { capturas().all { it.revisao == null || it.correcaoEnviada } }
    }

    @Test fun categoriaEmLoteComAsCategoriasDoServidor() {
        val a = abrirLista()
        val rv = a.findViewById<RecyclerView>(R.id.lista)
        linha(rv, 0).performLongClick()
        linha(rv, 1).performClick()   // em seleção, o toque seleciona
        assertEquals("2 selecionada(s)", a.findViewById<TextView>(R.id.txtSelecao).text.toString())
        a.findViewById<Button>(R.id.btnCategorizarLote).performClick()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        val nomes = (0 until dlg.listView.adapter.count).map { dlg.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("UberX", "Comfort", "99Pop", "Outra (sugerir)"), nomes)
        dlg.listView.performItemClick(null, 1, 0)
        esperar { capturas().all { it.categoria == "comfort" } && stub.categorias.size == 2 }
        esperar { capturas().all { it.categoriaEnviada } }
    }

    @Test fun visualizadorAbreOPrintEFechaSemArquivo() {
        val png = File(app.filesDir, "print.png")
        png.outputStream().use { Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val v = Robolectric.buildActivity(ImageViewerActivity::class.java,
            Intent(app, ImageViewerActivity::class.java).putExtra("caminho", png.path)).setup().get()
        val img = v.findViewById<ZoomImageView>(R.id.imagem)
        assertNotNull(img.drawable)
        img.layout(0, 0, 400, 800)
        fun escala() = FloatArray(9).also { Matrix(img.imageMatrix).getValues(it) }[Matrix.MSCALE_X]
        val antes = escala()
        val t = SystemClock.uptimeMillis()
        for ((dt, acao) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN))
            img.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, acao, 200f, 400f, 0))
        assertTrue(escala() > antes * 2)

        val semArquivo = Robolectric.buildActivity(ImageViewerActivity::class.java,
            Intent(app, ImageViewerActivity::class.java).putExtra("caminho", "/nao/existe.png")).setup().get()
        assertTrue(semArquivo.isFinishing)
        assertEquals("Print indisponível", ShadowToast.getTextOfLatestToast())
    }
}
