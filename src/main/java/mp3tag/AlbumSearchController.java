/*
 * Queries every tag manager for albums, merges their pages into one table and lets the user pick
 * an album in a dialog. lastPages keeps each source's latest page, so "load more" can follow its
 * next URL. loadPages is synchronized because it runs both on the caller's thread and on a
 * background Task. The static albumSources map records which manager produced each Album, so
 * getCurrentTagManager can return the source of the chosen album. The table shows only what
 * addColumnToTable put in, so fill it before calling createAlbumWindow.
 */
package mp3tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.Album;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;

import org.apache.log4j.Logger;

/**
 * Searches the albums of every source and lets the user choose one in the album window.
 */
public class AlbumSearchController {

    private final Logger logger = Logger.getLogger(AlbumSearchController.class);
    private final LoadingHandler loadingHandler;
    /**
     * The last page loaded of each source.
     */
    private final Map<AbstractTagManager, AlbumListObject> lastPages = new LinkedHashMap<>();
    /**
     * The source of every album found, also by earlier searches: a batch search shows the albums
     * of each of its searches in the window of the last one.
     */
    private static final Map<Album, AbstractTagManager> albumSources = Collections.synchronizedMap(new WeakHashMap<>());
    private final TableView<Album> albumTable = new TableView<>();
    /**
     * Set when OK returns an album and cleared by removeAllColumnsFromTable; while it is null,
     * getCurrentTagManager falls back to the first row.
     */
    private AbstractTagManager currentTagManager;

    public AlbumSearchController(List<AbstractTagManager> tagManagers, LoadingHandler loadingHandler) {
        this.loadingHandler = loadingHandler;
        // Every manager starts with a null page, which loadPages(false) skips and hasNextPage
        // counts as having no next page. The LinkedHashMap keeps the given source order, and the
        // merged album list follows that order.
        tagManagers.forEach(tagManager -> lastPages.put(tagManager, null));
        createColumns();
    }

    /**
     * Loads the first page of every source.
     *
     * @return the albums of all sources together; a source that fails adds none
     */
    public AlbumListObject createAlbumListObject() {
        return loadPages(true);
    }

    /**
     * Empties the rows and forgets the chosen source, so the fallback in getCurrentTagManager
     * cannot pick a row from an earlier search.
     */
    public void removeAllColumnsFromTable() {
        albumTable.getItems().clear();
        currentTagManager = null;
    }

    /**
     * Appends after the rows already shown; the columns stay those built by createColumns.
     */
    public void addColumnToTable(AlbumListObject albumListObject) {
        albumTable.getItems().addAll(albumListObject.getAlbumList());
    }

    /**
     * Shows the album window.
     *
     * @return the id of the chosen album
     */
    public Optional<String> createAlbumWindow(String title) {
        Dialog<String> dialog = StaticDialogHandler.buildDialog(title, Controller.resourceBundle.getString("albumDialog.header"), false);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // OK stays disabled until a row is selected, so the converter sees a null album only after
        // Cancel or closing.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(albumTable.getSelectionModel().selectedItemProperty().isNull());

        Button loadMore = new Button(Controller.resourceBundle.getString("albumDialog.loadMore"));
        loadMore.setDisable(!hasNextPage());
        loadMore.setOnAction(event -> {
            // Disabled at once so a second click cannot start a parallel load; only the success
            // handler enables it again, and only if some source still has a next page.
            loadMore.setDisable(true);
            loadingHandler.showLoadingIndicator(Controller.resourceBundle.getString("loading.searchSong"));
            // Pages load on a background thread, while setOnSucceeded runs on the FX thread, so
            // the new rows are added on the FX thread.
            Task<AlbumListObject> nextPages = new Task<>() {
                @Override
                protected AlbumListObject call() {
                    return loadPages(false);
                }
            };
            nextPages.setOnSucceeded(done -> {
                loadingHandler.hideLoadingIndicator();
                addColumnToTable(nextPages.getValue());
                loadMore.setDisable(!hasNextPage());
            });
            new Thread(nextPages).start();
        });

        albumTable.setPrefSize(600, 450);
        dialog.getDialogPane().setContent(new VBox(10, albumTable, loadMore));
        dialog.setResultConverter(button -> {
            Album album = albumTable.getSelectionModel().getSelectedItem();
            if (button != ButtonType.OK || album == null) {
                return null;
            }
            // The lookup also finds albums that an earlier search added to this window's table,
            // because the map is static.
            currentTagManager = albumSources.get(album);
            return album.getAlbumId();
        });
        return dialog.showAndWait();
    }

    /**
     * @return the source of the chosen album, or of the first album when none was chosen
     */
    public AbstractTagManager getCurrentTagManager() {
        // Without a choice, the first row's source is used; with an empty table the result is
        // null.
        if (currentTagManager == null && !albumTable.getItems().isEmpty()) {
            currentTagManager = albumSources.get(albumTable.getItems().get(0));
        }
        return currentTagManager;
    }

    /**
     * @param firstPage whether the first page of every source is loaded, or the next page of the
     *                  sources that have one
     */
    private synchronized AlbumListObject loadPages(boolean firstPage) {
        List<Album> albums = new ArrayList<>();
        int total = 0;
        for (Map.Entry<AbstractTagManager, AlbumListObject> page : lastPages.entrySet()) {
            AbstractTagManager tagManager = page.getKey();
            try {
                AlbumListObject albumList;
                if (firstPage) {
                    // A first-page load replaces every stored page, including any earlier pages of
                    // a source.
                    albumList = tagManager.createAlbumList();
                } else if (page.getValue() != null && page.getValue().getNextUrl() != null) {
                    // Passes the number of rows already in the table along with the next URL.
                    albumList = tagManager.createAlbumList(page.getValue().getNextUrl(), albumTable.getItems().size());
                } else {
                    continue;
                }
                // Stores the new page so the next call continues from its next URL and hasNextPage
                // sees it.
                page.setValue(albumList);
                albumList.getAlbumList().forEach(album -> albumSources.put(album, tagManager));
                albums.addAll(albumList.getAlbumList());
                // Totals add up across sources: a first page of 20 results from one source and 5
                // from another gives 25.
                total += albumList.getTotalResults();
            } catch (IOException | RuntimeException e) {
                logger.error("Cannot search albums with " + tagManager, e);
            }
        }
        return new AlbumListObject(albums, total, 0);
    }

    private boolean hasNextPage() {
        // True when at least one source's last loaded page names a next URL; before any load every
        // page is null, so it is false.
        return lastPages.values().stream().anyMatch(page -> page != null && page.getNextUrl() != null);
    }

    /**
     * Each PropertyValueFactory reads the Album property of the given name; the tracks column
     * shows the "id" property.
     */
    private void createColumns() {
        TableColumn<Album, ImageView> cover = new TableColumn<>(Controller.resourceBundle.getString("albumDialog.cover"));
        cover.setCellValueFactory(new PropertyValueFactory<>("image"));
        cover.setPrefWidth(110);
        TableColumn<Album, String> artist = new TableColumn<>(Controller.resourceBundle.getString("albumDialog.artist"));
        artist.setCellValueFactory(new PropertyValueFactory<>("name"));
        artist.setPrefWidth(180);
        TableColumn<Album, String> album = new TableColumn<>(Controller.resourceBundle.getString("albumDialog.album"));
        album.setCellValueFactory(new PropertyValueFactory<>("albumName"));
        album.setPrefWidth(200);
        TableColumn<Album, Integer> tracks = new TableColumn<>(Controller.resourceBundle.getString("albumDialog.tracks"));
        tracks.setCellValueFactory(new PropertyValueFactory<>("id"));
        albumTable.getColumns().setAll(List.of(cover, artist, album, tracks));
    }
}
