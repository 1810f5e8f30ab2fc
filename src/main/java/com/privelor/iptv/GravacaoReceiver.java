package com.privelor.iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/** Arranque programado da gravação: recebe o broadcast com os dados da gravação e inicia o {@link GravacaoService}. */
public class GravacaoReceiver extends BroadcastReceiver {
    /**
     * Recording is started only when a non-empty URL is present; missing title, channel or
     * destination are passed as empty strings, and the length defaults to 120 minutes.
     */
    @Override public void onReceive(Context ctx, Intent i) {
        if (i == null) return;
        try {
            String url = i.getStringExtra("grav_url");
            String titulo = i.getStringExtra("grav_titulo");
            String canal = i.getStringExtra("grav_canal");
            int min = i.getIntExtra("grav_minutos", 120);
            String destino = i.getStringExtra("grav_destino");
            if (url == null || url.isEmpty()) return;
            Intent si = new Intent(ctx, GravacaoService.class)
                    .setAction("com.privelor.iptv.GRAVAR_INICIAR")
                    .putExtra("grav_url", url)
                    .putExtra("grav_titulo", titulo != null ? titulo : "")
                    .putExtra("grav_canal", canal != null ? canal : "")
                    .putExtra("grav_destino", destino != null ? destino : "")
                    .putExtra("grav_minutos", min);
            // From API 26 a service started from a broadcast must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(si); else ctx.startService(si);
        } catch (Throwable t) { Log.w("VuzoGravacao", "arranque agendado falhou", t); }
    }
}
