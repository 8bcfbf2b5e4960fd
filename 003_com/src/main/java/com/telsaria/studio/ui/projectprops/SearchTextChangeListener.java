/*
 * Filters the window's revision container by label as the user types in the search field.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.LocalHistoryWindow;
import com.vaadin.event.FieldEvents;

import org.apache.commons.lang.StringUtils;

public class SearchTextChangeListener implements FieldEvents.TextChangeListener {

    final LocalHistoryWindow window;

    public SearchTextChangeListener(LocalHistoryWindow window) {
        this.window = window;
    }

    @Override
    public void textChange(FieldEvents.TextChangeEvent event) {
        String text = event.getText();
        // Clearing first makes each change replace the previous filter instead of stacking on it.
        window.storyBeans.removeAllContainerFilters();

        // Blank text leaves no filter, so all rows show; otherwise "  Fix " becomes a
        // case-insensitive match of "Fix" anywhere in the label.
        if (StringUtils.isNotBlank(text))
            window.storyBeans.addContainerFilter("label", text.trim(), true, false);
    }
}
