/*
 * Bundles seven toolbar buttons into one object so they can be handed around together. The buttons
 * are supplied once in the constructor and are fixed after that, since the class has getters but
 * no setters.
 */
package mp3tag.items;

import javafx.scene.control.Button;

public class FXButtonHandler {

    private final Button saveMp3TagsBtn;
    private final Button customizeButton;
    private final Button searchBtn;
    private final Button searchLyricBtn;
    private final Button saveAllBtn;
    private final Button extendedTagEditorBtn;
    private final Button batchMp3Search;

    /**
     * The extendedTagEditor parameter is stored in the field extendedTagEditorBtn.
     */
    public FXButtonHandler(Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn, Button extendedTagEditor, Button batchMp3Search) {
        this.saveMp3TagsBtn = saveMp3TagsBtn;
        this.customizeButton = customizeButton;
        this.searchBtn = searchBtn;
        this.searchLyricBtn = searchLyricBtn;
        this.saveAllBtn = saveAllBtn;
        this.extendedTagEditorBtn = extendedTagEditor;
        this.batchMp3Search = batchMp3Search;
    }

    public Button getSaveMp3TagsBtn() {
        return saveMp3TagsBtn;
    }

    public Button getCustomizeButton() {
        return customizeButton;
    }

    public Button getSearchBtn() {
        return searchBtn;
    }

    public Button getSearchLyricBtn() {
        return searchLyricBtn;
    }

    public Button getSaveAllBtn() {
        return saveAllBtn;
    }

    public Button getExtendedTagEditorBtn() {
        return extendedTagEditorBtn;
    }

    public Button getBatchMp3Search() {
        return batchMp3Search;
    }


}
