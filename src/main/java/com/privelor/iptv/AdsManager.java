package com.privelor.iptv;

import android.app.Activity;
import android.util.Log;

/**
 * Substituto simples do serviço de anúncios: aqui não há rede de anúncios.
 *
 * <p>Regista no log quando o anúncio de abertura apareceria.</p>
 */
public final class AdsManager {

    private static AdsManager instancia;

    private AdsManager() { }

    /** Cria o gestor de anúncios (uma vez por processo). */
    public static AdsManager iniciar() {
        if (instancia == null) instancia = new AdsManager();
        return instancia;
    }

    /** O gestor de anúncios, ou null enquanto não foi criado. */
    public static AdsManager get() { return instancia; }

    /** Sem rede de anúncios, não há onde mostrar nada sobre a activity actual. */
    public void definirActivity(Activity a) { }

    /** O anúncio de abertura apareceria aqui, por cima desta activity. */
    public void talvezAppOpen(Activity a) {
        Log.i("VuzoAds", "anúncio de abertura sobre " + a.getClass().getSimpleName());
    }
}
