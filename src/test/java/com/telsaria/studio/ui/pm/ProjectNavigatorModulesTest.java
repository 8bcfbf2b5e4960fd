package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Files;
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
 * Job 15 for the modules that Project properties > Manage modules adds from the templates
 * pm/newProjectPortal, pm/newProjectGuiByVersion and pm/newProjectPolymerClient with their pm/newModule configure blocks
 * (the desktop module and the web toolkit: ProjectNavigatorTemplatesTest).
 */
class ProjectNavigatorModulesTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
        studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    /** Clicks the popup's entry of a module (core, gui, web, desktop, portal, ...) and confirms. */
    private void toggleModule(int index) {
        studio.ui(() -> {
            ProjectNavigatorContent navigator = studio.find(ProjectNavigatorContent.class, c -> true);
            VerticalLayout popup = (VerticalLayout) find(navigator, PopupButton.class,
                    p -> "ProjectNavigatorContent.manageModules".equals(p.getCaption())).getContent();
            ((Button) popup.getComponent(index)).click();
            click(studio.find(OptionsDialog.class, d -> true), "ok");
        });
    }

    @Test
    void addingThePortalWritesItsModule() throws Exception {
        toggleModule(4);
        String src = "modules/portal/src/com/company/sales/";
        studio.await(() -> Files.exists(studio.projectDir.resolve(src + "portal-app.properties")));
        String props = studio.read(src + "portal-app.properties");
        assertTrue(props.contains("cuba.springContextConfig = +com/company/sales/portal-spring.xml"), props);
        assertTrue(studio.read(src + "portal-spring.xml").contains("base-package=\"com.company.sales.portal\""));
        assertTrue(studio.read("modules/portal/web/WEB-INF/web.xml")
                .contains("classpath:com/company/sales/portal-app.properties"));
        studio.await(() -> studio.read("settings.gradle").contains("'modules/portal'"));
        assertTrue(studio.read("build.gradle").contains("def portalModule = project("), studio.read("build.gradle"));
        String shown = studio.ui(() -> studio.notifications().toString()); // under the lock: background work adds to them
        assertFalse(shown.contains("NoSuchFileException"), shown);
    }

    @Test
    void addingTheGuiModuleWritesItsScreens() throws Exception {
        toggleModule(1);
        String screens = "modules/gui/src/com/company/sales/screens.xml";
        studio.await(() -> Files.exists(studio.projectDir.resolve(screens)));
        assertTrue(studio.read(screens).contains("<screen-config"), studio.read(screens));
        // the web module's screens include the gui module's
        String webScreens = studio.read("modules/web/src/com/company/sales/web-screens.xml");
        assertTrue(webScreens.contains("<include file=\"com/company/sales/screens.xml\"/>"), webScreens);
        studio.await(() -> studio.read("settings.gradle").contains("'modules/gui'"));
        assertTrue(studio.read("build.gradle").contains("def guiModule = project("), studio.read("build.gradle"));
        String shown = studio.ui(() -> studio.notifications().toString()); // under the lock: background work adds to them
        assertFalse(shown.contains("NoSuchFileException"), shown);
    }

    @Test
    void addingTheFrontendClientWritesItsPackage() throws Exception {
        toggleModule(5);
        String packageJson = "modules/polymer-client/package.json";
        studio.await(() -> Files.exists(studio.projectDir.resolve(packageJson)));
        assertTrue(studio.read(packageJson).contains("\"name\": \"sales-front\""), studio.read(packageJson));
        studio.await(() -> studio.read("settings.gradle").contains("'modules/polymer-client'"));
        assertTrue(studio.read("build.gradle").contains("def polymerClientModule = project("), studio.read("build.gradle"));
        // the front-end generator is set up by Gradle, which fails offline: that is reported, nothing else
        String shown = studio.ui(() -> studio.notifications().toString()); // under the lock: background work adds to them
        assertFalse(shown.contains("NoSuchFileException"), shown);
    }
}
