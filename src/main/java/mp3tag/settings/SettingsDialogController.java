/*
 * Backs the settings dialog. initialize fills each control from the shared property handler, using
 * a default per key when nothing is stored. saveSettings writes every control back, hands the
 * proxy fields to ProxyHandler, copies the chosen format to the main window's box and closes the
 * dialog. The opener must call setDialogStage before any button is used, since closing and the
 * folder chooser both use that stage; setSaveFormatTextField is optional.
 */
package mp3tag.settings;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import mp3tag.IController;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.settings.proxy.ProxySettings;

/**
 * Controller of settingsDialog.fxml: edits the stored settings; the proxy is applied on save.
 */
public class SettingsDialogController {

    /**
     * The same singleton the rest of the program reads, so saved values apply to later reads
     * without a reload.
     */
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    @FXML
    private TextField defaultFolder;
    @FXML
    private ComboBox<String> saveFormat;
    @FXML
    private CheckBox includeSubfolders;
    @FXML
    private CheckBox playWithInternalMediaPlayer;
    @FXML
    private CheckBox setVolume;
    @FXML
    private TextField volume;
    @FXML
    private TextField filenameReplacementCharacter;
    @FXML
    private CheckBox sendErrorData;
    @FXML
    private CheckBox synchronizeSettings;
    @FXML
    private CheckBox expressModusActivated;
    @FXML
    private TextField httpProxyUrl;
    @FXML
    private TextField httpProxyPort;
    @FXML
    private TextField httpsProxyUrl;
    @FXML
    private TextField httpsProxyPort;
    @FXML
    private TextField proxyUsername;
    @FXML
    private PasswordField proxyPassword;
    private Stage dialogStage;
    private ComboBox<String> mainSaveFormat;

    @FXML
    private void initialize() {
        defaultFolder.setText(propertyHandler.getProperty("DefaultFolder"));
        saveFormat.getItems().addAll(IController.SAVE_FORMATES);
        // When no format is stored, the third entry of SAVE_FORMATES is preselected.
        saveFormat.setValue(propertyHandler.getProperty("SaveFormat", IController.SAVE_FORMATES[2]));
        // isSet uses Boolean.parseBoolean, so only "true", in any case, checks a box; the second
        // argument applies when the key is missing.
        includeSubfolders.setSelected(isSet("includeSubfolders", "false"));
        playWithInternalMediaPlayer.setSelected(isSet("playWithInternalMediaPlayer", "false"));
        // Unlike the other boxes, this one defaults to checked.
        setVolume.setSelected(isSet("SetVolume", "true"));
        // The volume is shown and stored as typed text; nothing here checks that it is a number.
        volume.setText(propertyHandler.getProperty("Volume", "98"));
        filenameReplacementCharacter.setText(propertyHandler.getProperty("filenameReplacementCharacter"));
        sendErrorData.setSelected(isSet("sendErrorData", "false"));
        synchronizeSettings.setSelected(isSet("synchronizeSettings", "false"));
        expressModusActivated.setSelected(isSet("expressModusActivated", "false"));
        // Proxy values come through ProxyHandler rather than straight from the property handler,
        // and go back the same way on save.
        ProxySettings proxySettings = ProxyHandler.getProxySettingsFromPropertyFile();
        httpProxyUrl.setText(proxySettings.getHttpProxy());
        httpProxyPort.setText(proxySettings.getHttpPort());
        httpsProxyUrl.setText(proxySettings.getHttpsProxy());
        httpsProxyPort.setText(proxySettings.getHttpsPort());
        proxyUsername.setText(proxySettings.getProxyUser());
        proxyPassword.setText(proxySettings.getProxyPassword());
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * @param saveFormat the save format box of the main window, set to the saved format
     */
    public void setSaveFormatTextField(ComboBox<String> saveFormat) {
        this.mainSaveFormat = saveFormat;
    }

    @FXML
    private void chooseDefaultFolder() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // A cancelled chooser returns null, and the folder already typed stays.
        File folder = directoryChooser.showDialog(dialogStage);
        if (folder != null) {
            defaultFolder.setText(folder.getAbsolutePath());
        }
    }

    @FXML
    private void saveSettings() {
        // Nothing is stored before this method runs; each setProperty call then writes the
        // settings file at once.
        propertyHandler.setProperty("DefaultFolder", defaultFolder.getText());
        // With no format chosen the value is null, which removes the key, so the default applies
        // again next time.
        propertyHandler.setProperty("SaveFormat", saveFormat.getValue());
        propertyHandler.setProperty("includeSubfolders", String.valueOf(includeSubfolders.isSelected()));
        propertyHandler.setProperty("playWithInternalMediaPlayer", String.valueOf(playWithInternalMediaPlayer.isSelected()));
        propertyHandler.setProperty("SetVolume", String.valueOf(setVolume.isSelected()));
        propertyHandler.setProperty("Volume", volume.getText());
        propertyHandler.setProperty("filenameReplacementCharacter", filenameReplacementCharacter.getText());
        propertyHandler.setProperty("sendErrorData", String.valueOf(sendErrorData.isSelected()));
        propertyHandler.setProperty("synchronizeSettings", String.valueOf(synchronizeSettings.isSelected()));
        propertyHandler.setProperty("expressModusActivated", String.valueOf(expressModusActivated.isSelected()));
        // The arguments follow the ProxySettings constructor: user and password, then HTTP host
        // and port, then HTTPS host and port.
        ProxyHandler.setProxySetting(new ProxySettings(proxyUsername.getText(), proxyPassword.getText(),
                httpProxyUrl.getText(), httpProxyPort.getText(), httpsProxyUrl.getText(), httpsProxyPort.getText()));
        // mainSaveFormat is null when setSaveFormatTextField was never called; then only the
        // stored value changes.
        if (mainSaveFormat != null) {
            mainSaveFormat.setValue(saveFormat.getValue());
        }
        // dialogStage must already be set through setDialogStage.
        dialogStage.close();
    }

    @FXML
    private void cancel() {
        // Edits are dropped, since nothing is written before saveSettings.
        dialogStage.close();
    }

    private boolean isSet(String key, String defaultValue) {
        return Boolean.parseBoolean(propertyHandler.getProperty(key, defaultValue));
    }
}
