/*
 * Drives completion popups for the add-ons search field. handleShowPopup reads the word before the
 * caret and opens a popup of an attribute's values or of attribute names, or else hands the text
 * to the subclass through showPopupForQuery. A chosen entry is written back over that word by
 * replaceWord. At most one SearchPopup is held in myPopup: createPopup hides the old one first and
 * hidePopup nulls the field, so isPopupShown, selectInPopup and moveInPopup do nothing when no
 * popup is held.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.ui.CollectionListModel;
import com.intellij.util.Consumer;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completes the search field's text in a popup: attribute names (getAttributes, such as "tag:"),
 * an attribute's values (getValues) and, for other text, what showPopupForQuery offers.
 */
public abstract class SearchPopupController {
    protected final AbstractAppComponentsSearchTextField mySearchTextField;
    /**
     * Null when no popup is held; createPopup sets it before createAndShow is called on it.
     */
    @Nullable
    protected SearchPopup myPopup;

    protected SearchPopupController(@NotNull AbstractAppComponentsSearchTextField searchTextField) {
        mySearchTextField = searchTextField;
    }

    @Nullable
    protected abstract List<String> getValues(@NotNull String attribute);

    @NotNull
    protected abstract List<String> getAttributes();

    protected abstract void showPopupForQuery();

    /**
     * Offers the attribute values or names that complete the word before the caret; other text
     * goes to showPopupForQuery.
     */
    void handleShowPopup() {
        String text = mySearchTextField.getText();
        // The caret is clamped to the text's length. The word runs from the last space before the
        // caret up to the caret, e.g. text "foo tag:ja" with the caret at the end gives start 4
        // and word "tag:ja".
        int caret = Math.min(mySearchTextField.getTextEditor().getCaretPosition(), text.length());
        String before = text.substring(0, caret);
        int start = before.lastIndexOf(' ') + 1;
        String word = before.substring(start);
        int colon = word.indexOf(':');
        // A colon at index 0 does not mark an attribute; the attribute keeps its colon, e.g.
        // "tag:", and the text after it is the value prefix.
        if (colon > 0) {
            String attribute = word.substring(0, colon + 1);
            List<String> values = getValues(attribute);
            // Null values mean the subclass completes no values for this attribute, so the text
            // goes to showPopupForQuery.
            if (values != null) {
                showValuesPopup(start, attribute, word.substring(colon + 1), values);
                return;
            }
        } else if (!word.isEmpty() && getAttributes().stream().anyMatch(it -> it.startsWith(word) && !it.equals(word))) {
            // Names are offered only when some attribute extends the word, not when the word
            // already equals one, e.g. "#en" offers "#enabled", but "#enabled" itself falls
            // through to showPopupForQuery.
            showAttributesPopup(start, word);
            return;
        }
        showPopupForQuery();
    }

    void showAttributesPopup(int caretPosition) {
        showAttributesPopup(caretPosition, null);
    }

    /**
     * Lists the attributes that begin with the prefix (all of them without one); choosing one puts
     * it into the text at caretPosition.
     */
    void showAttributesPopup(int caretPosition, @Nullable String prefix) {
        List<String> attributes = getAttributes().stream()
                .filter(it -> prefix == null || it.startsWith(prefix))
                .collect(Collectors.toList());
        // With no match, any old popup is hidden rather than left showing stale entries.
        if (attributes.isEmpty()) {
            hidePopup();
            return;
        }
        createPopup(SearchPopup.Type.AttributeName, new CollectionListModel<>(attributes), caretPosition);
        myPopup.createAndShow((Consumer<String>) attribute -> {
            hidePopup();
            replaceWord(caretPosition, attribute);
            // An attribute ending in a colon takes a value, so the values popup for it opens at
            // once.
            if (attribute.endsWith(":")) {
                handleShowPopup();
            }
        }, null, false);
    }

    private void showValuesPopup(int caretPosition, String attribute, String prefix, List<String> values) {
        // Matching ignores case and the quotes in what was typed, e.g. the prefix "\"my p" matches
        // "My Plugin".
        List<String> matching = values.stream()
                .filter(it -> it.toLowerCase().startsWith(prefix.replace("\"", "").toLowerCase()))
                .collect(Collectors.toList());
        if (matching.isEmpty()) {
            hidePopup();
            return;
        }
        createPopup(SearchPopup.Type.AttributeValue, new CollectionListModel<>(matching), caretPosition);
        myPopup.data = attribute;
        myPopup.createAndShow((Consumer<String>) value -> {
            hidePopup();
            // The value is quoted if it has spaces and followed by a space for the next word, e.g.
            // "tag:" with "Code Tools" gives tag:"Code Tools" and a trailing space.
            replaceWord(caretPosition, attribute + SearchQueryParser.quote(value) + " ");
        }, null, false);
    }

    /**
     * Replaces the text from caretPosition to the caret with the given text.
     */
    private void replaceWord(int caretPosition, String replacement) {
        String text = mySearchTextField.getText();
        int caret = Math.min(mySearchTextField.getTextEditor().getCaretPosition(), text.length());
        // The start is capped at the caret so both substrings stay in range; e.g. text "a ta" with
        // caretPosition 2, the caret at 4 and replacement "tag:" gives "a tag:" with the caret at
        // 6.
        int from = Math.min(caretPosition, caret);
        mySearchTextField.setTextIgnoreEvents(text.substring(0, from) + replacement + text.substring(caret));
        mySearchTextField.getTextEditor().setCaretPosition(from + replacement.length());
    }

    protected void createPopup(@NotNull SearchPopup.Type type, @NotNull CollectionListModel model, int caretPosition) {
        // Hides any previous popup so that only one is held at a time.
        hidePopup();
        myPopup = new SearchPopup(mySearchTextField, type, model, caretPosition);
    }

    void hidePopup() {
        if (myPopup != null) {
            myPopup.hide();
            myPopup = null;
        }
    }

    boolean isPopupShown() {
        return myPopup != null && myPopup.isValid();
    }

    void selectInPopup() {
        if (myPopup != null) {
            myPopup.select();
        }
    }

    void moveInPopup(int delta) {
        if (myPopup != null) {
            myPopup.move(delta);
        }
    }
}
