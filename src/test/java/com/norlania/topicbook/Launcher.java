package com.norlania.topicbook;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import audioserver.AudioServer;

/**
 * The start, not a test (the default test run leaves it out): Robolectric hosts the app, MainActivity
 * starts as Android starts it, and each line of the JSON-lines file -Dcalls=FILE is posted as the page
 * posts a plugin call ({"pluginId":..,"methodName":..,"options":{..}}) or done as the user or device
 * would ({"host":"grant"|"deny"|"say","text":..|"speechError","code":..|"noisy"|"back"|"exit"|"wait","ms":..}).
 * Every reply and event that the bridge sends back to the page is printed. With -Daudio=DIR the audio
 * servers' stand-in serves DIR on port -Daudio.port (8443).
 *   mvn -q test -Dtest=Launcher -Dcalls=calls.jsonl [-Daudio=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        String audio = System.getProperty("audio");
        HttpsServer server = audio == null ? null : AudioServer.start(new File(audio), Integer.getInteger("audio.port", 8443));
        Host h = new Host();
        h.print = true;
        List<String> pending = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject o = new JSONObject(line);
            switch (o.optString("host")) {
                case "":
                    String method = o.getString("methodName");
                    JSONObject options = o.optJSONObject("options");
                    String id = h.call(o.getString("pluginId"), method, options == null ? null : options.toString());
                    if (!method.equals("addListener")) pending.add(id);
                    break;
                case "grant": h.answerPermissions(true); break;
                case "deny": h.answerPermissions(false); break;
                case "say": h.say(o.getString("text")); break;
                case "speechError": h.speechError(o.getInt("code")); break;
                case "noisy": h.outputLost(); break;
                case "back":
                    h.activity.onBackPressed();
                    System.out.println("back: " + h.webView.getUrl() + (ShadowDialog.getLatestDialog() != null
                            && ShadowDialog.getLatestDialog().isShowing() ? ", dialog 确认退出" : ""));
                    break;
                case "exit":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    h.run(50);
                    System.out.println("exit: finishing " + h.activity.isFinishing());
                    break;
                case "wait": h.run(o.getLong("ms")); break;
                default: throw new IllegalArgumentException(line);
            }
            h.run(500);
        }
        // Waits for the calls still unanswered, a minute of the app's clock at most.
        for (int i = 0; i < 600 && !pending.isEmpty(); i++) {
            h.run(100);
            for (JSONObject r : h.replies) pending.remove(r.optString("callbackId"));
        }
        h.finish();
        if (server != null) server.stop(0);
    }
}
