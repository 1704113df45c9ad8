package br.com.ea2.captool.captura

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import br.com.ea2.captool.CapToolApp

/** Lê as notificações dos apps monitorados e entrega os textos ao [ProcessadorOfertas]. */
class LeitorNotificacoes : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val processador = (application as CapToolApp).processador
        if (sbn.packageName !in processador.pacotesMonitorados) return
        val extras = sbn.notification.extras
        val texto = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        val grande = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
        // O texto expandido costuma repetir o curto; repetido, o parser contaria o trecho duas vezes.
        val textos = listOfNotNull(
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            texto.takeUnless { it != null && grande != null && grande.contains(it) },
            grande,
        ) + (extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() } ?: emptyList())
        processador.processar(sbn.packageName, textos, "notificacao")
    }
}
