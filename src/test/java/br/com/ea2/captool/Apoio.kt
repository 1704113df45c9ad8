package br.com.ea2.captool

import android.os.Looper
import br.com.ea2.captool.stub.ServidorStub
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Apoio dos testes: o app do Robolectric, o servidor substituto e a espera pelo trabalho assíncrono. */
object Apoio {
    val app: CapToolApp get() = RuntimeEnvironment.getApplication() as CapToolApp

    /** Servidor substituto numa pasta temporária, com os usuários de stubs/ e as regras empacotadas. */
    fun stub(relogio: () -> Long = System::currentTimeMillis): ServidorStub {
        val dir = Files.createTempDirectory("stub").toFile()
        File("stubs/usuarios.json").copyTo(File(dir, "usuarios.json"))
        val regras = File("src/main/assets/regras_padrao.json").copyTo(File(dir, "regras.json"))
        return ServidorStub(dir, regras, relogio = relogio).iniciar()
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
