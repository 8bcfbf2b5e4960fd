package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.hene.popupbutton.PopupButton;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 18 to its end on a project opened on the platform (PlatformArtifacts): Project properties >
 * Manage themes > Create custom theme writes the theme from the templates, reads the base theme's
 * variables (valo's from vaadin-themes, halo's from the platform's web-themes module), and the
 * theme's "edit variables" entry opens ThemeVariablesPage on them; Create theme extension writes the
 * halo extension from pm/newThemeExtension, whose variables page opens the same way.
 */
class CustomThemeVariablesTest {

    static final String WEB_APP = "modules/web/src/com/company/sales/web-app.properties";

    @TempDir
    Path dir;

    @Test
    void customThemeOpensItsVariablesPage() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
            VerticalLayout popup = studio.ui(() -> (VerticalLayout) find(navigator, PopupButton.class,
                    p -> "ProjectNavigatorContent.manageTheme".equals(p.getCaption())).getContent());
            studio.ui(() -> {
                ((Button) popup.getComponent(1)).click();
                ProjectNavigatorContent.CustomThemeCreationWindow window =
                        studio.find(ProjectNavigatorContent.CustomThemeCreationWindow.class, w -> true);
                find(window, TextField.class, f -> true).setValue("sunrise");
                click(window, "create");
            });
            studio.ui(() -> click(studio.find(OptionsDialog.class, d -> true), "ok"));
            assertTrue(studio.read("modules/web/src/com/company/sales/web-app.properties").contains("cuba.web.theme = sunrise"));
            // the theme joins the platform's themes (its app-component.xml)
            assertTrue(studio.read(WEB_APP).contains("cuba.themeConfig = havana-theme.properties halo-theme.properties "
                    + "/com/company/sales/web/sunrise-theme.properties"), studio.read(WEB_APP));
            // the web themes module joins the build (pm/newModule/configureWebThemesModule.gradle)
            assertTrue(studio.read("settings.gradle").contains("new File(settingsDir, 'modules/web/themes')"), studio.read("settings.gradle"));
            assertTrue(studio.read("build.gradle").contains("def webThemesModule = project("), studio.read("build.gradle"));
            String shown = studio.ui(() -> studio.notifications().toString()); // under the lock: background work adds to them
            assertFalse(shown.contains("NoSuchFileException"), shown);

            // the created theme gets its entry in the popup
            studio.await(() -> find(popup, Button.class, b -> b.getCaption().startsWith("ProjectNavigatorContent.editThemeVariablesBtn")) != null);
            studio.ui(() -> find(popup, Button.class, b -> b.getCaption().startsWith("ProjectNavigatorContent.editThemeVariablesBtn")).click());
            assertTrue(studio.page() instanceof ThemeVariablesPage, "page: " + studio.page());
            String names = studio.ui(() -> find(studio.page().getPageLayout(), Table.class, t -> true).getItemIds().stream()
                    .map(v -> ((ThemeVariable) v).getName()).collect(Collectors.joining(" ")));
            assertTrue(names.contains("$v-font-size"), "valo's variables: " + names);
            assertTrue(names.contains("$cuba-menu-background"), "halo's variables: " + names);
        }
    }

    @Test
    void haloExtensionOpensItsVariablesPage() throws Exception {
        // the halo theme's properties come from the platform's app-component.xml
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
            VerticalLayout popup = studio.ui(() -> (VerticalLayout) find(navigator, PopupButton.class,
                    p -> "ProjectNavigatorContent.manageTheme".equals(p.getCaption())).getContent());
            studio.ui(() -> {
                ((Button) popup.getComponent(0)).click();
                // no extension yet: the user picks the theme, halo first
                click(studio.find(ProjectNavigatorContent.ThemeSelectionWindow.class, w -> true), "create");
            });
            studio.ui(() -> click(studio.find(OptionsDialog.class, d -> true), "ok"));
            String ext = studio.read("modules/web/themes/halo/com.company.sales/halo-ext.scss");
            assertTrue(ext.contains("@mixin halo-ext {"), ext);
            assertTrue(studio.read("modules/web/themes/halo/styles.scss").contains("@import \"com.company.sales/halo-ext-defaults\";"));
            assertTrue(studio.read("settings.gradle").contains("'modules/web/themes'"), studio.read("settings.gradle"));
            String shown = studio.ui(() -> studio.notifications().toString()); // under the lock: background work adds to them
            assertFalse(shown.contains("NoSuchFileException"), shown);

            studio.ui(() -> find(popup, Button.class, b -> b.getCaption().startsWith("ProjectNavigatorContent.editThemeVariablesBtn")).click());
            assertTrue(studio.page() instanceof ThemeVariablesPage, "page: " + studio.page());
            assertEquals(ThemeManager.ThemeInfo.HALO_EXT, ((ThemeVariablesPage) studio.page()).getThemeInfo());
            String names = studio.ui(() -> find(studio.page().getPageLayout(), Table.class, t -> true).getItemIds().stream()
                    .map(v -> ((ThemeVariable) v).getName()).collect(Collectors.joining(" ")));
            assertTrue(names.contains("$v-font-size") && names.contains("$cuba-menu-background"), names);
        }
    }
}
