/*
 * Sets a platform project's theme config to the halo theme, creates a theme extension from the
 * navigator's Manage themes popup, and opens its variables page. It then types into the page's
 * filter field and reads the names left in the variables table.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.ThemeVariablesPage;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.hene.popupbutton.PopupButton;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The theme variables page of a halo theme extension (Project properties > Manage themes): the
 * filter field leaves only the variables whose name contains its text.
 */
class ItemNameFilterTest {

    /**
     * The web module's app properties file, which gets an extra theme line before the project
     * opens.
     */
    static final String WEB_APP = "modules/web/src/com/company/sales/web-app.properties";

    @TempDir
    Path dir;

    @Test
    void filterKeepsTheVariablesWithTheText() throws Exception {
        // The project opens with cuba.themeConfig appended, pointing at the halo theme properties.
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> s.write(WEB_APP,
                s.read(WEB_APP) + "cuba.themeConfig = /com/telsaria/cuba/web/halo-theme.properties\n"))) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
            // The Manage themes popup button's content layout holds the theme actions.
            VerticalLayout popup = studio.ui(() -> (VerticalLayout) find(navigator, PopupButton.class,
                    p -> "ProjectNavigatorContent.manageTheme".equals(p.getCaption())).getContent());
            studio.ui(() -> {
                ((Button) popup.getComponent(0)).click();
                click(studio.find(ProjectNavigatorContent.ThemeSelectionWindow.class, w -> true), "create");
            });
            // The options dialog that follows is confirmed with ok.
            studio.ui(() -> click(studio.find(OptionsDialog.class, d -> true), "ok"));
            // Matched with startsWith because the caption begins with the key but may carry more
            // text.
            studio.ui(() -> find(popup, Button.class, b -> b.getCaption().startsWith("ProjectNavigatorContent.editThemeVariablesBtn")).click());
            assertTrue(studio.page() instanceof ThemeVariablesPage, "page: " + studio.page());

            List<String> names = studio.ui(() -> {
                ((ThemeVariablesPage) studio.page()).filterField.setValue("menu");
                return find(studio.page().getPageLayout(), Table.class, t -> true).getItemIds().stream()
                        .map(v -> ((ThemeVariable) v).getName()).collect(Collectors.toList());
            });
            // Without this check, allMatch would pass on an empty list.
            assertFalse(names.isEmpty());
            assertTrue(names.stream().allMatch(n -> n.contains("menu")), "filtered: " + names);
        }
    }
}
