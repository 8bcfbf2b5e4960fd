package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.appcomponent.AppComponentDescriptorPage;

import com.vaadin.ui.TextField;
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
 * Jobs of the "Project properties" navigator that write files from the studio's templates
 * (modules/backend/templates): 15 manage modules (a desktop module, a web toolkit), 16 app component
 * descriptor, 18 custom theme.
 */
class ProjectNavigatorTemplatesTest {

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

    @Test
    void appComponentDescriptorIsGeneratedAndWritten() {
        studio.ui(() -> {
            click(navigator, "ProjectNavigatorContent.appComponentDescription");
            // the project keeps the default module prefix "app": the studio asks first
            click(studio.find(OptionsDialog.class, d -> true), "continue");
        });
        assertTrue(studio.page() instanceof AppComponentDescriptorPage);
        studio.ui(() -> click(studio.page().getPageLayout(), "Ctrl+Enter"));
        // the studio prints the descriptor with one attribute a line
        String xml = studio.read("modules/global/src/com/company/sales/app-component.xml").replaceAll("\\s+", " ");
        assertTrue(xml.contains("<module blocks=\"core\" dependsOn=\"global\" name=\"core\">"), xml);
        assertTrue(xml.contains("<artifact classifier=\"web\" configuration=\"webcontent\" ext=\"zip\" name=\"app-web\"/>"), xml);
        assertTrue(xml.contains("<property name=\"cuba.windowConfig\" value=\"+com/company/sales/web-screens.xml\"/>"), xml);
    }

    @Test
    void customThemeIsCreatedOnTheBaseTheme() throws Exception {
        studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
        studio.ui(() -> {
            VerticalLayout popup = (VerticalLayout) find(navigator, PopupButton.class,
                    p -> "ProjectNavigatorContent.manageTheme".equals(p.getCaption())).getContent();
            ((com.vaadin.ui.Button) popup.getComponent(1)).click();
            ProjectNavigatorContent.CustomThemeCreationWindow window =
                    studio.find(ProjectNavigatorContent.CustomThemeCreationWindow.class, w -> true);
            find(window, TextField.class, f -> true).setValue("sunrise");
            click(window, "create");
        });
        // the files and settings are written; reading the base theme's variables afterwards needs
        // the platform's app component, which this project does not list (with it, the theme is
        // created to its end: CustomThemeVariablesTest)
        RuntimeException stop = assertThrows(RuntimeException.class,
                () -> studio.ui(() -> click(studio.find(OptionsDialog.class, d -> true), "ok")));
        assertTrue(String.valueOf(stop.getCause()).contains("com.telsaria.cuba component not found"), String.valueOf(stop.getCause()));
        String styles = studio.read("modules/web/themes/sunrise/styles.scss");
        assertTrue(styles.contains(".sunrise {"), styles);
        assertTrue(studio.read("modules/web/themes/sunrise/sunrise-defaults.scss").contains("@import \"../halo/halo-defaults\";"));
        assertTrue(Files.exists(studio.projectDir.resolve("modules/web/src/com/company/sales/web/sunrise-theme.properties")));
        String webApp = studio.read("modules/web/src/com/company/sales/web-app.properties");
        assertTrue(webApp.contains("cuba.web.theme = sunrise"), webApp);
    }

    @Test
    void addingTheDesktopModuleWritesItsFiles() throws Exception {
        // modules and themes are managed once the Gradle project properties are read (here: failed offline)
        studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
        studio.ui(() -> {
            VerticalLayout popup = (VerticalLayout) find(navigator, PopupButton.class,
                    p -> "ProjectNavigatorContent.manageModules".equals(p.getCaption())).getContent();
            ((com.vaadin.ui.Button) popup.getComponent(3)).click();
            click(studio.find(OptionsDialog.class, d -> true), "ok");
        });
        Path src = studio.projectDir.resolve("modules/desktop/src/com/company/sales");
        studio.await(() -> Files.exists(src.resolve("desktop-app.properties")));
        String props = studio.read("modules/desktop/src/com/company/sales/desktop-app.properties");
        assertTrue(props.contains("cuba.windowConfig = +com/company/sales/desktop-screens.xml"), props);
        String menu = studio.read("modules/desktop/src/com/company/sales/desktop-menu.xml");
        assertTrue(menu.contains("<menu-config"), menu);
        assertTrue(Files.exists(src.resolve("desktop-screens.xml")));
        assertTrue(studio.read("settings.gradle").contains("desktop"), studio.read("settings.gradle"));
        assertTrue(studio.read("build.gradle").contains("desktopModule"), studio.read("build.gradle"));
    }

    @Test
    void addingTheWebToolkitWritesItsWidgetSet() throws Exception {
        // the web module's servlet, whose widget set parameters the studio keeps in web.xml; the file keeps
        // the appPropertiesConfig that names web-app.properties (the studio rereads it when the file changes)
        studio.write("modules/web/web/WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\"><context-param>"
                + "<param-name>appPropertiesConfig</param-name><param-value>classpath:com/company/sales/web-app.properties"
                + "</param-value></context-param><servlet><servlet-name>app_servlet</servlet-name></servlet></web-app>\n");
        addTheWebToolkit();
        String gwt = "modules/web-toolkit/src/com/company/sales/web/toolkit/ui/AppWidgetSet.gwt.xml";
        studio.await(() -> Files.exists(studio.projectDir.resolve(gwt)));
        assertTrue(studio.read(gwt).contains("<inherits name=\"com.telsaria.cuba.web.toolkit.ui.WidgetSet\"/>"), studio.read(gwt));
        String webApp = studio.read("modules/web/src/com/company/sales/web-app.properties");
        assertTrue(webApp.contains("cuba.web.widgetSet = com.company.sales.web.toolkit.ui.AppWidgetSet"), webApp);
        assertTrue(studio.read("modules/web/web/WEB-INF/web.xml").contains("webResourcesTs"));
        studio.await(() -> studio.read("settings.gradle").contains("'modules/web-toolkit'"));
        assertTrue(studio.read("build.gradle").contains("def webToolkitModule = project("), studio.read("build.gradle"));
        String shown = studio.ui(() -> studio.notifications().toString()); // under the lock: background work adds to them
        assertFalse(shown.contains("NoSuchFileException"), shown);
    }

    @Test
    void aWebXmlWithoutServletGetsTheContextParam() throws Exception {
        // the fixture's web.xml, like a new project's: the usual namespace and no app_servlet
        addTheWebToolkit();
        studio.await(() -> studio.read("modules/web/web/WEB-INF/web.xml").contains("webResourcesTs"));
    }

    /** Manage modules > add the web toolkit, confirmed, once the project's gradle properties are loaded. */
    private void addTheWebToolkit() throws Exception {
        studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
        studio.ui(() -> {
            VerticalLayout popup = (VerticalLayout) find(navigator, PopupButton.class,
                    p -> "ProjectNavigatorContent.manageModules".equals(p.getCaption())).getContent();
            ((com.vaadin.ui.Button) popup.getComponent(6)).click();
            click(studio.find(OptionsDialog.class, d -> true), "ok");
        });
    }
}
