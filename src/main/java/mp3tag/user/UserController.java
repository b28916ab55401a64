package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import mp3tag.Controller;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Controller for the user profile.
 * Handles everything about the login/logout functionality.
 */
public class UserController {

    //<editor-fold desc="ClassVariables">

    private static UserController instance;

    private final Logger logger = Logger.getLogger(UserController.class);

    private final PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();

    private String jwtToken;

    private UserData userData;

    //</editor-fold>

    //<editor-fold desc="Constructor">

    private UserController() {
    }

    /**
     * Get the single {@link UserController} instance.
     *
     * @return An instance of {@link UserController}
     */
    public static UserController getInstance() {
        // Created on first call and reused after that, so the token and user data are shared by
        // every caller of getInstance.
        if (instance == null) {
            instance = new UserController();
        }
        return instance;
    }

    //</editor-fold>

    //<editor-fold desc="LoginFunctions">

    /**
     * Logon the user with the given eMail and password.
     *
     * @param eMail    The user eMail.
     * @param password The user password.
     * @return If the user is now logged in.
     */
    public boolean loginUser(String eMail, String password) {
        // Already logged in with a valid token
        if (jwtToken != null && !isTokenExpired()) return true;

        PostHandler postHandler = new PostHandler("https://rest.tagservice.example/api/v1/user/login");
        // Map.ofEntries rejects null values, and this runs before the try, so a null e-mail or
        // password throws NullPointerException to the caller instead of returning false.
        JSONObject postParameter = new JSONObject(Map.ofEntries(
                Map.entry("email", eMail),
                Map.entry("password", password)));
        try {
            JSONObject response = new JSONObject(postHandler.sendJSONPost(postParameter));

            if (response.has("error")) {
                // The alert is queued onto the JavaFX thread, so it appears after this method has
                // returned. The result depends only on whether a token came back.
                Platform.runLater(() -> StaticAlertHandler.createAlert(Alert.AlertType.ERROR, Controller.resourceBundle.getString("loginDialog.error.wrongCredentials.title"), Controller.resourceBundle.getString("loginDialog.error.wrongCredentials.content")));
            }

            if (!response.has("token")) return false;

            this.jwtToken = response.getString("token");

            JSONObject jwtBody = getDecodedJwt(response.getString("token"));

            JSONObject jwtData = jwtBody.getJSONObject("data");

            logger.info("JWT Token " + jwtBody);

            // Every claim read here must exist inside "data". A missing one throws and the catch
            // below returns false. An isAdmin value of 1 means admin; any other number means not.
            this.userData = new UserData(jwtData.getInt("id"), jwtData.getString("email"), jwtData.getString("name"),
                    jwtData.getString("username"), jwtData.getInt("isAdmin") == 1);

            return true;
        } catch (Exception e) {
            // Network errors, a non-JSON reply and a malformed token all end here as false rather
            // than reaching the caller.
            logger.error("Cannot login user", e);
            return false;
        }
    }

    /**
     * Checkups if the current logged in user has an active token.
     *
     * @param showInfoDialog If an info dialog should be shown if the user is not logged in.
     * @return Boolean if the user has a valid token.
     */
    public boolean isUserLoggedIn(boolean showInfoDialog) {
        // A stored but expired token counts as logged out. The dialog is shown only in that case,
        // and only when asked for.
        if (jwtToken != null && !isTokenExpired()) {
            return true;
        } else if (showInfoDialog) {
            StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, Controller.resourceBundle.getString("userRestricted.dialog.title"), Controller.resourceBundle.getString("userRestricted.dialog.content"));
        }
        return false;
    }
    //</editor-fold>

    //<editor-fold desc="UserDataLocalHandle">

    /**
     * Adds the login eMail and password to the properties file.
     *
     * @param eMail    The user eMail.
     * @param password The user password.
     */
    public void addLoginDataToPropertiesFile(String eMail, String password) {
        this.propertyFileHandler.setProperty("userDataEMail", eMail);
        // The password is stored through encryptText. checkAutomaticallyLogin reverses it with
        // decryptText, so the two must stay paired.
        this.propertyFileHandler.setProperty("userDataPassword", PropertyFileHandler.encryptText(password));
    }

    /**
     * Add the automatically login to the properties file.
     *
     * @param automaticallyLoginStatus True if the user want to used the {@link #checkAutomaticallyLogin()} function.
     */
    public void addAutomaticallyLogin(boolean automaticallyLoginStatus) {
        // Stored as the text "true" or "false" and read back with Boolean.parseBoolean, which
        // treats a missing or any other value as false.
        this.propertyFileHandler.setProperty("automaticallyLogin", "" + automaticallyLoginStatus);
    }

    /**
     * Use the login data from the properties file to automatically sign in.
     *
     * @return Boolean if the login where successful.
     */
    public boolean checkAutomaticallyLogin() {
        String eMailProperty = this.propertyFileHandler.getProperty("userDataEMail");
        String passwordProperty = this.propertyFileHandler.getProperty("userDataPassword");
        boolean automaticallyLogin = Boolean.parseBoolean(this.propertyFileHandler.getProperty("automaticallyLogin"));
        // All three properties are required. After logout only the e-mail remains, so no automatic
        // login happens.
        if (eMailProperty == null || passwordProperty == null || !automaticallyLogin) return false;
        return loginUser(eMailProperty, PropertyFileHandler.decryptText(passwordProperty));
    }

    /**
     * Logout of the user. Will delete the stored password from the properties file.
     */
    public void logoutUser() {
        // The user's name is read here, before the fields are cleared below, so this call has to
        // stay first.
        StaticNotificationHandler.createNotification(NotificationType.SUCCESS, Controller.resourceBundle.getString("logout.notification.title") + " " + this.userData.getName(), Controller.resourceBundle.getString("logout.notification.content"), 6.0);
        this.jwtToken = null;
        this.userData = null;

        // Only the password is removed. The e-mail and the automaticallyLogin flag stay, which
        // lets the login dialog prefill the e-mail.
        this.propertyFileHandler.setProperty("userDataPassword", null);
    }
    //</editor-fold>

    //<editor-fold desc="Getter">

    /**
     * Return the data of the logged in user. If the token is missing or expired,
     * the getter will return an empty {@link Optional}.
     *
     * @return An {@link Optional} with the {@link UserData} of the logged in user.
     */
    public Optional<UserData> getUserData() {
        // isTokenExpired also covers a null token. The user data is hidden whenever the token is
        // absent or past its expiry.
        if (isTokenExpired()) return Optional.empty();
        return Optional.of(this.userData);
    }

    /**
     * Return the current jwt Token.
     *
     * @return A nullable String.
     */
    public String getJwtToken() {
        return this.jwtToken;
    }

    //</editor-fold>

    //<editor-fold desc="JWT Handle">

    /**
     * Checkups if the jwt token is expired.
     *
     * @return {@link java.lang.Boolean}.
     */
    private boolean isTokenExpired() {
        if (this.jwtToken != null) {
            // "exp" is in seconds
            Date expireTime = new Date(getDecodedJwt(this.jwtToken).getLong("exp") * 1000L);
            Date current = new Date();
            // Example: an exp of 1700000000 becomes 1700000000000 ms. A token whose expiry equals
            // the current millisecond already counts as expired.
            return expireTime.compareTo(current) <= 0;
        }
        // No token is reported as expired, so callers can use this single check for both cases.
        return true;
    }

    /**
     * Decodes a given jwt token and returns a {@link JSONObject}.
     *
     * @param jwtToken A given jwt token.
     * @return A {@link JSONObject} with the decoded jwt body.
     */
    private JSONObject getDecodedJwt(String jwtToken) {
        // A token with fewer than three dot-separated parts throws ArrayIndexOutOfBoundsException
        // at the indexing below.
        String[] split_string = jwtToken.split("\\.");
        String base64EncodedHeader = split_string[0];
        String base64EncodedBody = split_string[1];
        String base64EncodedSignature = split_string[2];

        // JWT parts use the URL-safe alphabet ('-' and '_') and usually omit padding. This decoder
        // accepts both.
        Base64.Decoder base64Url = Base64.getUrlDecoder();

        String header = new String(base64Url.decode(base64EncodedHeader), StandardCharsets.UTF_8);
        logger.info("JWT Header : " + header);

        String body = new String(base64Url.decode(base64EncodedBody), StandardCharsets.UTF_8);
        logger.info("JWT Body : " + body);

        // Only the body is returned. The header is decoded just for the log.
        return new JSONObject(body);
    }
    //</editor-fold>

}
