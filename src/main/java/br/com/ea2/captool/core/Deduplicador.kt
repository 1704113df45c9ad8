package br.com.ea2.captool.core

/**
 * Mantém uma janela de tempo de [janelaMs] e descarta ofertas com a mesma [OfertaLida.chaveDedup] na janela.
 */
class Deduplicador(
    private val janelaMs: Long,
    private val relogio: () -> Long = { System.currentTimeMillis() },
) {
    private val vistas = LinkedHashMap<String, Long>()

    /**
     * Devolve true se a oferta ainda não foi vista na janela. Limpa vistas expiradas a cada chamada.
     */
    @Synchronized
    fun ehNova(o: OfertaLida): Boolean {
        val agora = relogio()
        // strict >, so an entry exactly janelaMs old still blocks.
        vistas.entries.removeAll { agora - it.value > janelaMs }
        if (vistas.containsKey(o.chaveDedup)) return false
        // repeats don't refresh the timestamp, so a key expires janelaMs after it was first seen.
        vistas[o.chaveDedup] = agora
        return true
    }
}
