/*
 * Wraps a MaskerPane so that any thread can show it with a text or hide it; each change goes
 * through FXUtils.runOnFxThread, because the pane is a scene node.
 */
package mp3tag;


import mp3tag.controlsfx.MaskerPane;
import mp3tag.utils.FXUtils;

/**
 * Shows and hides the loading overlay; callable from any thread.
 */
public class LoadingHandler {

    private final MaskerPane maskerPane;

    public LoadingHandler(MaskerPane maskerPane) {
        this.maskerPane = maskerPane;
    }

    public void showLoadingIndicator(String text) {
        FXUtils.runOnFxThread(() -> {
            maskerPane.setText(text);
            maskerPane.setVisible(true);
        });
    }

    public void hideLoadingIndicator() {
        FXUtils.runOnFxThread(() -> maskerPane.setVisible(false));
    }

}
