/*
 * Renders the app's screen as console text instead of asserting anything. start() registers the
 * downloads provider, builds MainActivity and prints its view tree. Only when the link property is
 * set does it go further: it passes the link to Host.ask, drains the started services with
 * Host.runServices, lets the main looper run one more second, then prints the last toast and the
 * tree again.
 */
package com.tormevik.supertubedownloaderx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Not a test: the README's start command. It starts the app in its host, Robolectric, as a phone
 * would, and prints what the screen shows. -Dytdlp.youtube.dir names the folder that plays YouTube;
 * with -Dlink, the link is typed and Descargar pressed, and the services it starts run to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Registered before setupActivity, so the provider under authority "media" already exists
        // while the activity is created.
        Robolectric.setupContentProvider(Host.Downloads.class, "media");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        print(activity.getWindow().getDecorView());
        String link = System.getProperty("link");
        if (link == null) return;
        System.out.println("> Descargar " + link);
        Host.ask(activity, link, false, "mkv", false);
        Host.runServices();
        // Lets the screen's refresh run once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("(aviso) " + ShadowToast.getTextOfLatestToast());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here also skips the children, so a hidden layout hides everything it contains.
        if (view.getVisibility() != View.VISIBLE) return;
        // Button is tested before TextView because Button extends TextView. CompoundButton extends
        // Button, so a checked box prints as "[text] ✓".
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (inactivo)")
                    + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " ✓" : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            System.out.println("progreso " + ((ProgressBar) view).getProgress() + "%");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
