package com.privelor.iptv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * A Application do Vuzo.
 *
 * <p>Conta as activities iniciadas para detectar que o utilizador voltou ao Vuzo
 * vindo de fora, e mantém o {@link AdsManager} a par da activity atual.</p>
 */
public class VuzoApp extends Application {

    private int activitiesIniciadas = 0;
    /** A última activity parada estava a ser recriada (rotação ou outra mudança de configuração). */
    private boolean aRecriar = false;
    /** A primeira entrada da sessão não mostra o anúncio de abertura: só as seguintes. */
    private boolean primeiraVez = true;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity a) {
                // The count is read before incrementing: 0 here means no activity was started, so
                // this start is a return from outside, unless the stopped one is being recreated.
                boolean voltouDeFora = activitiesIniciadas == 0 && !aRecriar;
                aRecriar = false;
                activitiesIniciadas++;
                AdsManager ads = AdsManager.get();
                // Without an AdsManager primeiraVez stays true, so the first start after one
                // exists is the one spared the opening ad.
                if (ads == null) return;
                ads.definirActivity(a);
                if (primeiraVez) {
                    primeiraVez = false;
                } else if (voltouDeFora) {
                    // voltou ao Vuzo vindo de fora (contador 0→1)
                    ads.talvezAppOpen(a);
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
                // The guard keeps the count from going negative if a stop arrives without a
                // matching start.
                if (activitiesIniciadas > 0) activitiesIniciadas--;
                aRecriar = a.isChangingConfigurations();
            }

            @Override
            public void onActivityResumed(Activity a) {
                AdsManager ads = AdsManager.get();
                if (ads != null) ads.definirActivity(a);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {}
            @Override
            public void onActivityPaused(Activity a) {}
            @Override
            public void onActivitySaveInstanceState(
                    Activity a, Bundle b) {}
            @Override
            public void onActivityDestroyed(Activity a) {}
        });
    }
}
