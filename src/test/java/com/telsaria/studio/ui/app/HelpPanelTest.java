/*
 * Drives the project view's help panel through the Help menu, the F1 shortcut, the popup/help
 * window and a project README. The panel counts as visible by the split position of its horizontal
 * split, which helpWidth reads: 0 when hidden, 350 when shown. Help text is read from labels found
 * by style name in the panel's accordion, and the popup's page is checked as a string.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.model.Project;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 50: Help > Help panel hides the help panel of the project view (and remembers it); F1 shows it
 * again on its context help, which holds the help of the open page (Help > Studio settings); the
 * help panel's pop-out button opens popup/help, where StaticUI shows the same help in a window of its own.
 * A project with a README.md opens the help panel on it, as HTML whose links open outside the studio;
 * F1 then shows the context help.
 */
class HelpPanelTest {

    @TempDir
    Path dir;

    @Test
    void helpMenuHidesThePanelAndF1ShowsTheOpenPagesHelpAlsoInThePopup() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            // This first click hides the panel, and the choice is stored in the project's
            // settings, which the next assertion reads back.
            studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.helpPanel"));
            assertEquals(0, helpWidth(studio), "the help panel is hidden");
            assertFalse(studio.ui(() -> SettingsHelper.isShowHelpPanel(studio.app.getBean(Project.class))));

            // Opening the studio settings page gives the context help a page to describe before F1
            // shows the panel.
            studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.studioSettings"));
            studio.ui(() -> {
                studio.shortcut("Toggle help panel");
                return null;
            });
            assertEquals(350, helpWidth(studio), "F1 shows the help panel");
            String help = studio.ui(() -> {
                HelpPanel panel = studio.find(HelpPanel.class, p -> true);
                // After F1 the selected accordion tab is the context help, and its label styled
                // content-help-label holds the open page's help as HTML.
                HelpContentScrollable context = (HelpContentScrollable) find(panel, Accordion.class, a -> true).getSelectedTab();
                return find(context, Label.class, l -> l.getStyleName().contains("content-help-label")).getValue();
            });
            assertTrue(help.contains("<b>Studio settings</b> page"), help);

            // The separate popup window, rendered to a string, must repeat the same settings help.
            String popup = studio.openWindow("popup/help");
            assertTrue(popup.contains("<b>Studio settings</b> page"), popup);
        }
    }

    @Test
    void helpMenuShowsThePanelAgainAfterItWasDraggedClosed() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            // Dragging the split to 0 hides the panel while the menu item stays checked.
            studio.ui(() -> studio.find(HorizontalSplitPanel.class,
                    s -> s.getStyleName().contains("project-view-help-hsplit")).setSplitPosition(0, true));
            studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.helpPanel")); // still checked: hides
            // The second click must give back the width of 350, even though the drag, not the
            // menu, hid the panel.
            studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.helpPanel"));
            assertEquals(350, helpWidth(studio), "the help panel is shown again");
        }
    }

    @Test
    void projectReadmeOpensTheHelpPanelAsHtml() throws Exception {
        // README.md is written before the import, so the studio finds it when it opens the
        // project.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            studio.write("README.md", "# Sales\n\nSee the [manual](https://docs.example/manual).\n");
            studio.importProject();
            String readme = studio.ui(() -> {
                Component selected = find(studio.find(HelpPanel.class, p -> true), Accordion.class, a -> true).getSelectedTab();
                return find(selected, Label.class, l -> l.getStyleName().contains("pegdown-content")).getValue();
            });
            // The Markdown heading and link become HTML, and the link gets target _blank so it
            // opens outside the studio.
            assertTrue(readme.contains("Sales</h1>")
                    && readme.contains("<a href=\"https://docs.example/manual\" target=\"_blank\">manual</a>"), readme);
        }
    }

    @Test
    void f1ShowsTheContextHelpOverTheProjectReadme() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            studio.write("README.md", "# Sales\n");
            studio.importProject();
            // The panel opens on the README, so it is hidden first for F1 to show it again.
            studio.ui(() -> studio.menu("ToolsPanel.help", "ToolsPanel.helpPanel"));
            studio.ui(() -> {
                studio.shortcut("Toggle help panel");
                return null;
            });
            assertEquals(350, helpWidth(studio), "F1 shows the help panel");
            String tab = studio.ui(() -> {
                Accordion accordion = find(studio.find(HelpPanel.class, p -> true), Accordion.class, a -> true);
                return accordion.getTab(accordion.getSelectedTab()).getCaption();
            });
            // F1 must switch from the README tab to the tab captioned CONTEXT HELP.
            assertEquals("CONTEXT HELP", tab);
        }
    }

    @Test
    void popupOpenedBeforeAnyHelpIsShownIsEmpty() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            // The page string holds escaped JSON, and unescaping its quotes lets the checks match
            // the label's text property.
            String popup = studio.openWindow("popup/help").replace("\\\"", "\"");
            assertTrue(popup.contains("content-help-label"), popup);
            // Before any help is shown the label must be present but empty; the text null would
            // mean a null value was printed.
            assertFalse(popup.contains("\"text\":\"null\""), popup);
        }
    }

    private static float helpWidth(StudioSessionFixture studio) {
        return studio.ui(() -> studio.find(HorizontalSplitPanel.class,
                s -> s.getStyleName().contains("project-view-help-hsplit")).getSplitPosition());
    }
}
