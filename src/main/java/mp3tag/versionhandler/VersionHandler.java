/*
 * Decides after startup, or when the user asks, whether to report a new release, report that none
 * exists, or show the changelog after an update. Automatic checks run only when the stored
 * last-check date is not today. A background Task fetches the current release, records the check
 * date and picks a result. Its success handler then shows the matching alert, and for the
 * changelog it starts a second Task that downloads the notes. The version fields are written by
 * the first task and read later in its success handler.
 */
package mp3tag.versionhandler;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import mp3tag.AbstractJsonHandler;
import mp3tag.Controller;
import mp3tag.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class VersionHandler extends AbstractJsonHandler {

    /**
     * Year-month-day pattern used both to store and to parse the last-check date.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private final String versionNumber;
    private final Logger logger = Logger.getLogger(VersionHandler.class);
    private final ResourceBundle bundle;
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    /**
     * Filled inside the background task and read in its success handler, which runs only after
     * call has returned.
     */
    private Version versionFromApp;
    private Version versionFromJson;
    private VersionResponse versionResponse;

    /**
     * Construction starts the check at once. userAction forces it regardless of the date and is
     * the only case in which "no new version" is reported.
     */
    public VersionHandler(String versionNumber, boolean userAction) {
        bundle = Controller.resourceBundle;
        this.versionNumber = versionNumber;
        if (checkUpdateTime() || userAction) {
            checkForNewVersion(userAction);
        }
    }

    private void checkForNewVersion(boolean userAction) {
        Task<VersionDialogResultType> versionChecker = new Task<>() {
            @Override
            protected VersionDialogResultType call() throws Exception {
                // Holds the version last recorded as seen, or "0" when none was stored.
                Version versionFromProperties = new Version(PropertyFileHandler.getInstance().getProperty("latestVersion", "0"));
                versionFromApp = new Version(versionNumber);
                versionResponse = getCurrentVersionNumberFromJson();
                // The date is written only after the fetch returns, so a failed fetch leaves the
                // date unchanged and the next start tries again.
                propertyHandler.setProperty("LastUpdateCheck", LocalDate.now().format(DATE_TIME_FORMATTER));
                versionFromJson = new Version(versionResponse.getVersion());
                // This case is tested first, so a user-triggered check whose app version is not
                // older returns here and never reaches the changelog branch.
                if ((versionFromApp.compareTo(versionFromJson) == 0 || versionFromApp.compareTo(versionFromJson) == 1) && userAction) {
                    logger.info("Keine neue Version verfügbar");
                    return VersionDialogResultType.NO_NEW_VERSION;
                }
                // A newer remote version takes priority over showing the changelog.
                if (versionFromApp.compareTo(versionFromJson) == -1) {
                    logger.info("Neue Version verfügbar");
                    return VersionDialogResultType.NEW_VERSION;
                }
                // A recorded version older than the running one means an update happened. Storing
                // the running version makes the changelog show only once.
                if (versionFromProperties.compareTo(versionFromApp) == -1) {
                    logger.info("Update gemacht - zeige Changelog");
                    PropertyFileHandler.getInstance().setProperty("latestVersion", versionFromApp.get());
                    return VersionDialogResultType.SHOW_CHANGELOG;
                }
                return VersionDialogResultType.NO_ACTION;
            }
        };

        // Task success handlers run on the JavaFX application thread, which lets this handler
        // create dialogs.
        versionChecker.setOnSucceeded(event -> {
            if (versionChecker.getValue() == VersionDialogResultType.NO_NEW_VERSION) {
                StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, bundle.getString("version.noNewVersion"),
                        bundle.getString("version.noNewVersion.message") + " " + versionFromApp.get() + " " +
                                bundle.getString("version.noNewVersion.message2"));
            }
            if (versionChecker.getValue() == VersionDialogResultType.NEW_VERSION) {
                StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION,
                        bundle.getString("version.newVersion") + " (v" + versionFromJson.get() + ")",
                        bundle.getString("version.newVersion.message"),
                        new ButtonType(bundle.getString("version.goToWebsite"), ButtonBar.ButtonData.OK_DONE),
                        () -> {
                            try {
                                Desktop.getDesktop()
                                        .browse(new URI("https://audioeditor.example" + (!propertyHandler.getProperty("Language").equals("en") ?
                                                "/" + propertyHandler.getProperty("Language") : "") + "/download"));
                            } catch (Exception e) {
                                logger.error("Cannot open Version Website", e);
                            }
                        }, null, null, true);
            }
            if (versionChecker.getValue() == VersionDialogResultType.SHOW_CHANGELOG) {
                // The release notes are downloaded on a separate background task so the UI thread
                // is not blocked.
                Task<List<String>> changelogGetter = new Task<>() {
                    @Override
                    protected List<String> call() throws Exception {
                        // The changelog fetched is for the running version, not for
                        // versionFromJson.
                        List<ChangelogResponse> changelog = getChangelogFromJson(versionNumber);
                        List<String> changelogText = new ArrayList<>();
                        changelog.forEach(c -> {
                            String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                            // Only "de" picks the German text; every other language, and a missing
                            // one (default "en"), picks the English text.
                            if (currentLanguage.equals("de")) {
                                changelogText.add(c.getTextDe());
                            } else {
                                changelogText.add(c.getTextEn());
                            }
                        });
                        return changelogText;
                    }
                };
                changelogGetter.setOnFailed(failedEvent -> logger.error("Error in Version Handler", changelogGetter.getException()));
                changelogGetter.setOnSucceeded(succeededEvent -> {
                    BlockingRectangle.getInstance().showBlockingRectangle(true);
                    StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, bundle.getString("version.showChangelog"),
                            bundle.getString("version.showChangelog"),
                            changelogGetter.getValue().toArray(new String[changelogGetter.getValue().size()]));
                    BlockingRectangle.getInstance().showBlockingRectangle(false);
                });
                new Thread(changelogGetter).start();
            }
        });
        // Failures are only logged. A check the user asked for then shows no dialog at all.
        versionChecker.setOnFailed(event -> logger.error("Error in Version Handler", versionChecker.getException()));

        new Thread(versionChecker).start();
    }

    /**
     * Returns true when the stored date is any day other than today, earlier or later, for example
     * after the clock was set back. With no stored date, yesterday is assumed, so the check runs.
     */
    private boolean checkUpdateTime() {
        LocalDate currentDate = LocalDate.now();
        String dateString = propertyHandler.getProperty("LastUpdateCheck");
        LocalDate lastUpdateCheckDate;
        if (dateString != null) {
            // A stored value not in the year-month-day form makes parse throw, and the exception
            // escapes from the constructor.
            lastUpdateCheckDate = LocalDate.parse(dateString, DATE_TIME_FORMATTER);
        } else {
            lastUpdateCheckDate = currentDate.minusDays(1);
        }

        return lastUpdateCheckDate.isAfter(currentDate) || lastUpdateCheckDate.isBefore(currentDate);
    }

    private VersionResponse getCurrentVersionNumberFromJson() throws IOException {
        // The response must be an object with a string "version"; otherwise getString throws
        // inside the task and the failure is only logged.
        JSONObject version = readJsonFromUrl("https://rest.audioeditor.example/api/v1/release/current");
        return new VersionResponse(version.getString("version"));
    }

    private List<ChangelogResponse> getChangelogFromJson(String versionNumber) throws IOException {
        // The version number is appended as the last path segment of the release-notes URL.
        JSONArray changelog = readJsonArrayFromUrl("https://rest.audioeditor.example/api/v1/release/notes/" + versionNumber);
        List<ChangelogResponse> responses = new ArrayList<>();
        for (int i = 0; i < changelog.length(); i++) {
            JSONObject obj = changelog.getJSONObject(i);
            // Every entry must carry all four string fields, or the whole changelog fetch fails.
            responses.add(new ChangelogResponse(obj.getString("version"), obj.getString("type"),
                    obj.getString("textEn"), obj.getString("textDe")));
        }
        return responses;
    }

    /**
     * Outcome of the background check, which the success handler maps to the dialog it shows;
     * NO_ACTION shows nothing.
     */
    private enum VersionDialogResultType {NO_ACTION, NO_NEW_VERSION, SHOW_CHANGELOG, NEW_VERSION}
}
