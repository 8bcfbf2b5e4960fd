package com.telsaria.studio.host;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.findWhere;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creation actions run by the host on a copy of the example project, as README's action command runs them (a file
 * or folder selected, or a node of the CUBA project view), each confirmed in its dialog (under a display, such as
 * Xvfb's): they write into the example what its platform library and files let them.
 */
@Tag("ide")
@Tag("display")
class ExampleProjectActionsTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    private PluginHost host;

    @BeforeEach
    void copyExample() throws Exception {
        System.setProperty("idea.home.path", Files.createDirectories(projectDir.resolve(".ide-home")).toString());
        Path example = Path.of("plugin/example-project");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Files.createDirectories(projectDir.resolve(example.relativize(file)).getParent());
                Files.copy(file, projectDir.resolve(example.relativize(file)));
            }
        }
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private String read(String path) throws Exception {
        return Files.readString(projectDir.resolve(path));
    }

    /** Runs the action with the path selected and presses the buttons of the dialogs it shows, in turn. */
    private void run(String action, String path, String... buttons) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialogs need a display");
        host = ImportedProject.open(projectDir, root);
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> host.runAction(action, path, -1));
        for (String button : buttons) {
            JDialog dialog = shownDialog(before);
            assertNotNull(dialog, "no dialog for " + button + (performed.isDone() ? ", ended: " + performed.handle((r, e) -> { e.printStackTrace(); return r + " " + e; }).join() : ""));
            if (button.equals("Finish")) {
                // the wizard's entity: the project's one, found in the core module's scope, which holds the global module
                SGroupEntityCombo<?> entities = findWhere(dialog.getRootPane(), SGroupEntityCombo.class, combo -> true);
                SwingUtilities.invokeAndWait(() -> entities.setSelectedIndex(entities.getItemCount() - 1));
            }
            SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, button).doClick());
            Thread.sleep(500);
        }
        assertTrue(performed.get(30, TimeUnit.SECONDS));
    }

    @Test
    void createsTheListenerOfTheCustomerWhoseStandardEntityHasAUuid() throws Exception {
        run("CreateEntityListenerAction", "modules/global/src/com/demo/entity/Customer.java", "OK");
        assertTrue(read("modules/core/src/com/demo/listener/CustomerChangedListener.java").contains("EntityChangedEvent<Customer, UUID>"));
    }

    @Test
    void theBackendEventWizardOfTheMiddlewareNodeOffersTheGlobalModulesEntity() throws Exception {
        run("GenerateBackendEventListenerAction", "node:Middleware name", "Next", "Finish");
        assertTrue(Files.exists(projectDir.resolve("modules/core/src/com/demo/listener/CustomerChangedListener.java")));
    }

    @Test
    void theRoleClassHasOneRoleAnnotation() throws Exception {
        run("RoleCreateAction", "modules/core/src/com/demo", "OK");
        String role = read("modules/core/src/com/demo/core/role/NewRole.java");
        assertEquals(role.indexOf("Role(name"), role.lastIndexOf("Role(name"), role);
    }

    @Test
    void theMiddlewareTestGoesIntoTheTestFolderOfItsPackageWhichTheTestsLackedYet() throws Exception {
        // the core's test module, JUnit 5 among the libraries and the tests on its platform, as the IDE's import leaves
        // them; a test container, in a package of its own
        Files.writeString(projectDir.resolve(".idea/modules/app-core_test.iml"), "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../../modules/core/test\">\n"
                + "      <sourceFolder url=\"file://$MODULE_DIR$/../../modules/core/test\" isTestSource=\"true\" />\n"
                + "    </content>\n  </component>\n</module>\n");
        Files.writeString(projectDir.resolve(".idea/modules.xml"), read(".idea/modules.xml").replace("    </modules>",
                "      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-core_test.iml\" />\n    </modules>"));
        Files.writeString(projectDir.resolve(".idea/libraries/Gradle__org_junit_jupiter_junit_jupiter_api.xml"),
                "<component name=\"libraryTable\">\n  <library name=\"Gradle: org.junit.jupiter:junit-jupiter-api\">\n"
                        + "    <CLASSES>\n      <root url=\"jar://" + Path.of(Test.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI()) + "!/\" />\n    </CLASSES>\n  </library>\n</component>\n");
        Files.writeString(projectDir.resolve("build.gradle"), read("build.gradle").replace("configure(globalModule) {",
                "configure([globalModule, coreModule]) {\n    test {\n        useJUnitPlatform()\n    }\n}\n\nconfigure(globalModule) {"));
        Files.createDirectories(projectDir.resolve("modules/core/test/tests"));
        Files.writeString(projectDir.resolve("modules/core/test/tests/DemoTestContainer.java"),
                "package tests;\n\npublic class DemoTestContainer extends com.telsaria.cuba.testsupport.TestContainer {\n}\n");
        Files.createDirectories(projectDir.resolve("modules/core/test/com/telsaria/cuba/testsupport"));
        Files.writeString(projectDir.resolve("modules/core/test/com/telsaria/cuba/testsupport/TestContainer.java"),
                "package com.telsaria.cuba.testsupport;\n\npublic class TestContainer {\n}\n");

        run("CreateMiddlewareTestAction", "modules/core/src/com/demo", "OK");
        assertTrue(read("modules/core/test/com/demo/MyIntegrationTest.java").contains("new tests.DemoTestContainer()"));
    }

    @Test
    void theViewNodeOfTheEntityDeletesItsView() throws Exception {
        run("deleteView", "node:Data model name/com/demo/entity/Customer/customer-view", "Yes");
        // the host saves the changed document as it closes the project
        Disposer.dispose(root);
        assertFalse(read("modules/global/src/com/demo/views.xml").contains("customer-view"));
    }
}
