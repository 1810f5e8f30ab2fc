package com.privelor.iptv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Grava o canal que está a dar.
 *
 * <p>Quem está a ver pode alimentar este serviço com os mesmos bytes que recebe. Se o alimentador
 * não estiver vivo, a gravação abre uma ligação própria e segue até acabar o tempo, reabrindo-a
 * quando cai.</p>
 *
 * <p>Corre como serviço em primeiro plano. A notificação mostra o progresso e tem botão de
 * Parar.</p>
 *
 * <p>Escreve progressivamente em fluxo contínuo: memória limitada, mesmo em gravações de horas.</p>
 */
public class GravacaoService extends Service {

  public static final String ACCAO_INICIAR = "com.privelor.iptv.GRAVAR_INICIAR";
  public static final String ACCAO_PARAR = "com.privelor.iptv.GRAVAR_PARAR";

  public static final String EXTRA_URL = "grav_url";
  public static final String EXTRA_TITULO = "grav_titulo";
  public static final String EXTRA_CANAL = "grav_canal";
  public static final String EXTRA_MINUTOS = "grav_minutos";
  public static final String EXTRA_DESTINO = "grav_destino"; // "interno" (defeito) | "pasta" | "usb"
  public static final String EXTRA_FICHEIRO = "grav_ficheiro"; // nome base já decidido pela app

  /** SharedPreferences e chaves partilhadas. */
  public static final String PREFS = "vuzo_prefs";

  public static final String CHAVE_PASTA = "gravPastaUri";
  public static final String CHAVE_PASTA_NOME = "gravPastaNome";
  public static final String CHAVE_VOLUME = "grav_volume";

  public static final String CANAL_ID = "vuzo_gravacoes";
  private static final int NOTIF_ID = 77001;

  /** Espaço livre mínimo no destino para começar a gravar. */
  private static final long MINIMO_LIVRE = 300L * 1024 * 1024;

  /** Depois de cada bloco entregue, o alimentador conta como vivo durante este tempo. */
  private static final long ALIMENTADOR_BATIMENTO_MS = 6_000L;
  /**
   * A deadline, not a flag: the feeder counts as alive while the clock is below it. Written by
   * alimentar, alimentadorLargou and gravar.
   */
  private static volatile long alimentadorVivoAte = 0L;

  /** Tamanho máximo de cada parte numa pasta ou pen (limite do FAT32). */
  private static final long TECTO_FAT32 = 4_286_578_688L;

  /** Espera antes de cada nova tentativa de ligação. */
  private static final long[] ESPERA_ENTRE_TENTATIVAS = {2_000, 3_000, 5_000, 8_000, 12_000, 20_000, 30_000};
  /** Tentativas seguidas sem bytes novos antes de desistir. */
  private static final int MAX_VOLTAS_MORTAS = 12;

  // ─── Estado partilhado com o ecrã ─────────────────────────────────────────────────────────
  private static volatile boolean aGravar = false;
  /** O serviço que recebe os blocos do alimentador. */
  private static volatile GravacaoService instancia = null;
  private static volatile String urlActual = "";
  private static volatile String canalActual = "";
  private static volatile String ficheiroActual = "";
  private static volatile String tituloActual = "";
  private static volatile long comecouEm = 0L;
  private static volatile long bytesEscritos = 0L;
  /** Quantas vezes a ligação própria caiu e foi reaberta. */
  private static volatile int quebrasDaGravacao = 0;

  // ─── Estado da escrita corrente, protegido por trancaEscrita ──────────────────────────────
  private final Object trancaEscrita = new Object();
  private TsContinuo.Fluxo fluxo;       // corrige a continuidade entre quebras
  private byte[] pronto;                // saída tratada pelo fluxo
  private Destino destino;
  private String nomeDaGravacao = "";
  private boolean paraPastaActual = false;
  private long naParte = 0L;
  private int parte = 1;
  /**
   * 0 means internal, 1 the SAF folder, 2 USB; it drops to 0 on the USB fallback.
   */
  private int modoDestinoActual = 0;
  private long fimPrevistoActual = 0L;
  private long ultimaVerificacaoDeEspaco = 0L;
  /**
   * Volatile because the recording thread reads it outside the lock.
   */
  private volatile String erroDaEscrita = null;
  private int ultimaFonte = 0;          // 1 = alimentador, 2 = ligação própria

  private volatile boolean cancelado = false;
  /** A pen USB não estava ligada e a gravação foi para o interno. */
  private volatile boolean caiuParaOInterno = false;
  private Handler relogio;
  private Thread trabalho;

  // ─── API de estado ────────────────────────────────────────────────────────────────────────

  public static boolean estaAGravar() { return aGravar; }

  /**
   * Returns empty when not recording, so a stale URL never matches.
   */
  public static String urlDaGravacao() { return aGravar ? urlActual : ""; }

  public static String canalDaGravacao() { return canalActual; }
  public static String ficheiroDaGravacao() { return ficheiroActual; }
  public static String tituloDaGravacao() { return tituloActual; }
  public static long inicioDaGravacao() { return comecouEm; }
  public static long bytesDaGravacao() { return bytesEscritos; }

  /** Quantas vezes a ligação caiu durante a gravação. */
  public static int quebrasDaGravacao() { return quebrasDaGravacao; }

  // ─── alimentador ──────────────────────────────────────────────────────────────────────────

  /** Está a gravar este endereço, com um serviço pronto a receber blocos? */
  public static boolean querAlimentador(String url) {
    try {
      return aGravar && url != null && !url.isEmpty() && url.equals(urlActual)
        && instancia != null;
    } catch (Throwable ignorada) {
      return false;
    }
  }

  /** Entrega um bloco do alimentador, se esta gravação o quiser. */
  public static void alimentar(String url, byte[] dados, int posicao, int comprimento) {
    try {
      if (!querAlimentador(url)) return;
      GravacaoService s = instancia;
      if (s == null) return;
      // Every accepted block renews the heartbeat, which keeps the recording thread from opening
      // its own connection.
      alimentadorVivoAte = System.currentTimeMillis() + ALIMENTADOR_BATIMENTO_MS;
      s.escreverBloco(dados, posicao, comprimento, true);
    } catch (Throwable t) {
      Log.w("VuzoGravacao", "alimentar falhou", t);
    }
  }

  /** Avisa que o alimentador vai começar a enviar este endereço. */
  private static volatile String alimentadorPreparadoPara = "";
  private static volatile long alimentadorPreparadoAte = 0L;

  public static void prepararAlimentador(String url) {
    alimentadorPreparadoPara = url == null ? "" : url;
    alimentadorPreparadoAte = System.currentTimeMillis() + 4_000L;
  }

  /** O alimentador largou o endereço: pouco depois a gravação passa à sua própria ligação. */
  public static void alimentadorLargou(String url) {
    // A null URL matches any recording. The deadline becomes 1.5 s away rather than 0, so with the
    // 300 ms poll the own connection opens about 1.5 to 1.8 s later. Any later alimentar call
    // pushes the deadline out again.
    if (url == null || url.equals(urlActual)) {
      // encolher o prazo em vez de mudar a bandeira
      alimentadorVivoAte = System.currentTimeMillis() + 1_500L;
    }
  }

  private static boolean alimentadorVivo() {
    return System.currentTimeMillis() < alimentadorVivoAte;
  }

  private boolean escreverBloco(byte[] dados, int posicao, int comprimento, boolean doAlimentador) {
    try {
      synchronized (trancaEscrita) {
        if (destino == null || fluxo == null || cancelado) return false;
        // Past the end time, both the feeder and the own connection are refused, so the file stops
        // at the requested length whichever source is writing.
        if (System.currentTimeMillis() >= fimPrevistoActual) return false;

        // A origem dos bytes mudou: marca uma quebra na continuidade.
        int fonte = doAlimentador ? 1 : 2;
        // A change of source between blocks is a discontinuity. The first block ever, with
        // ultimaFonte at 0, never triggers one.
        if (ultimaFonte != 0 && ultimaFonte != fonte) fluxo.quebra();
        ultimaFonte = fonte;

        int quantos = fluxo.tratar(dados, posicao, comprimento, pronto);
        if (quantos == 0) return true; // ainda nada pronto a escrever

        // Only pasta or USB recordings are split; the internal file never is. The check runs
        // before the write, so a part never passes the ceiling. With naParte at ceiling minus 1000
        // and 4000 bytes ready, all 4000 go to the new part.
        if (paraPastaActual && naParte + quantos > TECTO_FAT32) {
          // parte cheia: fecha esta e abre a seguinte
          destino.fecharSaida();
          parte++;
          final Destino novo = modoDestinoActual == 2
            ? abrirNoUsb(nomeDaGravacao, parte)
            : abrirNaPasta(nomeDaGravacao, parte);
          // The old part is already closed. The error stops the recording thread at its next
          // check.
          if (novo == null) { erroDaEscrita = "sem espaco"; return false; }
          destino.herdar(novo);
          naParte = 0;
        }
        destino.out.write(pronto, 0, quantos);
        bytesEscritos += quantos;
        naParte += quantos;

        // Vigilância de espaço, de 30 em 30 s.
        long agora = System.currentTimeMillis();
        // Checks free space at most every 30 s. It stops below 100 MiB, lower than the 300 MiB
        // needed to start. Unknown space reads as Long.MAX_VALUE and never stops a recording.
        if (agora - ultimaVerificacaoDeEspaco > 30_000L) {
          ultimaVerificacaoDeEspaco = agora;
          if (espacoLivre(destino) < 100L * 1024 * 1024) { erroDaEscrita = "sem espaco"; return false; }
        }
        return true;
      }
    } catch (Throwable e) {
      Log.w("VuzoGravacao", "escrever falhou", e);
      erroDaEscrita = "disco";
      return false;
    }
  }

  // ─── ciclo de vida ────────────────────────────────────────────────────────────────────────

  @Override
  public int onStartCommand(Intent intent, int flags, int idInicio) {
    String acao = intent == null ? null : intent.getAction();
    // Stop is handled before the aGravar test, so it works while recording. A second start while
    // recording is ignored, extras and all.
    if (ACCAO_PARAR.equals(acao)) { parar(); return START_NOT_STICKY; }
    if (aGravar) return START_NOT_STICKY; // já a gravar — não empilhar

    if (intent == null) { stopSelf(); return START_NOT_STICKY; }

    final String url = valor(intent.getStringExtra(EXTRA_URL));
    final String titulo = valor(intent.getStringExtra(EXTRA_TITULO));
    final String canal = valor(intent.getStringExtra(EXTRA_CANAL));
    // At least 1 minute; 120 when the extra is missing.
    final int minutos = Math.max(1, intent.getIntExtra(EXTRA_MINUTOS, 120));
    final String destinoPedido = valor(intent.getStringExtra(EXTRA_DESTINO));
    // Any value other than "pasta" or "usb" records to internal storage.
    final int modoDestino = "pasta".equals(destinoPedido) ? 1 : ("usb".equals(destinoPedido) ? 2 : 0);
    final String ficheiroPedido = valor(intent.getStringExtra(EXTRA_FICHEIRO));
    if (url.isEmpty()) { stopSelf(); return START_NOT_STICKY; }

    // Nome base fixo desde o início.
    final String base = ficheiroPedido.isEmpty() ? nomeDeFicheiro(canal, titulo) : ficheiroPedido;

    aGravar = true;
    cancelado = false;
    comecouEm = System.currentTimeMillis();
    bytesEscritos = 0;
    tituloActual = titulo.isEmpty() ? canal : titulo;
    canalActual = canal;
    ficheiroActual = base;

    criarCanal();
    arrancarEmPrimeiroPlano(notificacao(tituloActual, "0:00", 0));
    if (!aGravar) return START_NOT_STICKY; // o primeiro plano falhou e o serviço já parou

    trabalho = new Thread(() -> gravar(url, base, tituloActual, canal, minutos, modoDestino),
      "vuzo-gravacao");
    trabalho.start();

    // Relógio da notificação — só trabalha enquanto há gravação.
    relogio = new Handler(Looper.getMainLooper());
    // Refreshes every 5 s while recording. It stops posting itself once aGravar is false, and
    // terminar also removes it.
    relogio.postDelayed(new Runnable() {
      @Override public void run() {
        if (!aGravar) return;
        try {
          NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
          if (nm != null) nm.notify(NOTIF_ID, notificacao(tituloActual, decorrido(), bytesEscritos));
        } catch (Throwable ignorar) {}
        if (relogio != null) relogio.postDelayed(this, 5_000);
      }
    }, 5_000);

    return START_NOT_STICKY;
  }

  /**
   * Thread de gravação: escreve no destino o que chega do alimentador ou de uma ligação própria,
   * até acabar o tempo, ser cancelada ou falhar.
   */
  private void gravar(String urlOriginal, String base, String titulo, String canal,
                      int minutos, int modoDestino) {
    final boolean dePasta = modoDestino != 0;
    // Counts from comecouEm, set in onStartCommand, so time spent opening the destination is part
    // of the duration. For 120 minutes the end is comecouEm plus 7,200,000 ms.
    final long acaba = comecouEm + minutos * 60_000L;
    quebrasDaGravacao = 0;
    caiuParaOInterno = false;
    String erro = null;

    // Reset under the lock with fluxo null. Until the destination is opened, escreverBloco returns
    // false and feeder blocks are dropped.
    synchronized (trancaEscrita) {
      destino = null; naParte = 0; parte = 1; ultimaFonte = 0; erroDaEscrita = null;
      nomeDaGravacao = base; paraPastaActual = dePasta; modoDestinoActual = modoDestino;
      fimPrevistoActual = acaba; ultimaVerificacaoDeEspaco = System.currentTimeMillis();
      fluxo = null;
      pronto = null;
    }
    // Published only after the reset. Before this, querAlimentador is false and the feeder
    // delivers nothing.
    instancia = this;
    urlActual = valor(urlOriginal);
    // Se o alimentador já se anunciou para este endereço, conta como vivo até ao prazo dele.
    alimentadorVivoAte = urlActual.equals(alimentadorPreparadoPara)
      && System.currentTimeMillis() < alimentadorPreparadoAte
      ? alimentadorPreparadoAte
      : System.currentTimeMillis() + 1_500L;
    // The feeder's announcement is used at most once, here at start.
    alimentadorPreparadoPara = "";

    try {
      if (!serveParaGravar(urlOriginal)) {
        erro = "proxy";
        return;
      }

      // Onde guardar: pasta SAF / pen USB / interno.
      Destino d;
      // With no USB drive, the recording falls back to internal storage. It is then no longer
      // split, and the final message says so.
      if (modoDestino == 2) {
        d = abrirNoUsb(base, 1);
        if (d == null) {
          Log.w("VuzoGravacao", "pen ausente — vai para o interno");
          d = abrirNoInterno(base, 1);
          synchronized (trancaEscrita) { paraPastaActual = false; modoDestinoActual = 0; }
          caiuParaOInterno = true;
        }
      } else {
        d = dePasta ? abrirNaPasta(base, 1) : abrirNoInterno(base, 1);
      }
      if (d == null) { erro = "sem pasta"; return; }
      // Needs 300 MiB free to start. The empty part just created is closed and deleted so nothing
      // is left behind.
      if (espacoLivre(d) < MINIMO_LIVRE) {
        // não deixar o ficheiro vazio aberto nem para trás
        d.fecharSaida();
        d.apagarTudo(this);
        erro = "sem espaco";
        return;
      }

      byte[] buf = new byte[64 * 1024];
      synchronized (trancaEscrita) {
        fluxo = new TsContinuo.Fluxo();
        pronto = new byte[buf.length + TsContinuo.PACOTE];
        destino = d;
      }

      // Decides whether an HTTP refusal is final; it is cleared after the first turn.
      boolean primeiraVolta = true;
      int falhasSeguidas = 0;      // voltas seguidas sem um byte novo
      while (true) {
        // Enquanto o alimentador estiver vivo, a gravação vive dele e não abre ligação própria.
        long bytesAntes = 0L;
        boolean ligar = false;
        // Polls every 300 ms while the feeder is alive. Leaving without ligar (cancelled, time up,
        // write error or wait cut short) ends the outer loop.
        do {
          if (cancelado || System.currentTimeMillis() >= acaba) break;
          if (erroDaEscrita != null) { erro = erroDaEscrita; break; }
          if (!alimentadorVivo()) {
            // Snapshot used after the turn to decide whether it produced anything; any growth,
            // from either source, resets the dead-turn count.
            bytesAntes = bytesEscritos;
            synchronized (trancaEscrita) {
              // Every reconnection except the first marks a break, since a new connection does not
              // continue the previous byte stream.
              if (!primeiraVolta) fluxo.quebra();
            }
            ligar = true;
            break;
          }
        } while (esperar(300L, acaba));
        if (!ligar) break;

        InputStream in = null;
        HttpURLConnection conn = null;
        boolean alimentadorVoltou = false;
        try {
          conn = (HttpURLConnection) new URL(urlOriginal).openConnection();
          conn.setConnectTimeout(15_000);
          conn.setReadTimeout(30_000);
          conn.setRequestProperty("User-Agent", "AuraIPTV/1.0");

          final int code = conn.getResponseCode();
          // A non-2xx reply ends the recording only on the first connection. Later it is thrown,
          // caught and counted as a dead turn with backoff.
          if (code / 100 != 2) {
            // só a primeira recusa é definitiva; nas reaberturas tenta outra vez
            if (!primeiraVolta) throw new IOException("HTTP " + code);
            erro = "HTTP " + code; break;
          }
          final String tipo = String.valueOf(conn.getContentType()).toLowerCase(Locale.US);
          // HLS playlists are refused; only a continuous stream is written. A missing Content-Type
          // becomes "null", which matches neither test.
          if (tipo.contains("mpegurl") || tipo.contains("m3u")) {
            erro = "hls"; break;
          }
          in = conn.getInputStream();

          int lidos;
          while (!cancelado && (lidos = in.read(buf)) > 0) {
            if (!escreverBloco(buf, 0, lidos, false)) {
              if (erroDaEscrita != null) erro = erroDaEscrita; // disco acabou
              break;
            }
            // cortar exactamente na hora pedida
            if (System.currentTimeMillis() >= acaba) break;
            // o alimentador apareceu a meio da ligação: fechar a nossa e voltar a ele
            if (alimentadorVivo()) { alimentadorVoltou = true; break; }
          }

          synchronized (trancaEscrita) { if (destino != null) destino.flush(); }
        } catch (Throwable e) {
          Log.w("VuzoGravacao", "ligacao da gravacao caiu", e);
        } finally {
          if (in != null) try { in.close(); } catch (Throwable ig) {}
          if (conn != null) try { conn.disconnect(); } catch (Throwable ig) {}
        }

        // Skips the break counter and the backoff; the next turn waits on the feeder again.
        if (alimentadorVoltou) { primeiraVolta = false; continue; }

        // Reabre só se houver tempo por cumprir e a gravação não foi cancelada nem falhou.
        if (cancelado || erro != null || System.currentTimeMillis() >= acaba) break;
        quebrasDaGravacao++;
        // Cada volta com bytes novos zera a conta.
        if (bytesEscritos > bytesAntes) falhasSeguidas = 0;
        else falhasSeguidas++;
        // Gives up after more than 12 turns in a row with no new bytes. The wait after dead turn k
        // is 3, 5, 8, 12 and 20 s, then 30 s from turn 6 on. So turns 1 to 12 wait 258 s in total,
        // plus connection timeouts, before the 13th dead turn ends with "ligacao".
        if (falhasSeguidas > MAX_VOLTAS_MORTAS) {
          erro = "ligacao";
          break;
        }
        if (!esperar(ESPERA_ENTRE_TENTATIVAS[Math.min(falhasSeguidas, ESPERA_ENTRE_TENTATIVAS.length - 1)], acaba)) break;
        primeiraVolta = false;
      }

      synchronized (trancaEscrita) {
        if (fluxo != null) {
          Log.i("VuzoGravacao", "emendas de relogio corrigidas=" + fluxo.emendas()
            + " bytes desalinhados deitados fora=" + fluxo.lixo());
        }
        if (destino != null) destino.flush();
      }
    } catch (Throwable e) {
      // Keeps a more specific error set earlier.
      erro = (erro == null) ? "ligacao" : erro;
      Log.w("VuzoGravacao", "gravacao interrompida", e);
    } finally {
      // Cleared before the destination is closed, so querAlimentador stops accepting blocks first.
      // A zero deadline means the feeder counts as dead.
      instancia = null;
      urlActual = "";
      alimentadorVivoAte = 0L;

      Destino d;
      // Takes the destination and nulls it under the lock. A block from the feeder arriving at the
      // same moment then sees null and returns false, instead of writing to a closed stream.
      synchronized (trancaEscrita) { d = destino; destino = null; }
      if (d != null) d.fecharSaida();

      final long total = bytesEscritos;
      final int quebras = quebrasDaGravacao;

      // Under 64 KiB, every part is deleted and no ficha is written. This applies after errors as
      // well as on success.
      if (d != null && total < 64 * 1024) {
        // gravação inútil: não deixar ficheiros quase vazios
        d.apagarTudo(this);
      } else if (d != null) {
        escreverFicha(d, titulo, canal, comecouEm, System.currentTimeMillis(), total);
      }

      final String motivo = erro;
      // terminar runs on the main thread and is what clears aGravar. Until then a new start is
      // still refused.
      new Handler(Looper.getMainLooper()).post(() -> terminar(motivo, titulo, total, quebras));
    }
  }

  /**
   * Dorme o backoff em fatias curtas, para o "parar" ser imediato.
   * @return false se cancelado ou se acabou o tempo, true se pode tentar outra vez.
   */
  private boolean esperar(long ms, long acaba) {
    // Returns false on cancel, end time or interrupt. With ms at 0 the loop is skipped and only
    // the cancel flag counts.
    final long fim = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < fim) {
      if (cancelado) return false;
      if (System.currentTimeMillis() >= acaba) return false;
      try { Thread.sleep(200); } catch (InterruptedException ie) { return false; }
    }
    return !cancelado;
  }

  /** O endereço serve para gravar? Endereços em onrender.com não servem. */
  public static boolean serveParaGravar(String url) {
    if (url == null || url.isEmpty()) return false;
    try {
      String host = Uri.parse(url).getHost();
      if (host == null) return false;
      String h = host.toLowerCase(Locale.US);
      return !h.equals("onrender.com") && !h.endsWith(".onrender.com");
    } catch (Throwable ignorar) {
      return false;
    }
  }

  private void terminar(String erro, String titulo, long bytes, int quebras) {
    // aGravar is cleared here, not in the recording thread, so the notification clock and new
    // starts depend on this post.
    aGravar = false;
    if (relogio != null) { relogio.removeCallbacksAndMessages(null); relogio = null; }

    String msg;
    if ("sem espaco".equals(erro)) msg = "Não há espaço suficiente.";
    else if ("hls".equals(erro))
      msg = "Este canal é servido em HLS e ainda não dá para gravar.";
    else if ("proxy".equals(erro))
      msg = "Endereço inválido para gravação.";
    else if ("sem pasta".equals(erro)) msg = "Não foi possível escrever na pasta escolhida.";
    else if ("ligacao".equals(erro))
      msg = "A ligação caiu e não voltou. Ficou gravado " + tamanho(bytes) + ".";
    else if (erro != null) msg = "Não foi possível gravar (" + erro + ").";
    else msg = "Gravado — " + tamanho(bytes) + ".";
    // The break count is added only on success. The single-connection hint appears at 5 or more
    // breaks even after an error.
    if (erro == null && quebras > 0) msg += quebras == 1 ? "  (1 quebra de ligação)"
      : "  (" + quebras + " quebras de ligação)";
    if (quebras >= 5) msg += "  A tua linha pode só permitir uma ligação — sai do leitor enquanto gravas.";
    if (erro == null && caiuParaOInterno) msg += "  A pen USB não estava ligada — ficou guardado no aparelho.";

    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        Notification.Builder b = construtor();
        b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(titulo).setContentText(msg).setOngoing(false)
          .setAutoCancel(true).setContentIntent(tocarParaAbrir());
        // A separate id, so the result notification survives when stopForeground removes the
        // ongoing one.
        nm.notify(NOTIF_ID + 1, b.build());
      }
    } catch (Throwable ignorar) {}
    pararEmPrimeiroPlano();
    stopSelf();
  }

  private void parar() {
    // Only sets the flag. The thread notices within one 200 or 300 ms slice, or when the current
    // read returns, which can take up to the 30 s read timeout.
    cancelado = true; // a thread sai do laço onde estiver e fecha o destino
  }

  @Override
  public void onDestroy() {
    cancelado = true;
    aGravar = false;
    if (relogio != null) { relogio.removeCallbacksAndMessages(null); relogio = null; }
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  // ─── notificação ──────────────────────────────────────────────────────────────────────────

  private void criarCanal() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      NotificationChannel ch = new NotificationChannel(CANAL_ID, "Vuzo — gravações",
        NotificationManager.IMPORTANCE_LOW); // silencioso: sem som/vibração a interromper
      ch.setDescription("Gravação de TV em directo a decorrer");
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    } catch (Throwable ignorar) {}
  }

  private Notification.Builder construtor() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CANAL_ID)
      : new Notification.Builder(this);
  }

  private PendingIntent tocarParaAbrir() {
    Intent abrir = new Intent(this, MainActivity.class);
    abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request codes 0 and 1 keep the open and stop PendingIntents from replacing each other.
    return PendingIntent.getActivity(this, 0, abrir, bandeiras());
  }

  private Notification notificacao(String titulo, String quandoCorre, long bytes) {
    PendingIntent pararPI = PendingIntent.getService(this, 1,
      new Intent(this, GravacaoService.class).setAction(ACCAO_PARAR), bandeiras());

    Notification.Builder b = construtor();
    b.setSmallIcon(R.mipmap.ic_launcher);
    b.setContentTitle("A gravar — " + titulo)
      .setContentText(quandoCorre + (bytes > 0 ? "  ·  " + tamanho(bytes) : ""))
      .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(tocarParaAbrir());
    b.setVisibility(Notification.VISIBILITY_PUBLIC);
    try {
      b.addAction(new Notification.Action.Builder(
        Icon.createWithResource(this, R.mipmap.ic_launcher), "Parar", pararPI).build());
    } catch (Throwable ignorar) {}
    return b.build();
  }

  private void arrancarEmPrimeiroPlano(Notification notificacao) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Android 10 the service type is passed explicitly, and it must match the type
        // declared for the service.
        startForeground(NOTIF_ID, notificacao, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NOTIF_ID, notificacao);
      }
    } catch (Throwable e) {
      Log.w("VuzoGravacao", "startForeground falhou", e);
      aGravar = false;
      stopSelf();
    }
  }

  private void pararEmPrimeiroPlano() {
    try {
      stopForeground(STOP_FOREGROUND_REMOVE);
    } catch (Throwable ignorar) {}
  }

  // ─── destino de escrita (interno / USB / pasta SAF) ───────────────────────────────────────

  /** Destino da escrita: ficheiro (interno ou USB) ou documento SAF, com todas as partes abertas. */
  private static final class Destino {
    File ficheiro;          // alvo em ficheiro (interno ou USB)
    Uri documento;          // alvo SAF (createDocument)
    Uri pastaSaf;           // a pasta SAF pai (para abrir a parte seguinte ao lado da primeira)
    OutputStream out;
    final List<Uri> docs = new ArrayList<>();
    final List<File> ficheiros = new ArrayList<>();

    /** Passa a escrever na parte nova e junta-a à lista das partes. */
    void herdar(Destino novo) {
      // Earlier parts stay in the lists, so apagarTudo and the ficha's part count cover every
      // part.
      out = novo.out; ficheiro = novo.ficheiro; documento = novo.documento; pastaSaf = novo.pastaSaf;
      if (novo.documento != null) docs.add(novo.documento);
      if (novo.ficheiro != null) ficheiros.add(novo.ficheiro);
    }

    void flush() { try { if (out != null) out.flush(); } catch (Exception ignorar) {} }

    /** Fecha a saída actual (a ficha só se escreve quando a gravação acaba). */
    void fecharSaida() { try { if (out != null) { out.flush(); out.close(); } } catch (Exception ignorar) {} out = null; }

    void apagarTudo(Context c) {
      for (File f : ficheiros) { try { f.delete(); } catch (Throwable ignore) {} }
      for (Uri u : docs) { try { DocumentsContract.deleteDocument(c.getContentResolver(), u); } catch (Throwable ignore) {} }
    }
  }

  /** Abre a parte N no interno, ou null se falhar. */
  private Destino abrirNoInterno(String base, int n) {
    try {
      File dir = pastaDasGravacoes(this);
      if (dir == null) return null;
      // FileOutputStream truncates an existing file of the same name.
      File f = new File(dir, nomeDaParte(base, n) + ".ts");
      Destino d = new Destino();
      d.ficheiro = f;
      d.out = new FileOutputStream(f);
      d.ficheiros.add(f);
      return d;
    } catch (Throwable e) {
      Log.w("VuzoGravacao", "abrir interno falhou", e);
      return null;
    }
  }

  /** Abre a parte N dentro da pasta SAF escolhida (ou null). */
  private Destino abrirNaPasta(String base, int n) {
    try {
      Uri pasta = pastaEscolhida(this);
      if (pasta == null) return null;
      Uri pai = DocumentsContract.buildDocumentUriUsingTree(pasta,
        DocumentsContract.getTreeDocumentId(pasta));
      Uri doc = DocumentsContract.createDocument(getContentResolver(), pai,
        "video/mp2t", nomeDaParte(base, n) + ".ts");
      if (doc == null) return null;
      Destino d = new Destino();
      d.documento = doc;
      d.pastaSaf = pasta;
      d.out = getContentResolver().openOutputStream(doc);
      if (d.out == null) return null;
      d.docs.add(doc);
      return d;
    } catch (Throwable e) {
      Log.w("VuzoGravacao", "abrir na pasta falhou", e);
      return null;
    }
  }

  // ─── volumes ──────────────────────────────────────────────────────────────────────────────

  /** Volumes onde a app pode gravar (o primeiro é o interno). */
  public static List<File> volumesDeGravacao(Context c) {
    List<File> usb = new ArrayList<>();
    try {
      File[] ds = c.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
      if (ds == null) return usb;
      for (File d : ds) if (d != null) usb.add(d);
    } catch (Throwable ignorar) {}
    return usb;
  }

  /** A pasta "gravacoes" dentro do volume, ou null se não existir nem der para escrever. */
  public static File pastaDoVolume(File volume) {
    if (volume == null) return null;
    try {
      File p = new File(volume, "gravacoes");
      if (!p.exists() && !p.mkdirs() && !p.exists()) return null;
      return p.canWrite() ? p : null;
    } catch (Throwable t) { return null; }
  }

  /**
   * A pasta das gravações na pen: a do volume escolhido pelo utilizador, ou, se nenhum foi
   * escolhido, a primeira pasta de um volume externo onde dê para escrever.
   */
  public static File pastaNoUsb(Context c) {
    try {
      List<File> u = volumesDeGravacao(c);
      // Entry 0 is primary storage; fewer than two entries means no removable volume.
      if (u.size() < 2) return null;        // sem pen
      String escolhida = "";
      try {
        escolhida = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE_VOLUME, "");
      } catch (Throwable ignorar) {}
      File alvo = null;
      // With no saved volume, the first writable removable one is used. A saved volume that is not
      // mounted gives null, which sends the recording to internal storage.
      if (escolhida == null || escolhida.isEmpty()) {
        for (int i = 1; i < u.size(); i++) {     // todos menos o #0
          File p = pastaDoVolume(u.get(i));
          if (p != null) { alvo = p; break; }
        }
        return alvo;
      }
      for (int i = 1; i < u.size(); i++) {
        if (escolhida.equals(u.get(i).getAbsolutePath())) return pastaDoVolume(u.get(i));
      }
      return null;                              // o volume escolhido não está ligado
    } catch (Throwable t) { return null; }
  }

  /** Abre a parte N na pasta da pen. Null = indisponível. */
  private Destino abrirNoUsb(String base, int n) {
    try {
      File dir = pastaNoUsb(this);
      if (dir == null) return null;
      File f = new File(dir, nomeDaParte(base, n) + ".ts");
      Destino d = new Destino();
      d.ficheiro = f;
      d.out = new FileOutputStream(f);
      d.ficheiros.add(f);
      return d;
    } catch (Throwable e) {
      Log.w("VuzoGravacao", "abrir no usb falhou", e);
      return null;
    }
  }

  /** Parte 1 não tem sufixo: assim o ficheiro de uma gravação curta é "aula.ts" limpo. */
  private static String nomeDaParte(String base, int n) {
    // Part 1 keeps the plain base name; part 2 becomes "base parte2".
    return n <= 1 ? base : base + " parte" + n;
  }

  /** Espaço livre no volume do destino (Long.MAX_VALUE se indeterminável). */
  private long espacoLivre(Destino d) {
    try {
      if (d.ficheiro != null) return d.ficheiro.getUsableSpace();
      if (d.documento != null) {
        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(d.documento, "r");
        if (pfd == null) return Long.MAX_VALUE;
        try {
          StructStatVfs st = Os.fstatvfs(pfd.getFileDescriptor());
          // Blocks available to the app times block size. For example, 25,600 blocks of 4096 bytes
          // is 100 MiB.
          return st.f_bavail * st.f_bsize;
        } finally { try { pfd.close(); } catch (Exception ignorar) {} }
      }
    } catch (Throwable ignorar) {}
    return Long.MAX_VALUE;
  }

  /** Pasta SAF escolhida pelo utilizador (com permissão de escrita ainda válida), ou null. */
  public static Uri pastaEscolhida(Context c) {
    try {
      SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String uri = p.getString(CHAVE_PASTA, "");
      if (uri == null || uri.isEmpty()) return null;
      Uri u = Uri.parse(uri);
      for (UriPermission up : c.getContentResolver().getPersistedUriPermissions()) {
        // Only a persisted grant with write access counts. Otherwise the result is null and the
        // recording fails with "sem pasta".
        if (up.getUri().equals(u) && up.isWritePermission()) return u;
      }
      return null;
    } catch (Throwable ignorar) { return null; }
  }

  /**
   * Ficha que acompanha o vídeo: título, canal, início e fim (ms), número de partes e bytes.
   *
   * <ul>
   *   <li>Ficheiro → &lt;primeira parte&gt;.json na mesma pasta.</li>
   *   <li>Pasta SAF → &lt;primeiro documento&gt;.json na mesma pasta.</li>
   * </ul>
   */
  private void escreverFicha(Destino d, String titulo, String canal, long desde, long ate, long bytes) {
    String json = "{"
      + "\"titulo\":" + jsonStr(titulo) + ","
      + "\"canal\":" + jsonStr(canal) + ","
      + "\"inicio\":" + desde + ","
      + "\"fim\":" + ate + ","
      + "\"partes\":" + Math.max(1, d.docs.size() + d.ficheiros.size()) + ","
      + "\"bytes\":" + bytes
      + "}";
    byte[] dados = json.getBytes(StandardCharsets.UTF_8);
    OutputStream out = null;
    try {
      if (d.ficheiro != null) {
        // junto do primeiro ficheiro, com o mesmo nome (a parte 1 não tem sufixo)
        File primeiro = d.ficheiros.isEmpty() ? d.ficheiro : d.ficheiros.get(0);
        File f = new File(primeiro.getParentFile(), primeiro.getName().replace(".ts", ".json"));
        try { out = new FileOutputStream(f); } catch (Throwable ignorar) {}
      } else if (d.pastaSaf != null) {
        // ficha ao lado do primeiro ficheiro de vídeo, com o mesmo nome base
        String primeiroDoc = nomeDoDocumento(this, d.docs.isEmpty() ? d.documento : d.docs.get(0));
        if (primeiroDoc == null) return;
        Uri pai = DocumentsContract.buildDocumentUriUsingTree(d.pastaSaf,
          DocumentsContract.getTreeDocumentId(d.pastaSaf));
        Uri fj = DocumentsContract.createDocument(getContentResolver(), pai,
          "application/json", primeiroDoc.replace(".ts", "") + ".json");
        if (fj != null) out = getContentResolver().openOutputStream(fj);
      }
      // Any failure writing the ficha is ignored; the video is kept.
      if (out != null) out.write(dados);
    } catch (Throwable ignorar) {
    } finally { if (out != null) try { out.close(); } catch (Exception ig) {} }
  }

  /** Nome de um Documento SAF pelo Uri (query de DISPLAY_NAME). null se indisponível. */
  public static String nomeDoDocumento(Context c, Uri doc) {
    Cursor cur = null;
    try {
      cur = c.getContentResolver().query(doc, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
      if (cur != null && cur.moveToFirst()) return cur.getString(0);
    } catch (Throwable ignorar) {
    } finally { if (cur != null) try { cur.close(); } catch (Throwable ig) {} }
    return null;
  }

  // ─── nomes, formatação, utilitários ───────────────────────────────────────────────────────

  /** Pasta das gravações no interno (Movies/gravacoes da app, ou files/gravacoes), ou null. */
  public static File pastaDasGravacoes(Context c) {
    try {
      File base = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
      if (base == null) base = c.getFilesDir();
      File dir = new File(base, "gravacoes");
      if (!dir.exists() && !dir.mkdirs() && !dir.exists()) return null;
      return dir;
    } catch (Throwable e) { return null; }
  }

  /**
   * Nome base para o ficheiro: a data (yyyy-MM-dd HH-mm) seguida de "&lt;canal&gt; - &lt;título&gt;"
   * sem caracteres inválidos, cortado a 80 caracteres.
   */
  public static String nomeDeFicheiro(String canal, String titulo) {
    // Characters that are invalid in file names become spaces, runs of whitespace collapse to one,
    // and the text is cut to 80 then trimmed.
    String prefixo = ((canal == null ? "" : canal) + " - " + (titulo == null ? "" : titulo))
      .replaceAll("[\\\\/:*?\"<>|]", " ").replaceAll("\\s+", " ").trim();
    if (prefixo.length() > 80) prefixo = prefixo.substring(0, 80).trim();
    if (prefixo.isEmpty()) prefixo = "gravacao";
    // Device local time at minute resolution, with hyphens in the time because colons are not
    // allowed in the name.
    String data = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US).format(new Date());
    return data + " " + prefixo;
  }

  private String decorrido() {
    // For example, 3725 s shows "1:02:05" and 65 s shows "1:05".
    long s = Math.max(0, (System.currentTimeMillis() - comecouEm) / 1000);
    long h = s / 3600, m = (s % 3600) / 60, seg = s % 60;
    return h > 0 ? h + ":" + dois(m) + ":" + dois(seg) : m + ":" + dois(seg);
  }

  private static String dois(long n) { return n < 10 ? "0" + n : String.valueOf(n); }

  /** Tamanho legível: "1.5 GB" ou "300 MB". */
  public static String tamanho(long bytes) {
    // From 1 GiB up, one decimal: 1,610,612,736 bytes gives "1.5 GB". Below that, whole MiB:
    // 314,572,800 gives "300 MB", and under 512 KiB shows "0 MB".
    if (bytes >= 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    return String.format(Locale.US, "%.0f MB", bytes / (1024.0 * 1024));
  }

  private static String valor(String s) { return s == null ? "" : s; }

  /** Texto JSON seguro (escapa aspas e barras, troca caracteres de controlo por espaços). */
  public static String jsonStr(String s) {
    // Null gives an empty JSON string. Control characters become spaces, so the output never holds
    // a raw control character; other characters pass through and are UTF-8 encoded by the caller.
    if (s == null) return "\"\"";
    StringBuilder sb = new StringBuilder(s.length() + 8);
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c == '\n' || c == '\r' || c == '\t') sb.append(' ');
      else if (c < 0x20) sb.append(' ');
      else sb.append(c);
    }
    sb.append('"');
    return sb.toString();
  }

  private int bandeiras() {
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }
}
