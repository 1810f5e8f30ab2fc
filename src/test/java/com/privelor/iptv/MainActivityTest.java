/*
 * Starts MainActivity under Robolectric and reads its screen text to get the upload port and code.
 * It then uploads an M3U file over loopback and waits for the on-screen confirmation. It also
 * checks that destroying the activity closes the server, and that the opening ad is logged only on
 * a return from outside.
 */
package com.privelor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mostraOEnderecoERecebeUmFicheiro() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        String ecra = Arranque.ecra(c.get());
        // Port, an 8-character path code, and the code repeated on the next line; the two codes
        // must match.
        Matcher m = Pattern.compile("http://\\S+:(\\d+)/(\\w{8})\\nCódigo: (\\w{8})").matcher(ecra);
        assertTrue(ecra, m.find());
        assertEquals(m.group(2), m.group(3));
        int porta = Integer.parseInt(m.group(1));

        // Liga-se a 127.0.0.1 com a porta e o código mostrados, e não ao endereço da LAN.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + porta + "/" + m.group(2)).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("X-Vuzo-Nome", "canais.m3u");
        byte[] corpo = "#EXTM3U\n#EXTINF:-1,RTP 1\nhttp://127.0.0.1/rtp1\n".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = con.getOutputStream()) {
            out.write(corpo);
        }
        assertEquals(200, con.getResponseCode());
        // The listener updates the screen through runOnUiThread, which runs only when the main
        // looper is idled, so polling sleeps and idles up to 50 times.
        for (int i = 0; i < 50 && !Arranque.ecra(c.get()).contains("Recebido"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Arranque.ecra(c.get()), Arranque.ecra(c.get()).contains("Recebido: canais.m3u (" + corpo.length + " bytes)"));

        c.pause().stop().destroy();
        // onDestroy stops the server, so a new connection to the same port must be refused.
        try (Socket s = new Socket("127.0.0.1", porta)) {
            fail("o servidor continua a aceitar ligações");
        } catch (ConnectException esperado) { }
    }

    @Test
    public void anuncioDeAberturaSoAoVoltarDeFora() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("VuzoAds").isEmpty());
        // Rodar o ecrã recria a activity: não é um regresso de fora.
        c.recreate();
        assertTrue(ShadowLog.getLogsForTag("VuzoAds").isEmpty());
        c.pause().stop();
        // A full stop followed by restart must log the ad exactly once.
        c.restart().start().resume();
        assertEquals(1, ShadowLog.getLogsForTag("VuzoAds").size());
        c.pause().stop().destroy();
    }
}
