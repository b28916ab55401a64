package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;

import mp3tag.Controller;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * The controller for the register user dialog.
 */
public class UserRegisterController {

    /**
     * This {@link Map} contains all possible API error codes with the associated {@link String}
     * key for the language file.
     */
    private static final Map<Integer, String> ERROR_MESSAGE_MAP = Map.ofEntries(
            Map.entry(974, "registerDialog.request.error.usernameExist"),
            Map.entry(972, "registerDialog.request.error.emailExist"),
            Map.entry(971, "registerDialog.request.error.passwordConfirmation"),
            Map.entry(973, "registerDialog.request.error.passwordValidation")
    );


    /**
     * The class logger
     */
    private final Logger logger = Logger.getLogger(UserRegisterController.class);

    /**
     * The program property handler.
     */
    private final PropertyFileHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * Creates a new {@link UserRegisterController} object.
     */
    public UserRegisterController() {
    }

    /**
     * Starts the Registration workflow.
     *
     * @param signInItem  The {@link javafx.scene.control.MenuItem} sign in of the {@link mp3tag.Controller}.
     * @param signOutItem The {@link javafx.scene.control.MenuItem} sign out of the {@link mp3tag.Controller}.
     */
    public void startRegistrationWorkflow(MenuItem signInItem, MenuItem signOutItem) {
        this.startRegistrationWorkflow(null, signInItem, signOutItem);
    }

    /**
     * Starts the Registration workflow, but recursive. The function will call itself if the API rejects the input.
     * After a successful API registration, the user validation dialog is opened.
     *
     * @param givenRegisterData The {@link RegisterData} object to prefill the register dialog with.
     * @param signInItem        The {@link javafx.scene.control.MenuItem} sign in of the {@link mp3tag.Controller}.
     * @param signOutItem       The {@link javafx.scene.control.MenuItem} sign out of the {@link mp3tag.Controller}.
     */
    public void startRegistrationWorkflow(RegisterData givenRegisterData, MenuItem signInItem, MenuItem signOutItem) {
        this.logger.info("Start Registration Workflow");
        UserRegisterDialog registerDialog = new UserRegisterDialog();
        // Cancelling the register dialog yields an empty Optional and ends the workflow here.
        registerDialog.openRegisterDialog(givenRegisterData).ifPresent(registerData -> {
            this.logger.info("Registration Data " + registerData);
            int registerResponseCode = registerUser(registerData);

            // registerUser returns 0 only when the response has no "error" object.
            if (registerResponseCode == 0) {
                registerDialog.openValidationDialog().ifPresent(validationSuccess -> {
                    this.logger.info("Validation return with " + validationSuccess);
                    if (validationSuccess) {
                        StaticNotificationHandler.createNotification(NotificationType.SUCCESS, Controller.resourceBundle.getString("registerDialog.success.title"), Controller.resourceBundle.getString("registerDialog.success.content"));
                        // The menu items change only on a successful login. The automatic-login
                        // question below is asked either way.
                        if (UserController.getInstance().loginUser(registerData.getEmail(), registerData.getPassword())) {
                            signInItem.setDisable(true);
                            signOutItem.setVisible(true);
                            UserController.getInstance().addLoginDataToPropertiesFile(registerData.getEmail(), registerData.getPassword());
                        }
                        StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION, Controller.resourceBundle.getString("registerDialog.automaticLogin.title"), Controller.resourceBundle.getString("registerDialog.automaticLogin.content"),
                                ButtonType.YES, () -> UserController.getInstance().addAutomaticallyLogin(true),
                                ButtonType.NO, () -> UserController.getInstance().addAutomaticallyLogin(false), false);
                    }
                });
            } else {
                StaticAlertHandler.createAlert(Alert.AlertType.ERROR, Controller.resourceBundle.getString("registerDialog.request.error.title"),
                        Controller.resourceBundle.getString(ERROR_MESSAGE_MAP.getOrDefault(registerResponseCode, "registerDialog.request.error.unknownError")));
                // Reopens the dialog prefilled with the rejected data. This repeats until
                // registration succeeds or the user cancels, with one more call level per
                // rejection.
                this.startRegistrationWorkflow(registerData, signInItem, signOutItem);
            }
        });
    }

    /**
     * Registers a user with the given {@link RegisterData}.
     *
     * @param registerData The {@link RegisterData} object with the user register information.
     * @return 0 on success, the API error code if the API returned an error, or -1 if the request failed.
     */
    private int registerUser(RegisterData registerData) {
        // The language code is appended to the path, defaulting to "en".
        PostHandler postHandler = new PostHandler("https://rest.tagservice.example/api/v1/user/signup/" + this.propertyHandler.getProperty("Language", "en"));

        // Map.ofEntries rejects null values, and this runs before the try, so any null field
        // throws NullPointerException to the caller.
        Map<String, String> postParameter = Map.ofEntries(
                Map.entry("name", registerData.getName()),
                Map.entry("username", registerData.getUsername()),
                Map.entry("email", registerData.getEmail()),
                Map.entry("password", registerData.getPassword()),
                Map.entry("passwordConfirm", registerData.getPasswordConfirm()),
                Map.entry("sendEmails", Boolean.toString(registerData.isSendEmails()
                )));

        try {
            String postResponseString = postHandler.sendJSONPost(new JSONObject(postParameter));
            JSONObject postResponse = new JSONObject(postResponseString);
            // Any response without "error" counts as success, whatever else it contains.
            if (!postResponse.has("error")) return 0;
            // An error object without an integer internal_status throws, and the catch below turns
            // it into -1.
            return postResponse.getJSONObject("error").getInt("internal_status");
        } catch (Exception e) {
            logger.error("Cannot register user", e);
        }

        return -1;
    }
}
