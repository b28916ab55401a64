/*
 * Pairs each album track with one of the selected files in a dialog. Every track gets a row with
 * its label and a combo box that is preselected with the file at the same index. On OK the combo
 * box values are collected in row order, so entry i of the result belongs to track i. Cancel, or
 * closing the dialog, gives an empty Optional.
 */
package mp3tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;

import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

/**
 * Lines the tracks of an album up with the selected files: the window proposes the files in their
 * order, and the user can give each track another file or none.
 */
public class AlbumCompareController {

    private final List<Mp3TagObject> mp3TagObjects;
    private final List<Mp3TableFile> mp3TableFiles;

    public AlbumCompareController(List<Mp3TagObject> mp3TagObjects, List<Mp3TableFile> mp3TableFiles) {
        this.mp3TagObjects = mp3TagObjects;
        this.mp3TableFiles = mp3TableFiles;
    }

    /**
     * @return for each track of the album, at the same position, its file or an EmptyMp3TableFile
     */
    public Optional<List<IMp3TableFile>> createAlbumCompareWindow() {
        Dialog<List<IMp3TableFile>> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("albumCompare.title"),
                Controller.resourceBundle.getString("albumCompare.header"), false);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // One shared empty entry heads every combo box, so a track can be left without a file; the
        // result holds this same object for each such track.
        IMp3TableFile noFile = new EmptyMp3TableFile();
        List<ComboBox<IMp3TableFile>> fileChoices = new ArrayList<>();
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(5);
        for (int i = 0; i < mp3TagObjects.size(); i++) {
            ComboBox<IMp3TableFile> fileChoice = new ComboBox<>();
            fileChoice.getItems().add(noFile);
            // Every combo box offers all files, so nothing keeps one file from being chosen for
            // several tracks.
            fileChoice.getItems().addAll(mp3TableFiles);
            // Files are proposed by position: 3 tracks and 2 files preselect file 0, then file 1,
            // then the empty entry. Files beyond the track count are offered but never
            // preselected.
            fileChoice.setValue(i < mp3TableFiles.size() ? mp3TableFiles.get(i) : noFile);
            fileChoices.add(fileChoice);
            grid.addRow(i, new Label(mp3TagObjects.get(i).toString()), fileChoice);
        }
        dialog.getDialogPane().setContent(new ScrollPane(grid));
        dialog.getDialogPane().setPrefHeight(500);

        dialog.setResultConverter(button -> {
            // Returning null makes showAndWait give an empty Optional instead of a list.
            if (button != ButtonType.OK) {
                return null;
            }
            List<IMp3TableFile> files = new ArrayList<>();
            fileChoices.forEach(fileChoice -> files.add(fileChoice.getValue()));
            return files;
        });
        return dialog.showAndWait();
    }
}
