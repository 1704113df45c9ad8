package br.com.ea2.captool.dados;

import static br.com.ea2.captool.dados.ConsultasRoom.*;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Implementação de {@link CapturaDao} sobre a tabela `capturas` de CapToolDatabase_Impl. O build
 * não roda o processador de anotações do Room: mudanças em CapturaDao ou CapturaEntity vêm para cá.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CapturaDao_Impl implements CapturaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CapturaEntity> __insertionAdapterOfCapturaEntity;

  public CapturaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // OR IGNORE: um idLocal repetido é descartado e a primeira linha gravada fica.
    this.__insertionAdapterOfCapturaEntity = new EntityInsertionAdapter<CapturaEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `capturas` (`idLocal`,`ts`,`pacote`,`plataforma`,`fonte`,`tipo`,`textos`,`blocos`,`ehOferta`,`parse`,`categoria`,`categoriaSugestao`,`lat`,`lng`,`precisaoM`,`altitudeM`,`velocidadeMs`,`rumoG`,`satelites`,`provedor`,`imagem`,`imagemEnviada`,`revisao`,`enviada`,`correcaoEnviada`,`categoriaEnviada`,`descartadoLocal`,`descarteEnviado`,`autorizadoEnvio`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final CapturaEntity e) {
        ligar(statement, new Object[] {e.getIdLocal(), e.getTs(), e.getPacote(), e.getPlataforma(),
            e.getFonte(), e.getTipo(), e.getTextos(), e.getBlocos(), e.getEhOferta(), e.getParse(),
            e.getCategoria(), e.getCategoriaSugestao(), e.getLat(), e.getLng(), e.getPrecisaoM(),
            e.getAltitudeM(), e.getVelocidadeMs(), e.getRumoG(), e.getSatelites(), e.getProvedor(),
            e.getImagem(), e.getImagemEnviada(), e.getRevisao(), e.getEnviada(), e.getCorrecaoEnviada(),
            e.getCategoriaEnviada(), e.getDescartadoLocal(), e.getDescarteEnviado(),
            e.getAutorizadoEnvio()});
      }
    };
  }

  static CapturaEntity ler(final Cursor c) {
    return new CapturaEntity(texto(c, "idLocal"), longo(c, "ts"), texto(c, "pacote"),
        texto(c, "plataforma"), texto(c, "fonte"), texto(c, "tipo"), texto(c, "textos"),
        texto(c, "blocos"), logico(c, "ehOferta"), texto(c, "parse"), texto(c, "categoria"),
        texto(c, "categoriaSugestao"), real(c, "lat"), real(c, "lng"), real(c, "precisaoM"),
        real(c, "altitudeM"), real(c, "velocidadeMs"), real(c, "rumoG"), inteiro(c, "satelites"),
        texto(c, "provedor"), texto(c, "imagem"), logico(c, "imagemEnviada"), texto(c, "revisao"),
        logico(c, "enviada"), logico(c, "correcaoEnviada"), logico(c, "categoriaEnviada"),
        logico(c, "descartadoLocal"), logico(c, "descarteEnviado"), logico(c, "autorizadoEnvio"));
  }

  @Override
  public Object inserir(final CapturaEntity c, final Continuation<? super Unit> $completion) {
    return ConsultasRoom.inserir(__db, __insertionAdapterOfCapturaEntity, c, $completion);
  }

  @Override
  public Object obter(final String id, final Continuation<? super CapturaEntity> $completion) {
    return consultar(__db, consulta("SELECT * FROM capturas WHERE idLocal = ?", id),
        CapturaDao_Impl::ler, true, $completion);
  }

  @Override
  public Flow<List<CapturaEntity>> listar() {
    return observar(__db, "capturas", consulta("SELECT * FROM capturas ORDER BY ts DESC"), CapturaDao_Impl::ler);
  }

  @Override
  public Object atualizarCategoria(final String id, final String categoria, final String sugestao,
      final Continuation<? super Unit> $completion) {
    return escrever(__db, "UPDATE capturas SET categoria = ?, categoriaSugestao = ?, categoriaEnviada = 0 WHERE idLocal = ?",
        new Object[] {categoria, sugestao, id}, $completion);
  }

  @Override
  public Object salvarRevisao(final String id, final String revisao, final Continuation<? super Unit> $completion) {
    return escrever(__db, "UPDATE capturas SET revisao = ?, correcaoEnviada = 0 WHERE idLocal = ?",
        new Object[] {revisao, id}, $completion);
  }

  @Override
  public Object autorizarPendentes(final Continuation<? super Unit> $completion) {
    return escrever(__db, "UPDATE capturas SET autorizadoEnvio = 1 WHERE enviada = 0", new Object[0], $completion);
  }

  @Override
  public Object paraEnviar(final boolean todas, final int limite,
      final Continuation<? super List<CapturaEntity>> $completion) {
    return consultar(__db, consulta("SELECT * FROM capturas WHERE enviada = 0 AND (autorizadoEnvio = 1 OR ?) ORDER BY ts ASC LIMIT ?",
        todas, limite), CapturaDao_Impl::ler, false, $completion);
  }

  @Override
  public Object marcarEnviadas(final List<String> ids, final Continuation<? super Unit> $completion) {
    return escrever(__db, comLista("UPDATE capturas SET enviada = 1 WHERE idLocal IN ", ids.size()),
        ids.toArray(), $completion);
  }

  @Override
  public Object revisoesPendentes(final int limite, final Continuation<? super List<CapturaEntity>> $completion) {
    return consultar(__db, consulta("SELECT * FROM capturas WHERE revisao IS NOT NULL AND correcaoEnviada = 0 ORDER BY ts ASC LIMIT ?",
        limite), CapturaDao_Impl::ler, false, $completion);
  }

  @Override
  public Object marcarCorrecoesEnviadas(final List<String> ids, final Continuation<? super Unit> $completion) {
    return escrever(__db, comLista("UPDATE capturas SET correcaoEnviada = 1 WHERE idLocal IN ", ids.size()),
        ids.toArray(), $completion);
  }

  @Override
  public Object categoriasPendentes(final int limite, final Continuation<? super List<CapturaEntity>> $completion) {
    return consultar(__db, consulta("SELECT * FROM capturas WHERE categoriaEnviada = 0 ORDER BY ts ASC LIMIT ?",
        limite), CapturaDao_Impl::ler, false, $completion);
  }

  @Override
  public Object marcarCategoriasEnviadas(final List<String> ids, final Continuation<? super Unit> $completion) {
    return escrever(__db, comLista("UPDATE capturas SET categoriaEnviada = 1 WHERE idLocal IN ", ids.size()),
        ids.toArray(), $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
