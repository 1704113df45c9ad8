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
 * Implementação de {@link OfertaDao} sobre a tabela `ofertas` de CapToolDatabase_Impl. O build não
 * roda o processador de anotações do Room: mudanças em OfertaDao ou OfertaEntity vêm para cá.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfertaDao_Impl implements OfertaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfertaEntity> __insertionAdapterOfOfertaEntity;

  public OfertaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // OR IGNORE: um idLocal repetido é descartado e a primeira linha gravada fica.
    this.__insertionAdapterOfOfertaEntity = new EntityInsertionAdapter<OfertaEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `ofertas` (`idLocal`,`plataforma`,`categoria`,`valorCentavos`,`dinamico`,`distanciaViagemKm`,`tempoViagemMin`,`distanciaEmbarqueKm`,`tempoEmbarqueMin`,`notaPassageiro`,`bairroOrigem`,`bairroDestino`,`reaisPorKm`,`reaisPorHora`,`avaliacao`,`decisao`,`fonte`,`versaoRegras`,`recebidaEm`,`enviada`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final OfertaEntity e) {
        ligar(statement, new Object[] {e.getIdLocal(), e.getPlataforma(), e.getCategoria(),
            e.getValorCentavos(), e.getDinamico(), e.getDistanciaViagemKm(), e.getTempoViagemMin(),
            e.getDistanciaEmbarqueKm(), e.getTempoEmbarqueMin(), e.getNotaPassageiro(),
            e.getBairroOrigem(), e.getBairroDestino(), e.getReaisPorKm(), e.getReaisPorHora(),
            e.getAvaliacao(), e.getDecisao(), e.getFonte(), e.getVersaoRegras(), e.getRecebidaEm(),
            e.getEnviada()});
      }
    };
  }

  static OfertaEntity ler(final Cursor c) {
    return new OfertaEntity(texto(c, "idLocal"), texto(c, "plataforma"), texto(c, "categoria"),
        (int) longo(c, "valorCentavos"), real(c, "dinamico"), real(c, "distanciaViagemKm"),
        real(c, "tempoViagemMin"), real(c, "distanciaEmbarqueKm"), real(c, "tempoEmbarqueMin"),
        real(c, "notaPassageiro"), texto(c, "bairroOrigem"), texto(c, "bairroDestino"),
        real(c, "reaisPorKm"), real(c, "reaisPorHora"), texto(c, "avaliacao"), texto(c, "decisao"),
        texto(c, "fonte"), (int) longo(c, "versaoRegras"), longo(c, "recebidaEm"), logico(c, "enviada"));
  }

  @Override
  public Object inserir(final OfertaEntity o, final Continuation<? super Unit> $completion) {
    return ConsultasRoom.inserir(__db, __insertionAdapterOfOfertaEntity, o, $completion);
  }

  @Override
  public Object pendentes(final int limite, final Continuation<? super List<OfertaEntity>> $completion) {
    return consultar(__db, consulta("SELECT * FROM ofertas WHERE enviada = 0 ORDER BY recebidaEm ASC LIMIT ?",
        limite), OfertaDao_Impl::ler, false, $completion);
  }

  @Override
  public Object marcarEnviadas(final List<String> ids, final Continuation<? super Unit> $completion) {
    return escrever(__db, comLista("UPDATE ofertas SET enviada = 1 WHERE idLocal IN ", ids.size()),
        ids.toArray(), $completion);
  }

  @Override
  public Object limparEnviadas(final long antesDe, final Continuation<? super Unit> $completion) {
    return escrever(__db, "DELETE FROM ofertas WHERE enviada = 1 AND recebidaEm < ?",
        new Object[] {antesDe}, $completion);
  }

  @Override
  public Flow<Integer> contarDesde(final long desde) {
    return contar(__db, "ofertas", consulta("SELECT COUNT(*) FROM ofertas WHERE recebidaEm >= ?", desde));
  }

  @Override
  public Flow<Integer> contarPendentes() {
    return contar(__db, "ofertas", consulta("SELECT COUNT(*) FROM ofertas WHERE enviada = 0"));
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
