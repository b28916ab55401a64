/*
 * Tests of the jobs that reach the online services: the update check, release notes, start
 * messages, tip of the day, donate alert, usage and error reports, and the contact form. Results
 * are checked in two places: through the dialogs that open, and through the request log read by
 * serverLog. Several tests change keys in the shared property handler, such as Language,
 * startCounter and sendErrorData, and set them back before they end.
 */
package mp3tag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import mp3tag.appender.StringBuilderAppender;
import mp3tag.property.PropertyFileHandler;
import mp3tag.versionhandler.Version;
import mp3tag.versionhandler.VersionHandler;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that talk to the online services at start and from the Help menu.
 */
class ServicesTest extends FxTestSupport {

    /**
     * The same singleton the program reads, so setting a key here changes the program's behaviour
     * directly.
     */
    private static final PropertyFileHandler properties = PropertyFileHandler.getInstance();

    @Test
    void updateCheckTellsOfANewerReleaseOrNone() throws Exception {
        later(() -> menuItem(text("menu.help.checkForUpdates")).fire());
        press(dialog(text("version.noNewVersion.message2")), ButtonType.OK);
        // A manual check records today's date under LastUpdateCheck.
        assertEquals(LocalDate.now().toString(), properties.getProperty("LastUpdateCheck"));

        // Built with an older running version, the handler opens a dialog naming the newer
        // release.
        later(() -> new VersionHandler("3.1.0", true));
        DialogPane newVersion = dialog("(v3.2.0)");
        press(newVersion, ButtonType.CLOSE);
    }

    @Test
    void releaseNotesShowAfterAnUpdateOnce() throws Exception {
        properties.setProperty("latestVersion", "3.1.0");
        properties.setProperty("LastUpdateCheck", "2020-01-01");
        properties.setProperty("Language", "de");
        // The stored latest version is older than the running one, so the release notes appear, in
        // German because Language is set to de.
        later(() -> new VersionHandler("3.2.0", false));
        DialogPane notes = dialog("MP3-Dateien auf Anfang und Ende zuschneiden.");
        assertTrue(notes.getContentText().contains("Songtexte werden öfter gefunden."));
        press(notes, ButtonType.OK);
        properties.setProperty("Language", "en");
        // The running version is stored afterwards, so the notes do not show again.
        assertEquals("3.2.0", properties.getProperty("latestVersion"));
    }

    @Test
    void versionsCompareByTheirParts() {
        // Parts are compared as numbers: 2 is less than 10, so 3.2.0 comes before 3.10.
        assertEquals(-1, new Version("3.2.0").compareTo(new Version("3.10")));
        // A missing part counts as zero, so 3.2 equals 3.2.0.
        assertEquals(0, new Version("3.2").compareTo(new Version("3.2.0")));
        assertEquals(1, new Version("4").compareTo(new Version("3.9.9")));
    }

    @Test
    void newMessagesShowOnceAtStart() throws Exception {
        // Only messages newer than the stored date are shown, which is why the older welcome
        // message is missing.
        properties.setProperty("lastMessageDate", "2026-05-01 00:00:00");
        AccountTest.reloadView();
        DialogPane messages = dialog(text("messageHandler.header"));
        assertTrue(messages.getContentText().contains("15.09.2026: The lyric search now knows more songs."));
        assertFalse(messages.getContentText().contains("Welcome"));
        press(messages, ButtonType.OK);
        // After OK, the date of the newest message shown is stored.
        assertEquals("2026-09-15 18:30:00", properties.getProperty("lastMessageDate"));

        AccountTest.reloadView();
        // A second start with nothing new should open no dialog; the fixed wait gives one time to
        // appear.
        Thread.sleep(1000);
        assertTrue(window(DialogPane.class).isEmpty());
    }

    @Test
    void tipOfTheDayIsShown() throws Exception {
        waitFor("a tip", () -> !((Text) node("tipOfTheDayText")).getText().isEmpty());
    }

    @Test
    void donateAlertAtTheTenthStart() throws Exception {
        // A start counter of 10 makes the next view load show the donate alert; the counter is set
        // back to 2 afterwards.
        properties.setProperty("startCounter", "10");
        AccountTest.reloadView();
        press(dialog(text("alert.donate.content")), text("alert.donate.donateCancel"));
        properties.setProperty("startCounter", "2");
    }

    @Test
    void usageRecordAndErrorReportReachTheServer() throws Exception {
        // The usage record is posted on its own at start, so the test only waits for it.
        waitFor("usage record", () -> serverLog().contains("POST rest.audioeditor.example/api/v1/user/analyze"));
        // Sending is switched on before the error is logged, and switched off again at the end.
        properties.setProperty("sendErrorData", "true");
        Logger.getLogger(ServicesTest.class).error("Test error for the report", new IllegalStateException("broken"));
        // The error logged through log4j is sent along with the report, as the next checks on the
        // log text show.
        StringBuilderAppender.sendErrorReportToServer();
        assertTrue(serverLog().contains("POST errors.example/mp3tagsfortracks/api/v1/error"));
        assertTrue(serverLog().contains("Test error for the report"));
        properties.setProperty("sendErrorData", "false");
    }

    @Test
    void contactFormIsSentOnceFilledIn() throws Exception {
        later(() -> menuItem(text("contactUs.title")).fire());
        DialogPane form = dialog(text("contactUs.header"));
        // The send action is the form's first button type.
        Button send = (Button) form.lookupButton(form.getButtonTypes().get(0));
        // The three text fields are taken in order: name, e-mail address and message.
        TextField[] fields = form.getContent().lookupAll(".text-field").stream().toArray(TextField[]::new);
        fx(() -> {
            fields[0].setText("Max");
            fields[1].setText("max@example");
            fields[2].setText("Where are my covers?");
        });
        // An address without a domain ending keeps the send button disabled.
        assertTrue(send.isDisable(), "the e-mail address is not valid yet");
        fx(() -> fields[1].setText("max@example.org"));
        assertFalse(send.isDisable());
        press(form, form.getButtonTypes().get(0));
        waitFor("contact form posted", () -> serverLog().contains("Where are my covers?"));
    }

    /**
     * Reads the whole request log and wraps any I/O failure in an unchecked exception, so it can
     * be called inside waitFor lambdas.
     */
    private static String serverLog() {
        try {
            return Files.readString(Path.of("target/stubs/server.log"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
