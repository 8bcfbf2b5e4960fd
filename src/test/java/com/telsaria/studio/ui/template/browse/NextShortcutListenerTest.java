/*
 * The test first copies the shipped template into the project through the browser's copy button
 * and saves the template editor with Ctrl+Enter, so that a second New lists two templates. press
 * reaches the shortcut actions registered on the templates panel by reflection, reading Panel's
 * private actionManager and that manager's ownActions, and runs the one whose caption matches. The
 * selection is compared before and after next and after previous.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.template.editor.TemplateEditor;
import com.vaadin.event.ActionManager;
import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.Panel;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The screen template browser (Generic UI navigator, New) with the shipped template and a project
 * copy of it: the down and up arrows move the selection between the templates.
 */
class NextShortcutListenerTest {

    @TempDir
    Path dir;

    /** The arrow shortcut of the browser's templates panel with this caption, pressed on the panel. */
    private static void press(PaletteTemplatesLayout browser, String caption) throws ReflectiveOperationException {
        Panel panel = find(browser, Panel.class, p -> true);
        // Panel keeps its ActionManager in a private field, so the shortcut listeners are
        // reachable only reflectively; if the field is renamed, getDeclaredField throws
        // NoSuchFieldException.
        Field managerField = Panel.class.getDeclaredField("actionManager");
        managerField.setAccessible(true);
        Field actions = ActionManager.class.getDeclaredField("ownActions");
        actions.setAccessible(true);
        // Among the panel's own actions, only ShortcutListeners whose caption equals the given
        // one, such as next or previous, qualify, and orElseThrow fails the test if none does.
        ShortcutListener arrow = ((Collection<?>) actions.get(managerField.get(panel))).stream()
                .filter(a -> a instanceof ShortcutListener && caption.equals(((ShortcutListener) a).getCaption()))
                .map(a -> (ShortcutListener) a).findFirst().orElseThrow();
        // The panel is passed as both sender and target of the action.
        arrow.handleAction(panel, panel);
    }

    @Test
    void arrowsMoveTheSelectionBetweenTemplates() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            studio.ui(() -> {
                click(studio.find(GenericUiNavigatorContent.class, c -> true), "new");
                find(studio.page().getPageLayout(), PaletteTemplatesLayout.class, p -> true).selectFirstTemplate();
                click(studio.page().getPageLayout(), "PaletteTemplatesLayout.copyTemplate");
                assertTrue(studio.page() instanceof TemplateEditor);
                click(studio.page().getPageLayout(), "Ctrl+Enter");
            });
            studio.ui(() -> {
                click(studio.find(GenericUiNavigatorContent.class, c -> true), "new");
                PaletteTemplatesLayout browser = find(studio.page().getPageLayout(), PaletteTemplatesLayout.class, p -> true);
                browser.selectFirstTemplate();
                Object first = browser.getSelectedValue();
                // press throws a checked ReflectiveOperationException that cannot leave the
                // lambda, so it is rethrown as an AssertionError that fails the test.
                try {
                    press(browser, "next");
                    Object second = browser.getSelectedValue();
                    assertNotNull(second);
                    assertNotEquals(first, second, "down selects the next template");
                    press(browser, "previous");
                    assertEquals(first, browser.getSelectedValue(), "up selects the first again");
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
        }
    }
}
