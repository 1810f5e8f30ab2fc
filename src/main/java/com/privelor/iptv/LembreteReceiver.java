/*
 * Posts a notification for a marked programme when a reminder broadcast arrives. It reads the
 * title, channel, start time and id extras, works out the minutes left, and makes sure the
 * notification channel exists on Android 8 and later. It then posts a notification that opens
 * MainActivity when tapped.
 */
package com.privelor.iptv;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/** Lembretes de programas marcados: recebe o broadcast do lembrete e mostra a notificação com o título, o canal e
 *  quantos minutos faltam para o início do programa. */
public class LembreteReceiver extends BroadcastReceiver {
    public static final String CANAL_ID = "vuzo_lembretes";
    public static final String EXTRA_ID = "vuzo_id";
    public static final String EXTRA_TITULO = "vuzo_titulo";
    public static final String EXTRA_CANAL = "vuzo_canal";
    public static final String EXTRA_INICIO = "vuzo_inicio";
    public static final String EXTRA_MINUTOS = "vuzo_minutos";

    @SuppressWarnings("deprecation")
    @Override public void onReceive(Context ctx, Intent it) {
        try {
            String tit = it.getStringExtra(EXTRA_TITULO);
            String canal = it.getStringExtra(EXTRA_CANAL);
            long iniPrev = it.getLongExtra(EXTRA_INICIO, 0L);
            int minPrev = it.getIntExtra(EXTRA_MINUTOS, 5);
            // A real start time overrides the stored minutes, so the text reflects when the alarm
            // actually fired. For example, a start 150000 ms away gives 2.5, which rounds to 3; a
            // start already past gives zero or less.
            if (iniPrev > 0) minPrev = (int) Math.round((iniPrev - System.currentTimeMillis()) / 60000.0);
            // The fallback id masks the clock to a non-negative int. The id is also the
            // PendingIntent request code and the notification id, so reminders with different ids
            // coexist while a repeated id replaces the earlier one.
            int id = it.getIntExtra(EXTRA_ID, (int) (System.currentTimeMillis() & 0x7fffffff));
            if (tit == null || tit.isEmpty()) tit = "Vuzo";
            if (canal == null) canal = "";

            android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without the notification service, the reminder is dropped silently.
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.NotificationChannel ch = new android.app.NotificationChannel(CANAL_ID,
                        "Vuzo — lembretes", android.app.NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Avisos de programas marcados no guia de TV");
                // Creating a channel whose id already exists does not duplicate it, so calling
                // this on every reminder is harmless.
                nm.createNotificationChannel(ch);
            }

            // ao tocar, abre a app
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Zero or negative minutes reads as "starting now", and exactly 1 uses the singular
            // wording.
            String msg = minPrev <= 0 ? "está a começar."
                    : (minPrev == 1 ? "começa dentro de 1 minuto." : "começa dentro de " + minPrev + " minutos.");
            if (!canal.isEmpty()) msg = canal + " — " + msg;

            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CANAL_ID) : new Notification.Builder(ctx);
            b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(tit).setContentText(msg)
             .setAutoCancel(true).setContentIntent(pi);
            // Public visibility shows the full title and text on the lock screen.
            b.setVisibility(Notification.VISIBILITY_PUBLIC);
            nm.notify(id, b.build());
        } catch (Throwable t) { Log.w("VuzoLembrete", "notificar falhou", t); }
    }
}
