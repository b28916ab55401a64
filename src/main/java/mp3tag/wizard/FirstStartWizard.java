/*
 * Shows the first-start dialog. It offers a language choice, preset from the saved "Language"
 * property with "en" as default, and a check box, checked by default, for showing the dialog
 * again. The answers come back as a DialogResponse, and nothing here writes the properties.
 */
package mp3tag.wizard;

import java.util.Locale;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import mp3tag.Controller;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.property.PropertyFileHandler;

/**
 * The dialog of the first start: it asks for the language and whether it shows again.
 */
public class FirstStartWizard {

    /**
     * Language codes offered, in list order; the converter below shows each one in its own
     * language.
     */
    private static final String[] LANGUAGES = {"en", "de"};

    public DialogResponse showWizard() {
        Dialog<DialogResponse> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("wizard.title"),
                Controller.resourceBundle.getString("wizard.header"), true);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);

        String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
        ChoiceBox<String> language = new ChoiceBox<>();
        language.getItems().addAll(LANGUAGES);
        language.setConverter(new StringConverter<>() {
            @Override
            public String toString(String code) {
                // Names each code in that same language, so "de" shows as "Deutsch" and "en" as
                // "English".
                return new Locale(code).getDisplayLanguage(new Locale(code));
            }

            @Override
            public String fromString(String name) {
                return null;
            }
        });
        language.setValue(currentLanguage);
        CheckBox showNextTime = new CheckBox(Controller.resourceBundle.getString("wizard.showNextTime"));
        showNextTime.setSelected(true);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.add(new Label(Controller.resourceBundle.getString("wizard.language")), 0, 0);
        grid.add(language, 1, 0);
        grid.add(showNextTime, 1, 1);
        dialog.getDialogPane().setContent(grid);

        // Only OK is offered, so the converter reads the controls without checking which button
        // closed the dialog.
        dialog.setResultConverter(button -> new DialogResponse(showNextTime.isSelected(), language.getValue()));
        // When showAndWait yields no result, the answer shows the dialog again next time and keeps
        // the saved language.
        return dialog.showAndWait().orElse(new DialogResponse(true, currentLanguage));
    }

    /**
     * The answers of the wizard.
     */
    public static class DialogResponse {

        private final boolean showNextTime;
        private final String language;

        public DialogResponse(boolean showNextTime, String language) {
            this.showNextTime = showNextTime;
            this.language = language;
        }

        public boolean isShowNextTime() {
            return showNextTime;
        }

        public String getLanguage() {
            return language;
        }
    }
}
