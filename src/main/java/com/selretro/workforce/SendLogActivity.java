/*
 * Has no layout of its own. onCreate starts a background task that runs "logcat -d" with the
 * options from the intent and reads all of its output. Back on the UI thread, it either shows an
 * error or opens a chooser for ACTION_SEND with the log as the text, and it finishes either way.
 * The request intent is captured once and read by both halves of the task.
 */
package com.selretro.workforce;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The log collector of "send log": reads the device log (logcat, in the FORMAT and with the
 * FILTER_SPECS of the intent) and hands it to an e-mail app addressed by DATA, where the user can
 * review it before sending.
 */
public class SendLogActivity extends Activity {
    private static final String EXTRA = "com.xtralogic.logcollector.intent.extra.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent request = getIntent();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                List<String> cmd = new ArrayList<String>();
                // -d dumps the current log and exits, so the read loop below ends instead of
                // following the log.
                cmd.add("logcat");
                cmd.add("-d");
                String format = request.getStringExtra(EXTRA + "FORMAT");
                if (format != null) {
                    cmd.add("-v");
                    cmd.add(format);
                }
                String[] filters = request.getStringArrayExtra(EXTRA + "FILTER_SPECS");
                if (filters != null) {
                    // Each filter spec becomes its own argument; for example, specs {"App:D",
                    // "*:S"} produce logcat -d App:D *:S.
                    for (String f : filters) {
                        cmd.add(f);
                    }
                }
                try {
                    // stderr is merged into stdout, so logcat's error text ends up in the log
                    // string. An IOException, including a failure to start the process, returns
                    // null.
                    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    StringBuilder log = new StringBuilder();
                    for (String line; (line = in.readLine()) != null; ) {
                        log.append(line).append('\n');
                    }
                    return log.toString();
                } catch (IOException e) {
                    // null is the signal that onPostExecute turns into the "could not be read"
                    // toast; an empty log is still sent.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String log) {
                if (log == null) {
                    CustomToast.makeText(SendLogActivity.this, "The device log could not be read", Toast.LENGTH_LONG).show();
                } else {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    Uri to = request.getParcelableExtra(EXTRA + "DATA");
                    // Only the part after the scheme becomes the recipient, so a mailto: Uri gives
                    // its bare address. A missing or empty Uri adds no recipient, and the user
                    // chooses one in the mail app.
                    if (to != null && to.getSchemeSpecificPart().length() > 0) {
                        send.putExtra(Intent.EXTRA_EMAIL, new String[]{to.getSchemeSpecificPart()});
                    }
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, request.getStringExtra(Intent.EXTRA_SUBJECT));
                    send.putExtra(Intent.EXTRA_TEXT, log);
                    startActivity(Intent.createChooser(send, getString(R.string.app_name)));
                }
                // Finishing in both branches means this activity never stays on screen; the
                // chooser runs as its own activity.
                finish();
            }
        }.execute();
    }
}
