/*
 * Room queue for captured offers: inserted, read oldest-first in unsent batches, marked sent by
 * idLocal, and later purged.
 */
package br.com.ea2.captool.dados

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfertaDao {
    /**
     * IGNORE keeps the existing row when idLocal repeats, so a duplicate insert is dropped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun inserir(o: OfertaEntity)

    @Query("SELECT * FROM ofertas WHERE enviada = 0 ORDER BY recebidaEm ASC LIMIT :limite")
    suspend fun pendentes(limite: Int): List<OfertaEntity>

    @Query("UPDATE ofertas SET enviada = 1 WHERE idLocal IN (:ids)")
    suspend fun marcarEnviadas(ids: List<String>)

    /**
     * Only sent rows older than antesDe go; unsent ones stay queued.
     */
    @Query("DELETE FROM ofertas WHERE enviada = 1 AND recebidaEm < :antesDe")
    suspend fun limparEnviadas(antesDe: Long)

    @Query("SELECT COUNT(*) FROM ofertas WHERE recebidaEm >= :desde")
    fun contarDesde(desde: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM ofertas WHERE enviada = 0")
    fun contarPendentes(): Flow<Int>
}
