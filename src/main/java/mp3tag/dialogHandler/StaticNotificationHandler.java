/*
 * Shows a ControlsFX notification through Platform.runLater, so it can be called from any thread.
 * The notification is owned by the main stage and hides after the given seconds, four by default.
 * The NotificationType picks its style.
 */
package mp3tag.dialogHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;

import javafx.application.Platform;
import javafx.util.Duration;

import mp3tag.Main;

import org.controlsfx.control.Notifications;

/**
 * Shows short notifications in a corner of the main window through ControlsFX.
 */
public class StaticNotificationHandler {

    private static final double DEFAULT_SECONDS = 4;

    public static void createNotification(NotificationType type, String title, String text) {
        createNotification(type, title, text, DEFAULT_SECONDS);
    }

    public static void createNotification(NotificationType type, String title, String text, double seconds) {
        Platform.runLater(() -> {
            Notifications notification = Notifications.create().title(title).text(text)
                    .hideAfter(Duration.seconds(seconds)).owner(Main.getStage());
            // SUCCESS maps to the confirm style; any type other than the three listed falls back
            // to the information style.
            switch (type) {
                case SUCCESS -> notification.showConfirm();
                case WARNING -> notification.showWarning();
                case ERROR -> notification.showError();
                default -> notification.showInformation();
            }
        });
    }
}
