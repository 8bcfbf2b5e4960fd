/*
 * Drives the Generate UI component page through a full studio session and checks the sources that
 * each component kind writes. openPage creates the session, optionally adds a web toolkit module
 * to the Gradle scripts, imports the project and opens the page from the navigator. Each test then
 * adjusts the page's widgets on the UI thread, and generate submits the page and expects it to
 * close. The assertions read the generated files back from the project. The session is created
 * inside openPage and closed after every test.
 */
package com.telsaria.studio.ui.pm.uicomponent;

import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Project properties > Generate UI component (ComponentGenerationPage): each kind writes its files from
 * pm/uiComponent (js, gwt, guiIntegration and ui-component.xsd) into the project.
 */
class ComponentGenerationPageTest {

    @TempDir
    Path dir;
    /**
     * Assigned in openPage, so each test gets a fresh session, and closed by close after each
     * test.
     */
    StudioSessionFixture studio;

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    /** Opens the project (with a web toolkit module or without) and the page from the navigator. */
    private ComponentGenerationPage openPage(boolean webToolkit) throws Exception {
        // The configuration callback does nothing, and the session starts without an imported
        // project.
        studio = new StudioSessionFixture(dir, c -> { }, false);
        if (webToolkit) {
            // The ${modulePrefix} text is plain Java, not a template, so Gradle expands it when it
            // reads the script. The module lives in modules/web-toolkit.
            studio.write("settings.gradle", studio.read("settings.gradle")
                    + "include(\":${modulePrefix}-web-toolkit\")\n"
                    + "project(\":${modulePrefix}-web-toolkit\").projectDir = new File(settingsDir, 'modules/web-toolkit')\n");
            // Defining webToolkitModule in build.gradle is what marks the project as having a web
            // toolkit module.
            studio.write("build.gradle", studio.read("build.gradle")
                    + "def webToolkitModule = project(\":${modulePrefix}-web-toolkit\")\n");
        }
        // The page depends on loaded Gradle project properties, so the test waits for them after
        // importing and before clicking the navigator action.
        studio.importProject();
        studio.await(() -> studio.app.getBean(ProjectState.class).checkGradleProjectPropertiesLoaded(false));
        // Buttons are found by caption key, and this key opens the component generation page.
        studio.ui(() -> click(studio.find(ProjectNavigatorContent.class, c -> true), "ProjectNavigatorContent.generateUiComponent"));
        return (ComponentGenerationPage) studio.page();
    }

    private void generate(ComponentGenerationPage page) {
        // The Ctrl+Enter shortcut on the page layout submits the generation.
        studio.ui(() -> click(page.getPageLayout(), "Ctrl+Enter"));
        assertNull(studio.page(), "the page closes once the component is generated");
    }

    @Test
    void javaScriptComponentIsWritten() throws Exception {
        // without a web toolkit only the JavaScript kind is offered; its GUI integration is left on
        ComponentGenerationPage page = openPage(false);
        generate(page);
        // The component name "sample" becomes its own subpackage under web/toolkit/ui in the web
        // module.
        String ui = "modules/web/src/com/company/sales/web/toolkit/ui/sample/";
        String component = studio.read(ui + "SampleServerComponent.java");
        assertTrue(component.contains("package com.company.sales.web.toolkit.ui.sample;"), component);
        assertTrue(component.contains("@JavaScript(\"sample-connector.js\")"), component);
        assertTrue(component.contains("protected SampleState getState()"), component);
        assertTrue(studio.read(ui + "SampleState.java").contains("public class SampleState extends JavaScriptComponentState"));
        String connector = studio.read(ui + "sample-connector.js");
        // The connector's global function name is the server class's full name with dots replaced
        // by underscores. For example,
        // com.company.sales.web.toolkit.ui.sample.SampleServerComponent becomes
        // com_company_sales_web_toolkit_ui_sample_SampleServerComponent.
        assertTrue(connector.startsWith("window.com_company_sales_web_toolkit_ui_sample_SampleServerComponent = function"), connector);
        String web = studio.read("modules/web/src/com/company/sales/web/gui/components/WebSample.java");
        assertTrue(web.contains("WebAbstractComponent<com.company.sales.web.toolkit.ui.sample.SampleServerComponent>"), web);
    }

    @Test
    void gwtComponentIsWritten() throws Exception {
        ComponentGenerationPage page = openPage(true);
        studio.ui(() -> {
            // Picks the GWT kind and clears GUI integration. The last assertion relies on this:
            // with integration off, no ui-component.xsd is written.
            find(page.getPageLayout(), OptionGroup.class, o -> true).setValue(ComponentGenerationPage.GWT_OPTION);
            find(page.getPageLayout(), CheckBox.class, c -> "ComponentOptionsLayout.integrateGui".equals(c.getCaption())).setValue(false);
        });
        generate(page);
        // For GWT, the server class sits directly in web/toolkit/ui with no sample subpackage,
        // while the client classes go to client/sample in the web-toolkit module.
        assertTrue(Files.exists(studio.projectDir.resolve("modules/web/src/com/company/sales/web/toolkit/ui/SampleServerComponent.java")));
        String client = "modules/web-toolkit/src/com/company/sales/web/toolkit/ui/client/sample/";
        String connector = studio.read(client + "SampleConnector.java");
        assertTrue(connector.contains("import com.company.sales.web.toolkit.ui.SampleServerComponent;"), connector);
        assertTrue(connector.contains("@Connect(SampleServerComponent.class)"), connector);
        assertTrue(connector.contains("public SampleWidget getWidget()"), connector);
        assertTrue(Files.exists(studio.projectDir.resolve(client + "SampleWidget.java")));
        assertFalse(Files.exists(studio.projectDir.resolve("modules/web/src/ui-component.xsd")));
    }

    @Test
    void addonIsIntegratedIntoTheGui() throws Exception {
        ComponentGenerationPage page = openPage(true);
        studio.ui(() -> {
            // The add-on is given as group:artifact:version coordinates.
            find(page.getPageLayout(), TextArea.class, t -> true).setValue("org.vaadin.addons:stepper:2.4.0");
            // the add-on's server class: the last row of the GUI integration grid
            GridLayout grid = find(page.getPageLayout(), GridLayout.class, g -> find(g, Label.class,
                    l -> "VaadinAddonOptionsLayout.vaadinComponentFQN".equals(l.getValue())) != null);
            ((TextField) grid.getComponent(1, grid.getRows() - 1)).setValue("org.vaadin.risto.stepper.IntStepper");
        });
        generate(page);
        String components = "modules/web/src/com/company/sales/web/gui/components/";
        // The component interface carries NAME, the lower-case component name that the descriptor
        // and the XSD also use.
        assertTrue(studio.read(components + "Sample.java").contains("String NAME = \"sample\";"));
        String web = studio.read(components + "WebSample.java");
        assertTrue(web.contains("public class WebSample extends WebAbstractComponent<org.vaadin.risto.stepper.IntStepper>"), web);
        assertTrue(web.contains("component = new org.vaadin.risto.stepper.IntStepper();"), web);
        String loader = studio.read("modules/web/src/com/company/sales/web/gui/xml/layout/loaders/SampleLoader.java");
        assertTrue(loader.contains("public class SampleLoader extends AbstractComponentLoader<Sample>"), loader);
        // the descriptor names the loader and the class that the templates write
        String descriptor = studio.read("modules/web/src/cuba-ui-component.xml").replaceAll("\\s+", "");
        assertTrue(descriptor.contains("<name>sample</name><componentLoader>com.company.sales.web.gui.xml.layout.loaders.SampleLoader"
                + "</componentLoader><class>com.company.sales.web.gui.components.WebSample</class>"), descriptor);
        String xsd = studio.read("modules/web/src/ui-component.xsd");
        assertTrue(xsd.contains("targetNamespace=\"http://schemas.company.com/sales/0.1/ui-component.xsd\""), xsd);
        // Whitespace runs collapse to single spaces, so line breaks between the element,
        // complexType and attribute tags match.
        assertTrue(xsd.replaceAll("\\s+", " ").contains("<xs:element name=\"sample\"> <xs:complexType> <xs:attribute name=\"id\" type=\"xs:string\"/>"), xsd);
    }
}
