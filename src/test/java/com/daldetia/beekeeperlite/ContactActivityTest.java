/*
 * Tests ContactActivity's send path against a separate local server process that writes each
 * message it receives to a temporary file. startServer starts that process with the JDK's java
 * launcher and waits for its first line of output. The @After method kills the process. form fills
 * the three fields, and send clicks Send and waits for the result toast. The second test first
 * sends while no server is running, to cover a failed connection.
 */
package com.daldetia.beekeeperlite;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The contact form sent through Ion to the contact server stand-in in stubs/contact-server. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    private Process server;
    private File messages;

    private void startServer() throws Exception {
        // The temp file is deleted right away, so it exists only if the server stores a message.
        // failuresKeepTheText relies on this.
        messages = File.createTempFile("contact", ".txt");
        messages.delete();
        // The launcher runs the server's source file directly. Its path is resolved against the
        // working directory of the test run.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/contact-server/ContactServer.java", messages.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the server prints its first line. Because stderr is merged into
        // the same stream, a startup error fails the assert and shows that text as the message.
        String line = out.readLine();
        assertTrue(line, line.startsWith("Contact server on"));
    }

    @After
    public void stopServer() throws Exception {
        // server stays null in tests that never called startServer, such as a run that fails
        // before reaching it.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private ContactActivity form(String name, String message) {
        ContactActivity contact = Robolectric.setupActivity(ContactActivity.class);
        Rows.type(contact, R.id.Name, name);
        Rows.type(contact, R.id.Email, "ann@example.org");
        Rows.type(contact, R.id.Message, message);
        return contact;
    }

    /** Clicks Send and idles the main looper until Ion's callback has shown its toast. */
    private String send(ContactActivity contact) throws InterruptedException {
        // Resetting stops a toast from an earlier send being taken for this one.
        ShadowToast.reset();
        contact.findViewById(R.id.Send_Message).performClick();
        // Waits up to 200 rounds of 50 ms, about ten seconds. Between sleeps it idles the looper
        // so the callback posted to the main thread can run.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            Rows.idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void messageReachesTheServerAndClearsTheForm() throws Exception {
        startServer();
        ContactActivity contact = form("Ann", "The hive app works.");

        assertEquals(contact.getString(R.string.contactToastSuccess), send(contact));

        // A successful send clears the Name and Message fields and dismisses the progress dialog.
        assertEquals("", ((EditText) contact.findViewById(R.id.Message)).getText().toString());
        assertEquals("", ((EditText) contact.findViewById(R.id.Name)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String stored = new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8);
        // The test never picks a reason, so "Question" is the reason the form sends by default.
        assertTrue(stored, stored.contains("Message: The hive app works.") && stored.contains("Reason: Question"));
    }

    @Test
    public void failuresKeepTheText() throws Exception {
        // An empty name is caught by the form itself: the field gets an error, no progress dialog
        // opens and nothing is sent.
        ContactActivity contact = form("", "Hello");
        contact.findViewById(R.id.Send_Message).performClick();
        assertNotNull(((EditText) contact.findViewById(R.id.Name)).getError());
        assertNull(ShadowDialog.getLatestDialog());

        Rows.type(contact, R.id.Name, "Ann");
        // No server is running yet, so the request fails to connect and the connection-issues
        // toast appears.
        assertEquals(contact.getString(R.string.connectionIssues), send(contact));

        startServer();
        // A blank name passes the form's check, but the server refuses it.
        Rows.type(contact, R.id.Name, " ");
        assertEquals(contact.getString(R.string.contactToastFailure), send(contact));
        assertEquals("Hello", ((EditText) contact.findViewById(R.id.Message)).getText().toString());
        // The file was deleted in startServer and the server stored nothing, so it still does not
        // exist.
        assertFalse(messages.exists());
    }
}
