package br.com.ea2.captool.captura

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import br.com.ea2.captool.Apoio
import br.com.ea2.captool.Apoio.app
import br.com.ea2.captool.envio.Envio
import br.com.ea2.captool.stub.ServidorStub
import br.com.ea2.captool.ui.MenuActivity
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrilhaTest {
    private lateinit var stub: ServidorStub

    @Before fun iniciar() { stub = Apoio.stub() }
    @After fun parar() { app.escopo.cancel(); stub.parar() }

    /** Fix [metros] ao norte da origem, [s] segundos depois do início. */
    private fun fix(metros: Double, s: Long, precisao: Float = 5f, rumo: Float? = null) =
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.56 + metros / 111_195.0; longitude = -46.69
            time = 1_700_000_000_000 + s * 1000; elapsedRealtimeNanos = s * 1_000_000_000; accuracy = precisao
            rumo?.let { bearing = it }
        }

    @Test fun fixesAceitosChegamAoServidor() {
        Apoio.entrar(stub)   // GPS da usuária: 250 m, 15 s, precisão mínima 25 m
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(MenuActivity::class.java).setup()   // liga a trilha
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        for (f in listOf(fix(0.0, 0), fix(100.0, 5), fix(333.0, 10))) {
            lm.simulateLocation(f)
            shadowOf(Looper.getMainLooper()).idle()
        }
        runBlocking { Envio.passe(app) }
        assertEquals(listOf(0.0, 333.0), stub.trajeto.map {
            Math.round((it.getValue("lat").jsonPrimitive.content.toDouble() + 23.56) * 111_195.0).toDouble() })
        runBlocking { Envio.passe(app) }
        assertEquals(2, stub.trajeto.size)   // enviados saem da fila
    }

    @Test fun regrasDoTrajeto() {
        val t = TrajetoGps(distanciaM = 300.0, tempoS = 20.0, precisaoMinM = 30.0, anguloG = 20.0, anguloS = 5.0)
        assertTrue(t.avaliar(fix(0.0, 0, rumo = 0f)))
        // distância: a tolerância é a precisão do fix, no mínimo precisaoMinM
        assertFalse(t.avaliar(fix(335.0, 1, precisao = 50f)))
        assertTrue(t.avaliar(fix(335.0, 2, precisao = 10f)))
        // tempo: só com deslocamento além da tolerância
        assertFalse(t.avaliar(fix(355.0, 30)))
        assertTrue(t.avaliar(fix(375.0, 30)))
        // curva: ângulo mantido por anguloS; voltar ao rumo zera o tempo
        assertFalse(t.avaliar(fix(410.0, 31, rumo = 90f)))
        assertFalse(t.avaliar(fix(415.0, 33, rumo = 5f)))
        assertFalse(t.avaliar(fix(420.0, 34, rumo = 90f)))
        assertFalse(t.avaliar(fix(425.0, 38, rumo = 90f)))
        assertTrue(t.avaliar(fix(430.0, 39, rumo = 90f)))
        assertEquals(20.0, TrajetoGps.diferencaAngular(350f, 10f), 0.0)
    }
}
