package mp3tag.utils;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Small helpers for JavaFX controls.
 */
public class FXUtils {

    /**
     * Gives the button of the dialog the plain style instead of the highlighted one.
     */
    public static void addNormalStyleToButton(Dialog<?> dialog, ButtonType buttonType) {
        // Works only for a button type already added to the pane; for any other, lookupButton
        // gives null.
        dialog.getDialogPane().lookupButton(buttonType).getStyleClass().add("normalButton");
    }

    /**
     * Runs the runnable now on the FX thread, or later on it when called from another thread.
     */
    public static void runOnFxThread(Runnable runnable) {
        // On the FX thread it runs before returning. From elsewhere it returns before the runnable
        // runs.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
