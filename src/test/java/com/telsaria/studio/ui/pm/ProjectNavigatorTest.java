/*
 * Drives the "Project properties" navigator of a freshly opened project through its buttons and
 * checks which page or dialog each one brings up. For the app properties editor it also checks
 * what lands on disk. Each test builds its own StudioSessionFixture in the JUnit temp folder in
 * openProject and closes it in close, so no page, dialog or file edit carries over to the next
 * test. The navigator is looked up only after the properties-loaded check passes. Every click is
 * made inside studio.ui, while the assertions on studio.page() sit between those calls.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.ed.customdb.CustomDbPage;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesEditPage;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.pm.uicomponent.ComponentGenerationPage;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 14, 17, 19, 20, 21, 22 and 23 from the buttons of the "Project properties" navigator of the open project.
 */
class ProjectNavigatorTest {

    /**
     * Fresh per test; the fixture's project is created under it, so files written by one test
     * never reach another.
     */
    @TempDir
    Path dir;
    StudioSessionFixture studio;
    ProjectNavigatorContent navigator;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
        // the pages that need the Gradle project properties open once the background "properties" task has ended
        studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
        // The predicate accepts any match, so whichever ProjectNavigatorContent the lookup returns
        // is the one all tests click.
        navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void projectPropertiesShowTheProjectAsParsed() {
        studio.ui(() -> click(navigator, "edit"));
        // instanceof is false for null too, so this checks both that a page is open and that it is
        // the properties page.
        assertTrue(studio.page() instanceof ProjectPropertiesPage);
        // OK is refused here (repository and platform are required, and stay empty for an opened
        // project: nothing parses its own base projects), so only the shown values are checked
        studio.ui(() -> {
            // Each lookup searches the page layout for a text field holding exactly that value; a
            // null result means no field shows it.
            assertNotNull(find(studio.page().getPageLayout(), TextField.class, f -> "com.company.sales".equals(f.getValue())));
            assertNotNull(find(studio.page().getPageLayout(), TextField.class, f -> "0.1".equals(f.getValue())));
            assertNotNull(find(studio.page().getPageLayout(), TextField.class, f -> "$rootDir/deploy/tomcat".equals(f.getValue())));
        });
    }

    /** Closing the project properties after only the folders pane option changed asks first, so the change is not lost. */
    @Test
    void closingAfterAFoldersPaneChangeAsksFirst() {
        studio.ui(() -> click(navigator, "edit"));
        ProjectPropertiesPage page = (ProjectPropertiesPage) studio.page();
        studio.ui(() -> {
            // The check box is found by its caption, which is the message key itself, and flipped
            // from whatever it holds, so the test does not depend on the stored default.
            CheckBox foldersPane = find(page.getPageLayout(), CheckBox.class, c -> "ProjectPropertiesPage.foldersPane".equals(c.getCaption()));
            foldersPane.setValue(!foldersPane.getValue());
            // Close is clicked in the same block as the toggle, so the page sees a pending change
            // when asked to close.
            click(page.getPageLayout(), "Close");
        });
        assertNotNull(studio.ui(() -> studio.find(OptionsDialog.class, d -> true)), "the change is asked about");
        // assertSame, not instanceof: the very page that was edited must still be current.
        assertSame(page, studio.page(), "the page stays open until the dialog is answered");
    }

    @Test
    void appPropertiesEditorWritesEditedFile() {
        studio.ui(() -> click(navigator, "ProjectNavigatorContent.appPropertiesEditBtn"));
        assertTrue(studio.page() instanceof AppPropertiesEditPage);
        studio.ui(() -> {
            // The page holds more than one CodeEditor; the one whose text contains
            // cuba.persistenceConfig is taken as the core module's file, and String.valueOf turns
            // a null value into "null", which does not match.
            CodeEditor core = find(studio.page().getPageLayout(), CodeEditor.class,
                    e -> String.valueOf(e.getValue()).contains("cuba.persistenceConfig"));
            core.setValue(core.getValue() + "sales.greeting = hello\n");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        // The path is relative to the project folder, and the appended line must appear verbatim
        // in the saved file.
        assertTrue(studio.read("modules/core/src/com/company/sales/app.properties").contains("sales.greeting = hello"));
    }

    /** Save on close with a warned property changed closes the page only once the warning is answered. */
    @Test
    void appPropertiesSaveOnCloseWaitsForTheWarning() {
        studio.ui(() -> click(navigator, "ProjectNavigatorContent.appPropertiesEditBtn"));
        AppPropertiesEditPage page = (AppPropertiesEditPage) studio.page();
        studio.ui(() -> {
            CodeEditor core = find(page.getPageLayout(), CodeEditor.class,
                    e -> String.valueOf(e.getValue()).contains("cuba.persistenceConfig"));
            // Changing cuba.dbmsType is what makes a second, warning dialog follow the save
            // prompt.
            core.setValue(core.getValue() + "cuba.dbmsType = mssql\n");
            click(page.getPageLayout(), "Close");
            // The first dialog is the save-on-close prompt; answering "save" leads to the warning
            // rather than to closing.
            click(studio.find(OptionsDialog.class, d -> true), "save");
        });
        assertSame(page, studio.page(), "the page stays open until the warning is answered");
        // Answering the warning is what finally closes the page, and the next assertions check
        // both the close and the written value.
        studio.ui(() -> click(studio.find(OptionsDialog.class, d -> true), "continue"));
        assertNotSame(page, studio.page());
        assertTrue(studio.read("modules/core/src/com/company/sales/app.properties").contains("cuba.dbmsType = mssql"));
    }

    @Test
    void statisticsShowInADialog() {
        studio.ui(() -> click(navigator, "ProjectNavigatorContent.statistics"));
        // The statistics dialog is told apart from any other OptionsDialog by a caption equal to
        // the button's own key.
        assertNotNull(studio.ui(() -> studio.find(OptionsDialog.class,
                d -> "ProjectNavigatorContent.statistics".equals(d.getCaption()))));
    }

    @Test
    void deploymentSettingsOpen() {
        studio.ui(() -> click(navigator, "ProjectNavigatorContent.cloudDeploymentSettings"));
        // The remaining tests only check the page type each navigator button opens.
        assertTrue(studio.page() instanceof DeploymentDesignPage);
    }

    @Test
    void customDatabaseTypeOpens() {
        studio.ui(() -> click(navigator, "ProjectNavigatorContent.customDb"));
        assertTrue(studio.page() instanceof CustomDbPage);
    }

    @Test
    void dynamicPluginGenerationOpens() {
        studio.ui(() -> click(navigator, "ProjectNavigatorContent.generateDynamicPlugin"));
        assertTrue(studio.page() instanceof DynamicPluginGenerationPage);
    }

    @Test
    void uiComponentGenerationOpens() {
        studio.ui(() -> click(navigator, "ProjectNavigatorContent.generateUiComponent"));
        assertTrue(studio.page() instanceof ComponentGenerationPage);
    }
}
