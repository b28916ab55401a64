/*
 * Drives the account flows through the running UI and the account service: registration with a
 * form error and a wrong code, sign-in and sign-out, expiry of the session token, automatic login
 * on reload, and settings sync. loginNewUser and codeFor create signed-in users directly through
 * the service, reading the mailed code from the server log. Each test signs out at its end, so the
 * next one starts signed out.
 */
package mp3tag;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;

import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Register, validate, sign in and out, automatic login and settings sync, against the sign-in
 * stand-in of the replacement server.
 */
class AccountTest extends FxTestSupport {

    private static final String PASSWORD = "secret123";

    /**
     * Registers a new user through the service (the code comes from the server's log) and signs
     * them in.
     */
    static String loginNewUser(String name) throws Exception {
        // nanoTime makes each address unique, so accounts from earlier calls or runs do not
        // collide.
        String email = name + System.nanoTime() + "@example.org";
        // The address doubles as the username, so a later form can reuse it to provoke the
        // service's duplicate-username error.
        new PostHandler("https://rest.tagservice.example/api/v1/user/signup/en").sendJSONPost(new JSONObject(Map.of(
                "name", name, "username", email, "email", email, "password", PASSWORD, "passwordConfirm", PASSWORD, "sendEmails", "false")));
        // Sends the mailed code so that the account can sign in.
        new PostHandler("https://rest.tagservice.example/api/v1/user/validate").sendJSONPost(new JSONObject(Map.of("email", email, "code", codeFor(email))));
        assertTrue(UserController.getInstance().loginUser(email, PASSWORD));
        return email;
    }

    /**
     * Returns the first code the server log records for a mail to this address. The one-slot array
     * carries it out of the lambda, whose captured variables must be effectively final.
     */
    private static String codeFor(String email) throws Exception {
        String[] code = new String[1];
        waitFor("validation mail", () -> {
            try {
                // quote makes dots and plus signs in the address match literally; the group takes
                // the digits after "code".
                Matcher matcher = Pattern.compile("MAIL to " + Pattern.quote(email) + " .*code (\\d+)")
                        .matcher(Files.readString(Path.of("target/stubs/server.log")));
                code[0] = matcher.find() ? matcher.group(1) : null;
            } catch (Exception e) {
                // Rethrown unchecked so the lambda declares no checked exception.
                throw new IllegalStateException(e);
            }
            return code[0] != null;
        });
        return code[0];
    }

    @Test
    void registerShowsTheServicesErrorsThenValidatesAndLogsIn() throws Exception {
        // A registered user whose username is its own address; it serves below as a username that
        // is already taken.
        String taken = loginNewUser("taken");
        String email = "new" + System.nanoTime() + "@example.org";
        fx(() -> UserController.getInstance().logoutUser());

        later(() -> menuItem(text("registerDialog.title")).fire());
        DialogPane form = dialog(text("registerDialog.header"));
        // Indices follow the form's rows: name, username, e-mail, password, confirmation.
        List<TextField> fields = fields(form);
        fx(() -> {
            fields.get(0).setText("New User");
            fields.get(1).setText(taken);
            fields.get(2).setText("not an e-mail");
            fields.get(3).setText(PASSWORD);
            fields.get(4).setText(PASSWORD);
        });
        Button register = (Button) form.lookupButton(form.getButtonTypes().get(0));
        assertTrue(register.isDisable(), "an invalid e-mail address keeps the form from being sent");
        assertTrue(fields.get(2).getStyleClass().contains("error"));
        fx(() -> fields.get(2).setText(email));
        assertFalse(register.isDisable());
        fx(register::fire);

        // The service rejects the taken username, and after its error dialog the form reopens with
        // the entered values.
        press(dialog(text("registerDialog.request.error.usernameExist")), ButtonType.OK);
        DialogPane again = dialog(text("registerDialog.header"));
        List<TextField> kept = fields(again);
        assertEquals(email, kept.get(2).getText());
        // Replacing the username with the new unique address lets the second attempt pass.
        fx(() -> kept.get(1).setText(email));
        fx(() -> ((Button) again.lookupButton(again.getButtonTypes().get(0))).fire());

        DialogPane validation = dialog(text("registerDialog.validation.header"));
        // This code holds a letter, unlike the digits-only codes read from the log, so it is
        // rejected and the dialog stays open.
        fx(() -> fields(validation).get(0).setText("000000x"));
        fx(() -> ((Button) validation.lookupButton(ButtonType.OK)).fire());
        assertTrue(textsOf(validation).contains(text("registerDialog.validation.wrongCode")));
        String code = codeFor(email);
        fx(() -> fields(validation).get(0).setText(code));
        press(validation, ButtonType.OK);
        // Answers yes to the automatic-login question; the property check below expects it to be
        // stored as "true".
        press(dialog(text("registerDialog.automaticLogin.content")), ButtonType.YES);

        assertTrue(UserController.getInstance().isUserLoggedIn(false));
        assertEquals("New User", UserController.getInstance().getUserData().orElseThrow().getName());
        assertTrue(menuItem("signout").isVisible());
        assertEquals("true", PropertyFileHandler.getInstance().getProperty("automaticallyLogin"));
        logout();
    }

    @Test
    void signInWithWrongAndRightPasswordAndSignOut() throws Exception {
        String email = loginNewUser("login");
        fx(() -> UserController.getInstance().logoutUser());

        later(() -> menuItem(text("loginDialog.title")).fire());
        DialogPane login = dialog(text("loginDialog.header"));
        fx(() -> {
            fields(login).get(0).setText(email);
            fields(login).get(1).setText("wrong");
            ((Button) login.lookupButton(ButtonType.OK)).fire();
        });
        press(dialog(text("loginDialog.error.wrongCredentials.content")), ButtonType.OK);
        // Only the error dialog closes, so the second attempt reuses the same sign-in dialog.
        assertTrue(login.getScene().getWindow().isShowing(), "the dialog stays open");
        fx(() -> {
            fields(login).get(1).setText(PASSWORD);
            ((Button) login.lookupButton(ButtonType.OK)).fire();
        });
        waitFor("signed in", () -> menuItem("signout").isVisible());
        assertTrue(menuItem("signin").isDisable());
        assertTrue(UserController.getInstance().isUserLoggedIn(false));

        // the same token a minute after its expiry ("exp", in seconds) signs in no more
        String[] token = UserController.getInstance().getJwtToken().split("\\.");
        // token[1] is the payload between the header and the signature, a base64url-encoded JSON
        // object.
        JSONObject body = new JSONObject(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8));
        // Sets exp 60 s in the past; at a current time of 1,000,000 s it becomes 999,940.
        body.put("exp", System.currentTimeMillis() / 1000 - 60);
        // The edited payload goes into the private field with the old header and signature, so
        // only the expiry changes; padding is dropped because token parts carry none.
        Field jwtToken = UserController.class.getDeclaredField("jwtToken");
        jwtToken.setAccessible(true);
        jwtToken.set(UserController.getInstance(), token[0] + "." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(body.toString().getBytes(StandardCharsets.UTF_8)) + "." + token[2]);
        assertFalse(UserController.getInstance().isUserLoggedIn(false));
        assertTrue(UserController.getInstance().getUserData().isEmpty());

        logout();
        // Signing out through the menu leaves no stored password.
        assertNull(PropertyFileHandler.getInstance().getProperty("userDataPassword"));
        assertFalse(menuItem("signin").isDisable());
    }

    @Test
    void automaticLoginAtTheNextStart() throws Exception {
        String email = loginNewUser("auto");
        // Stores the credentials and the automatic-login flag; the reload below signs in from
        // these stored values.
        UserController.getInstance().addLoginDataToPropertiesFile(email, PASSWORD);
        UserController.getInstance().addAutomaticallyLogin(true);
        fx(() -> UserController.getInstance().logoutUser());
        // The encrypted password is written into the properties directly before the reload.
        PropertyFileHandler.getInstance().setProperty("userDataPassword", PropertyFileHandler.encryptText(PASSWORD));

        // Rebuilding the view acts as the next start.
        reloadView();
        waitFor("signed in automatically", () -> menuItem("signout").isVisible());
        assertEquals(email, UserController.getInstance().getUserData().orElseThrow().geteMail());
        logout();
    }

    @Test
    void settingsAreSavedToTheAccountAndLoadedFromIt() throws Exception {
        loginNewUser("sync");
        PropertyFileHandler properties = PropertyFileHandler.getInstance();
        // With sync on, the theme switch below is saved to the account.
        properties.setProperty("synchronizeSettings", "true");
        fx(() -> menuItem(text("menu.view.theme.dark")).fire());
        // Overwritten locally, so the following load has to bring the dark theme back from the
        // account.
        properties.setProperty("Theme", "theme.css");
        properties.loadSyncedProperties();
        assertEquals("darkTheme.css", properties.getProperty("Theme"));

        // Cleanup: sync goes off first so that restoring the light theme is not synced.
        properties.setProperty("synchronizeSettings", "false");
        fx(() -> Main.getInstance().switchTheme("theme.css"));
        fx(() -> UserController.getInstance().logoutUser());
    }

    private static List<TextField> fields(DialogPane pane) {
        // PasswordFields also carry the text-field style class, so they are included.
        return pane.getContent().lookupAll(".text-field").stream().map(node -> (TextField) node).collect(Collectors.toList());
    }

    /**
     * Signs out through the menu and checks both the menu and the controller.
     */
    private static void logout() throws Exception {
        fx(() -> ((MenuItem) menuItem("signout")).fire());
        assertFalse(menuItem("signout").isVisible());
        assertFalse(UserController.getInstance().isUserLoggedIn(false));
    }

    static void reloadView() throws Exception {
        fx(() -> {
            try {
                // Rebuilds the view in the default locale on the FX thread; the checked exception
                // is rethrown unchecked.
                Main.getInstance().loadView(java.util.Locale.getDefault());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
