package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.hene.popupbutton.PopupButton;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 15 and 18 from the popups of the "Project properties" navigator of the open project:
 * "Manage modules" (toggle a module, confirmed) and "Manage theme" (create a custom theme).
 */
class ProjectNavigatorPopupsTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;
    ProjectNavigatorContent navigator;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
        navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    /** The entries of a navigator popup (the captions are message keys, so they are taken by place). */
    private VerticalLayout popup(String caption) {
        return (VerticalLayout) find(navigator, PopupButton.class, p -> caption.equals(p.getCaption())).getContent();
    }

    @Test
    void togglingTheDesktopModuleUpdatesTheProject() throws Exception {
        Button desktop = studio.ui(() -> (Button) popup("ProjectNavigatorContent.manageModules").getComponent(3));
        assertEquals("ProjectNavigatorContent.createNewModule", studio.ui(desktop::getCaption));
        studio.ui(() -> {
            desktop.click();
            click(studio.find(OptionsDialog.class, d -> true), "ok");
        });
        // the model and the popup follow the toggle; the module's files, written from
        // modules/backend/templates, are checked in ProjectNavigatorTemplatesTest
        assertEquals("ProjectNavigatorContent.removeModule", studio.ui(desktop::getCaption));
        assertTrue(studio.notifications().stream().anyMatch(n -> n.startsWith("ProjectNavigatorContent.moduleAction")));
    }

    @Test
    void customThemeWindowOffersTheBaseThemes() {
        studio.ui(() -> ((Button) popup("ProjectNavigatorContent.manageTheme").getComponent(1)).click());
        // creating the theme (from modules/backend/templates/pm/newCustomTheme) is checked in
        // ProjectNavigatorTemplatesTest
        ComboBox base = studio.ui(() -> find(studio.find(ProjectNavigatorContent.CustomThemeCreationWindow.class, w -> true),
                ComboBox.class, c -> true));
        assertEquals("halo", studio.ui(base::getValue));
        assertTrue(studio.ui(() -> base.getItemIds().contains("havana")));
    }
}
