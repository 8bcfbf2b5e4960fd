package com.telsaria.studio.ui.settings;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Help > Studio settings closed with a line length that does not validate: the studio offers to discard,
 * and discarding closes the page.
 */
class CloseDiscardListenerTest {

    @TempDir
    Path dir;

    @Test
    void closingInvalidSettingsOffersDiscard() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.studioSettings"));
            StudioSettingsPage page = (StudioSettingsPage) studio.page();
            studio.ui(() -> {
                // the line length counts only with attributes not on separate lines
                Label caption = StudioSessionFixture.find(page.getPageLayout(), Label.class,
                        l -> "SettingsPage.displayXmlAttributesOnSeparateLines".equals(l.getValue()));
                GridLayout form = (GridLayout) caption.getParent();
                ((CheckBox) form.getComponent(form.getComponentArea(caption).getColumn1() + 1, form.getComponentArea(caption).getRow1())).setValue(false);
                page.maxLengthOfStringField.setValue("10"); // shorter than the least line length, 30
                click(page.getPageLayout(), "Close");
            });
            OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
            assertNotNull(dialog, "the invalid settings are asked about");
            assertSame(page, studio.page(), "the page stays open until the dialog is answered");

            studio.ui(() -> click(dialog, "SettingsPage.closeDiscard"));
            assertNull(studio.page(), "discard closes the page");
        }
    }
}
