package br.com.ea2.captool.dados;

import android.database.Cursor;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * O que o Room geraria dentro de cada método dos DAOs (OfertaDao_Impl, CapturaDao_Impl), num
 * lugar só: ligação dos argumentos, escrita em transação, consulta suspensa e consulta observada.
 */
final class ConsultasRoom {
  private ConsultasRoom() {}

  interface Leitor<T> {
    T ler(Cursor c);
  }

  /** [sql] terminado em "IN " recebe a lista de [n] marcadores. */
  static String comLista(final String sql, final int n) {
    final StringBuilder b = StringUtil.newStringBuilder();
    b.append(sql).append("(");
    StringUtil.appendPlaceholders(b, n);
    return b.append(")").toString();
  }

  static void ligar(final SupportSQLiteProgram p, final Object[] args) {
    for (int i = 0; i < args.length; i++) {
      final Object v = args[i];
      if (v == null) p.bindNull(i + 1);
      else if (v instanceof String) p.bindString(i + 1, (String) v);
      else if (v instanceof Double) p.bindDouble(i + 1, (Double) v);
      else if (v instanceof Boolean) p.bindLong(i + 1, ((Boolean) v) ? 1 : 0);
      else p.bindLong(i + 1, ((Number) v).longValue());
    }
  }

  /** INSERT da entidade numa transação. */
  static <T> Object inserir(final RoomDatabase db, final EntityInsertionAdapter<T> adaptador, final T entidade,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, () -> {
      db.beginTransaction();
      try {
        adaptador.insert(entidade);
        db.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        db.endTransaction();
      }
    }, $completion);
  }

  /** UPDATE ou DELETE numa transação. */
  static Object escrever(final RoomDatabase db, final String sql, final Object[] args,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, () -> {
      final SupportSQLiteStatement stmt = db.compileStatement(sql);
      ligar(stmt, args);
      db.beginTransaction();
      try {
        stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
        return Unit.INSTANCE;
      } finally {
        db.endTransaction();
      }
    }, $completion);
  }

  static RoomSQLiteQuery consulta(final String sql, final Object... args) {
    final RoomSQLiteQuery q = RoomSQLiteQuery.acquire(sql, args.length);
    ligar(q, args);
    return q;
  }

  static <T> List<T> lista(final RoomDatabase db, final RoomSQLiteQuery q, final Leitor<T> leitor) {
    final Cursor c = DBUtil.query(db, q, false, null);
    try {
      final List<T> l = new ArrayList<T>(c.getCount());
      while (c.moveToNext()) l.add(leitor.ler(c));
      return l;
    } finally {
      c.close();
    }
  }

  /** Consulta suspensa de uma lista; [primeiro] devolve só a primeira linha (ou null). */
  static <T> Object consultar(final RoomDatabase db, final RoomSQLiteQuery q, final Leitor<T> leitor,
      final boolean primeiro, final Continuation<?> $completion) {
    return CoroutinesRoom.execute(db, false, DBUtil.createCancellationSignal(), () -> {
      try {
        final List<T> l = lista(db, q, leitor);
        return primeiro ? (l.isEmpty() ? null : l.get(0)) : l;
      } finally {
        q.release();
      }
    }, (Continuation<Object>) $completion);
  }

  /** Lista que é emitida de novo a cada escrita em [tabela]. */
  static <T> Flow<List<T>> observar(final RoomDatabase db, final String tabela, final RoomSQLiteQuery q,
      final Leitor<T> leitor) {
    return CoroutinesRoom.createFlow(db, false, new String[] {tabela}, () -> lista(db, q, leitor));
  }

  /** COUNT(*) observado: emitido de novo a cada escrita em [tabela]. */
  static Flow<Integer> contar(final RoomDatabase db, final String tabela, final RoomSQLiteQuery q) {
    return CoroutinesRoom.createFlow(db, false, new String[] {tabela}, () -> {
      final Cursor c = DBUtil.query(db, q, false, null);
      try {
        return c.moveToFirst() ? c.getInt(0) : 0;
      } finally {
        c.close();
      }
    });
  }

  private static int coluna(final Cursor c, final String nome) {
    return CursorUtil.getColumnIndexOrThrow(c, nome);
  }

  static String texto(final Cursor c, final String nome) {
    final int i = coluna(c, nome);
    return c.isNull(i) ? null : c.getString(i);
  }

  static Double real(final Cursor c, final String nome) {
    final int i = coluna(c, nome);
    return c.isNull(i) ? null : c.getDouble(i);
  }

  static Integer inteiro(final Cursor c, final String nome) {
    final int i = coluna(c, nome);
    return c.isNull(i) ? null : c.getInt(i);
  }

  static long longo(final Cursor c, final String nome) {
    return c.getLong(coluna(c, nome));
  }

  static boolean logico(final Cursor c, final String nome) {
    return c.getInt(coluna(c, nome)) != 0;
  }
}
