/*
 * Builds and shows a modal JavaFX login dialog with e-mail and password fields and an
 * automatic-login checkbox, then blocks until it closes. The OK button stays disabled while either
 * field is empty, and pressing it runs the login through the UserController singleton before the
 * dialog may close. On success the credentials and the checkbox choice are written to the
 * properties file. On failure the password is cleared and the close is cancelled, so the user can
 * try again.
 */
package mp3tag.user;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import mp3tag.Controller;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Opens the user Login dialog.
 */
public class UserLoginDialog {

    public UserLoginDialog() {
    }

    /**
     * Opens the user login dialog.
     *
     * @return An {@link Optional} with a {@link Boolean} representation if the dialog was confirmed or not.
     */
    public Optional<Boolean> openLoginDialog() {
        // Passing null leaves the e-mail field empty unless an e-mail is already stored in the
        // properties file.
        return openLoginDialog(null);
    }

    /**
     * Opens the user login dialog.
     * Depending on the eMailText property, it will not focus the eMail field, but the password field instead.
     *
     * @param eMailText The eMail to set into the eMail field.
     * @return An {@link Optional} with a {@link Boolean} representation if the dialog was confirmed or not.
     */
    private Optional<Boolean> openLoginDialog(String eMailText) {
        Dialog<Boolean> loginDialog = new Dialog<>();
        loginDialog.setTitle(Controller.resourceBundle.getString("loginDialog.title"));
        loginDialog.setHeaderText(Controller.resourceBundle.getString("loginDialog.header"));

        // The dialog pane's scene window is cast to Stage only so the logo can be added as the
        // window icon.
        Stage stage = (Stage) loginDialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResource("/images/icon_logo.png").toString()));

        loginDialog.getDialogPane().getStylesheets().add(this.getClass().getClassLoader().getResource("fxml/css/validation.css").toString());
        // The theme stylesheet name comes from the "Theme" property, defaulting to "theme.css",
        // and is resolved under the fxml/ resource folder.
        loginDialog.getDialogPane().getStylesheets().add(this.getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());

        ImageView imageView = new ImageView(this.getClass().getResource("/images/icon_logo.png").toString());
        imageView.setFitHeight(50);
        imageView.setPreserveRatio(true);
        loginDialog.setGraphic(imageView);

        loginDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        FXUtils.addNormalStyleToButton(loginDialog, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        TextField eMail = new TextField();
        eMail.setPromptText(Controller.resourceBundle.getString("loginDialog.eMail"));

        grid.add(new Label(Controller.resourceBundle.getString("loginDialog.eMail")), 0, 0);
        grid.add(eMail, 1, 0);

        PasswordField password = new PasswordField();
        password.setPromptText(Controller.resourceBundle.getString("loginDialog.password"));

        grid.add(new Label(Controller.resourceBundle.getString("loginDialog.password")), 0, 1);
        grid.add(password, 1, 1);

        // A stored e-mail overrides the eMailText argument; an empty stored value counts as
        // absent, so the argument is kept.
        if (StringUtils.isNotEmpty(PropertyFileHandler.getInstance().getProperty("userDataEMail"))) {
            eMailText = PropertyFileHandler.getInstance().getProperty("userDataEMail");
        }

        if (eMailText != null) {
            eMail.setText(eMailText);
            // Focus is requested through runLater so it happens after showAndWait has put the
            // dialog on screen, not while it is still being built.
            Platform.runLater(password::requestFocus);
        } else {
            Platform.runLater(eMail::requestFocus);
        }

        CheckBox loginAutomatically = new CheckBox();
        loginAutomatically.setSelected(true);
        loginAutomatically.setText(Controller.resourceBundle.getString("loginDialog.loginAutomatically"));

        grid.add(loginAutomatically, 1, 2);

        GridPane.setHgrow(password, Priority.ALWAYS);

        loginDialog.getDialogPane().setContent(grid);

        BooleanBinding mailValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(eMail.getText()), eMail.textProperty());

        BooleanBinding passwordValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(password.getText()), password.textProperty());

        Node loginButton = loginDialog.getDialogPane().lookupButton(ButtonType.OK);

        // OK is disabled while either field is empty; for example, e-mail "a@b" with an empty
        // password keeps it disabled.
        loginButton.disableProperty().bind(mailValid.not().or(passwordValid.not()));

        // An event filter runs before the dialog's own OK handling, so the login finishes on the
        // FX thread before the dialog can close.
        loginButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (UserController.getInstance().loginUser(eMail.getText(), password.getText())) {
                UserController.getInstance().addLoginDataToPropertiesFile(eMail.getText(), password.getText());
                if (loginAutomatically.isSelected()) {
                    UserController.getInstance().addAutomaticallyLogin(true);
                } else {
                    UserController.getInstance().addAutomaticallyLogin(false);
                }
            } else {
                password.setText("");
                password.requestFocus();
                // Consuming the action stops the OK button from closing the dialog.
                event.consume();
            }
        });

        // OK only closes the dialog after a successful login, so a true result means the user is
        // logged in; any other button gives false.
        loginDialog.setResultConverter(dialogButton -> dialogButton == ButtonType.OK);

        return loginDialog.showAndWait();
    }
}
