package br.com.ea2.captool

import android.app.Application
import androidx.room.Room
import br.com.ea2.captool.captura.ProcessadorOfertas
import br.com.ea2.captool.captura.Trilha
import br.com.ea2.captool.dados.CapToolDatabase
import br.com.ea2.captool.dados.RegrasRepositorio
import br.com.ea2.captool.dados.Sessao
import br.com.ea2.captool.envio.Envio
import br.com.ea2.captool.rede.ApiCapTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Aplicação: cria e liga as peças do app (sessão, API, regras, banco, processador). */
class CapToolApp : Application() {
    lateinit var sessao: Sessao
    lateinit var api: ApiCapTool
    lateinit var regras: RegrasRepositorio
    lateinit var db: CapToolDatabase
    lateinit var processador: ProcessadorOfertas
    lateinit var trilha: Trilha
    /** Escopo das tarefas de fundo, que não dependem de uma tela aberta. */
    val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instancia = this
        sessao = Sessao(this)
        api = ApiCapTool(sessao)
        regras = RegrasRepositorio(this, api)
        db = Room.databaseBuilder(this, CapToolDatabase::class.java, "captool.db").build()
        processador = ProcessadorOfertas(this)
        trilha = Trilha(this)
        if (sessao.ativado) {
            Envio.agendarPeriodico(this)
            trilha.iniciar()
        }
    }

    /** Configuração do usuário no servidor: apps em calibração, categorias e GPS. */
    suspend fun atualizarConfig() {
        val c = api.configuracao()
        with(c.gps) { sessao.definirGps(distanciaM, tempoS, precisaoMinM, anguloG, anguloS, trilha) }
        sessao.definirCategorias(c.categorias.map { it.codigo to it.nome })
        sessao.definirCalibracaoApps(c.calibracaoApps.toSet())
    }

    companion object {
        lateinit var instancia: CapToolApp
            private set
    }
}
