/*
 * Search completion for the Installed tab, whose attributes are flags without values. It offers
 * the flag names from SearchQueryParser.Installed, and for any other text it runs the search at
 * once instead of showing a suggestion popup.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completes the Installed tab's search: its attributes (those SearchQueryParser.Installed reads);
 * other text is searched at once (showSearchPanel).
 */
class InstalledSearchPopupController extends SearchPopupController {
    private final Consumer<String> myShowSearchPanel;

    InstalledSearchPopupController(@NotNull AbstractAppComponentsSearchTextField searchTextField,
                                   @NotNull Consumer<String> showSearchPanel) {
        super(searchTextField);
        myShowSearchPanel = showSearchPanel;
    }

    @Nullable
    @Override
    protected List<String> getValues(@NotNull String attribute) {
        // Null tells handleShowPopup that no attribute has values, so a word with a colon falls
        // through to showPopupForQuery.
        return null;
    }

    @NotNull
    @Override
    protected List<String> getAttributes() {
        return Arrays.asList(SearchQueryParser.Installed.ATTRIBUTES);
    }

    @Override
    protected void showPopupForQuery() {
        // Any open popup is hidden first so the results replace it; a blank query leaves the
        // results card as it is.
        hidePopup();
        String query = mySearchTextField.getText();
        if (!StringUtil.isEmptyOrSpaces(query)) {
            myShowSearchPanel.accept(query);
        }
    }
}
