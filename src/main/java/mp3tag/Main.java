package mp3tag;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import mp3tag.appender.StringBuilderAppender;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;

/**
 * The start of Mp3TagsForTracks: loads the main view in the stored language and theme.
 */
public class Main extends Application {

    private static final String VERSION_NUMBER = "3.2.0";
    private static final Logger logger = Logger.getLogger(Main.class);
    private static Main instance;
    private static Stage stage;
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    public static void main(String[] args) {
        launch(args);
    }

    public static Main getInstance() {
        return instance;
    }

    public static Stage getStage() {
        return stage;
    }

    /**
     * Shows the main view; the error report is sent when the program ends, also through the quit
     * menu, which ends the JVM at once.
     */
    @Override
    public void start(Stage primaryStage) throws IOException {
        instance = this;
        // Counts the starts. A missing value counts as 0, so the first start stores 1.
        propertyHandler.setProperty("startCounter",
                String.valueOf(Integer.parseInt(propertyHandler.getProperty("startCounter", "0")) + 1));
        // A shutdown hook also runs when the quit menu ends the JVM, so the report is sent either
        // way.
        Runtime.getRuntime().addShutdownHook(new Thread(Main::sendErrorReport));
        String language = propertyHandler.getProperty("Language", "en");
        // The country is the language in upper case; for example, "en" gives the locale en_EN.
        loadView(new Locale(language, language.toUpperCase()));
    }

    /**
     * Loads the main view with the texts of the locale, which becomes the default locale. Each view
     * gets a window of its own, so the shortcuts the previous view registered on its window go
     * with it.
     */
    public void loadView(Locale locale) throws IOException {
        // Set first, so everything created for the view afterwards uses the new locale.
        Locale.setDefault(locale);
        ResourceBundle bundle = ResourceBundle.getBundle("bundles.Mp3TagsForTracks", locale);
        Stage previousStage = stage;
        stage = new Stage();
        stage.getIcons().add(new Image(Main.class.getResource("/images/icon_logo.png").toString()));
        stage.setTitle("Mp3TagsForTracks v" + VERSION_NUMBER);
        Parent root = FXMLLoader.load(Main.class.getResource("/fxml/mainView.fxml"), bundle);
        stage.setScene(new Scene(root));
        // Must come after setScene, because applyTheme styles the stage's scene.
        applyTheme();
        stage.show();
        // The old window closes only after the new one is shown, so at least one window stays open
        // throughout.
        if (previousStage != null) {
            previousStage.close();
        }
    }

    /**
     * @param cssName the file name of the theme's stylesheet in fxml/
     */
    public void switchTheme(String cssName) {
        propertyHandler.setProperty("Theme", cssName);
        applyTheme();
    }

    public String getVersionNumber() {
        return VERSION_NUMBER;
    }

    private static void sendErrorReport() {
        try {
            StringBuilderAppender.sendErrorReportToServer();
        } catch (Exception e) {
            logger.info("Cannot send the error report", e);
        }
    }

    private void applyTheme() {
        // setAll replaces the previous theme instead of stacking stylesheets.
        stage.getScene().getStylesheets().setAll(
                Main.class.getResource("/fxml/" + propertyHandler.getProperty("Theme", "theme.css")).toString());
    }
}
