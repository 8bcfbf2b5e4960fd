/*
 * Opens customer-browse.xml in the screen designer and checks how the properties panel reacts to
 * its controller field. Setting the field to com.company.sales.entity.Customer makes the screen
 * report its controller as not editable and hides extendsField. Restoring the original value turns
 * both back on.
 */
package com.telsaria.studio.ui.sd.prop;

import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.vaadin.ui.Tree;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The screen designer's properties: a controller class that another module of the project holds
 * cannot be edited from this screen, so its "extends" choice is hidden; the screen's own controller
 * brings it back.
 */
class ControllerChangeListenerTest {

    @TempDir
    Path dir;

    @Test
    void controllerOfAnotherModuleHidesExtends() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            GenericUiNavigatorContent navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
            Tree tree = studio.ui(() -> find(navigator, Tree.class, t -> true));
            // The navigator tree fills asynchronously, so the test waits for the
            // customer-browse.xml item before selecting it.
            studio.await(() -> tree.getItemIds().stream().anyMatch(i -> String.valueOf(i).startsWith("customer-browse.xml")));
            studio.ui(() -> {
                tree.setValue(tree.getItemIds().stream()
                        .filter(i -> String.valueOf(i).startsWith("customer-browse.xml")).findFirst().get());
                click(navigator, "edit");
            });
            assertTrue(studio.page() instanceof ScreenDesignPage);
            ScreenPropertiesPanel panel = studio.ui(() -> find(studio.page().getPageLayout(), ScreenPropertiesPanel.class, p -> true));
            // The screen's own controller value is saved first, so the second half of the test can
            // restore exactly that value.
            String own = studio.ui(() -> panel.controllerField.getValue());

            // The class chosen here comes from the entity package, not from the screen's
            // controller.
            studio.ui(() -> panel.controllerField.setValue("com.company.sales.entity.Customer"));
            studio.ui(() -> {
                assertFalse(panel.screen.isControllerEditable());
                assertFalse(panel.extendsField.isVisible());
            });

            // Putting back the saved value has to undo both effects, so the panel must follow the
            // controller in both directions.
            studio.ui(() -> panel.controllerField.setValue(own));
            studio.ui(() -> {
                assertTrue(panel.screen.isControllerEditable());
                assertTrue(panel.extendsField.isVisible());
            });
        }
    }
}
