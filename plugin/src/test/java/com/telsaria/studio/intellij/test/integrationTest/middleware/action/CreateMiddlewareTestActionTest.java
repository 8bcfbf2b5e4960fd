package com.telsaria.studio.intellij.test.integrationTest.middleware.action;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.parser.impl.JavaTestContainerParser;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates a middleware integration test, run by the host on a core module's package
 * of a project folder whose core module has a test module. Without a test container yet, before any dialog of
 * the test's parameters, it offers to generate one (under a display, such as Xvfb's); declined, it writes nothing
 * into the test sources, accepted, it generates the container from its file template and goes on with it. With one,
 * and JUnit 5 (the host's stand-in of the IDE's framework) as the project's test library, its dialog's OK writes the
 * test class into the package's test folder.
 */
@Tag("ide")
@Tag("display")
class CreateMiddlewareTestActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The project folder: core, global and web modules, the core's test module, and a class in the core's package,
     * imported as README's commands import it (hold /tmp/hsql9010.lock: its core's HSQL server starts); its build script
     * runs the modules' tests on the JUnit platform.
     */
    private PluginHost openProject() throws Exception {
        write("modules/core/src/com/demo/core/OrderWorker.java", "package com.demo.core;\n\npublic class OrderWorker {\n}\n");
        write("modules/core/test/com/demo/core/Placeholder.java", "package com.demo.core;\n\nclass Placeholder {\n}\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        Files.writeString(projectDir.resolve("build.gradle"), "\nconfigure([globalModule, coreModule, webModule]) {\n"
                + "    test {\n        useJUnitPlatform()\n    }\n}\n", StandardOpenOption.APPEND);
        return ImportedProject.open(projectDir, root);
    }

    @Test
    void offersATestContainerWhenTheCoreTestsHaveNone() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the question needs a display");
        PluginHost host = openProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateMiddlewareTestAction", "modules/core/src/com/demo/core", -1));
        JDialog question = shownDialog(before);
        assertNotNull(question, "no question shown");
        assertEquals("Test Container Required", question.getTitle());
        SwingUtilities.invokeAndWait(() -> find(question.getRootPane(), AbstractButton.class, "Cancel").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        try (Stream<Path> files = Files.walk(projectDir.resolve("modules/core/test"))) {
            assertEquals(List.of(projectDir.resolve("modules/core/test/com/demo/core/Placeholder.java")),
                    files.filter(Files::isRegularFile).toList());
        }
    }

    /** The project's JUnit 5 library (the one this test runs on) and the platform's test container, which the core's tests
     * extend. */
    private void writeJUnit5AndThePlatformsTestContainer() throws Exception {
        write(".idea/libraries/Gradle__org_junit_jupiter_junit_jupiter_api.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: org.junit.jupiter:junit-jupiter-api\">\n    <CLASSES>\n      <root url=\"jar://"
                + Path.of(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + "!/\" />\n    </CLASSES>\n  </library>\n</component>\n");
        write("modules/core/test/com/telsaria/cuba/testsupport/TestContainer.java", "package com.telsaria.cuba.testsupport;\n\n"
                + "public class TestContainer {\n    protected java.util.List<String> appComponents;\n}\n");
    }

    /** Runs the action on the core's package and accepts the test's dialog; the test class it writes there. */
    private static PsiClass createTest(PluginHost host, List<Window> before, CompletableFuture<Boolean> performed) throws Exception {
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        assertEquals("Create Middleware Integration Test", dialog.getTitle());
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "OK").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        VirtualFile file = host.findFile("modules/core/test/com/demo/core/MyIntegrationTest.java");
        assertNotNull(file, "no test class written");
        return ReadAction.compute(() -> ((PsiJavaFile) PsiManager.getInstance(host.getProject()).findFile(file)).getClasses()[0]);
    }

    @Test
    void writesTheTestClassWithTheTestContainerAndTheFrameworkChosenInItsDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        writeJUnit5AndThePlatformsTestContainer();
        write("modules/core/test/com/demo/DemoTestContainer.java", "package com.demo;\n\n"
                + "public class DemoTestContainer extends com.telsaria.cuba.testsupport.TestContainer {\n}\n");
        PluginHost host = openProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateMiddlewareTestAction", "modules/core/src/com/demo/core", -1));
        PsiClass test = createTest(host, before, performed);

        // the test class, in the package of the folder, holds the chosen container and a JUnit 5 test method
        assertEquals("com.demo.core.MyIntegrationTest", ReadAction.compute(test::getQualifiedName));
        PsiField container = ReadAction.compute(() -> test.findFieldByName("container", false));
        assertEquals("new com.demo.DemoTestContainer()", ReadAction.compute(() -> container.getInitializer().getText()));
        assertNotNull(ReadAction.compute(() -> container.getModifierList().findAnnotation("org.junit.jupiter.api.extension.RegisterExtension")));
        assertNotNull(ReadAction.compute(() -> test.findMethodsByName("myTestMethod", false)[0].getModifierList()
                .findAnnotation("org.junit.jupiter.api.Test")));
    }

    @Test
    void generatesTheTestContainerThatTheCoreTestsLackAndWritesTheTestWithIt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialogs need a display");
        writeJUnit5AndThePlatformsTestContainer();
        // the core's application properties, which the container names
        write("modules/core/web/WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        // the project's namespace and root package, which name the container and its package
        write("modules/global/src/com/demo/metadata.xml", "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        PluginHost host = openProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateMiddlewareTestAction", "modules/core/src/com/demo/core", -1));
        JDialog question = shownDialog(before);
        assertNotNull(question, "no question shown");
        assertEquals("Test Container Required", question.getTitle());
        List<Window> shown = List.of(Window.getWindows());
        SwingUtilities.invokeAndWait(() -> find(question.getRootPane(), AbstractButton.class, "Generate and Continue").doClick());
        PsiClass test = createTest(host, shown, performed);

        // the container, in the project's root package of the core's tests, whose appComponents the plug-in reads back
        PsiClass generated = ReadAction.compute(() -> ((PsiJavaFile) PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("modules/core/test/com/demo/DemoTestContainer.java"))).getClasses()[0]);
        assertEquals("Arrays.asList(\n                \"com.telsaria.cuba\")", ReadAction.compute(() ->
                ((PsiAssignmentExpression) new JavaTestContainerParser().getAppComponentsFieldInitExpression(generated))
                        .getRExpression().getText()));
        // the test takes its shared instance
        assertEquals("com.demo.DemoTestContainer.Common.INSTANCE", ReadAction.compute(() ->
                test.findFieldByName("container", false).getInitializer().getText()));
    }
}
