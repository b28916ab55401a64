/*
 * Builds and shows the application's modal JavaFX dialogs: an about box, help on save-format
 * placeholders, a song text editor, three converters between filenames and ID3 tag fields, a
 * contact form and a track numbering assistant. Every dialog starts from buildDialog, which sets
 * the icon, the owner window, the stylesheets and an optional logo. Each method then adds buttons,
 * controls and a result converter, and finally blocks in showAndWait. Methods that collect input
 * return an Optional that is empty when the user cancels or closes; some results are wrapped in
 * one of the three nested value classes. Placeholder names shown to the user come from the keys of
 * Converter's two parameter maps. Some confirm buttons are guarded, either by an event filter that
 * consumes the click and raises an error notification or by a disable binding on validation
 * results.
 */
package mp3tag.dialogHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.ID3Wrapper;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import mp3tag.Controller;
import mp3tag.Main;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserData;
import mp3tag.utils.Converter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import static mp3tag.Controller.resourceBundle;
import static mp3tag.IController.SAVE_FORMATES;
import static mp3tag.dialogHandler.StaticNotificationHandler.createNotification;
import static mp3tag.utils.ValidationUtils.E_MAIL_PATTERN;
import static mp3tag.utils.ValidationUtils.emptyTextFieldBinding;
import static mp3tag.utils.ValidationUtils.patternTextFieldBinding;

public class StaticDialogHandler {

    /**
     * Inline CSS for the section headings of the save-format help dialog: bold 18px text with 20px
     * of top padding to separate each section from the text above it.
     */
    public static final String HEADER_STYLE = "-fx-font-weight: bold; -fx-font-size: 18px;-fx-padding: 20 0 0 0;";

    private static Logger logger = Logger.getLogger(StaticDialogHandler.class);

    /**
     * Create About Dialog with closeable option
     *
     * @param title   Infos Header
     * @param content Info message itself
     */
    public static void createAboutDialog(String title, String content) {
        // The same string serves as window title and header, and the logo graphic is shown.
        @NotNull Dialog dialog = buildDialog(title, title, true);
        dialog.setContentText(content);

        // A JavaFX dialog can only be closed through its window close control when it has a button
        // with cancel semantics, so CLOSE is added even though it is hidden below.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Node closeButton = dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // Binding managed to visible means the hidden button also takes no layout space, so the
        // dialog looks button-less but still closes from the window frame.
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);

        dialog.showAndWait();
    }

    /**
     * Create Save Format Help Dialog with closeable option
     */
    public static void createSaveFormatHelpDialog() {
        String title = Controller.resourceBundle.getString("settingsSaveFormatVariables.moreInfos.title");
        @NotNull Dialog dialog = buildDialog(title, title, true);
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        // Vertical box with 10px spacing; it holds four heading/content pairs in display order:
        // variables, numbers, math, string.
        VBox helpText = new VBox(10);

        // Setup Header
        Text headerVariables = new Text(Controller.resourceBundle.getString("settingsSaveFormatVariables.moreInfos.content.variables.title"));
        Text headerNumbers = new Text(Controller.resourceBundle.getString("settingsSaveFormatVariables.moreInfos.content.numbers.title"));
        Text headerMath = new Text(Controller.resourceBundle.getString("settingsSaveFormatVariables.moreInfos.content.math.title"));
        Text headerString = new Text(Controller.resourceBundle.getString("settingsSaveFormatVariables.moreInfos.content.string.title"));
        headerVariables.setStyle(HEADER_STYLE);
        headerNumbers.setStyle(HEADER_STYLE);
        headerMath.setStyle(HEADER_STYLE);
        headerString.setStyle(HEADER_STYLE);

        // Create all the texts
        Label parameter = new Label(String.join(", ", Converter.velocityParameter.keySet()) + ", " + String.join(", ", Converter.velocityParameterID3V2.keySet()));
        parameter.setWrapText(true);
        helpText.getChildren().addAll(headerVariables,
                parameter,
                headerNumbers,
                new Text(Controller.resourceBundle.getString("settingsSaveFormatVariables.moreInfos.content.numbers.content")),
                headerMath,
                new Text(Controller.resourceBundle.getString("settingsSaveFormatVariables.moreInfos.content.math.content")),
                headerString,
                new Text(Controller.resourceBundle.getString("settingsSaveFormatVariables.moreInfos.content.string.content")));
        // The box is wrapped in a scroll pane fitted to the width, so long help text scrolls
        // vertically inside the fixed 500x650 pane instead of growing the window.
        scrollPane.setContent(helpText);
        dialog.getDialogPane().setContent(scrollPane);
        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().setPrefHeight(650);

        // Closable option
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Same hidden-CLOSE technique as the about dialog, so the help window can be dismissed
        // from its frame.
        Node closeButton = dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        closeButton.managedProperty().bind(closeButton.visibleProperty());
        closeButton.setVisible(false);

        dialog.showAndWait();
    }

    /**
     * Create Song text dialog
     *
     * @param title          Dialog Header
     * @param headerText     Dialog Content Header
     * @param contentText    Textarea Placeholder
     * @param textareaContent Initial value
     * @return Text input songtext
     */
    public static Optional<String> createSongtextDialog(String title, String headerText, String contentText, String textareaContent) {
        // No logo graphic, leaving more room for the text area.
        @NotNull Dialog<String> dialog = buildDialog(title, headerText, false);

        // Set the button types.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(5, 10, 5, 10));

        TextArea textArea = new TextArea();
        textArea.setPromptText(contentText);
        textArea.setText(textareaContent);
        gridPane.add(textArea, 0, 0);

        dialog.getDialogPane().setContent(gridPane);

        // OK yields the area's text, which may be an empty string and then gives a present
        // Optional; Cancel or closing the window yields null, which showAndWait turns into an
        // empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return textArea.getText();
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Create Filename -> Wrapper Converter
     *
     * @param filename filename to proceed
     * @return Format to use
     */
    public static Optional<String> createConvertFilenameToWrapperDialog(String filename) {
        // Create the custom dialog.

        Dialog<String> dialog = buildDialog(resourceBundle.getString("converter.dialog.filenameToWrapper.title"),
                resourceBundle.getString("converter.dialog.filenameToWrapper.header"), true);

        // Set the button types.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Matches the 400px preferred width given to the format combo box.
        dialog.getDialogPane().setPrefWidth(400);

        GridPane grid = createGridPane();

        // Offers the saved SaveFormat preset plus two fixed patterns; because the box is editable
        // the user can also type any other pattern.
        ComboBox<String> convertFormat = new ComboBox<>(FXCollections.observableArrayList(
                PropertyFileHandler.getInstance().getProperty("SaveFormat"),
                "$artist - $song",
                "$trackNr   $artist - $song"));
        convertFormat.setEditable(true);
        convertFormat.setPrefWidth(400);

        // preselect
        convertFormat.setValue(PropertyFileHandler.getInstance().getProperty("SaveFormat"));

        // Add items to Grid Pane
        grid.add(new Label(resourceBundle.getString("converter.dialog.filenameToWrapper.label") + ":"), 0, 0);
        grid.add(new Text(filename), 1, 0);
        // The combo box spans both grid columns so it can use the full width below the filename
        // row.
        grid.add(convertFormat, 0, 1, 2, 1);

        // Grey, wrapping reference list of all placeholder names the pattern may use, placed in
        // row 2 across both columns.
        Label values = new Label(String.join(", ", Converter.velocityParameter.keySet()) + ", "
                + String.join(", ", Converter.velocityParameterID3V2.keySet()));
        values.setStyle("-fx-fill: grey");
        values.setWrapText(true);
        grid.add(values, 0, 2, 2, 1);

        dialog.getDialogPane().setContent(grid);

        // Recomputes the parsed-field preview on every edit of the pattern text, so the user sees
        // how the filename splits before confirming.
        convertFormat.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            // Parses the fixed filename with the current pattern; each entry of the returned map
            // becomes one preview row, the key as a bold label with its first "get" removed and
            // the value beside it.
            Map<String, String> methodValues = Converter.filenameToID3WrapperConverter(filename, newValue, true);
            GridPane valueGridPane = new GridPane();
            valueGridPane.setHgap(30);
            int[] i = {0}; // mutable row counter for use inside the lambda
            methodValues.forEach((key, value) -> {
                Label label = new Label(key.replaceFirst("get", "") + ":");
                label.setStyle("-fx-font-weight: bold");
                valueGridPane.add(label, 0, i[0]);
                valueGridPane.add(new Label(value), 1, i[0]);
                i[0]++;
            });
            // Row 3 holds only the preview, so dropping whatever is there before adding the new
            // grid keeps exactly one preview no matter how many edits occur.
            grid.getChildren().removeIf(node -> GridPane.getRowIndex(node) == 3);
            grid.add(valueGridPane, 0, 3, 2, 1);
            // The number of preview rows changes with the pattern, so the window is resized to fit
            // the new content.
            dialog.getDialogPane().getScene().getWindow().sizeToScene();
        });

        final Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);

        // An event filter runs before the dialog's own OK handling; consuming the event keeps the
        // dialog open when the pattern is null or empty, after showing an error notification.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (StringUtils.isEmpty(convertFormat.getValue())) {
                createNotification(NotificationType.ERROR, resourceBundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.title"),
                        resourceBundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.message"));
                ae.consume();
            }
        });

        // Return the chosen format when OK is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return convertFormat.getValue();
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Create Convert Wrapper -> Filename Dialog
     *
     * @param id3Wrapper Wrapper to show
     * @return Save Format to use
     */
    public static Optional<String> createConvertWrapperToFilenameConverter(ID3Wrapper id3Wrapper) {
        Dialog<String> dialog = buildDialog(resourceBundle.getString("converter.dialog.wrapperToFilename.title"),
                resourceBundle.getString("converter.dialog.wrapperToFilename.header"), true);

        // Set the button types.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(400);

        GridPane grid = createGridPane();

        // Created empty, unlike the filename converter, and filled from the shared SAVE_FORMATES
        // list after the preselected value is set, so the preselected value need not be one of the
        // items.
        ComboBox<String> convertFormat = new ComboBox<>();
        convertFormat.setEditable(true);
        convertFormat.setPrefWidth(400);

        // preselect
        convertFormat.setValue(PropertyFileHandler.getInstance().getProperty("SaveFormat"));

        // fill combobox
        convertFormat.getItems().addAll(SAVE_FORMATES);

        grid.add(convertFormat, 0, 0);

        Label values = new Label(String.join(", ", Converter.velocityParameter.keySet()) + ", "
                + String.join(", ", Converter.velocityParameterID3V2.keySet()));
        values.setStyle("-fx-fill: grey");
        values.setWrapText(true);
        grid.add(values, 0, 1);

        dialog.getDialogPane().setContent(grid);

        // Each edit renders the wrapper's tags through the current pattern and shows the resulting
        // filename in bold in row 2.
        convertFormat.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {

            String filename = Converter.id3WrapperToFilenameConverter(id3Wrapper, newValue);
            Label label = new Label(filename);
            label.setStyle("-fx-font-weight: bold");
            // Removing the old row-2 label first keeps a single preview line instead of stacking
            // one label per keystroke.
            grid.getChildren().removeIf(node -> GridPane.getRowIndex(node) == 2);
            grid.add(label, 0, 2);
        });

        final Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);

        // Same empty-pattern guard as the filename converter: a null or empty value triggers the
        // notification and the consumed click keeps the dialog open.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (StringUtils.isEmpty(convertFormat.getValue())) {
                createNotification(NotificationType.ERROR, resourceBundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.title"),
                        resourceBundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.message"));
                ae.consume();
            }
        });


        // OK returns the typed or chosen pattern; any other button gives an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return convertFormat.getValue();
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Create Selectable Wrapper [Wrapper -> Wrapper] Dialog
     *
     * @param singleSelectedFile Selected File
     * @return [sourceField, targetField]
     */
    public static Optional<ConverterToConverterPair> createConvertWrapperToWrapperConverter(Mp3TableFile singleSelectedFile) {

        Dialog<ConverterToConverterPair> dialog = buildDialog(resourceBundle.getString("converter.dialog.wrapperToWrapper.title"),
                resourceBundle.getString("converter.dialog.wrapperToWrapper.header"), true);

        // Set the button types.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(400);

        GridPane grid = createGridPane();

        ComboBox<String> sourceID3Field = new ComboBox<>();
        // Both combo boxes list the keys of the two parameter maps merged and sorted
        // alphabetically; Stream.concat does not remove duplicates, so a key present in both maps
        // would appear twice.
        sourceID3Field.getItems().addAll(Stream.concat(Converter.velocityParameter.keySet().stream(), Converter.velocityParameterID3V2.keySet().stream()).sorted().collect(Collectors.toList()));
        grid.add(new Label(resourceBundle.getString("converter.dialog.wrapperToWrapper.sourceLabel")), 0, 0);
        grid.add(sourceID3Field, 1, 0);

        ComboBox<String> targetID3Field = new ComboBox<>();
        targetID3Field.getItems().addAll(Stream.concat(Converter.velocityParameter.keySet().stream(), Converter.velocityParameterID3V2.keySet().stream()).sorted().collect(Collectors.toList()));
        grid.add(new Label(resourceBundle.getString("converter.dialog.wrapperToWrapper.targetLabel")), 0, 1);
        grid.add(targetID3Field, 1, 1);

        dialog.getDialogPane().setContent(grid);

        final Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);

        // OK is blocked until both a source and a target field are chosen, since the result
        // converter needs both values for its map lookups.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (sourceID3Field.getValue() == null || targetID3Field.getValue() == null) {
                createNotification(NotificationType.ERROR, resourceBundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.title"),
                        resourceBundle.getString("converter.dialog.wrapperToWrapper.error.unfillFields.message"));
                ae.consume();
            }
        });

        // Convert the result to a source-target pair when OK is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {

                // Translates the chosen display key into a property path: a key found in the ID3v2
                // map becomes "id3v2Tag." followed by its mapped name, any other key is looked up
                // in the base map; a key in both maps takes the ID3v2 path.
                String sourceField = Converter.velocityParameterID3V2.containsKey(sourceID3Field.getValue()) ?
                        "id3v2Tag." + Converter.velocityParameterID3V2.get(sourceID3Field.getValue()) :
                        Converter.velocityParameter.get(sourceID3Field.getValue());
                // The target field is resolved with the same rule as the source field, so both
                // halves of the pair use one naming scheme.
                String targetField = Converter.velocityParameterID3V2.containsKey(targetID3Field.getValue()) ?
                        "id3v2Tag." + Converter.velocityParameterID3V2.get(targetID3Field.getValue()) :
                        Converter.velocityParameter.get(targetID3Field.getValue());

                return new ConverterToConverterPair(sourceField, targetField);
            }
            return null;
        });

        return dialog.showAndWait();

    }

    /**
     * Create GridPane layout
     *
     * @return gridPane
     */
    @NotNull
    private static GridPane createGridPane() {
        // Shared layout for the converter, contact and track assistant dialogs: 30px between
        // columns, 10px between rows, and padding of 20 top, 20 right, 10 bottom and 10 left.
        GridPane grid = new GridPane();
        grid.setHgap(30);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));
        return grid;
    }

    /**
     * Create Contact us Dialog
     *
     * @param userData User information, if available
     * @return Provided ContactUsFormData
     */
    public static Optional<ContactUsFormData> createContactUsDialog(Optional<UserData> userData) {
        // Create the custom dialog.
        @NotNull Dialog<ContactUsFormData> dialog = buildDialog(resourceBundle.getString("contactUs.title"),
                resourceBundle.getString("contactUs.header"), true);

        // Set the button types.
        ButtonType sendButtonType = new ButtonType(resourceBundle.getString("contactUs.sendButton"), ButtonBar.ButtonData.OK_DONE);
        // The custom send button carries OK_DONE data so it is placed and treated like a confirm
        // button, while CANCEL provides the dismiss path.
        dialog.getDialogPane().getButtonTypes().addAll(sendButtonType, ButtonType.CANCEL);

        // Undecorated windows have no title bar or frame close control, so Cancel is the way out;
        // the style must be set before the dialog is shown, as it is here.
        dialog.initStyle(StageStyle.UNDECORATED);

        GridPane grid = createGridPane();

        // Name and e-mail are prefilled from stored user data when present, otherwise they start
        // empty.
        TextField name = new TextField(userData.isPresent() ? userData.get().getName() : "");
        name.setPromptText(resourceBundle.getString("contactUs.name"));
        // The returned binding tells whether the name field is valid; the message string is passed
        // along to the validation helper.
        BooleanBinding nameValid = emptyTextFieldBinding(name, resourceBundle.getString("validation.textfield.empty"));

        TextField mail = new TextField(userData.isPresent() ? userData.get().geteMail() : "");
        mail.setPromptText(resourceBundle.getString("contactUs.mail"));
        // The e-mail field is valid only while its text matches E_MAIL_PATTERN.
        BooleanBinding eMailValid = patternTextFieldBinding(mail, E_MAIL_PATTERN, resourceBundle.getString("registerDialog.validation.email"));

        TextField question = new TextField();
        question.setPromptText(resourceBundle.getString("contactUs.question"));
        BooleanBinding questionValid = emptyTextFieldBinding(question, resourceBundle.getString("validation.textfield.empty"));

        // The detail text area has no validation binding, so it may be left empty.
        TextArea detailQuestion = new TextArea();
        detailQuestion.setPromptText(resourceBundle.getString("contactUs.detailQuestion"));

        grid.add(new Label(resourceBundle.getString("contactUs.name") + ":"), 0, 0);
        grid.add(name, 1, 0);
        grid.add(new Label(resourceBundle.getString("contactUs.mail") + ":"), 0, 1);
        grid.add(mail, 1, 1);
        grid.add(new Label(resourceBundle.getString("contactUs.question") + ":"), 0, 2);
        grid.add(question, 1, 2);
        grid.add(new Label(resourceBundle.getString("contactUs.detailQuestion") + ":"), 0, 3);
        grid.add(detailQuestion, 1, 3);

        final Node sendButton = dialog.getDialogPane().lookupButton(sendButtonType);

        // Send stays disabled unless name, e-mail and question all pass validation, so the result
        // converter never builds form data from failing required fields.
        sendButton.disableProperty().bind(
                nameValid.not().or(nameValid.not()).or(eMailValid.not()).or(questionValid.not()));

        dialog.getDialogPane().setContent(grid);

        // Focus the question field if user data is prefilled, otherwise the name field.
        if (userData.isPresent()) {
            // Deferred with runLater so the focus request runs once showAndWait has opened the
            // window; when user data fills name and e-mail, the cursor starts on the question.
            Platform.runLater(question::requestFocus);
        } else {
            Platform.runLater(name::requestFocus);
        }

        // Convert the result to form data when the send button is clicked.
        dialog.setResultConverter(dialogButton -> {
            // Compared against the custom send type because the dialog has no OK button; cancel
            // gives an empty Optional.
            if (dialogButton == sendButtonType) {
                return new ContactUsFormData(name.getText(), mail.getText(), question.getText(), detailQuestion.getText());
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Create Selectable Track Assistant Dialog
     *
     * @param numberOfFiles Number of selected files
     * @return Parameters for numbering files
     */
    public static Optional<TrackAssistantDialogData> createTrackAssistantDialog(int numberOfFiles) {
        // The same resource text is used for window title and header, with no logo.
        Dialog<TrackAssistantDialogData> dialog = buildDialog(resourceBundle.getString("trackAssistant.header"),
                resourceBundle.getString("trackAssistant.header"), false);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(400);

        GridPane grid = createGridPane();

        // Numbering starts at "1" by default.
        TextField startTrack = new TextField("1");
        startTrack.textProperty().addListener((observable, oldValue, newValue) -> {
            // Strips every non-digit as it is typed, so "1a2" becomes "12"; setting the text fires
            // the listener again, but the cleaned value matches and stops the loop. An empty
            // string is allowed, so the start number can come back empty.
            if (!newValue.matches("\\d*")) {
                startTrack.setText(newValue.replaceAll("[^\\d]", ""));
            }
        });
        grid.add(new Label(resourceBundle.getString("trackAssistant.startNumber")), 1, 0);
        grid.add(startTrack, 2, 0);

        CheckBox addTotalNumber = new CheckBox();
        grid.add(addTotalNumber, 0, 1);
        grid.add(new Label(resourceBundle.getString("trackAssistant.totalNumber")), 1, 1);
        // Prefilled with the file count, e.g. "12" for 12 selected files, and disabled until the
        // checkbox is ticked.
        TextField totalNumber = new TextField(String.valueOf(numberOfFiles));
        totalNumber.setDisable(true);
        // if "add total number" is checked, enable field
        addTotalNumber.selectedProperty().addListener((observable, oldValue, newValue) -> totalNumber.setDisable(!newValue));
        // Same digit-only filter as the start number field.
        totalNumber.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                totalNumber.setText(newValue.replaceAll("[^\\d]", ""));
            }
        });
        grid.add(totalNumber, 2, 1);

        CheckBox addLeadingZero = new CheckBox();
        grid.add(addLeadingZero, 0, 2);
        grid.add(new Label(resourceBundle.getString("trackAssistant.leadingZero")), 1, 2);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // Values are returned as raw strings plus two flags; the total number is returned
                // even when its checkbox is not selected, so consumers must check
                // isAddTotalNumber.
                return new TrackAssistantDialogData(startTrack.getText(), addTotalNumber.isSelected(), totalNumber.getText(), addLeadingZero.isSelected());
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Build Dialog with css style, owned by the main window
     *
     * @param title       Dialog Header
     * @param headerText  Dialog content header
     * @param withGraphic MP3TagsForTracks Graphic
     * @return Stylish dialog
     */
    @NotNull
    public static Dialog buildDialog(String title, String headerText, boolean withGraphic) {
        // Created without a type argument so every caller can assign it to the Dialog type it
        // needs.
        Dialog dialog = new Dialog<>();

        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image(StaticAlertHandler.class.getResource("/images/icon_logo.png")+""));
        dialog.setTitle(title);
        dialog.setHeaderText(headerText);
        // Owning the dialog by the main window keeps it tied to and positioned over that window.
        dialog.initOwner(Main.getStage().getScene().getWindow());
        // Loads validation.css, then the theme file named by the Theme property under "fxml/",
        // falling back to theme.css when that property is unset.
        dialog.getDialogPane().getStylesheets().add(StaticDialogHandler.class.getClassLoader().getResource("fxml/css/validation.css") + "");
        dialog.getDialogPane().getStylesheets().add(StaticDialogHandler.class.getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());

        if (withGraphic) {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // The logo is loaded at 70x70, preserving its aspect ratio and with smooth scaling.
            ImageView logo = new ImageView(new Image(classLoader.getResource("images/mp3tagsfortracks_small.png").toString(), 70, 70, true, true));
            dialog.setGraphic(logo);
        }

        return dialog;
    }

    /**
     * Carries the track assistant's input unparsed: startNumber and totalNumber are digit-only
     * strings that may be empty, and the two flags mirror the checkboxes.
     */
    public static class TrackAssistantDialogData {
        private final String startNumber;
        private final boolean addTotalNumber;
        private String totalNumber;
        private boolean addLeadingZero;

        public TrackAssistantDialogData(String startNumber, boolean addTotalNumber, String totalNumber, boolean addLeadingZero) {
            this.startNumber = startNumber;
            this.addTotalNumber = addTotalNumber;
            this.totalNumber = totalNumber;
            this.addLeadingZero = addLeadingZero;
        }

        public String getStartNumber() {
            return startNumber;
        }

        public boolean isAddTotalNumber() {
            return addTotalNumber;
        }

        public String getTotalNumber() {
            return totalNumber;
        }

        public boolean isAddLeadingZero() {
            return addLeadingZero;
        }
    }

    /**
     * Source and target property paths chosen in the wrapper-to-wrapper dialog, either
     * "id3v2Tag."-prefixed or taken straight from the base parameter map.
     */
    public static class ConverterToConverterPair {

        private final String sourceField;
        private final String targetField;

        /**
         * Package-private, so only code in this package, such as the dialog's result converter,
         * creates pairs.
         */
        ConverterToConverterPair(String sourceField, String targetField) {
            this.sourceField = sourceField;
            this.targetField = targetField;
        }

        public String getSourceField() {
            return sourceField;
        }

        public String getTargetField() {
            return targetField;
        }
    }

    /**
     * Contact form values exactly as typed; the result converter builds one only while name,
     * e-mail and question pass validation, and detailQuestion may be empty.
     */
    public static class ContactUsFormData {

        private final String name;
        private final String mail;
        private final String question;
        private final String detailQuestion;

        ContactUsFormData(String name, String mail, String question, String detailQuestion) {
            this.name = name;
            this.mail = mail;
            this.question = question;
            this.detailQuestion = detailQuestion;
        }

        public String getName() {
            return name;
        }

        public String getMail() {
            return mail;
        }

        public String getQuestion() {
            return question;
        }

        public String getDetailQuestion() {
            return detailQuestion;
        }

        /**
         * Includes every field, the e-mail address among them, in quoted form.
         */
        @Override
        public String toString() {
            return "ContactUsFormData{" +
                    "name='" + name + '\'' +
                    ", mail='" + mail + '\'' +
                    ", question='" + question + '\'' +
                    ", detailQuestion='" + detailQuestion + '\'' +
                    '}';
        }
    }
}
