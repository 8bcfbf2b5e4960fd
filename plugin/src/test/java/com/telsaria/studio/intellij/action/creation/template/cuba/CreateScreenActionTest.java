/*
 * Drives the screen wizard through three pages and checks every file it produces. First it writes
 * the sources and config files the wizard reads and opens the project. The action starts on a pool
 * thread and the test waits for the wizard, then picks the template on page one and the entity on
 * page two on the Swing event thread. It waits up to 30 seconds for the action, then reads each
 * generated or edited file's PSI text. The text checks tie the entity's name field, its JPA name
 * demo_Customer and the lower-case folder customer to the descriptors, controllers, messages and
 * the registrations in web-screens.xml.
 */
package com.telsaria.studio.intellij.action.creation.template.cuba;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.findWhere;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.JBList;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates a screen from a template (its gallery: the plug-in's templates,
 * modules/backend/templates/screen), run by the host on a web module's package of a project folder with a
 * JPA entity and a screens config (under a display, such as Xvfb's): "Entity browser and editor screens"
 * chosen, with the entity, Finish writes both screens' descriptors and controllers (each controller with the
 * class comment of the IDE's file header) and registers the screens in web-screens.xml.
 */
@Tag("ide")
@Tag("display")
class CreateScreenActionTest {
    /**
     * JUnit creates a new folder for each test and deletes it after.
     */
    @TempDir
    Path projectDir;

    /**
     * Owns the opened project, which is released in tearDown.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes a UTF-8 file, creating its parent folders first, so each config file below takes one
     * call.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of a project file as the plug-in left it (its edits stay in the files' PSI). */
    private static String text(PluginHost host, String path) {
        // The host turns the project path into a virtual file, and PsiManager gives its PSI file.
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(host.findFile(path)).getText());
    }

    @Test
    void writesTheScreensOfTheChosenTemplate() throws Exception {
        // The wizard is a Swing dialog, so the test is skipped where there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the wizard needs a display");
        // the platform's root entity interface and the JPA annotation (the host has no libraries)
        write("modules/global/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // A stub of the JPA annotation with an optional name, so Customer's annotation resolves
        // without libraries.
        write("modules/global/src/javax/persistence/Entity.java",
                "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // The single field name is what the descriptors later show, as a browser column and an
        // editor field.
        write("modules/global/src/com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n    protected String name;\n}\n");
        // the entity is registered in the persistence unit; the metadata names the root package
        write("modules/global/src/com/demo/persistence.xml", "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\">\n"
                + "    <persistence-unit name=\"demo\">\n        <class>com.demo.entity.Customer</class>\n"
                + "    </persistence-unit>\n</persistence>\n");
        write("modules/global/src/com/demo/metadata.xml", "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\"/>\n</metadata>\n");
        // These files form a chain: appPropertiesConfig in web.xml names web-app.properties, and
        // its cuba.windowConfig names web-screens.xml, where the final check looks for the
        // registered screens.
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/web/src/com/demo/web-app.properties", "cuba.windowConfig = com/demo/web-screens.xml\n");
        write("modules/web/src/com/demo/web-screens.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<screen-config xmlns=\"http://schemas.telsaria.com/cuba/screens.xsd\">\n</screen-config>\n");
        // The web package folder must exist before the import, since runAction is given this path.
        Files.createDirectories(projectDir.resolve("modules/web/src/com/demo/web"));
        ImportedProject.write(projectDir, "global", "web");
        PluginHost host = ImportedProject.open(projectDir, root);

        // Windows open before the action, the baseline shownDialog compares against.
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateScreenAction", "modules/web/src/com/demo/web", -1));
        JDialog wizard = shownDialog(before);
        // The message supplier runs only when no wizard appeared; join then waits for the action
        // and reports its exception or its result.
        assertNotNull(wizard, () -> "no wizard shown: " + performed.handle((r, t) -> String.valueOf(t != null ? t : r)).join());
        assertEquals("Create CUBA Screen", wizard.getTitle());
        SwingUtilities.invokeAndWait(() -> {
            // The gallery is the first JBList under the root pane, and the loop selects the
            // template by its display name; when no name matches, the selection is left as it was.
            JBList<CommonTemplate> gallery = find(wizard.getRootPane(), JBList.class, null);
            ListModel<CommonTemplate> templates = gallery.getModel();
            for (int i = 0; i < templates.getSize(); i++) {
                if ("Entity browser and editor screens".equals(templates.getElementAt(i).getName())) {
                    gallery.setSelectedIndex(i);
                }
            }
            // Next is clicked inside the same event-thread task, so it acts on the template just
            // selected.
            find(wizard.getRootPane(), AbstractButton.class, "Next").doClick();
        });
        SwingUtilities.invokeAndWait(() -> {
            // Only a showing combo is taken, so an entity combo on a page that is not in view is
            // passed over.
            SGroupEntityCombo<?> entity = findWhere(wizard.getRootPane(), SGroupEntityCombo.class, SGroupEntityCombo::isShowing);
            for (int i = 0; i < entity.getItemCount(); i++) {
                // Items whose value is null are skipped before the cast to Entity, and the item
                // whose class name is Customer is selected.
                Object item = entity.getItemAt(i).getValue();
                if (item != null && "Customer".equals(((Entity) item).getClassName())) {
                    entity.setSelectedIndex(i);
                }
            }
            // the messages page: the captions as the template gives them
            find(wizard.getRootPane(), AbstractButton.class, "Next").doClick();
            // Finish is clicked inside the same task, right after the messages page is reached
            // with its template captions.
            find(wizard.getRootPane(), AbstractButton.class, "Finish").doClick();
        });
        // A TimeoutException after 30 seconds fails the test instead of letting it hang.
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // Screens go into screens/customer under the selected package com.demo.web, the folder
        // named after the entity in lower case.
        String web = "modules/web/src/com/demo/web/screens/customer/";
        String browse = text(host, web + "customer-browse.xml");
        assertTrue(browse.contains("class=\"com.demo.web.screens.customer.CustomerBrowse\"")
                && browse.contains("<column id=\"name\"/>") && browse.contains("<rows datasource=\"customersDs\"/>"), browse);
        // The controller class is named from the entity plus Browse, in the package of its folder.
        String controller = text(host, web + "CustomerBrowse.java");
        // the class comment is the IDE's file header
        assertTrue(controller.contains("/**\n * @author " + System.getProperty("user.name") + "\n */\n")
                && controller.contains("public class CustomerBrowse extends AbstractLookup"), controller);
        assertTrue(text(host, web + "customer-edit.xml").contains("<field property=\"name\"/>"));
        assertTrue(text(host, web + "CustomerEdit.java").contains("public class CustomerEdit extends AbstractEditor<Customer>"));
        assertTrue(text(host, web + "messages.properties").contains("browseCaption = Customer browser"));
        // The screen ids join the JPA name demo_Customer with .browse or .edit, and each template
        // is the descriptor's classpath path.
        String screens = text(host, "modules/web/src/com/demo/web-screens.xml");
        assertTrue(screens.contains("<screen id=\"demo_Customer.browse\" template=\"com/demo/web/screens/customer/customer-browse.xml\"/>")
                && screens.contains("<screen id=\"demo_Customer.edit\" template=\"com/demo/web/screens/customer/customer-edit.xml\"/>"), screens);
    }
}
