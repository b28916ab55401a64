package mp3tag.dialogHandler;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import mp3tag.Main;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;

/**
 * Static factory for the alerts of the program. Every alert waits until it is closed; called off
 * the FX thread, it is shown on the FX thread instead.
 */
public class StaticAlertHandler {

    /**
     * Error alert with the stack trace of the exception as expandable content.
     */
    public static void createAlert(String title, String content, Exception exception) {
        // runOnFxThread lets worker threads report errors too; showAndWait then blocks only the FX
        // side.
        FXUtils.runOnFxThread(() -> {
            Alert alert = buildAlert(AlertType.ERROR, title, title, content);
            StringWriter stackTrace = new StringWriter();
            // The full stack trace goes into a read-only text area, which stays hidden until the
            // user expands it.
            exception.printStackTrace(new PrintWriter(stackTrace));
            TextArea textArea = new TextArea(stackTrace.toString());
            textArea.setEditable(false);
            alert.getDialogPane().setExpandableContent(textArea);
            alert.showAndWait();
        });
    }

    public static void createAlert(AlertType alertType, String title, String content) {
        // The title is also used as the header.
        FXUtils.runOnFxThread(() -> buildAlert(alertType, title, title, content).showAndWait());
    }

    /**
     * Alert that shows each line of the array on a line of its own.
     */
    public static void createAlert(AlertType alertType, String title, String header, String[] lines) {
        FXUtils.runOnFxThread(() -> buildAlert(alertType, title, header, String.join("\n", lines)).showAndWait());
    }

    /**
     * Alert with up to two buttons; the runnable of the pressed button is run.
     *
     * @param closeable whether a close button is added, for alerts with a single button
     */
    public static void createAlertWithButtons(AlertType alertType, String title, String content,
                                              ButtonType firstButton, Runnable firstAction,
                                              ButtonType secondButton, Runnable secondAction, boolean closeable) {
        FXUtils.runOnFxThread(() -> {
            Alert alert = buildAlert(alertType, title, title, content);
            // The alert type's default buttons are removed, so only the given ones appear.
            alert.getButtonTypes().clear();
            // Null buttons are skipped. For example, a first button only with closeable set gives
            // that button plus Close.
            for (ButtonType buttonType : new ButtonType[]{firstButton, secondButton, closeable ? ButtonType.CLOSE : null}) {
                if (buttonType != null) {
                    alert.getButtonTypes().add(buttonType);
                }
            }
            alert.showAndWait().ifPresent(pressed -> {
                // Close, or any other button, runs nothing. If both buttons are the same, only
                // firstAction runs.
                Runnable action = pressed == firstButton ? firstAction : pressed == secondButton ? secondAction : null;
                if (action != null) {
                    action.run();
                }
            });
        });
    }

    private static Alert buildAlert(AlertType alertType, String title, String header, String content) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(StaticAlertHandler.class.getResource("/images/icon_logo.png").toString()));
        // Uses the stored theme, so alerts match the main window.
        alert.getDialogPane().getStylesheets().add(StaticAlertHandler.class.getResource("/fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());
        // The main window becomes the owner only while it is showing. At startup, or after it has
        // closed, the alert has no owner.
        if (Main.getStage() != null && Main.getStage().isShowing()) {
            alert.initOwner(Main.getStage());
        }
        return alert;
    }

}
