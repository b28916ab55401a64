/*
 * Builds boolean bindings over a text field's text and ties each one to the field's look. While a
 * binding is false, the field carries the "error" style class and a tooltip with the given
 * message. Callers combine the returned bindings, for example with and(), to enable a button.
 */
package mp3tag.utils;

import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

/**
 * Bindings that tell whether a text field holds valid input, and mark the field while it does not
 * (style class "error" of validation.css, with the message as tooltip).
 */
public class ValidationUtils {

    public static final Pattern E_MAIL_PATTERN = Pattern.compile("^[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,}$");

    /**
     * True once the text holds a non-space character, so "  " counts as empty.
     */
    public static BooleanBinding emptyTextFieldBinding(TextField textField, String message) {
        return validBinding(textField, Bindings.createBooleanBinding(
                () -> textField.getText() != null && !textField.getText().trim().isEmpty(), textField.textProperty()), message);
    }

    public static BooleanBinding patternTextFieldBinding(TextField textField, Pattern pattern, String message) {
        return validBinding(textField, Bindings.createBooleanBinding(
                () -> textField.getText() != null && pattern.matcher(textField.getText()).matches(), textField.textProperty()), message);
    }

    /**
     * The listener only fires on later changes, so the field is marked once here for its starting
     * state.
     */
    private static BooleanBinding validBinding(TextField textField, BooleanBinding valid, String message) {
        Tooltip tooltip = new Tooltip(message);
        valid.addListener((observable, wasValid, isValid) -> markField(textField, isValid, tooltip));
        markField(textField, valid.get(), tooltip);
        return valid;
    }

    private static void markField(TextField textField, boolean valid, Tooltip tooltip) {
        // Removing first keeps the class from being added twice, since a style class list can hold
        // duplicates.
        textField.getStyleClass().remove("error");
        if (valid) {
            textField.setTooltip(null);
        } else {
            textField.getStyleClass().add("error");
            textField.setTooltip(tooltip);
        }
    }
}
