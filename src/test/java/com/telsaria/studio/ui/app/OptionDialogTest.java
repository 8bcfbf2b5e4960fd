package com.telsaria.studio.ui.app;

import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The option dialog: a long operation shows the progress bar in place of the content, and hiding it
 * brings the content back without the bar.
 */
class OptionDialogTest {

    @Test
    void hideProgressShowsTheContentAgainWithoutTheBar() {
        OptionDialog dialog = new OptionDialog("Title", "Message", new String[]{"OK"}, null, null,
                Collections.emptyMap());

        dialog.showProgress();
        dialog.hideProgress();

        for (Component component : (ComponentContainer) dialog.getContent()) {
            if (component instanceof ProgressBar) {
                assertFalse(component.isVisible());
            } else if (component instanceof Label) {
                assertTrue(component.isVisible());
            }
        }
    }
}
