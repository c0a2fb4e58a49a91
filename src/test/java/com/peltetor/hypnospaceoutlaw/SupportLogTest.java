/*
 * Tests the support-log dialog opened by the sendlogs command: the zip written to support_logs in
 * the cache directory, the dialog's texts and copy buttons, and the upload of a report with a
 * note. The upload address comes from the hypnos.supportReportUrl system property. One test points
 * it at a local ReportServer, and the @After method stops that server. Dialog views are located by
 * walking the view tree for a type and a text prefix.
 */
package com.peltetor.hypnospaceoutlaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import supportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class SupportLogTest {
    private static final String URL_PROPERTY = "hypnos.supportReportUrl";
    /**
     * Read when each test instance is built, before any test sets the property, so restore can put
     * back the prior value when there was one.
     */
    private final String defaultUrl = System.getProperty(URL_PROPERTY);
    private HttpServer server;

    @After
    public void restore() {
        if (server != null) server.stop(0);
        if (defaultUrl != null) System.setProperty(URL_PROPERTY, defaultUrl);
    }

    static AlertDialog sendLogs(MainActivity activity, String command) {
        AppHost.command(activity, command);
        // The dialog may appear only after work off the main thread, so the looper is run until
        // the latest dialog exists.
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The first view under root that is of the type and whose text starts with the prefix. */
    static <T extends TextView> T find(View root, Class<T> type, String prefix) {
        // A depth-first search that checks a view before its children, in child order. An empty
        // prefix matches the first view of the type, which is how the note's EditText is found.
        if (type.isInstance(root) && ((TextView) root).getText().toString().startsWith(prefix)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View content(AlertDialog dialog) {
        // The decor view holds the whole dialog, including its custom content and buttons.
        return dialog.getWindow().getDecorView();
    }

    static String zipText(InputStream zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(zip)) {
            // Only the first entry is read, and it must exist.
            ZipEntry entry = in.getNextEntry();
            assertNotNull(entry);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String clipboard(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void sendLogsWritesTheZipAndShowsTheReportId() throws Exception {
        MainActivity activity = AppHost.start();
        AlertDialog dialog = sendLogs(activity, "gscmd://sendlogs?to=help@example.org");
        File[] zips = new File(activity.getCacheDir(), "support_logs").listFiles();
        assertEquals(1, zips.length);
        String log = zipText(Files.newInputStream(zips[0].toPath()));
        // The report id is the text after "Report ID: " up to the next newline.
        String reportId = log.split("Report ID: ")[1].split("\n")[0];
        assertTrue(log.contains("Package: com.peltetor.hypnospaceoutlaw\n"));
        assertTrue(log.contains("Android: "));
        assertTrue(log.contains("Cloud Status: luddite\n"));
        assertTrue(log.contains("===== boot diagnostics =====\ninit storage bridge"));

        assertNotNull(find(content(dialog), TextView.class, "Support Logs"));
        assertNotNull(find(content(dialog), TextView.class, reportId));
        // The contact line repeats the command's "to" parameter.
        assertNotNull(find(content(dialog), TextView.class, "Contact: help@example.org"));

        // Copy ID puts only the id on the clipboard, Copy Summary adds the id and the zip's file
        // name, and Copy Full Log copies exactly the text inside the zip.
        find(content(dialog), TextView.class, "Copy ID").performClick();
        assertEquals(reportId, clipboard(activity));
        find(content(dialog), TextView.class, "Copy Summary").performClick();
        assertTrue(clipboard(activity).contains("Report ID: " + reportId + "\n"));
        assertTrue(clipboard(activity).contains("Zip File: " + zips[0].getName()));
        find(content(dialog), TextView.class, "Copy Full Log").performClick();
        assertEquals(log, clipboard(activity));
    }

    @Test
    public void uploadSendsTheLogWithTheNote() throws Exception {
        Path reports = Files.createTempDirectory("reports");
        // Port 0 lets the system pick a free port. The server files each report in a folder named
        // by its report id.
        server = ReportServer.start(0, reports);
        // Set before the app starts, and pointed at the local server's real port.
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/mobilereport.php");
        MainActivity activity = AppHost.start();
        View dialog = content(sendLogs(activity, "gscmd://sendlogs"));
        find(dialog, EditText.class, "").setText("screen froze");
        find(dialog, TextView.class, "Upload Report").performClick();
        // The upload finishes off the main thread, so the test waits for the status text that
        // carries the id.
        AppHost.idleUntil(() -> find(dialog, TextView.class, "Uploaded. Report ID: ") != null);

        String reportId = find(dialog, TextView.class, "Uploaded. Report ID: ").getText().toString()
                .substring("Uploaded. Report ID: ".length());
        // The server's stored zip must hold the note typed into the dialog, and fields.txt must
        // hold the matching report_id.
        String uploaded = zipText(Files.newInputStream(reports.resolve(reportId).resolve("log.zip")));
        assertTrue(uploaded.contains("User Note: screen froze\n"));
        assertTrue(Files.readString(reports.resolve(reportId).resolve("fields.txt")).contains("report_id=" + reportId + "\n"));
    }

    @Test
    public void emptyNoteAsksFirstAndAnUnreachableServerFails() throws Exception {
        MainActivity activity = AppHost.start();
        View dialog = content(sendLogs(activity, "gscmd://sendlogs"));
        // With an empty note, Upload first asks for confirmation. Confirming sends anyway, and
        // with no local server running here the upload ends in "Upload failed."
        find(dialog, TextView.class, "Upload Report").performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send without a note?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> find(dialog, TextView.class, "Upload failed.") != null);
    }
}
