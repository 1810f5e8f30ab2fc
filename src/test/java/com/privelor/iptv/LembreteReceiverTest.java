/*
 * Calls LembreteReceiver directly with reminder extras and checks the notification it posts:
 * channel, title, text, and the intent that opens MainActivity. It also checks the fallbacks for a
 * missing title and a start already passed, and that reusing an id replaces the notification
 * instead of adding a second one.
 */
package com.privelor.iptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LembreteReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Every call uses id 7, so each call reads back, and may replace, the same notification.
     */
    private Notification lembrar(Intent i) {
        new LembreteReceiver().onReceive(app, i.putExtra("vuzo_id", 7));
        return shadowOf(nm).getNotification(7);
    }

    @Test
    public void avisaComCanalEMinutosEAbreAApp() {
        Notification n = lembrar(new Intent().putExtra("vuzo_titulo", "Telejornal")
                .putExtra("vuzo_canal", "RTP 1").putExtra("vuzo_minutos", 10));
        assertEquals("vuzo_lembretes", n.getChannelId());
        assertEquals("Telejornal", shadowOf(n).getContentTitle());
        assertEquals("RTP 1 — começa dentro de 10 minutos.", shadowOf(n).getContentText());
        Intent aberto = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), aberto.getComponent().getClassName());
    }

    @Test
    public void inicioJaPassadoUmMinutoSemTituloEOMesmoIdSubstitui() {
        // A start one minute in the past, with no title or minutes, gives the app name as title
        // and the "está a começar." text.
        Notification n = lembrar(new Intent().putExtra("vuzo_inicio", System.currentTimeMillis() - 60_000L));
        assertEquals("Vuzo", shadowOf(n).getContentTitle());
        assertEquals("está a começar.", shadowOf(n).getContentText());
        n = lembrar(new Intent().putExtra("vuzo_titulo", "Filme").putExtra("vuzo_minutos", 1));
        // With 1 minute the text uses the singular "minuto".
        assertEquals("começa dentro de 1 minuto.", shadowOf(n).getContentText());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
