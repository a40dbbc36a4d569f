/*
 * Builds the download form in code, sends each job to DownloadService as extras on a start intent,
 * and mirrors the service's static status fields on screen. While the screen is started, a
 * main-thread runnable re-reads those fields every half second. It is removed on stop, so nothing
 * touches the views once they are hidden. Cancel goes through DownloadService.requestCancel, and
 * opening reuses the service's last published URI and MIME type. The session dialog signs in
 * through a WebView whose cookies YoutubeSession reads. AppUpdater checks for an update at
 * creation and gets the first claim on activity results.
 */
package com.tormevik.supertubedownloaderx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Start screen: takes a link and the choices DownloadService handles, starts and cancels jobs, and
 * shows the service's static state while the screen is visible.
 */
public final class MainActivity extends Activity {
    /**
     * The chosen string is sent as is in the format extra, so these spellings are exactly what
     * DownloadService receives.
     */
    private static final String[] VIDEO_FORMATS = {"mkv", "mp4", "webm", "original"};
    private static final String[] AUDIO_FORMATS = {"mp3", "m4a", "opus", "wav", "flac", "original"};
    // 0 means no height limit, as DownloadService reads it.
    private static final int[] HEIGHTS = {0, 4320, 2160, 1440, 1080, 720, 480, 360};
    /**
     * Matches HEIGHTS index for index: the height spinner's position picks the value, so both
     * arrays must keep the same length and order.
     */
    private static final String[] HEIGHT_LABELS =
            {"Sin límite", "4320p", "2160p", "1440p", "1080p", "720p", "480p", "360p"};
    private static final String SIGN_IN_URL =
            "https://accounts.google.com/ServiceLogin?service=youtube&continue=https%3A%2F%2Fwww.youtube.com%2F";

    private final AppUpdater updater = new AppUpdater();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each refresh, giving a 500 ms poll that runs on the main looper and may
     * therefore set views directly.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 500);
        }
    };

    private EditText link;
    /**
     * Only the audio button is kept as a field, because video mode is read as "audio not checked".
     */
    private RadioButton audio;
    private Spinner format;
    private Spinner height;
    private CheckBox playlist;
    private TextView status;
    private ProgressBar progress;
    private TextView error;
    private TextView queued;
    private TextView session;
    private Button open;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        link = new EditText(this);
        link.setHint("Pega aquí el enlace de YouTube");
        layout.addView(link);

        RadioGroup mode = new RadioGroup(this);
        mode.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton video = new RadioButton(this);
        video.setText("Video");
        video.setId(View.generateViewId());
        audio = new RadioButton(this);
        audio.setText("Audio");
        audio.setId(View.generateViewId());
        mode.addView(video);
        mode.addView(audio);
        layout.addView(mode);

        format = new Spinner(this);
        layout.addView(format);
        height = new Spinner(this);
        height.setAdapter(adapter(HEIGHT_LABELS));
        layout.addView(height);
        // The format choices and the height limit follow the mode.
        mode.setOnCheckedChangeListener((group, checkedId) -> {
            boolean audioMode = checkedId == audio.getId();
            format.setAdapter(adapter(audioMode ? AUDIO_FORMATS : VIDEO_FORMATS));
            height.setVisibility(audioMode ? View.GONE : View.VISIBLE);
        });
        // Checked only after the listener is set, so the listener fills the format spinner; until
        // then the spinner has no adapter and download would read no selected item.
        mode.check(video.getId());

        playlist = new CheckBox(this);
        playlist.setText("Playlist completa");
        layout.addView(playlist);

        layout.addView(button("Descargar", view -> download()));
        layout.addView(button("Cancelar", view -> DownloadService.requestCancel(this)));
        open = button("Abrir archivo", view -> openLastFile());
        layout.addView(open);

        status = new TextView(this);
        layout.addView(status);
        // The horizontal style with a maximum of 100 reads DownloadService.progress as a
        // percentage, and the tests expect 100 when a job finishes.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        layout.addView(progress);
        queued = new TextView(this);
        layout.addView(queued);
        error = new TextView(this);
        error.setTextColor(0xFFC62828);
        layout.addView(error);

        session = new TextView(this);
        layout.addView(session);
        layout.addView(button("Sesión YouTube", view -> openSession()));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        showSession();
        updater.check(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Uses post rather than postDelayed, so the fields show at once when the screen comes
        // back.
        handler.post(refresher);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(refresher);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The updater returns true for its own request codes, such as 73 for the unknown-sources
        // settings in the tests, so the default handling runs only for other codes.
        if (updater.onActivityResult(requestCode, this)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void download() {
        // A pasted message may hold more than the link, so the first link parse accepts is taken.
        String url = YoutubeUrl.findInText(link.getText().toString());
        // An empty result means no accepted link was found, so nothing is started and only the
        // toast shows.
        if (url.isEmpty()) {
            Toast.makeText(this, "Pega un enlace de video o playlist de YouTube.", Toast.LENGTH_LONG).show();
            return;
        }
        boolean audioMode = audio.isChecked();
        // Height is 0 in audio mode, whatever the hidden spinner shows; in video mode, position 5
        // gives HEIGHTS[5] = 720.
        Intent intent = new Intent(this, DownloadService.class)
                .putExtra("url", url)
                .putExtra("playlist", playlist.isChecked())
                .putExtra("audio", audioMode)
                .putExtra("format", (String) format.getSelectedItem())
                .putExtra("height", audioMode ? 0 : HEIGHTS[height.getSelectedItemPosition()]);
        // From Android 8 on, startForegroundService is the call for a service that runs in the
        // foreground; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
    }

    private void openLastFile() {
        // Refresh keeps this button disabled while lastFileUri is empty, so the parse here gets a
        // published URI; the read grant lets the viewing app open it.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(DownloadService.lastFileUri), DownloadService.lastMime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "No hay ninguna app para abrir este archivo.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Google's sign-in sets YouTube's cookies in the WebView store, where YoutubeSession reads
     * them for yt-dlp.
     */
    private void openSession() {
        // Each dialog gets a new WebView, which is destroyed when the dialog is dismissed.
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // The sign-in runs on accounts.google.com and sets YouTube's cookies from there.
        cookies.setAcceptThirdPartyCookies(web, true);
        // Keeps the sign-in pages inside this view instead of a browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(SIGN_IN_URL);
        // The dismiss listener runs however the dialog closes, whether by the button, back or a
        // touch outside.
        new AlertDialog.Builder(this)
                .setTitle("Sesión YouTube")
                .setView(web)
                .setPositiveButton("Cerrar", null)
                .setOnDismissListener(dialog -> {
                    // Flushed so that the next download's cookie export sees the new session.
                    cookies.flush();
                    web.destroy();
                    // Refreshes the label so a sign-in made in the dialog shows right away.
                    showSession();
                })
                .show();
    }

    /**
     * Reads the service's static fields without binding to it, so values from an earlier job stay
     * on screen until the service changes them.
     */
    private void refresh() {
        status.setText(DownloadService.status);
        progress.setProgress(DownloadService.progress);
        // A count of zero clears the line instead of showing "0".
        queued.setText(DownloadService.queued > 0 ? "En cola: " + DownloadService.queued : "");
        // The init error refuses every download, so it stays on screen above the job's error.
        error.setText(!SuperTubeApplication.initError.isEmpty()
                ? SuperTubeApplication.initError : DownloadService.error);
        open.setEnabled(!DownloadService.lastFileUri.isEmpty());
    }

    private void showSession() {
        // Runs only at creation and after the dialog closes, not in the half-second refresh.
        session.setText(YoutubeSession.isSignedIn()
                ? "Sesión de YouTube activa." : "Sin sesión de YouTube.");
    }

    /**
     * Builds a new adapter on every call; the mode listener calls it on each switch, so the format
     * selection goes back to the first entry.
     */
    private ArrayAdapter<String> adapter(String[] values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
