package br.com.ea2.captool.dados

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CapturaDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun inserir(c: CapturaEntity)

    @Query("SELECT * FROM capturas WHERE idLocal = :id")
    suspend fun obter(id: String): CapturaEntity?

    /** Mais recentes primeiro. */
    @Query("SELECT * FROM capturas ORDER BY ts DESC")
    fun listar(): Flow<List<CapturaEntity>>

    /** Grava a categoria e a marca como ainda não enviada. */
    @Query("UPDATE capturas SET categoria = :categoria, categoriaSugestao = :sugestao, categoriaEnviada = 0 WHERE idLocal = :id")
    suspend fun atualizarCategoria(id: String, categoria: String?, sugestao: String?)

    /** Grava a revisão (JSON) e a marca como ainda não enviada. */
    @Query("UPDATE capturas SET revisao = :revisao, correcaoEnviada = 0 WHERE idLocal = :id")
    suspend fun salvarRevisao(id: String, revisao: String)

    /** "Enviar tudo": autoriza a subida das capturas ainda não enviadas. */
    @Query("UPDATE capturas SET autorizadoEnvio = 1 WHERE enviada = 0")
    suspend fun autorizarPendentes()

    @Query("SELECT * FROM capturas WHERE enviada = 0 AND (autorizadoEnvio = 1 OR :todas) ORDER BY ts ASC LIMIT :limite")
    suspend fun paraEnviar(todas: Boolean, limite: Int): List<CapturaEntity>

    @Query("UPDATE capturas SET enviada = 1 WHERE idLocal IN (:ids)")
    suspend fun marcarEnviadas(ids: List<String>)

    @Query("SELECT * FROM capturas WHERE revisao IS NOT NULL AND correcaoEnviada = 0 ORDER BY ts ASC LIMIT :limite")
    suspend fun revisoesPendentes(limite: Int): List<CapturaEntity>

    @Query("UPDATE capturas SET correcaoEnviada = 1 WHERE idLocal IN (:ids)")
    suspend fun marcarCorrecoesEnviadas(ids: List<String>)

    @Query("SELECT * FROM capturas WHERE categoriaEnviada = 0 ORDER BY ts ASC LIMIT :limite")
    suspend fun categoriasPendentes(limite: Int): List<CapturaEntity>

    @Query("UPDATE capturas SET categoriaEnviada = 1 WHERE idLocal IN (:ids)")
    suspend fun marcarCategoriasEnviadas(ids: List<String>)
}
