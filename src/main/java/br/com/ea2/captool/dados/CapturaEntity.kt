package br.com.ea2.captool.dados

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Captura gravada localmente no celular do operador.
 *
 * `textos` é um JSON com os textos capturados.
 */
@Serializable
@Entity(tableName = "capturas", indices = [Index("enviada"), Index("correcaoEnviada"), Index("ts")])
data class CapturaEntity(
    @PrimaryKey val idLocal: String,

    val ts: Long,
    val pacote: String,
    val plataforma: String = "",
    val fonte: String,                      // "notificacao" | "widget"
    val tipo: String = "ev1plano",
    val textos: String,                     // JSON

    val blocos: String? = null,             // JSON

    // Resultado da análise local.
    val ehOferta: Boolean = false,
    val parse: String? = null,              // JSON
    val categoria: String? = null,
    val categoriaSugestao: String? = null,

    // Posição registrada na chegada da oferta.
    val lat: Double? = null,
    val lng: Double? = null,
    val precisaoM: Double? = null,          // raio de incerteza em metros

    // Telemetria de como essa posição foi obtida.
    val altitudeM: Double? = null,          // metros
    val velocidadeMs: Double? = null,       // metros/segundo
    val rumoG: Double? = null,              // bearing, graus
    val satelites: Int? = null,             // usados no fix
    val provedor: String? = null,           // "fused" | "gps" | "network"

    val imagem: String? = null,             // caminho local da imagem capturada
    val imagemEnviada: Boolean = false,

    val revisao: String? = null,            // JSON: a correção feita pelo usuário

    // Cada envio tem sua própria flag, para que cada passo seja retentado separadamente.
    val enviada: Boolean = false,
    val correcaoEnviada: Boolean = false,
    val categoriaEnviada: Boolean = true,

    /** O usuário descartou a captura localmente; o descarte ainda precisa
     *  ser comunicado ao servidor enquanto `descarteEnviado` for falso. */
    val descartadoLocal: Boolean = false,
    val descarteEnviado: Boolean = false,

    /** O dono autorizou a subida dos textos desta captura. */
    val autorizadoEnvio: Boolean = false
)
