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
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;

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

    private void module(StringBuilder modules, String name, String content, String source, boolean test) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        String url = "file://$MODULE_DIR$/../../" + content;
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"" + url + "\">\n"
                + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\"" + test + "\" />\n")
                + "    </content>\n  </component>\n</module>\n");
        Files.createDirectories(projectDir.resolve(content));
    }

    @Test
    void generatesTheTestContainerThatTheWebTestsLackAndWritesTheTestWithItsEnvironment() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialogs need a display");
        StringBuilder modules = new StringBuilder();
        // the root module holds the build script, as a Gradle import leaves it
        module(modules, "app", "", null, false);
        for (String name : new String[]{"core", "global", "web"}) {
            module(modules, "app-" + name, "modules/" + name, null, false);
            module(modules, "app-" + name + "_main", "modules/" + name + "/src", "", false);
        }
        module(modules, "app-web_test", "modules/web/test", "", true);
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        // the build script runs the modules' tests on the JUnit platform, with the project's JUnit 5 library (the one
        // this test runs on)
        write("build.gradle", "def globalModule = project(':app-global')\ndef coreModule = project(':app-core')\n"
                + "def webModule = project(':app-web')\n\n"
                + "configure([globalModule, coreModule, webModule]) {\n    test {\n        useJUnitPlatform()\n    }\n}\n\n"
                + "configure(globalModule) {\n}\n\nconfigure(coreModule) {\n}\n\nconfigure(webModule) {\n}\n");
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
        PluginHost host = new PluginHost(projectDir, root);
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.2.5", "7.2.5", List.of(), List.of(), null));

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
