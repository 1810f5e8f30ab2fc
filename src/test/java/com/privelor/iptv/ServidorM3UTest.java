/*
 * Tests ServidorM3U directly over loopback. The tests read the port and code from the start-up
 * text, then use HttpURLConnection to fetch the page and logo and to upload lists. They check the
 * HTML escaping of the page texts, the decoding of the file name, the listener's callback, the
 * error codes for a wrong code, a missing upload and an empty body, and that stopping deletes the
 * received file.
 */
package com.privelor.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServidorM3UTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private volatile String nomeOuvido;
    /**
     * -1 means the listener was never called, which the empty-body case relies on.
     */
    private volatile long bytesOuvidos = -1;
    private final ServidorM3U servidor = new ServidorM3U(ctx.getCacheDir(), ctx.getAssets(), "1.0",
            (nome, bytes) -> { nomeOuvido = nome; bytesOuvidos = bytes; });
    private String base;

    /** Arranca e aponta para 127.0.0.1 com a porta e o código devolvidos (nunca para o endereço da LAN). */
    private void arrancar(String textos) {
        // Takes the port and code from the start-up text, where "porta" is followed directly by
        // "codigo".
        Matcher m = Pattern.compile("\"porta\":(\\d+),\"codigo\":\"(\\w+)\"").matcher(servidor.arrancar(textos));
        assertTrue(m.find());
        base = "http://127.0.0.1:" + m.group(1) + "/" + m.group(2);
    }

    @After
    public void parar() { servidor.parar(); }

    /** Faz o pedido e devolve o código HTTP seguido do corpo. */
    private static Object[] pedir(String url, byte[] corpo, String nome) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (corpo != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(corpo.length);
            c.setRequestProperty("X-Vuzo-Nome", nome);
            try (OutputStream o = c.getOutputStream()) { o.write(corpo); }
        }
        int codigo = c.getResponseCode();
        ByteArrayOutputStream lido = new ByteArrayOutputStream();
        // For errors the body comes from getErrorStream, which can be null, hence the null check.
        try (InputStream in = codigo == 200 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) in.transferTo(lido);
        }
        return new Object[]{codigo, lido.toByteArray()};
    }

    @Test
    public void servePaginaLogoERecebeOFicheiro() throws Exception {
        // The title contains <, >, & and quotes, which must appear in the page as HTML entities.
        arrancar("{\"titulo\":\"Listas <TV> & \\\"mais\\\"\"}");
        Object[] r = pedir(base, null, null);
        assertEquals(200, r[0]);
        assertTrue(new String((byte[]) r[1], StandardCharsets.UTF_8).contains("<h1>Listas &lt;TV&gt; &amp; &quot;mais&quot;</h1>"));

        r = pedir(base + "/logo.png", null, null);
        assertArrayEquals(ctx.getAssets().open("www/logo_wordmark.png").readAllBytes(), (byte[]) r[1]);

        byte[] lista = "#EXTM3U\n#EXTINF:-1,SIC\nhttp://127.0.0.1/sic\n".getBytes(StandardCharsets.UTF_8);
        // The name header is percent-encoded; the listener must receive the decoded "lista 1.m3u".
        assertEquals(200, pedir(base, lista, "lista%201.m3u")[0]);
        for (int i = 0; i < 100 && nomeOuvido == null; i++) Thread.sleep(10);   // o ouvinte é avisado depois da resposta
        assertEquals("lista 1.m3u", nomeOuvido);
        assertEquals(lista.length, bytesOuvidos);
        // /recebido returns the stored upload byte for byte.
        assertArrayEquals(lista, (byte[]) pedir(base + "/recebido", null, null)[1]);
    }

    @Test
    public void codigoErradoCorpoVazioEParar() throws Exception {
        arrancar(null);
        // Same port but a different code gives 404.
        assertEquals(404, pedir(base.substring(0, base.lastIndexOf('/')) + "/0000", null, null)[0]);
        // /recebido also gives 404 before anything has been uploaded.
        assertEquals(404, pedir(base + "/recebido", null, null)[0]);
        // An empty upload is refused with 413 and never reaches the listener.
        assertEquals(413, pedir(base, new byte[0], "vazio.m3u")[0]);
        assertEquals(-1, bytesOuvidos);

        assertEquals(200, pedir(base, new byte[]{'#'}, "a.m3u")[0]);
        File recebido = new File(ctx.getCacheDir(), "m3u-recebido.tmp");
        assertTrue(recebido.exists());
        servidor.parar();
        // Stopping deletes the received file from the cache folder and leaves the server no longer
        // alive.
        assertFalse(recebido.exists());
        assertFalse(servidor.estaVivo());
    }
}
