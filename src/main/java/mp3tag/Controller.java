/*
 * Backs the main JavaFX window of an MP3 tag editor. Files come in from a folder, a file dialog or
 * drag and drop, and all go into one shared list that feeds the file table. Each selection change
 * swaps in a selection handler for one, several or no rows, and that handler fills and edits the
 * tag fields. A search runs as two background tasks: the first builds an album list from three tag
 * managers, and the second loads the chosen album's tags and gives them to the current selection
 * handler. Saving, login, messages and tips of the day also run on worker threads and report back
 * through task callbacks on the FX thread. initialize must run first, because most handlers use
 * the helpers it builds.
 */
package mp3tag;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;

import mp3tag.connectionHandler.GetHandler;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.controlsfx.BlockingRectangle;
import mp3tag.controlsfx.MaskerPane;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.FXButtonHandler;
import mp3tag.items.FXID3TagMainFields;
import mp3tag.items.FXSearchFields;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.jsonMessages.MessageHandler;
import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.selectionHandler.AbstractSelectionHandler;
import mp3tag.selectionHandler.EmtpySelectionHandler;
import mp3tag.selectionHandler.MultipleFileSelectionHandler;
import mp3tag.selectionHandler.SingleFileSelectionHandler;
import mp3tag.settings.SettingsDialogController;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;
import mp3tag.tagManager.AppleTagManager;
import mp3tag.tagManager.DeezerTagManager;
import mp3tag.tagManager.SpotifyTagManager;
import mp3tag.user.UserController;
import mp3tag.user.UserData;
import mp3tag.user.UserLoginDialog;
import mp3tag.user.UserRegisterController;
import mp3tag.userAnalyzer.PostUserAnalyzer;
import mp3tag.utils.FXUtils;
import mp3tag.utils.Wrapper;
import mp3tag.utils.exception.EmptyResultException;
import mp3tag.versionhandler.VersionHandler;
import mp3tag.wizard.FirstStartWizard;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class Controller implements IController {
    private static final Logger logger = Logger.getLogger(Controller.class);
    /**
     * Compared against the lower-cased name, so a file named SONG.MP3 also matches.
     */
    private static final String MP3_FILE_ENDING = ".mp3";
    /**
     * Set by changeLanguage just before the view is reloaded. It is read after the automatic login
     * check, so the new controller reopens the folder the old one showed.
     */
    private static String CURRENT_DIRECTORY_TMP;
    /**
     * Shared singleton, bound to the cover image controls in initialize.
     */
    private final CoverImageHandler coverImageHandler = CoverImageHandler.getInstance();
    /**
     * Backing list of every loaded file. The table shows this list, or a filtered copy while the
     * filter field has text. Entries are added on the FX thread by addFileToMp3TableList and
     * removed only by clearSongTable.
     */
    private final ArrayList<Mp3TableFile> mp3TableFiles = new ArrayList<>();
    /**
     * Save format captured together with CURRENT_DIRECTORY_TMP before a language reload.
     */
    public static String SAVE_FORMAT_TMP;
    /**
     * Read from the bundle in initialize, so the text follows the language of the current view.
     */
    public static String PLACEHOLDER_FOR_DIFFERENT_TAGS;
    /**
     * Replaced on every initialize, so static readers always see the bundle of the latest loaded
     * view.
     */
    public static ResourceBundle resourceBundle;
    @FXML
    public Text tipOfTheDayText;
    @FXML
    public Menu menuBarConverterElement;
    @FXML
    MaskerPane masker;
    @FXML
    private TextField artist;
    @FXML
    private TextField song;
    @FXML
    private ComboBox<String> saveFormat;
    @FXML
    private TextField artistFin;
    @FXML
    private TextField songFin;
    @FXML
    private TextField trackFin;
    @FXML
    private TextField albumFin;
    @FXML
    private TextField yearFin;
    @FXML
    private TextField albumArtistFin;
    @FXML
    private TextField currentDirectory;
    @FXML
    private TextField filterSongInput;
    @FXML
    private ImageView albumCoverImage;
    /**
     * FXMLLoader replaces this default instance if the FXML declares a control with this id.
     */
    @FXML
    private CheckBox expressMode = new CheckBox();
    @FXML
    private Slider musicPlayerPosition;
    @FXML
    private Button saveMp3TagsBtn;
    @FXML
    private Button searchBtn;
    @FXML
    private Button searchLyricBtn;
    @FXML
    private Button musicPlayerPlay;
    @FXML
    private Button musicPlayerStop;
    @FXML
    private Button musicPlayerPause;
    @FXML
    private Button musicPlayerForward;
    @FXML
    private Button musicPlayerBackward;
    @FXML
    private Button customizeButton;
    @FXML
    private Button saveAllBtn;
    @FXML
    private Button refreshMp3Table;
    @FXML
    private Button extendedTagEditor;
    @FXML
    private Button changeDirectoryButton;
    @FXML
    private Button batchMp3Search;
    @FXML
    private TableView<Mp3TableFile> dragndroparea;
    @FXML
    private ComboBox<Genre> genre;
    @FXML
    private Label musicPlayerPlayTime;
    @FXML
    private Label searchSongLabel;
    @FXML
    private Label searchAlbumLabel;
    @FXML
    private Label expressModeInfoIcon;
    @FXML
    private GridPane imageGridPane;
    @FXML
    private Rectangle blockRectangle;
    @FXML
    private MenuItem register;
    @FXML
    private MenuItem signin;
    @FXML
    private MenuItem signout;
    @FXML
    private MenuItem changeDirectoryMenuEntry;
    private IPropertyHandler propertyFileHandler;
    private MediaController mediaController;
    private AlbumSearchController albumSearchController;
    /**
     * Unmodifiable snapshot of the table columns as declared, taken in createDragAndDropArea.
     * applySortOrder rebuilds the column order from it, and the column listener compares the
     * column count against it.
     */
    private List<TableColumn<Mp3TableFile, ?>> unchangedColumns;
    /**
     * Replaced on every selection change by an empty, single or multiple handler, and null until
     * the first change. Most toolbar and menu actions delegate to it.
     */
    private AbstractSelectionHandler selectionHandler;
    private LoadingHandler loadingHandler;
    private BlockingRectangle blockingRectangle;
    /**
     * Counts tip timer ticks since the last launch. It is 0 after a launch and after the timer
     * stops itself, and saveMP3File uses that 0 to start the timer again.
     */
    private int tipOfTheDayTimerCounter = 0;
    private FXButtonHandler buttonHandler;
    private FXSearchFields searchFields;
    private FXID3TagMainFields id3TagMainFields;

    /**
     * Decides by the name only. The file content is never inspected.
     */
    public static boolean isMp3File(String name) {
        return name.toLowerCase().endsWith(MP3_FILE_ENDING);
    }

    /**
     * Opens the link in the system browser. A malformed URI or a failed browser launch is shown in
     * an alert instead of being thrown to the caller.
     */
    public static void openExternalWebsite(String link) {
        logger.info("Open external website " + link);
        try {
            Desktop.getDesktop().browse(new URI(link));
        } catch (IOException | URISyntaxException e) {
            StaticAlertHandler.createAlert("Cannot open Link", "The requested link " + link + "cannot be opened", e);
        }
    }

    /**
     * A string of spaces counts as not empty.
     */
    public static boolean isStringNotNullOrEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Installed as the default uncaught exception handler. It only logs, so an exception on a
     * worker thread shows no dialog.
     */
    private static void showError(Thread thread, Throwable throwable) {
        logger.error("An error occurred", throwable);
    }

    /**
     * Used when the fxml-file is loaded
     * Load all properties from the property-file, setup the gui and starting the file read task
     */
    public void initialize(URL location, ResourceBundle resources) {
        logger.info("Start Controller with fxml " + location);
        // Installed before any thread below is started, so exceptions from all of them reach the
        // log.
        Thread.setDefaultUncaughtExceptionHandler(Controller::showError);
        // Applied before the login, update, message and tip requests below go out.
        ProxyHandler.setProxySetting(ProxyHandler.getProxySettingsFromPropertyFile());

        // Clears the temporary directory before any dialog of this session can put files into it.
        TemporaryFileHandler.deleteTempDirectory();

        // Assigned before the first getString call below and before any helper that reads the
        // static bundle.
        resourceBundle = resources;

        propertyFileHandler = PropertyFileHandler.getInstance();
        // The helpers wrap the injected controls. They must exist before the listeners below are
        // registered and before any selection handler is built from them.
        loadingHandler = new LoadingHandler(masker);
        buttonHandler = new FXButtonHandler(saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditor, batchMp3Search);
        searchFields = new FXSearchFields(artist, song);
        id3TagMainFields = new FXID3TagMainFields(artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre);
        blockingRectangle = BlockingRectangle.getInstance().init(blockRectangle);

        coverImageHandler.init(imageGridPane, albumCoverImage);

        // Must be read after resourceBundle is assigned above.
        PLACEHOLDER_FOR_DIFFERENT_TAGS = resourceBundle.getString("differentTagPlaceholder");

        // Main's stage must already exist at this point, because the shortcut filter is attached
        // to it.
        registerShortcuts();

        // Shows a genre by its name and maps typed text back through Genre.getGenreByName. A null
        // genre is shown as an empty string.
        genre.setConverter(new StringConverter<Genre>() {

            @Override
            public String toString(Genre genre) {
                if (genre != null)
                    return genre.getName();
                return "";
            }

            @Override
            public Genre fromString(String string) {
                return Genre.getGenreByName(string);
            }
        });

        // Any items declared in the FXML are dropped, so the combo lists only the sorted genres.
        genre.getItems().removeAll(genre.getItems());
        genre.getItems().setAll(Genre.getSortedGenres());

        mediaController = new MediaController(musicPlayerPlay, musicPlayerPause, musicPlayerStop, musicPlayerForward, musicPlayerBackward, musicPlayerPosition,
                musicPlayerPlayTime);

        // Must run before applySortOrder, which rebuilds the columns from the unchangedColumns
        // snapshot taken in there.
        createDragAndDropArea();

        applySortOrder();

        // Restartable service shared by startup, the change-directory actions and the reload after
        // a language change. Its task reads the folder in the directory field, or the
        // DefaultFolder property when that folder does not exist.
        Service readFileFromDirectory = new Service() {

            @Override
            protected Task createTask() {
                return new Task<Object>() {
                    @Override
                    protected Void call() {
                        File file = null;
                        if (currentDirectory.getText() != null) {
                            file = new File(currentDirectory.getText());
                        }

                        if (file != null && file.exists()) {
                            Controller.this.readFilesFromFolder(currentDirectory.getText());
                        } else {
                            Controller.this.readFilesFromFolder(propertyFileHandler.getProperty("DefaultFolder"));
                        }
                        return null;
                    }

                };
            }
        };

        // When loading finishes, the first row is selected if nothing is selected yet. That fires
        // the selection listener, which builds a handler and fills the form.
        readFileFromDirectory.setOnSucceeded(e -> {
            if (dragndroparea.getSelectionModel().getSelectedItems().size() == 0) {
                dragndroparea.getSelectionModel().select(0);
            }
        });
        readFileFromDirectory.setOnFailed(e -> logger.error("Can not read files", readFileFromDirectory.getException()));
        // The table is emptied before the first read, so the read only adds to an empty list.
        clearSongTable();
        readFileFromDirectory.start();

        // The button and the menu entry pass the same service, so both paths restart one reader.
        changeDirectoryButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> handleChangeDirectoryButton(readFileFromDirectory));
        changeDirectoryMenuEntry.setOnAction(event -> handleChangeDirectoryButton(readFileFromDirectory));

        // If any loaded file has unsaved changes, the user must confirm before they are discarded.
        // Otherwise the files are reloaded at once. This reload runs on the FX thread, not through
        // the service.
        refreshMp3Table.setOnAction(event -> {
            if (dragndroparea.getItems().stream().anyMatch(Mp3TableFile::isChanged)) {
                StaticAlertHandler.createAlertWithButtons(
                        AlertType.INFORMATION,
                        resourceBundle.getString("information.refreshFiles.title"),
                        resourceBundle.getString("information.refreshFiles.content"),
                        new ButtonType(resourceBundle.getString("information.refreshFiles.button.yes"), ButtonData.YES),
                        () -> {
                            clearSongTable();
                            readFilesFromFolder(currentDirectory.getText());
                        },
                        new ButtonType(resourceBundle.getString("information.refreshFiles.button.no"), ButtonData.NO),
                        () -> logger.info("User has aborted the reloading of the files."),
                        false
                );
            } else {
                clearSongTable();
                readFilesFromFolder(currentDirectory.getText());
            }
        });

        // The window is covered only while the editor call is in progress, and uncovered as soon
        // as it returns.
        buttonHandler.getExtendedTagEditorBtn().setOnAction(event -> {
            if (selectionHandler != null) {
                blockingRectangle.showBlockingRectangle(true);
                selectionHandler.openExtendedTagEditor();
                blockingRectangle.showBlockingRectangle(false);
            }
        });

        // Passing null saves the single selected file and shows a success notification.
        buttonHandler.getSaveMp3TagsBtn().setOnAction(event -> saveMP3File(null));

        // Pressing Enter in either search field starts the same search as the search button.
        searchFields.getArtist().addEventHandler(KeyEvent.KEY_RELEASED, ke -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
                searchSongInformation();
            }
        });

        // Edits are copied into the selected file's own search fields only for a single selection.
        // A multiple or empty selection leaves the files untouched.
        searchFields.getArtist().textProperty().addListener((observable, oldValue, newValue) -> {
            if (selectionHandler instanceof SingleFileSelectionHandler) {
                selectionHandler.getSingleSelectedFile().getSearchFields().setArtist(newValue);
                checkSearchFieldsAreEmpty();
            }
        });

        searchFields.getSong().addEventHandler(KeyEvent.KEY_RELEASED, ke -> {
            if (ke.getCode().equals(KeyCode.ENTER)) {
                searchSongInformation();
            }
        });

        searchFields.getSong().textProperty().addListener((observable, oldValue, newValue) -> {
            // Express mode is disabled while the song field is empty. This matches
            // searchSongInformation, which uses express mode only when both artist and song are
            // filled.
            expressMode.setDisable(StringUtils.isEmpty(searchFields.getSongText()));
            if (selectionHandler instanceof SingleFileSelectionHandler) {
                selectionHandler.getSingleSelectedFile().getSearchFields().setSong(newValue);
                checkSearchFieldsAreEmpty();
            }
        });

        //Creating a Tooltip for Express Mode
        Tooltip tooltip = new Tooltip(resourceBundle.getString("expressMode.description"));
        // A zero show delay makes the info icon explain express mode as soon as it is hovered.
        tooltip.setShowDelay(Duration.ZERO);
        tooltip.setHideDelay(new Duration(500));
        Tooltip.install(expressModeInfoIcon, tooltip);

        //First try to check for new updates
        checkForUpdates(false);
        checkForMessages();

        //Initializing the file filter listener
        initFilter();

        logger.info("Mp3TagForTracks successful started");

        // firstStart defaults to true, so the wizard appears whenever the property is missing. It
        // runs later so it opens only after initialize has returned. The chosen language is
        // applied even if it did not change, and changeLanguage then reloads nothing.
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("firstStart", "true"))) {
            Platform.runLater(() -> {
                blockingRectangle.showBlockingRectangle(true);
                FirstStartWizard firstStartWizard = new FirstStartWizard();
                FirstStartWizard.DialogResponse dialogResponse = firstStartWizard.showWizard();
                if (!dialogResponse.isShowNextTime()) {
                    propertyFileHandler.setProperty("firstStart", "false");
                }
                changeLanguage(dialogResponse.getLanguage());
                blockingRectangle.showBlockingRectangle(false);
            });
        }

        // Deferred so the donation dialog opens only after the window has finished initializing.
        Platform.runLater(this::checkCounterDonateAlert);

        //create own thread to check the automatically login
        final Task<Boolean> checkAutomaticallyLogin = new Task<Boolean>() {
            @Override
            protected Boolean call() {
                // This runs on a background thread, so the menu items are changed on the FX thread.
                // The returned flag reports whether login succeeded.
                boolean loggedIn = UserController.getInstance().checkAutomaticallyLogin();
                if (loggedIn) {
                    Platform.runLater(() -> {
                        signin.setDisable(true);
                        signout.setVisible(true);
                    });
                    // Synced settings are fetched on this background thread, and only for a
                    // logged-in user who enabled synchronization.
                    if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings"))) {
                        propertyFileHandler.loadSyncedProperties();
                    }
                }
                return loggedIn;
            }
        };
        // The handlers below are set after start and still fire. The task reports its state on the
        // FX thread, which is busy running initialize until they are in place.
        new Thread(checkAutomaticallyLogin).start();
        // Runs whether or not the login succeeded. It restores the folder and the save format, and
        // starts analytics for users who are not developers.
        checkAutomaticallyLogin.setOnSucceeded(event -> {
            //Starting user analyzing task
            if (!propertyFileHandler.isDeveloper()) {
                Task<Void> userLogger = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        PostUserAnalyzer.sendUserData();
                        return null;
                    }
                };
                new Thread(userLogger).start();
                userLogger.setOnFailed(e -> {
                    logger.error("Error in user analyzer", userLogger.getException());
                    if (userLogger.getException() instanceof UnknownHostException) {
                        StaticAlertHandler.createAlert(AlertType.ERROR, resourceBundle.getString("error.noInternetConncection"), resourceBundle.getString("error.noInternetConncection.message"));
                    }
                });
            }

            // CURRENT_DIRECTORY_TMP is non-null only after changeLanguage ran in this JVM. In that
            // case the same folder is read again into an emptied table. Otherwise the field just
            // shows DefaultFolder.
            if (CURRENT_DIRECTORY_TMP != null) {
                currentDirectory.setText(CURRENT_DIRECTORY_TMP);
                dragndroparea.getItems().clear();
                readFileFromDirectory.restart();
            } else {
                currentDirectory.setText(propertyFileHandler.getProperty("DefaultFolder"));
            }
            // Fills the combo only while it has no value. It uses the saved SaveFormat property,
            // or SAVE_FORMATES[2] when that property is empty, and then adds the presets as
            // choices.
            if (StringUtils.isEmpty(saveFormat.getValue())) {
                if (StringUtils.isEmpty(propertyFileHandler.getProperty("SaveFormat"))) {
                    saveFormat.setValue(SAVE_FORMATES[2]);
                } else {
                    saveFormat.setValue(propertyFileHandler.getProperty("SaveFormat"));
                }
                saveFormat.getItems().addAll(SAVE_FORMATES);
            }
            // The task value tells whether the login succeeded. Only then are express mode and the
            // welcome notification restored.
            if (checkAutomaticallyLogin.getValue()) {
                Optional<UserData> userData = UserController.getInstance().getUserData();
                String userName = userData.isPresent() ? userData.get().getName() : "";
                expressMode.setSelected(Boolean.parseBoolean(propertyFileHandler.getProperty("expressModusActivated", "false")));
                StaticNotificationHandler.createNotification(
                        NotificationType.SUCCESS,
                        resourceBundle.getString("loginDialog.notification.success.welcomeBack") + " " + userName,
                        resourceBundle.getString("loginDialog.notification.success.content"),
                        6);
            }
        });
        checkAutomaticallyLogin.setOnFailed(event -> logger.error("Error in automatically login", checkAutomaticallyLogin.getException()));
        // Started last. It shows a tip at once and then one each minute until it stops itself.
        launchTipOfTheDayTimer();
    }

    /**
     * This method is called from fxml. Open the paypal link
     */
    @FXML
    public void openPaypal() {
        // Opens a fixed donation page through openExternalWebsite, so a failure ends in an alert.
        logger.info("Open paypal website from menu link");
        openExternalWebsite("https://www.paypal.me/ExampleDonation/15");
    }

    /**
     * Open the contact us dialog
     */
    @FXML
    public void contactUsDialog() {
        // The window stays covered while the modal form is open. An empty result, meaning the form
        // was cancelled, sends nothing.
        blockingRectangle.showBlockingRectangle(true);
        Optional<StaticDialogHandler.ContactUsFormData> formData = StaticDialogHandler.createContactUsDialog(UserController.getInstance().getUserData());
        blockingRectangle.showBlockingRectangle(false);

        formData.ifPresent(filledFormData -> {
            PostHandler postHandler = new PostHandler("https://rest.tagtool.example/api/v1/support/contact");

            // Map.of does not accept null keys or values, so each form getter must return a value
            // here.
            Map<String, String> postData = Map.of(
                    "name", filledFormData.getName(),
                    "email", filledFormData.getMail(),
                    "subject", filledFormData.getQuestion(),
                    "text", filledFormData.getDetailQuestion(),
                    "source", "program"
            );

            JSONObject jsonObject = new JSONObject(postData);
            try {
                // Sent on the FX thread while the dialog result is handled. Any failure is logged
                // and shown in an alert.
                postHandler.sendJSONPost(jsonObject);
            } catch (Exception e) {
                logger.error("Cannot send contact form " + filledFormData, e);
                StaticAlertHandler.createAlert("Cannot send contact form", "You contact form cannot be sended", e);
            }
        });


    }

    /**
     * Opens the ManipulateAudio Dialog (this method is calles by the recource file)
     */
    @FXML
    public void openManipulateAudioDialog() {
        logger.info("Open manipulate audio dialog");
        try {
            // Playback is stopped before the dialog opens, so the audio editor works on a file the
            // player is not using.
            mediaController.stopPlaying();
            blockingRectangle.showBlockingRectangle(true);
            // Needs a single selected file; the editor gets a temporary-file wrapper built from
            // that file's name.
            ManipulateAudio manipulateAudio = new ManipulateAudio(
                    new TemporaryFileHandler(new File(selectionHandler.getSingleSelectedFile().getMp3File().getFilename())));
            manipulateAudio.createCustomizeWindow();
            blockingRectangle.showBlockingRectangle(false);
        } catch (IOException | UnsupportedTagException | InvalidDataException e) {
            logger.error(e.getMessage(), e);
            // The cover is also removed in the catch, so an error does not leave the window
            // blocked.
            blockingRectangle.showBlockingRectangle(false);
            StaticAlertHandler.createAlert(
                    AlertType.INFORMATION,
                    resourceBundle.getString("manipulateAudio.openerror.title"),
                    resourceBundle.getString("manipulateAudio.openerror.content")
            );
        }
    }

    /**
     * Search for Song information.
     * Used by the search button
     */
    public void searchSongInformation() {
        // First of two search stages: the album list is built in the background. On success the
        // overload below gets it together with the current selection handler.
        Task<AlbumListObject> loadAlbumImagesTask = searchAlbumListObject(searchFields.getArtistText(), searchFields.getSongText());

        loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.searchSong"));
        // Handlers are attached after start, which works because task callbacks arrive later on
        // the FX thread.
        new Thread(loadAlbumImagesTask).start();
        loadAlbumImagesTask.setOnSucceeded(event -> {
            loadingHandler.hideLoadingIndicator();
            // The field texts are read again at this point, so any edits made during the search
            // reach the second stage.
            searchSongInformation(
                    selectionHandler,
                    searchFields.getArtistText(),
                    searchFields.getSongText(),
                    loadAlbumImagesTask.getValue(),
                    false);
        });
        loadAlbumImagesTask.setOnFailed(event -> {
            loadingHandler.hideLoadingIndicator();
            logger.info("Fehler bei der Suche nach " + searchFields.getArtistText() + " - " + searchFields.getSongText(), new Exception(loadAlbumImagesTask.getException()));
            StaticAlertHandler.createAlert(AlertType.WARNING, resourceBundle.getString("error.searchError"), resourceBundle.getString("error.searchError.message"));
        });

    }

    /**
     * Search the songs for a given selectionHandler
     *
     * @param selectionHandler   the selection handler by which the result will be set (Single or multiple)
     * @param artist             the artist of the song
     * @param song               the name of the song
     * @param albumList          the list of all albums
     * @param inBatchModeRunning whether the search is started in the batch mode
     * @return the task loading the song information, or null if no album was found or chosen
     */
    public Task<List<Mp3TagObject>> searchSongInformation(AbstractSelectionHandler selectionHandler, String artist, String song, AlbumListObject albumList, boolean inBatchModeRunning) {
        logger.info("Search for " + artist + " - " + song);
        // The album table is emptied before the new results are added, so columns from earlier
        // searches do not remain.
        albumSearchController.removeAllColumnsFromTable();

        if (albumList != null) {
            albumSearchController.addColumnToTable(albumList);
        }

        // A null list or zero total results gives a warning and returns null, so batch callers get
        // no task.
        if (albumList == null || albumList.getTotalResults() == 0) {
            logger.info("No Album found for " + artist + " - " + song);
            StaticAlertHandler.createAlert(AlertType.WARNING, resourceBundle.getString("error.noalbumfound") + ": \n" + artist + " - " + song,
                    resourceBundle.getString("error.noalbumfound.message"));
            return null;
        }

        final String albumId;
        // Express mode takes the first album without asking, and only when both artist and song
        // are set. Otherwise the user picks an album in the dialog.
        if (expressMode.isSelected() && StringUtils.isNotEmpty(song) && StringUtils.isNotEmpty(artist)) {
            albumId = albumList.getAlbumList().get(0).getAlbumId();
        } else {
            // An empty Optional means the dialog was closed without a choice, and no tag loading
            // starts.
            final Optional<String> dialogResult = albumSearchController.createAlbumWindow(artist + " - " + song);
            if (!dialogResult.isPresent()) {
                logger.info("Album dialog closed without any chosen song");
                return null;
            }
            albumId = dialogResult.get();
        }

        final SongInformationObject songInformationObject = new SongInformationObject(albumId);
        // Captured now, so the task uses the tag manager that was current when the album was
        // chosen.
        final AbstractTagManager tagManager = albumSearchController.getCurrentTagManager();
        Task<List<Mp3TagObject>> loadSongInformations = new Task<>() {
            @Override
            protected List<Mp3TagObject> call() throws IOException {
                // A single selection gets the tracks matching the chosen album. Any other handler
                // gets every song of the album.
                if (selectionHandler instanceof SingleFileSelectionHandler) {
                    return tagManager.searchMatchingMp3Objects(songInformationObject);
                } else {
                    return tagManager.findAllSongsOfAnAlbum(songInformationObject);
                }
            }
        };

        loadingHandler.showLoadingIndicator(resourceBundle.getString("albumDialog.loadingSong"));
        new Thread(loadSongInformations).start();

        loadSongInformations.setOnSucceeded(event -> {
            // An empty list gives a warning. In that case the save and customize buttons keep
            // their state.
            if (loadSongInformations.getValue().isEmpty()) {
                logger.error("Get an empty object from song search", new EmptyResultException("No song search results available"));
                StaticAlertHandler.createAlert(AlertType.WARNING,
                        resourceBundle.getString("error.noSearchResult.title"),
                        resourceBundle.getString("error.noSearchResult.content"));
            } else {
                // In batch mode the tags are not applied here. The caller reads them from the
                // returned task.
                if (!inBatchModeRunning) {
                    selectionHandler.addMp3TagObjectsToSong(loadSongInformations.getValue());
                }
                buttonHandler.getSaveMp3TagsBtn().setDisable(false);
                buttonHandler.getCustomizeButton().setDisable(false);
                logger.info("Load successfully Mp3-Tags for " + loadSongInformations.getValue().stream().map(Object::toString).collect(Collectors.joining(", ")));
            }
            loadingHandler.hideLoadingIndicator();
        });
        loadSongInformations.setOnFailed(event -> {
            loadingHandler.hideLoadingIndicator();
            logger.info("Error in song search", loadSongInformations.getException());
            StaticAlertHandler.createAlert(AlertType.WARNING, resourceBundle.getString("error.searchError"), resourceBundle.getString("error.searchError.message"));
        });
        return loadSongInformations;
    }

    /**
     * Create a task to search for a given song
     *
     * @param artist name of the artist
     * @param song   name of the song
     * @return the task which can run (or is running) afterward
     */
    @NotNull
    public Task<AlbumListObject> searchAlbumListObject(String artist, String song) {
        Task<AlbumListObject> task = new Task<>() {
            @Override
            protected AlbumListObject call() {
                // The same artist and song go to three tag managers. A new AlbumSearchController
                // is stored in the shared field from this worker thread, so the overload above may
                // only run after this task succeeded.
                List<AbstractTagManager> tagManagers = new ArrayList<>() {
                    {
                        add(new DeezerTagManager(artist, song));
                        add(new AppleTagManager(artist, song));
                        add(new SpotifyTagManager(artist, song));
                    }
                };
                albumSearchController = new AlbumSearchController(tagManagers, loadingHandler);
                return albumSearchController.createAlbumListObject();
            }
        };
        return task;
    }

    /**
     * Change the application theme
     *
     * @param actionEvent the event which calls this action
     */
    public void changeTheme(ActionEvent actionEvent) {
        // The menu item's user data holds the stylesheet name. Only darkTheme.css selects the dark
        // notification text, and any other name selects the light text.
        MenuItem node = (MenuItem) actionEvent.getSource();
        String themeName = (String) node.getUserData();
        logger.info("Change theme to " + themeName);
        StaticNotificationHandler.createNotification(
                NotificationType.INFORMATION,
                resourceBundle.getString("notification.theme.title"),
                resourceBundle.getString(themeName.equals("darkTheme.css") ? "notification.theme.contentDark" : "notification.theme.contentLight")
        );
        Main.getInstance().switchTheme(themeName);
        // synchronizeSettings defaults to false, so settings are uploaded only when the user opted
        // in.
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings", "false"))) {
            propertyFileHandler.saveSettingsOnline();
        }
    }

    /**
     * Opens the Registration dialog
     */
    public void openRegisterDialog() {
        blockingRectangle.showBlockingRectangle(true);
        UserRegisterController userRegisterController = new UserRegisterController();
        // The sign-in and sign-out items are passed on, so a finished registration can change the
        // menu.
        userRegisterController.startRegistrationWorkflow(signin, signout);
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Open the login dialog
     */
    public void openSignInDialog() {
        blockingRectangle.showBlockingRectangle(true);
        UserLoginDialog userLoginDialog = new UserLoginDialog();
        // An empty Optional means the dialog was cancelled. After a successful login, register and
        // sign-in are disabled and sign-out is shown.
        userLoginDialog.openLoginDialog().ifPresent(loginSuccessful -> {
            if (loginSuccessful) {
                register.setDisable(true);
                signin.setDisable(true);
                signout.setVisible(true);
                StaticNotificationHandler.createNotification(
                        NotificationType.SUCCESS,
                        resourceBundle.getString("loginDialog.notification.success.title"),
                        resourceBundle.getString("loginDialog.notification.success.content"));
            }
        });
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Logout the user
     */
    public void logoutUser() {
        // Only the sign-in and sign-out items are reset here.
        UserController.getInstance().logoutUser();
        signin.setDisable(false);
        signout.setVisible(false);
    }

    /**
     * Open the settings dialog
     */
    public void openSettingsDialog() {
        try {
            // Load the fxml file and create a new stage for the settings dialog
            FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/settingsDialog.fxml"), resourceBundle);
            StackPane page = loader.load();
            // The stylesheet named by the Theme property, theme.css by default, is added first.
            // The dialog's own settings stylesheet is added after it.
            page.getStylesheets().add(String.valueOf(getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css"))));
            page.getStylesheets().add(String.valueOf(getClass().getClassLoader().getResource("fxml/css/settings.css")));
            Stage dialogStage = new Stage();
            dialogStage.getIcons().add(new Image(Controller.class.getResource("/images/icon_logo.png").toString()));
            dialogStage.setTitle(resourceBundle.getString("menuBarSettings"));
            dialogStage.initModality(Modality.WINDOW_MODAL);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // Set the values in the dialog
            SettingsDialogController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            // The main window's save format combo is handed to the settings dialog, so the dialog
            // can change it directly.
            controller.setSaveFormatTextField(saveFormat);
            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();
        } catch (IOException e) {
            // Exception gets thrown if the fxml file could not be loaded
            e.printStackTrace();
        }
    }

    /**
     * Open the save format helpe page
     */
    public void openSaveFormatHelp() {
        StaticDialogHandler.createSaveFormatHelpDialog();
    }

    /**
     * Start the filename to wrapper Service
     */
    public void convertFilenameToWrapper() {
        // A new Wrapper is built for each call with the selection handler current at that moment,
        // so it works on the rows selected when the menu was used.
        new Wrapper(blockingRectangle, selectionHandler, resourceBundle).convertFilenameToWrapper();
    }

    /**
     * Start the wrapper to filename Service
     */
    public void convertWrapperToFilename() {
        // This direction also gets the media controller, which the other two conversions do not
        // receive.
        new Wrapper(blockingRectangle, selectionHandler, resourceBundle).convertWrapperToFilename(mediaController);
    }

    /**
     * Start the wrapper to wrapper Service
     */
    public void convertWrapperToWrapper() {
        new Wrapper(blockingRectangle, selectionHandler, resourceBundle).convertWrapperToWrapper();
    }

    /**
     * Getter-Method of the loadingHandler
     *
     * @return the loading handler of this controller
     */
    public LoadingHandler getLoadingHandler() {
        return loadingHandler;
    }

    /**
     * An assistant to enter track numbers
     */
    public void openTrackAssistant(ActionEvent actionEvent) {
        // An empty selection gets a warning. A null handler, before the first selection, fails
        // this instanceof check and goes on.
        if (selectionHandler instanceof EmtpySelectionHandler) {
            StaticAlertHandler.createAlert(
                    AlertType.WARNING,
                    resourceBundle.getString("trackAssistant.noFile.title"),
                    resourceBundle.getString("trackAssistant.noFile.content")
            );
            return;
        }

        blockingRectangle.showBlockingRectangle(true);

        Optional<StaticDialogHandler.TrackAssistantDialogData> trackAssistantDialogData = StaticDialogHandler.createTrackAssistantDialog(selectionHandler.getSelectedMp3Files().size());
        trackAssistantDialogData.ifPresent(trackAssistantDialog -> {
            // Example: start 3 with leading zero and total 12 over three files gives 03/12, 04/12
            // and 05/12. Without these options the tracks are 3, 4 and 5. The %02d format pads to
            // two digits only, so 123 stays 123.
            int trackCounter = Integer.parseInt(trackAssistantDialog.getStartNumber());
            for (Mp3TableFile mp3TableFile : selectionHandler.getSelectedMp3Files()) {
                mp3TableFile.getId3Wrapper().setTrack(
                        (trackAssistantDialog.isAddLeadingZero() ? String.format("%02d", trackCounter) : trackCounter) +
                                (trackAssistantDialog.isAddTotalNumber() ? "/" + trackAssistantDialog.getTotalNumber() : "")
                );
                mp3TableFile.setChanged();
                trackCounter++;
                // With one file, the visible track field is updated as well. A multiple selection
                // shows its values only through the refresh below.
                if (selectionHandler instanceof SingleFileSelectionHandler) {
                    trackFin.setText(mp3TableFile.getId3Wrapper().getTrack());
                }
            }
            // Refreshed once after all files are numbered, not once per file.
            selectionHandler.refreshDragAndDropArea();
        });

        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Opens the dialog to select files
     */
    @FXML
    protected void handleOpenAction() {
        FileChooser chooser = new FileChooser();

        // Starts on the user's desktop, or on c:/ when the desktop is not readable. The initial
        // folder is set only if the chosen one exists.
        String userDirectoryString = System.getProperty("user.home") + "/Desktop";
        File userDirectory = new File(userDirectoryString);
        if (!userDirectory.canRead()) {
            userDirectory = new File("c:/");
        }
        if (userDirectory.exists()) {
            chooser.setInitialDirectory(userDirectory);
        }
        FileChooser.ExtensionFilter extentionFilter = new FileChooser.ExtensionFilter("Mp3 files (*.mp3)", "*.mp3");
        chooser.getExtensionFilters().add(extentionFilter);
        chooser.setTitle(resourceBundle.getString("SelectMP3Files"));
        List<File> chosenFiles = chooser.showOpenMultipleDialog(Main.getStage());
        // null means the dialog was cancelled, so nothing is added.
        if (chosenFiles != null) {
            chosenFiles.forEach(this::addFileToMp3TableList);
        }
        // The table gets the full list again, which also replaces any filtered view.
        dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
    }

    /**
     * Quite the MP3TagsForTracks.
     * Checks first for unsaved files
     */
    @FXML
    protected void handleQuitAction() {
        logger.info("Close MP3TagsForTracks");
        // If any file has unsaved changes, the user must confirm. System.exit also ends non-daemon
        // threads such as the tip timer, which Platform.exit alone would leave running.
        if (dragndroparea.getItems().stream().anyMatch(Mp3TableFile::isChanged)) {
            StaticAlertHandler.createAlertWithButtons(
                    AlertType.INFORMATION,
                    resourceBundle.getString("information.unsaveFiles.title"),
                    resourceBundle.getString("information.unsaveFiles.content"),
                    new ButtonType(resourceBundle.getString("information.unsaveFiles.button.yes"), ButtonData.YES),
                    () -> {
                        Platform.exit();
                        System.exit(0);
                    },
                    new ButtonType(resourceBundle.getString("information.unsaveFiles.button.no"), ButtonData.NO),
                    () -> logger.info("Benutzer hat das Beenden abgebrochen."),
                    false
            );
        } else {
            Platform.exit();
            System.exit(0);
        }
    }

    /**
     * Change the Application language
     *
     * @param actionEvent the event which calls this action
     */
    @FXML
    protected void changeLanguage(ActionEvent actionEvent) {
        // The menu item's id is the language short code passed on, for example de.
        String language = ((MenuItem) actionEvent.getSource()).getId();
        changeLanguage(language);
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings", "false"))) {
            propertyFileHandler.saveSettingsOnline();
        }
        StaticNotificationHandler.createNotification(
                NotificationType.INFORMATION,
                resourceBundle.getString("notification.language.title"),
                resourceBundle.getString("notification.language.content")
        );
    }

    /**
     * Checks whether the input fields for the artist and the track are empty.
     * <p>
     * The (lyrics)search button is disabled only if both fields are empty.
     */
    private void checkSearchFieldsAreEmpty() {
        // The buttons are disabled only when both fields are empty. An artist of x with an empty
        // song keeps them enabled.
        boolean searchFieldAreEmpty = StringUtils.isEmpty(searchFields.getSongText()) && StringUtils.isEmpty(searchFields.getArtistText());
        buttonHandler.getSearchLyricBtn().setDisable(searchFieldAreEmpty);
        searchBtn.setDisable(searchFieldAreEmpty);
    }

    /**
     * Handle the click of the Change-Directory button. The user will get a new Window to select a directory
     *
     * @param readFileFromDirectory The Service to read files from directory
     */
    private void handleChangeDirectoryButton(Service readFileFromDirectory) {
        DirectoryChooser directoryChooser = new DirectoryChooser();

        File currentDirectoryFile = null;
        // The chooser opens in the current folder only if that folder still exists.
        if (currentDirectory.getText() != null) {
            currentDirectoryFile = new File(currentDirectory.getText());
        }
        if (currentDirectoryFile != null && currentDirectoryFile.exists()) {
            directoryChooser.setInitialDirectory(new File(currentDirectory.getText()));
        }
        File dir = directoryChooser.showDialog(Main.getStage());
        // null means the chooser was cancelled, so the table and the field stay as they were.
        if (dir == null) {
            return;
        }

        currentDirectory.setText(dir.getAbsolutePath());
        clearSongTable();

        // restart cancels a read that is still running and starts a new one for the new folder.
        readFileFromDirectory.restart();
        loadingHandler.showLoadingIndicator("Loading Files");
        // Replaces the handler set in initialize. This one also hides the loading indicator and
        // refreshes the table through the current handler.
        readFileFromDirectory.setOnSucceeded(e -> {
            if (dragndroparea.getSelectionModel().getSelectedItems().size() == 0) {
                dragndroparea.getSelectionModel().select(0);
            }
            loadingHandler.hideLoadingIndicator();
            if (selectionHandler != null) {
                selectionHandler.refreshDragAndDropArea();
            }
        });
        readFileFromDirectory.setOnFailed(e -> {
            loadingHandler.hideLoadingIndicator();
            logger.error("Cannot read files", readFileFromDirectory.getException());
        });
    }

    /**
     * Launch the Tips of the Day service
     */
    private void launchTipOfTheDayTimer() {
        logger.info("Start tip of the day timer.");
        tipOfTheDayTimerCounter = 0;
        // Runs on the timer's own thread. The first tick comes at once and each later one after 60
        // seconds.
        final Timer tipOfTheDayTimer = new Timer();
        tipOfTheDayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks one and two each show a tip, at 0 and 60 seconds, and tick three cancels
                // the timer. That leaves the counter at 0 so that the next successful save can
                // start the timer again.
                tipOfTheDayTimerCounter++;
                if(tipOfTheDayTimerCounter >= 3) {
                    tipOfTheDayTimer.cancel();
                    tipOfTheDayTimer.purge();
                    logger.info("Stop tip of the day timer because of absence of client.");
                    tipOfTheDayTimerCounter = 0;
                    return;
                }
                // Handed to the FX thread, where the tip task is created and its callbacks are
                // set.
                Platform.runLater(() -> fillTipOfTheDay());
            }
        }, 0, 60_000);
    }

    /**
     * Load a random tip of the day in the current language and show it
     */
    private void fillTipOfTheDay() {
        final Task<String> tipOfTheDay = new Task<>() {
            @Override
            protected String call() throws Exception {
                GetHandler tipOfTheDayHandler = new GetHandler("https://rest.tagtool.example/api/v1/tipoftheday/random");
                String response = tipOfTheDayHandler.sendGet();

                JSONObject tipResponse = new JSONObject(response);
                // A response containing an error key yields null, so the success handler leaves
                // the current tip in place.
                if (tipResponse.has("error")) {
                    return null;
                }
                // The field name is test_ followed by the Language property, so de reads test_de.
                // A missing field throws, and the failure handler logs it.
                return tipResponse.getString("test_" + propertyFileHandler.getProperty("Language"));
            }
        };
        new Thread(tipOfTheDay).start();
        tipOfTheDay.setOnSucceeded(event -> {
            if (StringUtils.isNotEmpty(tipOfTheDay.getValue())) {
                Platform.runLater(() -> tipOfTheDayText.setText(tipOfTheDay.getValue()));
            }
        });
        tipOfTheDay.setOnFailed(event -> logger.error("Error in tip of the day", tipOfTheDay.getException()));
    }

    /**
     * Register some shortcuts at the JavaFX Stage
     * Short:
     * CTRL + S: save the file
     * CTRL + ALT + S: save all unsaved file
     * F5: reload the files
     * F2: select the filter field
     */
    private void registerShortcuts() {
        // The filter is registered for key presses only, so each shortcut runs once per press.
        Main.getStage().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // isShortcutDown means Ctrl on most systems and Cmd on macOS.
            if (event.isShortcutDown()) {
                // Shortcut+S without Alt saves the selected file. With Alt it saves every changed
                // file, but only while the Save All button is enabled.
                if (event.getCode() == KeyCode.S && !event.isAltDown()) {
                    saveMP3File(null);
                }
                if (event.isAltDown() && event.getCode() == KeyCode.S && !buttonHandler.getSaveAllBtn().isDisable()) {
                    saveAllUnsavedFiles();
                }
            }
            if (event.getCode() == KeyCode.F5) {
                // Fires the refresh button, so the unsaved-changes confirmation still applies.
                refreshMp3Table.fire();
            } else if (event.getCode() == KeyCode.F2) {
                filterSongInput.requestFocus();
            }
        });
    }

    /**
     * Check whether the start counter reached a value where the donation dialog needs to be shown.<br>
     * The dialog is shown when the start counter is 10 or a multiple of 50.
     */
    private void checkCounterDonateAlert() {
        // A missing counter reads as 0. The values 0, 10, 50 and 100 show the dialog, while 20 or
        // 60 do not.
        final int startCounter = Integer.parseInt(propertyFileHandler.getProperty("startCounter", "0"));

        if (startCounter == 10 || startCounter % 50 == 0) {
            final ButtonType donateButton = new ButtonType(resourceBundle.getString("alert.donate.donateButton"), ButtonData.OK_DONE);
            final ButtonType cancelButton = new ButtonType(resourceBundle.getString("alert.donate.donateCancel"), ButtonData.CANCEL_CLOSE);

            // The cancel button gets no action, so closing the dialog does nothing.
            StaticAlertHandler.createAlertWithButtons(AlertType.WARNING, resourceBundle.getString("alert.donate.title"),
                    resourceBundle.getString("alert.donate.content"),
                    donateButton, this::openDonateUrl,
                    cancelButton, null, false);
        }
    }

    /**
     * Reads the files from the directory.
     *
     * @param folderPath the path to read the files from
     */
    private synchronized void readFilesFromFolder(String folderPath) {
        // null means the includeSubfolders property decides whether subfolders are read.
        readFilesFromFolder(folderPath, null);
    }

    /**
     * Option to define if the subfolders are read or not
     *
     * @param folderPath                path to be read from
     * @param readFilesFromSubdirectory whether to read the files from the subdirectory or not; null uses the property setting
     */
    private synchronized void readFilesFromFolder(String folderPath, Boolean readFilesFromSubdirectory) {
        logger.info("Read file from directory " + folderPath);

        // A null or empty path adds nothing, and the sort policy is not reset either.
        if (folderPath == null || folderPath.isEmpty()) {
            return;
        }

        File folder = new File(folderPath);
        // Only names are filtered. listFiles returns null when the path is not a readable
        // directory, and the null checks below handle that case.
        File[] listOfMp3Files = folder.listFiles(dir -> isMp3File(dir.getName()));

        // An explicit flag takes priority. With null, the includeSubfolders property decides, and
        // it defaults to false.
        final boolean includeSubfolders = Objects.requireNonNullElseGet(readFilesFromSubdirectory, () -> Boolean.parseBoolean(propertyFileHandler.getProperty("includeSubfolders", "false")));
        if (includeSubfolders) {
            File[] listOfDirectories = folder.listFiles(File::isDirectory);
            if (listOfDirectories != null) {
                for (File file : listOfDirectories) {
                    // The recursion uses the one-argument overload, so deeper levels follow the
                    // property. A dropped folder, which passes true, reads its direct subfolders,
                    // and reads further levels only when the property is true. The synchronized
                    // lock is reentrant, so the nested calls do not block.
                    this.readFilesFromFolder(file.getAbsolutePath());
                }
            }
        }

        if (listOfMp3Files != null) {
            StringBuilder errorFiles = new StringBuilder();
            for (File file : listOfMp3Files) {
                // Each call returns an empty string or a newline plus the path, so the builder
                // stays empty when every file loads.
                errorFiles.append(addFileToMp3TableList(file));
            }
            if (errorFiles.length() > 0) {
                // Shows one alert per folder that had failures, listing one path per line. It runs
                // on the FX thread because folders may be read on the service thread.
                Platform.runLater(() -> StaticAlertHandler.createAlert(AlertType.INFORMATION, resourceBundle.getString("error.cannotReadFiles.title"), resourceBundle.getString("error.cannotReadFiles.content") + errorFiles.toString()));
            }
        }
        // The sort policy is installed again on the FX thread after each folder.
        Platform.runLater(this::setTableSortPolicy);
    }

    /**
     * Clear the file table
     */
    private void clearSongTable() {
        // The selection is cleared first, so the selection listener switches to an empty handler
        // before the rows disappear.
        dragndroparea.getSelectionModel().clearSelection();
        mp3TableFiles.clear();
        // The list is wrapped again because clearing the raw list does not notify the table's
        // observable wrapper.
        dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
    }

    /**
     * Adds a File to the Mp3-Table
     *
     * @param file the file to add
     * @return a new line with the file path if the creation of the Mp3TableFile fails, otherwise an empty string
     */
    private synchronized String addFileToMp3TableList(File file) {
        logger.info("Add a single file to drag and drop area " + file.getAbsolutePath());
        StringBuilder notReadedFiles = new StringBuilder();
        try {
            try {
                // Building the table entry reads the file's tags. Any exception records the path
                // and returns it instead of adding the file.
                Mp3TableFile mp3TableFile = new Mp3TableFile(file);
                // The table's list is changed on the FX thread, which renders it; folders are read
                // on the read service's thread.
                FXUtils.runOnFxThread(() -> {
                    // The file is added through the raw list, which the table's wrapper does not
                    // observe, so refresh is needed to show the new row.
                    mp3TableFiles.add(mp3TableFile);
                    dragndroparea.refresh();
                });
            } catch (Exception e) {
                notReadedFiles.append("\n").append(file.getAbsolutePath());
            }
        } catch (Exception e) {
            notReadedFiles.append("\n").append(file.getAbsolutePath());
        }
        return notReadedFiles.toString();
    }

    /**
     * Save a single file
     *
     * @param currentFile the file to save. If this file is null, the currently selected file will be used
     */
    private Task<Void> saveMP3File(final Mp3TableFile currentFile) {
        loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.saveFile"));
        // null means the single selected file is saved and a success notification is shown.
        // Save-all passes each file itself and gets no notification per file.
        final boolean isSingleFile = currentFile == null;
        final Mp3TableFile fileToSave = isSingleFile ? selectionHandler.getSingleSelectedFile() : currentFile;

        logger.info("Save file " + fileToSave.getFilename());

        Task<Void> saveFile = new Task<>() {

            @Override
            protected Void call() throws Exception {
                boolean sameFileInMediaPlayer = false;

                // Called on the worker thread before every write, including each file of a
                // save-all, always on the handler current at that moment.
                selectionHandler.checkFinFieldsAndID3Wrapper(true);
                // Captured before saving, because the save format may rename the file and the
                // player still holds the old path.
                String oldFilename = fileToSave.getMp3File().getFilename();
                // false gives a warning here. An exception goes to the failure handler instead.
                if (fileToSave.saveMp3File(saveFormat.getValue(), true)) {
                    logger.info("Datei wurde gespeichert in " + fileToSave.getMp3File().getFilename());
                    // If the player has the old path, it is pointed at the renamed file.
                    if (mediaController.getOriginalFilePath() != null && mediaController.getOriginalFilePath().equals(oldFilename)) {
                        mediaController.setCurrentFile(fileToSave.getFile());
                    }
                    // A stopped tip timer has its counter at 0, so a successful save starts it
                    // again.
                    if (tipOfTheDayTimerCounter == 0) {
                        launchTipOfTheDayTimer();
                    }
                } else {
                    StaticAlertHandler.createAlert(AlertType.WARNING, resourceBundle.getString("error.savingFile"), resourceBundle.getString("error.savingFile.message"));
                }

                // Save All is disabled on the FX thread once no loaded file has unsaved changes.
                if (dragndroparea.getItems().stream().noneMatch(Mp3TableFile::isChanged)) {
                    Platform.runLater(() -> buttonHandler.getSaveAllBtn().setDisable(true));
                }
                return null;
            }
        };

        new Thread(saveFile).start();
        saveFile.setOnSucceeded(event -> {
            loadingHandler.hideLoadingIndicator();
            selectionHandler.refreshDragAndDropArea();
            if (isSingleFile) {
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS, resourceBundle.getString("notification.saveSong.title"),
                        resourceBundle.getString("notification.saveSong.content") + " " + fileToSave.getMp3File().getFilename());
            }
        });
        saveFile.setOnFailed(event -> {
            loadingHandler.hideLoadingIndicator();
            logger.error("Datei " + fileToSave.getFile().getAbsolutePath() + " konnte nicht gespeichert werden", saveFile.getException());
            StaticAlertHandler.createAlert(AlertType.ERROR, resourceBundle.getString("error.savingFile") + ": " + fileToSave.getFile().getAbsolutePath(), resourceBundle.getString("error" +
                    ".savingFile.message"));
        });
        return saveFile;
    }

    /**
     * Create the Drag and Drop area for files
     */
    private void createDragAndDropArea() {
        // Multiple selection makes MultipleFileSelectionHandler possible in the listener below.
        dragndroparea.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        Label placeholderLabel = new Label(resourceBundle.getString("AddFilesToDragField"));
        placeholderLabel.setFont(Font.font(35));
        dragndroparea.setPlaceholder(placeholderLabel);

        dragndroparea.setOnDragOver(event -> {
            final Dragboard db = event.getDragboard();
            // The shadow marks the drop target and is removed when the drag leaves or the drop
            // finishes. Only file drags are accepted, and only as copies.
            dragndroparea.setEffect(new DropShadow());
            if (db.hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            } else {
                event.consume();
            }
        });

        dragndroparea.setOnDragExited(event -> dragndroparea.setEffect(null));

        dragndroparea.setOnDragDropped(event -> {
            dragndroparea.setEffect(null);
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                logger.info("Add " + db.getFiles().size() + " to MP3 Table by Drop Event.");
                success = true;
                // The size before adding becomes the first new index. With 5 files loaded,
                // dropping 3 more selects index 5.
                final int newIndex = mp3TableFiles.size();
                db.getFiles().forEach(file -> {
                    if (file.isDirectory()) {
                        // Dropped folders are read with subfolders enabled, whatever the property
                        // says.
                        readFilesFromFolder(file.getAbsolutePath(), true);
                    } else {
                        addFileToMp3TableList(file);
                    }
                });
                Platform.runLater(() -> {
                    dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
                    dragndroparea.requestFocus();
                    dragndroparea.getSelectionModel().clearSelection();
                    dragndroparea.getSelectionModel().select(newIndex);
                    dragndroparea.getFocusModel().focus(0);
                });
            }
            // The drop is reported complete only when the dragboard held files.
            event.setDropCompleted(success);
            event.consume();
        });

        // Every selection change replaces the handler by count: one row gives a single handler,
        // more give a multiple handler, and none gives an empty handler and disables the converter
        // menu.
        dragndroparea.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Mp3TableFile>) c -> {
            ObservableList<Mp3TableFile> selectedItems = dragndroparea.getSelectionModel().getSelectedItems();
            menuBarConverterElement.setDisable(false);
            if (selectionHandler != null) {
                // The outgoing handler is called before it is replaced, so it still refers to the
                // files it was built for.
                selectionHandler.checkFinFieldsAndID3Wrapper();
            }
            if (selectedItems.size() == 1) {
                searchSongLabel.setVisible(true);
                searchAlbumLabel.setVisible(false);
                selectionHandler = new SingleFileSelectionHandler(
                        selectedItems.get(0),
                        searchFields,
                        id3TagMainFields,
                        buttonHandler,
                        dragndroparea,
                        mediaController,
                        loadingHandler);
            } else if (selectedItems.size() > 1) {
                searchSongLabel.setVisible(false);
                searchAlbumLabel.setVisible(true);
                selectionHandler = new MultipleFileSelectionHandler(this, selectedItems,
                        searchFields,
                        id3TagMainFields,
                        buttonHandler,
                        dragndroparea,
                        loadingHandler,
                        mediaController);
            } else {
                selectionHandler = new EmtpySelectionHandler(null,
                        searchFields,
                        id3TagMainFields,
                        buttonHandler,
                        dragndroparea,
                        loadingHandler,
                        mediaController);
                menuBarConverterElement.setDisable(true);
            }
            // The form is filled later on the FX thread, after the selection change has finished.
            Platform.runLater(selectionHandler::fillMP3FileToForm);
        });

        dragndroparea.setRowFactory(tv -> {
            TableRow<Mp3TableFile> row = new TableRow<>();
            // Clicks on empty rows are ignored. A right click sets a context menu built by the
            // current handler, and a primary double click passes to the handler as well.
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty()) {
                    if (event.getButton().equals(MouseButton.SECONDARY)) {
                        row.setContextMenu(selectionHandler.createRightClickMenu(mp3TableFiles));
                    }
                    if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                        selectionHandler.createDoubleClickEvent();
                    }
                }
            });
            return row;
        });

        ObservableList<TableColumn<Mp3TableFile, ?>> columns = dragndroparea.getColumns();
        // The order is saved only when the column count equals the snapshot. While applySortOrder
        // clears and re-adds ten columns, the count runs from 0 to 10 and the order is saved once,
        // at 10.
        columns.addListener((ListChangeListener<TableColumn<Mp3TableFile, ?>>) change -> {
            if (columns.size() == unchangedColumns.size()) {
                saveSortOrder();
            }
        });
        // Taken after the listener is registered, and before any column change can reach it.
        unchangedColumns = Collections.unmodifiableList(new ArrayList<>(dragndroparea.getColumns()));
        setTableSortPolicy();
    }

    /**
     * Setting the sort policy for a table view
     */
    private void setTableSortPolicy() {
        // Each sort builds a new comparator for natural ordering, sorts the items in place and
        // returns true to accept the sort.
        dragndroparea.sortPolicyProperty().set(param -> {
            Comparator<Mp3TableFile> comparator = new Comparator<>() {
                // Runs of digits, dots and whitespace become tokens of their own, so numbers can
                // be compared by value.
                final Pattern splitPattern = Pattern.compile("\\d+|\\.|\\s");
                // Read once per sort. Only the first sort column counts, and further sort columns
                // are ignored.
                final TableColumn sortColumn = dragndroparea.getSortOrder().size() > 0 ? dragndroparea.getSortOrder().get(0) : null;

                @Override
                public int compare(Mp3TableFile file1, Mp3TableFile file2) {
                    // For a descending sort the two arguments are swapped, so the same ascending
                    // logic yields the reverse order.
                    if (sortColumn != null && this.sortColumn.getSortType() == TableColumn.SortType.DESCENDING) {
                        Mp3TableFile tmp = file1;
                        file1 = file2;
                        file2 = tmp;
                    }
                    // Filenames are the default keys, used when no column is sorted or when
                    // reading the column fails.
                    Iterator<String> i1 = splitStringPreserveDelimiter(file1.getFilename()).iterator();
                    Iterator<String> i2 = splitStringPreserveDelimiter(file2.getFilename()).iterator();
                    if (sortColumn != null) {
                        try {
                            // The getter is found by reflection from the column id: an id of
                            // artist calls getArtist. A null value compares as an empty string.
                            Method fieldGetter = Mp3TableFile.class.getMethod("get" + StringUtils.capitalize(this.sortColumn.getId()));
                            String f = fieldGetter.invoke(file1) == null ? "" : fieldGetter.invoke(file1).toString();
                            String f2 = fieldGetter.invoke(file2) == null ? "" : fieldGetter.invoke(file2).toString();

                            // Ids ending in date, in any case, are compared as dates parsed with
                            // the bundle's datetime_format. If reflection or parsing fails, the
                            // error is logged and the filename tokens set above are used.
                            if (this.sortColumn.getId().toLowerCase().endsWith("date")) {
                                DateFormat formatter = new SimpleDateFormat(resourceBundle.getString("datetime_format"));
                                Date date1 = formatter.parse(f);
                                Date date2 = formatter.parse(f2);
                                return date1.compareTo(date2);
                            }
                            i1 = splitStringPreserveDelimiter(f).iterator();
                            i2 = splitStringPreserveDelimiter(f2).iterator();
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ParseException e) {
                            logger.error("Error when sorting column", e);
                            e.printStackTrace();
                        }
                    }

                    // Compares the token pairs in turn, and the first difference decides. Track 2
                    // against Track 10 compares equal Track and space tokens, then 2 against 10 by
                    // value, so Track 2 sorts first.
                    while (true) {
                        // When one side runs out of tokens first, the one with fewer tokens sorts
                        // first.
                        if (!i1.hasNext() && !i2.hasNext()) {
                            return 0;
                        } else if (!i1.hasNext()) {
                            return -1;
                        } else if (!i2.hasNext()) {
                            return 1;
                        }

                        int result;
                        String data1 = i1.next();
                        String data2 = i2.next();
                        try {
                            // Equal values put the longer text first, so 007 sorts before 7. An
                            // empty token, a non-number, or a number too long for a long falls
                            // back to a case-insensitive text comparison.
                            result = Long.compare(Long.valueOf(data1), Long.valueOf(data2));
                            if (result == 0) {
                                result = -Integer.compare(data1.length(), data2.length());
                            }
                        } catch (NumberFormatException ex) {
                            result = data1.compareToIgnoreCase(data2);
                        }
                        if (result != 0) {
                            return result;
                        }
                    }
                }

                // Splits around each match and keeps the match itself as a token, with the pieces
                // between them possibly empty. For example, a.b becomes a, dot, b.
                private List<String> splitStringPreserveDelimiter(String str) {
                    Matcher matcher = splitPattern.matcher(str);
                    List<String> list = new ArrayList<>();
                    int pos = 0;
                    while (matcher.find()) {
                        list.add(str.substring(pos, matcher.start()));
                        list.add(matcher.group());
                        pos = matcher.end();
                    }
                    list.add(str.substring(pos));
                    return list;
                }
            };

            // Sorts whatever list the table currently shows, either the full list or the filtered
            // copy.
            FXCollections.sort(dragndroparea.getItems(), comparator);
            return true;
        });
    }

    /**
     * Save the table order sequence in the property file
     */
    private synchronized void saveSortOrder() {
        // The column ids are joined with a pipe, so ids x, y and z are stored as x|y|z.
        ArrayList<String> sortCols = new ArrayList<>();
        for (TableColumn<Mp3TableFile, ?> c : dragndroparea.getColumns()) {
            sortCols.add(c.getId());
        }
        propertyFileHandler.setProperty("columnOrder", String.join("|", sortCols));
        if (Boolean.parseBoolean(propertyFileHandler.getProperty("synchronizeSettings", "false"))) {
            propertyFileHandler.saveSettingsOnline();
        }
    }

    /**
     * Reads the order sequence of the table following the defined order sequence
     */
    private void applySortOrder() {
        String sortColsString = propertyFileHandler.getProperty("columnOrder");
        if (StringUtils.isNotEmpty(sortColsString)) {
            // The pipe is escaped because split takes a regex. Known columns missing from the
            // saved order are appended, so they appear last.
            List<String> sortCols = new ArrayList<>(Arrays.asList(sortColsString.split("\\|")));
            // check whether all columns are in the list if not, add them
            for (String col : TABLE_COLUMNS_ALL) {
                if (!sortCols.contains(col)) {
                    sortCols.add(col);
                }
            }
            // The columns are rebuilt from the snapshot in the saved order. Saved ids with no
            // matching column are skipped. An empty property leaves the declared order as it is.
            List<TableColumn<Mp3TableFile, ?>> sortOrder = dragndroparea.getColumns();
            sortOrder.clear();
            for (String sortCol : sortCols) {
                for (TableColumn<Mp3TableFile, ?> c : unchangedColumns) {
                    if (c.getId() != null && c.getId().equals(sortCol)) {
                        sortOrder.add(c);
                    }
                }
            }
        }
    }

    /**
     * Open the website in the browser
     */
    @FXML
    private void openWebsite() {
        logger.info("Open Website");
        // English uses the site's root path, and every other language code is appended to it.
        openExternalWebsite("https://tagtool.example/" +
                (!propertyFileHandler.getProperty("Language").equals("en") ? propertyFileHandler.getProperty("Language") : ""));
    }

    /**
     * Load the About dialog of the correct language
     */
    @FXML
    private void openAbout() {
        blockingRectangle.showBlockingRectangle(true);
        logger.info("Open About dialog");
        StaticDialogHandler.createAboutDialog(resourceBundle.getString("about.title"),
                "Mp3TagsForTracks v" + Main.getInstance().getVersionNumber() + "\n" +
                        "\u00A9 2016-" + Calendar.getInstance().get(Calendar.YEAR) + " Max Sample & Erik Example\n");
        blockingRectangle.showBlockingRectangle(false);
    }

    /**
     * Checks for new Updates of the MP3TagsForTracks
     */
    @FXML
    private void checkForUpdates() {
        logger.info("Check f\u00fcr new update");
        // true marks this as a manual check, as opposed to the automatic one at startup.
        checkForUpdates(true);
    }

    /**
     * Check for new update of the MP3TagsForTracks
     *
     * @param userAction said whether the called is manual or automatically
     */
    private void checkForUpdates(boolean userAction) {
        // The handler is not kept, so all of its work starts from the constructor.
        new VersionHandler(Main.getInstance().getVersionNumber(), userAction);
    }

    /**
     * Starting the message handler for new messages
     */
    private void checkForMessages() {
        logger.info("Check for new messages");
        MessageHandler messageHandler = new MessageHandler();

        final Task<String[]> messageChecker = new Task<>() {
            @Override
            protected String[] call() throws Exception {
                // A null array means there are no messages, and no alert is shown.
                return messageHandler.sendGet();
            }
        };
        messageChecker.setOnSucceeded(event -> {
            if (messageChecker.getValue() != null) {
                StaticAlertHandler.createAlert(
                        AlertType.INFORMATION,
                        "Mp3TagsForTracks - " + resourceBundle.getString("messageHandler.title"),
                        resourceBundle.getString("messageHandler.header"),
                        messageChecker.getValue());
            }
        });
        messageChecker.setOnFailed(event -> logger.error("Cannot check new messages", messageChecker.getException()));
        new Thread(messageChecker).start();
    }

    /**
     * Save all unsaved files in the file Table
     */
    @FXML
    private void saveAllUnsavedFiles() {
        logger.info("Save all unsaved files");
        final List<Task> saveFileTasks = new ArrayList<>();
        // One save task is started per changed file, and all of them run on parallel threads.
        dragndroparea.getItems().stream()
                .filter(Mp3TableFile::isChanged)
                .forEach(e -> saveFileTasks.add(saveMP3File(e)));
        // Polls every 100 ms until each task is done, whether it succeeded, failed or was
        // cancelled. It returns only true, so the notification appears once all tasks have
        // finished, even if some saves failed. With no changed files, it returns at once.
        final Task<Boolean> checkAllFilesSaved = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                while (true) {
                    int counter = 0;
                    for (Task t : saveFileTasks) {
                        if (t.isDone()) {
                            counter++;
                        }
                    }
                    if (counter == saveFileTasks.size()) {
                        return true;
                    }
                    Thread.sleep(100);
                }
            }
        };
        checkAllFilesSaved.setOnSucceeded(event -> {
            if (checkAllFilesSaved.getValue()) {
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS, resourceBundle.getString("notification.saveSongs.title"),
                        resourceBundle.getString("notification.saveSongs.content"));
            }
        });
        checkAllFilesSaved.setOnFailed(event -> logger.error("Check all unsaved file task failed"));
        new Thread(checkAllFilesSaved).start();
        // Disabled right away, while the saves are still running.
        buttonHandler.getSaveAllBtn().setDisable(true);
    }

    /**
     * Change the language of the application by the short code (like en, de, ...)
     *
     * @param languageShortCode the short code of the language
     */
    private void changeLanguage(String languageShortCode) {
        logger.info("Change language to " + languageShortCode);
        // Captured even when the language does not change, so the next initialize can restore the
        // folder.
        CURRENT_DIRECTORY_TMP = currentDirectory.getText();
        SAVE_FORMAT_TMP = saveFormat.getValue();
        // The same code reloads nothing.
        if (!languageShortCode.equals(propertyFileHandler.getProperty("Language"))) {
            mediaController.stopPlaying();
            // The property is written before loadView, so the new view reads the new language.
            propertyFileHandler.setProperty("Language", languageShortCode);
            try {
                // The country is the code in upper case, so de becomes de_DE and en becomes en_EN.
                Main.getInstance().loadView(new Locale(languageShortCode, languageShortCode.toUpperCase()));
            } catch (IOException e) {
                logger.error("Cannot change language", e);
                StaticAlertHandler.createAlert(AlertType.INFORMATION, resourceBundle.getString("error.changeLanguage.title"),
                        resourceBundle.getString("error.changeLanguage.text"));
            }
        }
    }

    /**
     * Initializing the filter field
     */
    private void initFilter() {
        // The cast selects the invalidation overload, so the filter runs again on each text
        // change.
        filterSongInput.textProperty().addListener((InvalidationListener) observable -> {
            if (filterSongInput.textProperty().get().isEmpty()) {
                dragndroparea.setItems(FXCollections.observableList(mp3TableFiles));
                return;
            }
            ArrayList<Mp3TableFile> tableItems = new ArrayList<>();
            ObservableList<TableColumn<Mp3TableFile, ?>> cols = dragndroparea.getColumns();
            // A file matches if any visible column's cell text contains the filter, ignoring case,
            // and is added only once. For example, ROCK matches a cell reading Hard Rock.
            for (Mp3TableFile mp3TableFile : mp3TableFiles) {
                for (int j = 0; j < cols.size(); j++) {
                    TableColumn<Mp3TableFile, ?> col = cols.get(j);
                    Object field = col.getCellData(mp3TableFile);
                    if (field != null) {
                        String cellValue = field.toString();
                        cellValue = cellValue.toLowerCase();
                        if (cellValue.contains(filterSongInput.textProperty().get().toLowerCase())) {
                            tableItems.add(mp3TableFile);
                            break;
                        }
                    }
                }
            }
            // The filtered rows are a separate list, so files loaded later appear only after the
            // filter text changes.
            dragndroparea.setItems(FXCollections.observableList(tableItems));
        });
    }

    /**
     * Open the donate url in an browser
     */
    private void openDonateUrl() {
        logger.info("Open donate URL");
        // The current Language code becomes part of the donation page path.
        openExternalWebsite("https://tagtool.example/" + propertyFileHandler.getProperty("Language") + "/donate");
    }


}
