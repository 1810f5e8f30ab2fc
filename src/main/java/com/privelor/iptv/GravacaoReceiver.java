/*
 * Turns a scheduled broadcast into a start request for GravacaoService. It reads the URL, title,
 * channel, destination and duration extras, drops the broadcast when the URL is missing, and
 * re-sends the values under ACCAO_INICIAR with null strings replaced by "".
 */
package com.privelor.iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/** Arranque programado da gravação: recebe o broadcast com os dados da gravação e inicia o {@link GravacaoService}. */
public class GravacaoReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        if (i == null) return;
        try {
            String url = i.getStringExtra(GravacaoService.EXTRA_URL);
            String titulo = i.getStringExtra(GravacaoService.EXTRA_TITULO);
            String canal = i.getStringExtra(GravacaoService.EXTRA_CANAL);
            // When the alarm carried no duration, the recording defaults to 120 minutes.
            int min = i.getIntExtra(GravacaoService.EXTRA_MINUTOS, 120);
            String destino = i.getStringExtra(GravacaoService.EXTRA_DESTINO);
            // Without a URL there is nothing to record, so no service is started.
            if (url == null || url.isEmpty()) return;
            Intent si = new Intent(ctx, GravacaoService.class)
                    .setAction(GravacaoService.ACCAO_INICIAR)
                    .putExtra(GravacaoService.EXTRA_URL, url)
                    .putExtra(GravacaoService.EXTRA_TITULO, titulo != null ? titulo : "")
                    .putExtra(GravacaoService.EXTRA_CANAL, canal != null ? canal : "")
                    .putExtra(GravacaoService.EXTRA_DESTINO, destino != null ? destino : "")
                    .putExtra(GravacaoService.EXTRA_MINUTOS, min);
            // From Android 8, a background start must use startForegroundService, and the service
            // must then promote itself to the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(si); else ctx.startService(si);
        } catch (Throwable t) { Log.w("VuzoGravacao", "arranque agendado falhou", t); }
    }
}
