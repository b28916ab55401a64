package mp3tag.controlsfx;

/**
 * The loading overlay of the main view; ControlsFX's MaskerPane does the work.
 */
public class MaskerPane extends org.controlsfx.control.MaskerPane {
}
