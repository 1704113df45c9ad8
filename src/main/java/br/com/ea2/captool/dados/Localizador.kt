package br.com.ea2.captool.dados

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * Acesso IMEDIATO à localização do aparelho — leitura da última posição
 * conhecida **sem** ligar o rastreamento contínuo.
 *
 * Devolve `null` se não houver permissão, serviço de localização, ou fixo
 * prévio — a chamada degrada para "sem GPS", sem lançar exceção.
 */
object Localizador {

    /** `true` se o app está autorizado a ler a posição. */
    fun temPermissao(ctx: Context): Boolean {
        // Either coarse or fine permission is enough to read a position.
        return ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    /** (latitude, longitude) da melhor última posição conhecida, ou null. */
    fun ultimaPosicao(ctx: Context): Pair<Double, Double>? =
        ultimaLocation(ctx)?.let { it.latitude to it.longitude }

    /** Última `Location` conhecida (com accuracy/altitude/speed/bearing/time) ou null. */
    fun ultimaLocation(ctx: Context): Location? {
        if (!temPermissao(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        // Order only matters on equal fix times: maxByOrNull keeps the first, so GPS wins a tie.
        val provedores = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
        return try {
            provedores
                .filter {
                    // A provider whose check throws counts as disabled, so the remaining providers
                    // are still tried.
                    runCatching { lm.isProviderEnabled(it) }.getOrDefault(false)
                }
                .mapNotNull { p ->
                    runCatching { lm.getLastKnownLocation(p) }.getOrNull()
                }
                // O fixo mais recente entre os provedores disponíveis.
                .maxByOrNull { it.time }
        } catch (_: SecurityException) {
            // Permission can be revoked between the check and the read; that case degrades to no
            // position.
            null
        }
    }
}
