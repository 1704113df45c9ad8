package br.com.ea2.captool.dados

import androidx.room.Database
import androidx.room.RoomDatabase

/** Banco local (fila de ofertas e capturas). A implementação é CapToolDatabase_Impl. */
@Database(entities = [OfertaEntity::class, CapturaEntity::class], version = 8, exportSchema = false)
abstract class CapToolDatabase : RoomDatabase() {
    abstract fun ofertas(): OfertaDao
    abstract fun capturas(): CapturaDao
}
