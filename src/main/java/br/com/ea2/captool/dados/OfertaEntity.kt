package br.com.ea2.captool.dados

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Uma oferta capturada, guardada na fila local ate ser enviada.
 */
@Serializable
@Entity(tableName = "ofertas")
data class OfertaEntity(
    @PrimaryKey val idLocal: String,
    val plataforma: String,
    val categoria: String?,

    val valorCentavos: Int,
    val dinamico: Double?,
    val distanciaViagemKm: Double?,
    val tempoViagemMin: Double?,
    val distanciaEmbarqueKm: Double?,
    val tempoEmbarqueMin: Double?,
    val notaPassageiro: Double?,
    val bairroOrigem: String?,
    val bairroDestino: String?,
    val reaisPorKm: Double?,
    val reaisPorHora: Double?,

    val avaliacao: String,
    val decisao: String = "desconhecida",

    val fonte: String,
    val versaoRegras: Int,
    val recebidaEm: Long,
    val enviada: Boolean = false,
)
