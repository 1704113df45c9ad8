package br.com.ea2.captool.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regras de ParserOfertas, Avaliador e Deduplicador em que a captura se apoia. */
class RegrasOfertasTest {
    private fun regras(ordem: String = "embarque_primeiro", gatilhos: String = "") = Regras.deJson("""
        {"versao":3,"avaliacao":{"bom":{"reais_km":2.0,"reais_hora":40.0},"ruim":{"reais_km":1.2,"reais_hora":25.0}},
         "plataformas":{"app":{"pacotes":["p.app"],"gatilhos":[$gatilhos],"valor":["R\\$ ?([\\d.,]+)"],
           "dinamico":["(\\d[,.]\\d)x"],"nota":["★ ?([\\d,]+)"],"ordem_trechos":"$ordem",
           "trechos":[{"regex":"(\\d+) min \\(([\\d,]+) ?(k?m)\\)","min":1,"km":2,"unidade":3},
                      {"regex":"(\\d+) min - ([\\d,]+) km","min":1,"km":2}],
           "categorias":["Pop","Pop Plus"]}},
         "bairros":["Moema","São Judas"]}""")

    private fun ler(vararg textos: String, r: Regras = regras()) = ParserOfertas(r).analisar("p.app", textos.toList())

    @Test fun gatilhoPacoteEValor() {
        assertNull(ParserOfertas(regras()).analisar("outro.app", listOf("R$ 10,00")))
        assertNull(ler("sem valor 3 min (1 km)"))
        assertNull(ler("R$ 10,00", r = regras(gatilhos = "\"corrida\"")))
        assertEquals(1000, ler("Corrida", "R$ 10,00", r = regras(gatilhos = "\"(\", \"Corrida\""))!!.valorCentavos)
        assertEquals(123456, ParserOfertas.reaisParaCentavos("1.234,56"))
        assertEquals(3, ler("R$ 10,00")!!.versaoRegras)
    }

    @Test fun trechos() {
        val o = ler("R$ 10,00 · 3 min (800 m) · viagem 12 min (5,5 km)")!!
        assertEquals(listOf(0.8, 3.0, 5.5, 12.0), listOf(o.distanciaEmbarqueKm, o.tempoEmbarqueMin, o.distanciaViagemKm, o.tempoViagemMin))
        val v = ler("R$ 10,00 · 12 min (5,5 km) · 3 min (800 m)", r = regras("viagem_primeiro"))!!
        assertEquals(listOf(0.8, 5.5), listOf(v.distanciaEmbarqueKm, v.distanciaViagemKm))
        // um trecho só é a viagem; o segundo padrão também conta quando não sobrepõe
        val u = ler("R$ 10,00 · 7 min - 2,5 km")!!
        assertEquals(listOf(null, 2.5), listOf(u.distanciaEmbarqueKm, u.distanciaViagemKm))
    }

    @Test fun campos() {
        val o = ler("Pop Plus R$ 10,00 2,5x ★ 4,9", "de São judas para moema")!!
        assertEquals("Pop Plus", o.categoria)
        assertEquals(2.5, o.dinamico)
        assertEquals(4.9, o.notaPassageiro)
        assertEquals(listOf("São Judas", "Moema"), listOf(o.bairroOrigem, o.bairroDestino))
        val f = ler("Popular R$ 10,00 0,5x ★ 7", "Moemaville")!!
        assertEquals(listOf(null, null, null, null), listOf(f.categoria, f.dinamico, f.notaPassageiro, f.bairroOrigem))
    }

    @Test fun avaliador() {
        val a = Avaliador(regras().avaliacao)
        fun classe(centavos: Int, km: Double?, min: Double?) =
            a.avaliar(OfertaLida("app", centavos, distanciaViagemKm = km, tempoViagemMin = min, versaoRegras = 1))
        assertEquals(Avaliacao(2.5, 60.0, Classe.BOM), classe(2500, 10.0, 25.0))
        assertEquals(Classe.RUIM, classe(2500, 10.0, 100.0).classe)    // R$/h abaixo de ruim, R$/km bom
        assertEquals(Classe.MEDIO, classe(1500, 10.0, 20.0).classe)    // R$/km entre ruim e bom
        assertEquals(Avaliacao(null, null, Classe.MEDIO), classe(1500, null, null))
        assertEquals(Avaliacao(1.0, null, Classe.RUIM), classe(1000, 10.0, null))
        val comEmbarque = a.avaliar(OfertaLida("app", 3000, distanciaViagemKm = 10.0, distanciaEmbarqueKm = 5.0, versaoRegras = 1))
        assertEquals(2.0, comEmbarque.reaisPorKm)
    }

    @Test fun deduplicador() {
        var agora = 0L
        val d = Deduplicador(1000) { agora }
        val o = OfertaLida("app", 1000, distanciaViagemKm = 2.0, versaoRegras = 1)
        assertTrue(d.ehNova(o))
        assertTrue(d.ehNova(o.copy(valorCentavos = 1100)))
        agora = 1000
        assertFalse(d.ehNova(o.copy(bairroOrigem = "Moema")))   // bairro não entra na chave; janela inclusiva
        agora = 1001
        assertTrue(d.ehNova(o))                                  // a repetição não renovou a janela
    }
}
