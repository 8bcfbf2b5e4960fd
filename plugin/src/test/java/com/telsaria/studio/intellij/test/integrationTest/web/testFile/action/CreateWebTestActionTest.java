package com.telsaria.studio.intellij.test.integrationTest.web.testFile.action;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates a web integration test, run by the host on a web module's package of a project
 * folder whose web module has a test module but no test container (under a display, such as Xvfb's): accepted, its
 * question generates the container from its file template, and the test's dialog then writes the test class with
 * its UI environment, made with the container, and a JUnit 5 test method.
 */
@Tag("ide")
@Tag("display")
class CreateWebTestActionTest {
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

    @Test
    void generatesTheTestContainerThatTheWebTestsLackAndWritesTheTestWithItsEnvironment() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialogs need a display");
        // the project's JUnit 5 library (the one this test runs on)
        write(".idea/libraries/Gradle__org_junit_jupiter_junit_jupiter_api.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: org.junit.jupiter:junit-jupiter-api\">\n    <CLASSES>\n      <root url=\"jar://"
                + Path.of(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + "!/\" />\n    </CLASSES>\n  </library>\n</component>\n");
        // the platform's web test container, which the web tests extend
        write("modules/web/test/com/telsaria/cuba/web/testsupport/TestContainer.java", "package com.telsaria.cuba.web.testsupport;\n\n"
                + "public class TestContainer {\n    protected java.util.List<String> appComponents;\n}\n");
        // the web module's application properties, which the container names, and the project's namespace and root
        // package, which name the container and its package
        write("modules/web/web/WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/global/src/com/demo/metadata.xml", "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        write("modules/web/src/com/demo/web/OrderBrowse.java", "package com.demo.web;\n\npublic class OrderBrowse {\n}\n");
        write("modules/web/test/com/demo/web/Placeholder.java", "package com.demo.web;\n\nclass Placeholder {\n}\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        // imported as README's commands import it (hold /tmp/hsql9010.lock: its core's HSQL server starts), its build
        // script running the modules' tests on the JUnit platform
        Files.writeString(projectDir.resolve("build.gradle"), "\nconfigure([globalModule, coreModule, webModule]) {\n"
                + "    test {\n        useJUnitPlatform()\n    }\n}\n", StandardOpenOption.APPEND);
        PluginHost host = ImportedProject.open(projectDir, root);

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateWebTestAction", "modules/web/src/com/demo/web", -1));
        JDialog question = shownDialog(before);
        assertNotNull(question, "no question shown");
        assertEquals("Test Container Required", question.getTitle());
        List<Window> asked = List.of(Window.getWindows());
        SwingUtilities.invokeAndWait(() -> find(question.getRootPane(), AbstractButton.class, "Generate and Continue").doClick());
        JDialog dialog = shownDialog(asked);
        assertNotNull(dialog, "no dialog shown");
        assertEquals("Create Web Integration Test", dialog.getTitle());
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "OK").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertNotNull(host.findFile("modules/web/test/com/demo/DemoWebTestContainer.java"));
        PsiClass test = ReadAction.compute(() -> ((PsiJavaFile) PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("modules/web/test/com/demo/web/MyIntegrationTest.java"))).getClasses()[0]);
        // the environment, with the container's shared instance and the user, and a JUnit 5 test method
        PsiField environment = ReadAction.compute(() -> test.findFieldByName("environment", false));
        assertEquals("new com.telsaria.cuba.web.testsupport.TestUiEnvironment(com.demo.DemoWebTestContainer.Common.INSTANCE, \"admin\")",
                ReadAction.compute(() -> environment.getInitializer().getText()));
        assertNotNull(ReadAction.compute(() -> environment.getModifierList().findAnnotation("org.junit.jupiter.api.extension.RegisterExtension")));
        assertNotNull(ReadAction.compute(() -> test.findMethodsByName("myTestMethod", false)[0].getModifierList()
                .findAnnotation("org.junit.jupiter.api.Test")));
    }
}
