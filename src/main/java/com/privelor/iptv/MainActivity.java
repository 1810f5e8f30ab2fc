package com.privelor.iptv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * O arranque do Vuzo: cria o gestor de anúncios, liga o servidor de M3U e mostra no ecrã o
 * endereço e o código que o telemóvel abre; quando chega um ficheiro, mostra o nome e o tamanho.
 */
public class MainActivity extends Activity {

    /** Os textos da página que o telemóvel abre. */
    private static final String TEXTOS = "{\"titulo\":\"Enviar um ficheiro M3U para a TV\","
            + "\"sub\":\"Escolhe a lista neste telemóvel.\",\"botao\":\"Escolher ficheiro\","
            + "\"enviar\":\"Enviar\",\"ok\":\"Enviado. Podes voltar à TV.\","
            + "\"erro\":\"Não foi possível enviar o ficheiro. Tenta outra vez.\","
            + "\"grande\":\"Este ficheiro é demasiado grande.\"}";

    private ServidorM3U servidor;

    @Override
    protected void onCreate(Bundle estadoGuardado) {
        super.onCreate(estadoGuardado);
        AdsManager.iniciar();

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(48, 48, 48, 48);
        TextView endereco = new TextView(this);
        TextView recebido = new TextView(this);
        raiz.addView(endereco);
        raiz.addView(recebido);
        setContentView(raiz);

        String versao = "";
        try {
            versao = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignorada) { }
        // O ouvinte é chamado na thread do servidor: o ecrã só muda na thread principal.
        servidor = new ServidorM3U(getCacheDir(), getAssets(), versao, (nome, bytes) ->
                runOnUiThread(() -> recebido.setText("Recebido: " + nome + " (" + bytes + " bytes)")));
        endereco.setText(descrever(servidor.arrancar(TEXTOS)));
    }

    /** O que o ecrã mostra do estado devolvido por {@link ServidorM3U#arrancar(String)}. */
    private static String descrever(String estado) {
        try {
            JSONObject o = new JSONObject(estado);
            if (o.has("erro")) return "Não foi possível ligar o servidor (" + o.getString("erro") + ").";
            return "No telemóvel, abre " + o.getString("url") + "\nCódigo: " + o.getString("codigo");
        } catch (Exception e) {
            return "Não foi possível ligar o servidor.";
        }
    }

    @Override
    protected void onDestroy() {
        servidor.parar();
        super.onDestroy();
    }
}
