package br.com.ea2.captool.dados;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementacao gerada pelo Room. NAO editar a mao - e regenerado pelo
 * processador de anotacoes a partir do schema.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CapToolDatabase_Impl extends CapToolDatabase {
  // Volatile so that the DAO built inside the synchronized block in ofertas() is fully visible to
  // threads that read it on the lock-free fast path.
  private volatile OfertaDao _ofertaDao;

  private volatile CapturaDao _capturaDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 8. Any change to the table definitions below needs a higher number and a
    // migration path, or opening an existing file will fail validation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Columns, types and NOT NULL flags must match the TableInfo built in onValidateSchema
        // exactly. Otherwise a database created here would fail validation on a later migration.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ofertas` (`idLocal` TEXT NOT NULL, `plataforma` TEXT NOT NULL, `categoria` TEXT, `valorCentavos` INTEGER NOT NULL, `dinamico` REAL, `distanciaViagemKm` REAL, `tempoViagemMin` REAL, `distanciaEmbarqueKm` REAL, `tempoEmbarqueMin` REAL, `notaPassageiro` REAL, `bairroOrigem` TEXT, `bairroDestino` TEXT, `reaisPorKm` REAL, `reaisPorHora` REAL, `avaliacao` TEXT NOT NULL, `decisao` TEXT NOT NULL, `fonte` TEXT NOT NULL, `versaoRegras` INTEGER NOT NULL, `recebidaEm` INTEGER NOT NULL, `enviada` INTEGER NOT NULL, PRIMARY KEY(`idLocal`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `capturas` (`idLocal` TEXT NOT NULL, `ts` INTEGER NOT NULL, `pacote` TEXT NOT NULL, `plataforma` TEXT NOT NULL, `fonte` TEXT NOT NULL, `tipo` TEXT NOT NULL, `textos` TEXT NOT NULL, `blocos` TEXT, `ehOferta` INTEGER NOT NULL, `parse` TEXT, `categoria` TEXT, `categoriaSugestao` TEXT, `lat` REAL, `lng` REAL, `precisaoM` REAL, `altitudeM` REAL, `velocidadeMs` REAL, `rumoG` REAL, `satelites` INTEGER, `provedor` TEXT, `imagem` TEXT, `imagemEnviada` INTEGER NOT NULL, `revisao` TEXT, `enviada` INTEGER NOT NULL, `correcaoEnviada` INTEGER NOT NULL, `categoriaEnviada` INTEGER NOT NULL, `descartadoLocal` INTEGER NOT NULL, `descarteEnviado` INTEGER NOT NULL, `autorizadoEnvio` INTEGER NOT NULL, PRIMARY KEY(`idLocal`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash, which must equal the first hash passed to
        // RoomOpenHelper. On open, Room compares the two and throws if the schema changed without
        // a version bump.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0c903be292ec2a12a4fb499bbedd09db')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `ofertas`");
        db.execSQL("DROP TABLE IF EXISTS `capturas`");
        // Listeners are told about the destructive migration only after both tables are gone.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set before any callback runs, so onOpen
        // listeners can already query and observe tables.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // This runs before every migration step. No FTS tables are declared here, so it only
        // clears triggers that may exist in the file.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The capacity of 20 equals the number of ofertas columns. idLocal alone has primary-key
        // position 1, and 0 marks a non-key column.
        final HashMap<String, TableInfo.Column> _columnsOfertas = new HashMap<String, TableInfo.Column>(20);
        _columnsOfertas.put("idLocal", new TableInfo.Column("idLocal", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("plataforma", new TableInfo.Column("plataforma", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("categoria", new TableInfo.Column("categoria", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("valorCentavos", new TableInfo.Column("valorCentavos", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("dinamico", new TableInfo.Column("dinamico", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("distanciaViagemKm", new TableInfo.Column("distanciaViagemKm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("tempoViagemMin", new TableInfo.Column("tempoViagemMin", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("distanciaEmbarqueKm", new TableInfo.Column("distanciaEmbarqueKm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("tempoEmbarqueMin", new TableInfo.Column("tempoEmbarqueMin", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("notaPassageiro", new TableInfo.Column("notaPassageiro", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("bairroOrigem", new TableInfo.Column("bairroOrigem", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("bairroDestino", new TableInfo.Column("bairroDestino", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("reaisPorKm", new TableInfo.Column("reaisPorKm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("reaisPorHora", new TableInfo.Column("reaisPorHora", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("avaliacao", new TableInfo.Column("avaliacao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("decisao", new TableInfo.Column("decisao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("fonte", new TableInfo.Column("fonte", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("versaoRegras", new TableInfo.Column("versaoRegras", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("recebidaEm", new TableInfo.Column("recebidaEm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfertas.put("enviada", new TableInfo.Column("enviada", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfertas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfertas = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfertas = new TableInfo("ofertas", _columnsOfertas, _foreignKeysOfertas, _indicesOfertas);
        final TableInfo _existingOfertas = TableInfo.read(db, "ofertas");
        // A mismatch returns the expected and found layouts side by side, and Room raises an error
        // with that text instead of opening the file.
        if (!_infoOfertas.equals(_existingOfertas)) {
          return new RoomOpenHelper.ValidationResult(false, "ofertas(br.com.ea2.captool.dados.OfertaEntity).\n"
                  + " Expected:\n" + _infoOfertas + "\n"
                  + " Found:\n" + _existingOfertas);
        }
        // The capacity of 29 equals the number of capturas columns. It is checked only after
        // ofertas has passed.
        final HashMap<String, TableInfo.Column> _columnsCapturas = new HashMap<String, TableInfo.Column>(29);
        _columnsCapturas.put("idLocal", new TableInfo.Column("idLocal", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("pacote", new TableInfo.Column("pacote", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("plataforma", new TableInfo.Column("plataforma", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("fonte", new TableInfo.Column("fonte", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("tipo", new TableInfo.Column("tipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("textos", new TableInfo.Column("textos", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("blocos", new TableInfo.Column("blocos", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("ehOferta", new TableInfo.Column("ehOferta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("parse", new TableInfo.Column("parse", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("categoria", new TableInfo.Column("categoria", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("categoriaSugestao", new TableInfo.Column("categoriaSugestao", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("lng", new TableInfo.Column("lng", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("precisaoM", new TableInfo.Column("precisaoM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("altitudeM", new TableInfo.Column("altitudeM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("velocidadeMs", new TableInfo.Column("velocidadeMs", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("rumoG", new TableInfo.Column("rumoG", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("satelites", new TableInfo.Column("satelites", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("provedor", new TableInfo.Column("provedor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("imagem", new TableInfo.Column("imagem", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("imagemEnviada", new TableInfo.Column("imagemEnviada", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("revisao", new TableInfo.Column("revisao", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("enviada", new TableInfo.Column("enviada", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("correcaoEnviada", new TableInfo.Column("correcaoEnviada", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("categoriaEnviada", new TableInfo.Column("categoriaEnviada", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("descartadoLocal", new TableInfo.Column("descartadoLocal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("descarteEnviado", new TableInfo.Column("descarteEnviado", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapturas.put("autorizadoEnvio", new TableInfo.Column("autorizadoEnvio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCapturas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCapturas = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCapturas = new TableInfo("capturas", _columnsCapturas, _foreignKeysCapturas, _indicesCapturas);
        final TableInfo _existingCapturas = TableInfo.read(db, "capturas");
        if (!_infoCapturas.equals(_existingCapturas)) {
          return new RoomOpenHelper.ValidationResult(false, "capturas(br.com.ea2.captool.dados.CapturaEntity).\n"
                  + " Expected:\n" + _infoCapturas + "\n"
                  + " Found:\n" + _existingCapturas);
        }
        // Both tables match, so opening continues.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0c903be292ec2a12a4fb499bbedd09db", "e9477fc29e3aba92cb5111a30c5e8432");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration decides which SQLite implementation backs the helper. This
    // method only supplies the name and callback.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two tables are observed. There are no views or FTS shadow tables to map, so
    // writes to any other table trigger no invalidation.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ofertas","capturas");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the database was built to allow main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables end up empty or neither does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ofertas`");
      _db.execSQL("DELETE FROM `capturas`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even when a delete throws, which rolls back the partial clear.
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction has ended, whether or not the deletes
      // succeeded. This lets freed pages actually leave the WAL and the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside an open transaction, for example when clearAllTables is
      // called from an outer transaction. In that case it is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO reports the converter classes it needs, and Room checks that they were supplied
    // when the database was built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(OfertaDao.class, OfertaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CapturaDao.class, CapturaDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so schema changes depend on migrations registered when
    // the database is built.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The list is empty because no auto-migrations are declared for any version step.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public OfertaDao ofertas() {
    // Double-checked locking. The first read skips the lock once the DAO exists, and the second
    // read inside the lock keeps two threads from each creating an instance.
    if (_ofertaDao != null) {
      return _ofertaDao;
    } else {
      synchronized(this) {
        if(_ofertaDao == null) {
          _ofertaDao = new OfertaDao_Impl(this);
        }
        return _ofertaDao;
      }
    }
  }

  @Override
  public CapturaDao capturas() {
    // Same pattern as ofertas(): at most one CapturaDao_Impl per database instance.
    if (_capturaDao != null) {
      return _capturaDao;
    } else {
      synchronized(this) {
        if(_capturaDao == null) {
          _capturaDao = new CapturaDao_Impl(this);
        }
        return _capturaDao;
      }
    }
  }
}
