package com.privelor.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Arranca o Vuzo com o Robolectric no lugar do Android e mostra o ecrã na consola.
 *
 * <p>Não corre com os testes (o nome não acaba em Test). Arranca-se à parte:
 * {@code mvn -B test -Dtest=Arranque -Dvuzo.segundos=120}. Enquanto corre, o ecrã
 * volta a ser mostrado sempre que muda.</p>
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        String visto = ecra(c.get());
        System.out.println("── ecrã ──\n" + visto);
        long fim = System.currentTimeMillis() + 1000L * Long.getLong("vuzo.segundos", 60L);
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            String agora = ecra(c.get());
            if (!agora.equals(visto)) System.out.println("── ecrã ──\n" + agora);
            visto = agora;
            Thread.sleep(200);
        }
        c.pause().stop().destroy();
        System.out.println("── activity destruída ──");
    }

    /** Os textos à vista na activity, um por linha. */
    static String ecra(android.app.Activity a) {
        StringBuilder s = new StringBuilder();
        juntar(a.getWindow().getDecorView(), s);
        return s.toString();
    }

    private static void juntar(View v, StringBuilder s) {
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), s);
        }
    }
}
