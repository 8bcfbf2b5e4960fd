/*
 * Checks three reactions of the screen designer's properties panel for customer-browse.xml. The
 * timers button opens a ScreenTimersEditor that closes again, a caption typed into captionField
 * becomes the screen's caption, and choosing Java in the controller language field replaces the
 * controller source. openScreen runs before each test, opens the screen and finds the
 * ScreenPropertiesPanel; close ends the session after each test.
 */
package com.telsaria.studio.ui.sd.prop;

import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenTimersEditor;
import com.vaadin.ui.Tree;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The screen designer's properties (customer-browse.xml from the Generic UI navigator): the timers
 * button opens the timers editor on the screen, a field edit goes to the screen, and choosing the
 * controller's language again writes a new controller in it.
 */
class ScreenPropertiesListenersTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;
    /**
     * Found again by openScreen for each test, so every test works on a freshly opened screen.
     */
    ScreenPropertiesPanel panel;

    @BeforeEach
    void openScreen() throws Exception {
        studio = new StudioSessionFixture(dir);
        GenericUiNavigatorContent navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
        Tree tree = studio.ui(() -> find(navigator, Tree.class, t -> true));
        // The tree can fill after the navigator appears, so selection waits until the
        // customer-browse.xml item exists.
        studio.await(() -> tree.getItemIds().stream().anyMatch(i -> String.valueOf(i).startsWith("customer-browse.xml")));
        studio.ui(() -> {
            tree.setValue(tree.getItemIds().stream()
                    .filter(i -> String.valueOf(i).startsWith("customer-browse.xml")).findFirst().get());
            click(navigator, "edit");
        });
        assertTrue(studio.page() instanceof ScreenDesignPage);
        panel = studio.ui(() -> find(studio.page().getPageLayout(), ScreenPropertiesPanel.class, p -> true));
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void timersButtonOpensTheTimersEditor() {
        studio.ui(() -> click(panel, "ScreenPropertiesPanel.timers"));
        ScreenTimersEditor editor = studio.ui(() -> studio.find(ScreenTimersEditor.class, w -> true));
        assertNotNull(editor, "the timers editor is open");
        studio.ui(editor::close);
        // Here studio.find is expected to return null when no window matches, which shows the
        // editor really closed.
        assertNull(studio.ui(() -> studio.find(ScreenTimersEditor.class, w -> true)));
    }

    @Test
    void captionEditGoesToTheScreen() {
        studio.ui(() -> panel.captionField.setValue("Customers"));
        assertEquals("Customers", studio.ui(() -> panel.screen.getCaption()));
    }

    @Test
    void choosingTheLanguageWritesANewController() {
        // Precondition: the controller starts out extending AbstractLookup, so the later check
        // shows that it was rewritten.
        assertTrue(studio.ui(() -> panel.screen.getController()).contains("extends AbstractLookup"));
        studio.ui(() -> {
            // Clearing the field first makes the JAVA choice a real value change even if JAVA was
            // already selected, so the field's change handling runs.
            panel.controllerLangField.setValue(null);
            panel.controllerLangField.setValue(SourceType.JAVA);
        });
        String controller = studio.ui(() -> panel.screen.getController());
        // The rewritten controller keeps the class name CustomerBrowse but now extends
        // AbstractWindow.
        assertTrue(controller.contains("public class CustomerBrowse extends AbstractWindow"), controller);
    }
}
