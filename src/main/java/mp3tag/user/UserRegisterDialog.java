/*
 * Shows the sign-up form and then the code-entry dialog, both built with the shared dialog helper
 * on a padded grid. openRegisterDialog keeps the submitted form in registerData, and validate
 * later reads the e-mail address from it, so the form must have returned data before
 * openValidationDialog is used. The form's register button stays disabled until every field passes
 * its check. The validation dialog's OK button posts the typed code to the account service and
 * stays open after each rejection, until the service accepts the code or the user cancels.
 */
package mp3tag.user;

import java.util.Map;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import mp3tag.Controller;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.utils.FXUtils;
import mp3tag.utils.ValidationUtils;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * The dialogs of the registration: the register form, and the validation step that confirms the
 * e-mail address with the code the account service sends to it.
 */
public class UserRegisterDialog {

    /**
     * Endpoint that receives the e-mail address and the code as JSON.
     */
    private static final String VALIDATION_URL = "https://rest.tagservice.example/api/v1/user/validate";
    private final Logger logger = Logger.getLogger(UserRegisterDialog.class);
    /**
     * Last submitted form; null until openRegisterDialog returns data.
     */
    private RegisterData registerData;

    /**
     * @param givenRegisterData the data to fill the form with, or null for an empty form
     * @return the entered data, when the user registers
     */
    public Optional<RegisterData> openRegisterDialog(RegisterData givenRegisterData) {
        Dialog<RegisterData> dialog = buildDialog("registerDialog.title", "registerDialog.header");
        // Reusing OK's button data makes the dialog treat the register button as its OK button.
        ButtonType registerButton = new ButtonType(Controller.resourceBundle.getString("registerDialog.register"), ButtonType.OK.getButtonData());
        dialog.getDialogPane().getButtonTypes().addAll(registerButton, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);

        TextField name = new TextField();
        TextField username = new TextField();
        TextField email = new TextField();
        PasswordField password = new PasswordField();
        PasswordField passwordConfirm = new PasswordField();
        CheckBox sendEmails = new CheckBox(Controller.resourceBundle.getString("registerDialog.sendEmails"));
        // Prefilling lets the caller reopen the form with earlier input, for example after the
        // service rejected it; null leaves every field empty.
        if (givenRegisterData != null) {
            name.setText(givenRegisterData.getName());
            username.setText(givenRegisterData.getUsername());
            email.setText(givenRegisterData.getEmail());
            password.setText(givenRegisterData.getPassword());
            passwordConfirm.setText(givenRegisterData.getPasswordConfirm());
            sendEmails.setSelected(givenRegisterData.isSendEmails());
        }
        String empty = Controller.resourceBundle.getString("validation.textfield.empty");
        // Valid only when name, username and password are non-blank, the e-mail address matches
        // E_MAIL_PATTERN and the confirmation equals the password exactly; each field check also
        // marks its own field while it fails.
        BooleanBinding valid = ValidationUtils.emptyTextFieldBinding(name, empty)
                .and(ValidationUtils.emptyTextFieldBinding(username, empty))
                .and(ValidationUtils.patternTextFieldBinding(email, ValidationUtils.E_MAIL_PATTERN, Controller.resourceBundle.getString("registerDialog.validation.email")))
                .and(ValidationUtils.emptyTextFieldBinding(password, empty))
                .and(Bindings.equal(password.textProperty(), passwordConfirm.textProperty()));

        GridPane grid = createGrid();
        int row = 0;
        // Each pair is a resource key for the label plus its field. PasswordField is a TextField,
        // so the cast holds. The five fields fill rows 0 to 4, which leaves row 5 for the check
        // box in column 1.
        for (Object[] field : new Object[][]{{"registerDialog.name", name}, {"registerDialog.username", username},
                {"registerDialog.email", email}, {"registerDialog.password", password}, {"registerDialog.passwordConfirm", passwordConfirm}}) {
            grid.addRow(row++, new Label(Controller.resourceBundle.getString((String) field[0])), (TextField) field[1]);
        }
        grid.add(sendEmails, 1, row);
        dialog.getDialogPane().setContent(grid);
        // Binding to the negation keeps the register button disabled for as long as any check
        // fails.
        dialog.getDialogPane().lookupButton(registerButton).disableProperty().bind(valid.not());

        // Any other button, such as cancel, yields null, which showAndWait turns into an empty
        // Optional.
        dialog.setResultConverter(button -> button == registerButton
                ? new RegisterData(name.getText(), username.getText(), email.getText(), password.getText(), passwordConfirm.getText(), sendEmails.isSelected())
                : null);
        Optional<RegisterData> result = dialog.showAndWait();
        // Stored only on register, so validate can read the e-mail address later.
        result.ifPresent(data -> registerData = data);
        return result;
    }

    /**
     * Asks for the code sent to the registered e-mail address until the service accepts it or the
     * user cancels.
     *
     * @return true once the address is validated
     */
    public Optional<Boolean> openValidationDialog() {
        Dialog<String> dialog = buildDialog("registerDialog.validation.title", "registerDialog.validation.header");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField code = new TextField();
        GridPane grid = createGrid();
        grid.addRow(0, new Label(Controller.resourceBundle.getString("registerDialog.validation.code")), code);
        Label error = new Label();
        error.getStyleClass().add("error");
        grid.add(error, 1, 1);
        dialog.getDialogPane().setContent(grid);
        // Disabled while the field is empty, so the filter below only runs once some text is
        // typed.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(code.textProperty().isEmpty());
        // The filter runs before the dialog handles the press. Consuming the event on rejection
        // keeps the dialog open with the error text, so every OK press sends a new request.
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate(code.getText())) {
                error.setText(Controller.resourceBundle.getString("registerDialog.validation.wrongCode"));
                event.consume();
            }
        });
        dialog.setResultConverter(button -> button == ButtonType.OK ? code.getText() : null);
        // The dialog can only close on OK after the filter accepted the code, so a present result
        // maps to true; cancel gives an empty Optional.
        return dialog.showAndWait().map(validCode -> true);
    }

    private boolean validate(String code) {
        try {
            // Posts the address from registerData and the typed code, so openRegisterDialog must
            // have stored data first.
            JSONObject response = new JSONObject(new PostHandler(VALIDATION_URL).sendJSONPost(
                    new JSONObject(Map.of("email", registerData.getEmail(), "code", code))));
            // Any reply without an "error" key counts as acceptance.
            return !response.has("error");
        } catch (Exception e) {
            logger.error("Cannot validate the e-mail address", e);
            return false;
        }
    }

    private <T> Dialog<T> buildDialog(String titleKey, String headerKey) {
        return StaticDialogHandler.buildDialog(Controller.resourceBundle.getString(titleKey), Controller.resourceBundle.getString(headerKey), true);
    }

    private GridPane createGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));
        return grid;
    }
}
