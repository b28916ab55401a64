package mp3tag.extendedTagEditor;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import mp3tag.Controller;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.utils.Converter;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * Edits the tag fields that the main form lacks, for one or several files. A field the files do
 * not share shows the placeholder for different tags and is only written when the user changes it.
 */
public class ExtendedTagEditor {

    /**
     * The save format variables of the fields, with the property path of each in the ID3Wrapper.
     */
    private static final Map<String, String> FIELDS = new LinkedHashMap<>();

    static {
        for (String key : new String[]{"comment", "composer", "copyright", "url"}) {
            FIELDS.put(key, Converter.velocityParameter.get(key));
        }
        new TreeMap<>(Converter.velocityParameterID3V2).forEach((key, property) -> {
            // the rating is a number, which these text fields do not edit
            if (!key.equals("wmpRating")) {
                FIELDS.put(key, Converter.ID3V2_TAG_PREFIX + property);
            }
        });
    }

    private final Logger logger = Logger.getLogger(ExtendedTagEditor.class);
    private final List<Mp3TableFile> mp3TableFiles;

    public ExtendedTagEditor(List<Mp3TableFile> mp3TableFiles) {
        this.mp3TableFiles = mp3TableFiles;
    }

    /**
     * @return true when tags were changed
     */
    public Optional<Boolean> openEditor() {
        String title = Controller.resourceBundle.getString("extendedTagEditor.title");
        Dialog<Boolean> dialog = StaticDialogHandler.buildDialog(title, title, false);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        Map<String, TextField> textFields = new LinkedHashMap<>();
        Map<String, String> shownValues = new LinkedHashMap<>();
        FIELDS.forEach((key, path) -> {
            String value = sharedValue(path);
            TextField textField = new TextField(value);
            textField.setPrefWidth(300);
            textFields.put(path, textField);
            shownValues.put(path, value);
            grid.addRow(textFields.size(), new Label(key), textField);
        });
        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(button -> {
            if (button != ButtonType.OK) {
                return false;
            }
            boolean changed = false;
            for (Map.Entry<String, TextField> field : textFields.entrySet()) {
                String text = field.getValue().getText();
                if (!Objects.equals(text, shownValues.get(field.getKey())) && !Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS.equals(text)) {
                    mp3TableFiles.forEach(file -> writeField(file, field.getKey(), text));
                    changed = true;
                }
            }
            return changed;
        });
        return dialog.showAndWait();
    }

    /**
     * @return the value all files have at the path, or the placeholder for different tags
     */
    private String sharedValue(String path) {
        String value = readField(mp3TableFiles.get(0), path);
        for (Mp3TableFile file : mp3TableFiles) {
            if (!Objects.equals(value, readField(file, path))) {
                return Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS;
            }
        }
        return value;
    }

    private String readField(Mp3TableFile file, String path) {
        if (file.getId3Wrapper().getId3v2Tag() == null && path.startsWith(Converter.ID3V2_TAG_PREFIX)) {
            return null;
        }
        try {
            return (String) PropertyUtils.getNestedProperty(file.getId3Wrapper(), path);
        } catch (ReflectiveOperationException e) {
            logger.error("Cannot read tag field " + path, e);
            return null;
        }
    }

    private void writeField(Mp3TableFile file, String path, String value) {
        if (file.getId3Wrapper().getId3v2Tag() == null) {
            file.setID3Wrapper(file.getId3Wrapper().getId3v1Tag() == null ? new ID3v1Tag() : file.getId3Wrapper().getId3v1Tag(), new ID3v23Tag());
        }
        try {
            PropertyUtils.setNestedProperty(file.getId3Wrapper(), path, value);
            file.setChanged();
        } catch (ReflectiveOperationException e) {
            logger.error("Cannot write tag field " + path, e);
        }
    }
}
