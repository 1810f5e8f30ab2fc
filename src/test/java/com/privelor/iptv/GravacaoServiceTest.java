/*
 * Tests the scheduled-recording service end to end under Robolectric. A loopback HTTP thread
 * serves a live MPEG-TS stream, and a GravacaoReceiver broadcast starts GravacaoService. The tests
 * then poll the service's static status methods while both real time and Robolectric time advance.
 * Each test either stops the recording with the Stop action on the foreground notification or
 * waits for the service to end by itself, then checks the result notification text and the .ts and
 * .json files written. A minimal DocumentsProvider over a temporary folder plays a user-picked SAF
 * folder, and a ContextWrapper supplies fake external volumes.
 */
package com.privelor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GravacaoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private Emissor emissor;
    /**
     * Replaced by each call to arrancar, so a test that starts several recordings destroys the
     * previous service itself before starting the next.
     */
    private ServiceController<GravacaoService> servico;

    /** Um canal em directo em 127.0.0.1: pacotes MPEG-TS em video/mp2t até a ligação fechar. */
    static final class Emissor extends Thread {
        final ServerSocket ss;
        /**
         * Numbered from 1 in accept order; only connection 1 can drop early and starts from the
         * high timestamp.
         */
        final AtomicInteger ligacoes = new AtomicInteger();
        /**
         * Any value other than 200 sends the headers only and closes, because the packet loop
         * checks it before each round.
         */
        volatile int codigo = 200;
        volatile String tipo = "video/mp2t";
        /** Bytes que a primeira ligação manda antes de cair (a seguinte recomeça os carimbos no início). */
        volatile long cairDepois = Long.MAX_VALUE;

        /**
         * Starts listening at once as a daemon thread, so a test that never closes it does not
         * keep the JVM alive.
         */
        Emissor() throws Exception {
            ss = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            setDaemon(true);
            start();
        }

        String url() { return "http://127.0.0.1:" + ss.getLocalPort() + "/canal"; }

        /**
         * Serves each connection on its own thread so a slow reader does not block new
         * connections; any exception, including the one from closing the socket, ends the loop
         * quietly.
         */
        @Override public void run() {
            try {
                while (true) {
                    Socket s = ss.accept();
                    int n = ligacoes.incrementAndGet();
                    new Thread(() -> servir(s, n)).start();
                }
            } catch (Exception fim) { }
        }

        private void servir(Socket s, int n) {
            try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                // Keeps the last four bytes read in an int and stops when they are CR LF CR LF,
                // the end of the HTTP request headers; the request itself is otherwise ignored.
                for (int fim = 0; fim != 0x0d0a0d0a; ) fim = fim << 8 | in.read();
                out.write(("HTTP/1.1 " + codigo + " X\r\nContent-Type: " + tipo + "\r\nConnection: close\r\n\r\n").getBytes());
                // At the 90 kHz clock, 9,000,000 is 100 s and 90,000 is 1 s. A reconnect therefore
                // sends timestamps far behind those already written, which pacotesEmFrente later
                // checks the service keeps moving forward.
                long t = n == 1 ? 9_000_000 : 90_000;
                // Each round writes 32 packets, 6,016 bytes, then sleeps 5 ms. The limit is
                // checked per round, so with cairDepois = 100,000 connection 1 sends 17 rounds
                // (102,272 bytes) and then closes.
                for (long enviados = 0; codigo == 200 && (n > 1 || enviados < cairDepois); enviados += 32 * 188) {
                    // PID 0x100 and continuity counter 0 on every packet; each timestamp is 3,000
                    // ticks after the previous one.
                    for (int i = 0; i < 32; i++, t += 3000) out.write(TsContinuoTest.pacote(0x100, 0, t));
                    Thread.sleep(5);
                }
            } catch (Exception fim) { }
        }
    }

    /** Uma pasta SAF mínima sobre uma pasta do disco. */
    public static class Pasta extends DocumentsProvider {
        /**
         * Static because Robolectric creates the provider instance; a test must set it before
         * building the provider.
         */
        static File dir;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] p) { return null; }
        @Override public Cursor queryChildDocuments(String id, String[] p, String o) { return null; }
        /**
         * Returns one row whose display name is the document id itself.
         */
        @Override public Cursor queryDocument(String id, String[] p) {
            MatrixCursor c = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME});
            c.addRow(new Object[]{id});
            return c;
        }
        /**
         * The new document's id is just the requested name, so a created file lands directly in
         * dir under that name.
         */
        @Override public String createDocument(String pai, String tipo, String nome) { return nome; }
        /**
         * Accepts every id as a child, so any id passes the tree check without a real hierarchy.
         */
        @Override public boolean isChildDocument(String pai, String id) { return true; }
        /**
         * Maps the id straight to a file in dir and converts the SAF mode string ("w", "rw", …)
         * with parseMode.
         */
        @Override public ParcelFileDescriptor openDocument(String id, String modo, CancellationSignal s) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, id), ParcelFileDescriptor.parseMode(modo));
        }
    }

    @After
    public void fechar() throws Exception {
        // Destroying the service and closing the socket keeps a running recording or listener from
        // carrying over into the next test.
        if (servico != null) servico.destroy();
        if (emissor != null) emissor.ss.close();
    }

    /** Deixa correr o tempo (o relógio do Robolectric e o real), a correr o que está na thread principal. */
    private static void correr(long ms) throws Exception {
        // Each 20 ms step of the main looper's clock sleeps only 10 ms of real time. For example,
        // correr(100) runs 5 steps: 50 ms real and 100 ms simulated.
        for (long i = 0; i < ms; i += 20) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A gravação agendada: o broadcast ao GravacaoReceiver, e o serviço que ele pede arrancado como o Android o arranca. */
    private void arrancar(String url, String destino) {
        // Calls the receiver directly with the extras a scheduled alarm would carry, instead of
        // going through the alarm manager.
        new GravacaoReceiver().onReceive(app, new Intent().putExtra("grav_url", url).putExtra("grav_titulo", "Jornal")
                .putExtra("grav_canal", "RTP 1").putExtra("grav_minutos", 30).putExtra("grav_destino", destino));
        // Runs any work the receiver posted to the main thread before the started-service request
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pedido = shadowOf(app).getNextStartedService();
        assertEquals(GravacaoService.ACCAO_INICIAR, pedido.getAction());
        // Builds the service with the exact intent the receiver asked for, then runs onCreate and
        // onStartCommand with startId 1.
        servico = Robolectric.buildService(GravacaoService.class, pedido).create().startCommand(0, 1);
    }

    private void gravarAte(long bytes) throws Exception {
        // At most 500 polls of 20 ms simulated time, so about 10 s simulated and 5 s real, before
        // the assertion fails.
        for (int i = 0; i < 500 && GravacaoService.bytesDaGravacao() < bytes; i++) correr(20);
        assertTrue(GravacaoService.bytesDaGravacao() >= bytes);
    }

    /** Pára com o intent do botão Parar e devolve o texto da notificação do resultado. */
    private String parar() throws Exception {
        // The first action of the latest foreground notification is Stop, as asserted in
        // agendaGravaEParaPeloBotao. Replaying its saved intent as startId 2 is what tapping it
        // would deliver.
        Notification progresso = shadowOf(servico.get()).getLastForegroundNotification();
        servico.withIntent(shadowOf(progresso.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        return esperarFim();
    }

    private String esperarFim() throws Exception {
        for (int i = 0; i < 500 && GravacaoService.estaAGravar(); i++) correr(20);
        assertFalse(GravacaoService.estaAGravar());
        // Reads the content text of notification 77002 only after estaAGravar has turned false.
        return shadowOf(shadowOf(nm).getNotification(77002)).getContentText().toString();
    }

    private File ficheiro(String ext) {
        // Uses the base name the service gave the current or most recent recording, inside its own
        // recordings folder.
        return new File(GravacaoService.pastaDasGravacoes(app), GravacaoService.ficheiroDaGravacao() + ext);
    }

    /** Os pacotes inteiros, e os PCR sempre a andar para a frente. */
    private static void pacotesEmFrente(byte[] ts) {
        // A length that is a multiple of 188 means no packet was cut short, and 0x47 is the
        // MPEG-TS sync byte.
        assertEquals(0, ts.length % 188);
        // Starting at -1 lets the first PCR be any non-negative value; every later one must be
        // strictly greater. This only works because every packet the emitter sends carries a PCR.
        long antes = -1;
        for (int p = 0; p < ts.length; p += 188) {
            assertEquals(0x47, ts[p] & 0xff);
            long pcr = TsContinuoTest.pcr(ts, p);
            assertTrue(pcr > antes);
            antes = pcr;
        }
    }

    @Test
    public void agendaGravaEParaPeloBotao() throws Exception {
        emissor = new Emissor();
        arrancar(emissor.url(), "");
        Notification progresso = shadowOf(servico.get()).getLastForegroundNotification();
        // The foreground notification must use the service's own channel and offer Stop as its
        // first action.
        assertEquals(GravacaoService.CANAL_ID, progresso.getChannelId());
        assertEquals("Parar", progresso.actions[0].title);
        gravarAte(200_000);
        assertTrue(GravacaoService.estaAGravar());
        assertEquals(emissor.url(), GravacaoService.urlDaGravacao());

        String fim = parar();
        assertTrue(fim, fim.startsWith("Gravado — "));
        byte[] ts = Files.readAllBytes(ficheiro(".ts").toPath());
        assertTrue(ts.length > 64 * 1024);
        pacotesEmFrente(ts);
        JSONObject ficha = new JSONObject(new String(Files.readAllBytes(ficheiro(".json").toPath()), "UTF-8"));
        assertEquals("Jornal", ficha.getString("titulo"));
        assertEquals("RTP 1", ficha.getString("canal"));
        // No drop happened, so the sidecar records one part, and its byte count must match the .ts
        // file exactly.
        assertEquals(1, ficha.getInt("partes"));
        assertEquals(ts.length, ficha.getLong("bytes"));
        // The URL is cleared once the recording ends, so an empty string means no recording is
        // active.
        assertEquals("", GravacaoService.urlDaGravacao());
    }

    /** O leitor entrega um bloco de 20 pacotes e passam 100 ms; devolve o carimbo seguinte. */
    private static long alimentar(String url, long t) throws Exception {
        // Twenty packets make a 3,760-byte block; the returned t continues the sequence. For
        // example, t = 9,000,000 returns 9,060,000.
        byte[] b = new byte[20 * 188];
        for (int i = 0; i < 20; i++, t += 3000) System.arraycopy(TsContinuoTest.pacote(0x100, 0, t), 0, b, i * 188, 188);
        GravacaoService.alimentar(url, b, 0, b.length);
        correr(100);
        return t;
    }

    @Test
    public void oLeitorAlimentaEDepoisDeLargarAGravacaoLigaSozinha() throws Exception {
        emissor = new Emissor();
        String url = emissor.url();
        // Registered before the service starts, so the service waits for the player's blocks
        // instead of opening its own connection.
        GravacaoService.prepararAlimentador(url);
        arrancar(url, "");
        for (int i = 0; i < 100 && !GravacaoService.querAlimentador(url); i++) correr(20);
        // os blocos que chegam antes de o destino abrir perdem-se: conta-se a partir do primeiro escrito
        long t = 9_000_000;
        // Up to 50 blocks are fed until the first one is written, because blocks fed before the
        // destination opens are dropped.
        for (int i = 0; i < 50 && GravacaoService.bytesDaGravacao() == 0; i++) t = alimentar(url, t);
        long antes = GravacaoService.bytesDaGravacao();
        for (int i = 0; i < 40; i++) t = alimentar(url, t);
        // After that, every block is written whole: 40 × 20 × 188 = 150,400 bytes.
        assertEquals(antes + 40 * 20 * 188, GravacaoService.bytesDaGravacao());
        assertEquals(0, emissor.ligacoes.get());

        // Once the player lets go, the service must open exactly one connection of its own. That
        // connection restarts at PCR 9,000,000, behind the fed timestamps, so the final check also
        // covers the handover.
        GravacaoService.alimentadorLargou(url);
        gravarAte(GravacaoService.bytesDaGravacao() + 100_000);
        assertEquals(1, emissor.ligacoes.get());
        parar();
        pacotesEmFrente(Files.readAllBytes(ficheiro(".ts").toPath()));
    }

    @Test
    public void aLigacaoCaiEVoltaComOsCarimbosDoInicio() throws Exception {
        emissor = new Emissor();
        // Connection 1 drops after 102,272 bytes, and connection 2 restarts at PCR 90,000.
        emissor.cairDepois = 100_000;
        arrancar(emissor.url(), "");
        gravarAte(300_000);
        assertEquals(1, GravacaoService.quebrasDaGravacao());
        String fim = parar();
        assertTrue(fim, fim.endsWith("(1 quebra de ligação)"));
        assertEquals(2, emissor.ligacoes.get());
        pacotesEmFrente(Files.readAllBytes(ficheiro(".ts").toPath()));
    }

    @Test
    public void semPenGravaNoAparelho() throws Exception {
        emissor = new Emissor();
        // No USB volume exists under Robolectric, so the service falls back to its own folder,
        // which is where ficheiro looks.
        arrancar(emissor.url(), "usb");
        gravarAte(100_000);
        String fim = parar();
        assertTrue(fim, fim.endsWith("A pen USB não estava ligada — ficou guardado no aparelho."));
        assertTrue(ficheiro(".ts").length() > 64 * 1024);
    }

    @Test
    public void recusasEGravacoesCurtasNaoDeixamFicheiro() throws Exception {
        emissor = new Emissor();
        emissor.tipo = "application/vnd.apple.mpegurl";
        arrancar(emissor.url(), "");
        // An HLS content type is refused before any .ts file is created.
        assertEquals("Este canal é servido em HLS e ainda não dá para gravar.", esperarFim());
        assertFalse(ficheiro(".ts").exists());
        servico.destroy();

        emissor.codigo = 404;
        arrancar(emissor.url(), "");
        assertEquals("Não foi possível gravar (HTTP 404).", esperarFim());
        assertFalse(ficheiro(".ts").exists());
        servico.destroy();

        // The service rejects this address with the invalid-address message; no connection to the
        // emitter is needed.
        arrancar("http://canal.onrender.com/x", "");
        assertEquals("Endereço inválido para gravação.", esperarFim());
        servico.destroy();

        // This test saves no CHAVE_PASTA, and the service reports that it cannot write to the
        // chosen folder.
        arrancar(emissor.url(), "pasta");
        assertEquals("Não foi possível escrever na pasta escolhida.", esperarFim());
        servico.destroy();

        // parada antes de ligar: 0 bytes
        arrancar(emissor.url(), "");
        for (int i = 0; i < 100 && !ficheiro(".ts").exists(); i++) correr(20);
        assertTrue(ficheiro(".ts").exists());
        parar();
        assertFalse(ficheiro(".ts").exists());
    }

    @Test
    public void gravaNaPastaEscolhida() throws Exception {
        // Registers the provider under its own authority and takes persistent read/write
        // permission on the tree for document "raiz". It then saves that tree in the service's
        // preferences, as picking a folder would.
        Pasta.dir = Files.createTempDirectory("pasta").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.privelor.iptv.teste";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Pasta.class).create(info);
        Uri arvore = DocumentsContract.buildTreeDocumentUri(info.authority, "raiz");
        app.getContentResolver().takePersistableUriPermission(arvore,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        app.getSharedPreferences(GravacaoService.PREFS, Context.MODE_PRIVATE).edit()
                .putString(GravacaoService.CHAVE_PASTA, arvore.toString()).commit();

        emissor = new Emissor();
        arrancar(emissor.url(), "pasta");
        gravarAte(100_000);
        assertTrue(parar().startsWith("Gravado — "));
        // Because createDocument returns the name as the id, the recording appears in Pasta.dir
        // under the recording's base name.
        File ts = new File(Pasta.dir, GravacaoService.ficheiroDaGravacao() + ".ts");
        assertTrue(ts.length() > 64 * 1024);
    }

    @Test
    public void escolheAPastaNaPen() throws Exception {
        File[] volumes = {Files.createTempDirectory("interno").toFile(),
            Files.createTempDirectory("penA").toFile(), Files.createTempDirectory("penB").toFile()};
        // Index 0 of getExternalFilesDirs plays the device's own storage, and the later entries
        // play removable volumes.
        Context c = new ContextWrapper(app) {
            @Override public File[] getExternalFilesDirs(String tipo) { return volumes; }
        };
        // With no saved volume, the entry after index 0 is chosen.
        assertEquals(new File(volumes[1], "gravacoes"), GravacaoService.pastaNoUsb(c));
        app.getSharedPreferences(GravacaoService.PREFS, Context.MODE_PRIVATE).edit()
                .putString(GravacaoService.CHAVE_VOLUME, volumes[2].getAbsolutePath()).commit();
        assertEquals(new File(volumes[2], "gravacoes"), GravacaoService.pastaNoUsb(c));
        app.getSharedPreferences(GravacaoService.PREFS, Context.MODE_PRIVATE).edit()
                .putString(GravacaoService.CHAVE_VOLUME, "/mnt/media_rw/outra").commit();
        // A saved volume that is not among the current entries yields null instead of falling back
        // to another volume.
        assertNull(GravacaoService.pastaNoUsb(c));
    }
}
