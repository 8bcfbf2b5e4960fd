/*
 * Both tests open Studio settings from the Help menu and work on the page's separate-lines check
 * box, which separateLines finds through the grid cell of its caption label. The first test turns
 * the box off, on and off again, checking the line-length field's enabled state and value after
 * each step. The second applies the page once with the box off and once with it on, then asks
 * confirmBeforeClose whether anything is left unsaved.
 */
package com.telsaria.studio.ui.settings;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Help > Studio settings: attributes on separate lines clear and disable the XML line length, and
 * switching back restores 120.
 */
class XmlLineLengthToggleListenerTest {

    @TempDir
    Path dir;

    /** The page's "attributes on separate lines" check box (the settings form puts each caption in a label beside its field). */
    private static CheckBox separateLines(StudioSessionFixture studio, StudioSettingsPage page) {
        return studio.ui(() -> {
            Label caption = StudioSessionFixture.find(page.getPageLayout(), Label.class,
                    l -> "SettingsPage.displayXmlAttributesOnSeparateLines".equals(l.getValue()));
            GridLayout form = (GridLayout) caption.getParent();
            // The caption's area gives its grid cell, and the box sits one column to its right in
            // the same row; e.g. a caption at column 0, row 4 yields the component at column 1,
            // row 4.
            GridLayout.Area area = form.getComponentArea(caption);
            return (CheckBox) form.getComponent(area.getColumn1() + 1, area.getRow1());
        });
    }

    @Test
    void separateLinesClearTheLineLengthAndBackRestores120() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.studioSettings"));
            StudioSettingsPage page = (StudioSettingsPage) studio.page();
            CheckBox separateLines = separateLines(studio, page);
            // Setting false first makes the following true a real change of value, whatever the
            // stored setting was.
            studio.ui(() -> separateLines.setValue(false));
            studio.ui(() -> separateLines.setValue(true));
            assertFalse(studio.ui(() -> page.maxLengthOfStringField.isEnabled()));
            // With separate lines the field is both disabled and emptied, so its value is null
            // rather than an old length.
            assertNull(studio.ui(() -> page.maxLengthOfStringField.getValue()));

            studio.ui(() -> separateLines.setValue(false));
            assertTrue(studio.ui(() -> page.maxLengthOfStringField.isEnabled()));
            assertEquals("120", studio.ui(() -> page.maxLengthOfStringField.getValue()));
        }
    }

    @Test
    void savingSeparateLinesLeavesNothingUnsaved() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.studioSettings"));
            StudioSettingsPage page = (StudioSettingsPage) studio.page();
            CheckBox separateLines = separateLines(studio, page);
            // saved with a shared-line length of 120, then switched to separate lines and saved
            studio.ui(() -> separateLines.setValue(false));
            // Each apply saves the page as it stands: first with the box off and a length of 120,
            // then with the box on and the length field empty.
            studio.ui(() -> page.apply(false));
            studio.ui(() -> separateLines.setValue(true));
            studio.ui(() -> page.apply(false));

            // true means nothing differs from the saved settings, the emptied length included.
            assertTrue(studio.ui(() -> page.confirmBeforeClose()), "the saved page closes without asking");
        }
    }
}
