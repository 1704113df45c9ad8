package br.com.ea2.captool.dados

/** Apps acompanhados pelo coletor. */
val APPS_MONITORADOS = listOf(
    AppMonitorado("uber", "Uber Driver", "com.ubercab.driver"),
    AppMonitorado("99", "99 Motorista", "com.app99.driver"),
)
