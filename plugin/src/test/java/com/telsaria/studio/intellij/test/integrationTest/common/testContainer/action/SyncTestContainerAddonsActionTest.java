package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that syncs the test containers' add-ons, run by the host on an imported CUBA project folder
 * (hold /tmp/hsql9010.lock: its core's HSQL server starts): the Java test container's appComponents assignment in its
 * constructor is rewritten to the project's own add-on groups (the add-on's, from its library) and the platform's.
 */
@Tag("ide")
class SyncTestContainerAddonsActionTest {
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
    void rewritesTheContainersAppComponents() throws Exception {
        // the platform's middleware test container (its library here holds no classes)
        write("modules/core/test/com/telsaria/cuba/testsupport/TestContainer.java", "package com.telsaria.cuba.testsupport;\n\n"
                + "public class TestContainer {\n    protected java.util.List<String> appComponents;\n}\n");
        write("modules/core/test/com/demo/DemoTestContainer.java", "package com.demo;\n\n"
                + "import java.util.Arrays;\n\n"
                + "public class DemoTestContainer extends com.telsaria.cuba.testsupport.TestContainer {\n"
                + "    public DemoTestContainer() {\n"
                + "        appComponents = Arrays.asList(\"com.old\");\n"
                + "    }\n}\n");
        // the project's add-on, whose app component the Gradle import gives as a library
        write(".idea/libraries/Gradle__com_demo_reports_reports_global_7_2_5.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: com.demo.reports:reports-global:7.2.5\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/reports-global\" />\n    </CLASSES>\n  </library>\n</component>\n");
        write("lib/reports-global/META-INF/reports-app-component.xml", "<app-component/>\n");
        ImportedProject.write(projectDir, "global", "core");
        Files.writeString(projectDir.resolve("build.gradle"), "\ndependencies {\n"
                + "    appComponent('com.demo.reports:reports-global:7.2.5')\n}\n", StandardOpenOption.APPEND);
        PluginHost host = ImportedProject.open(projectDir, root);

        assertTrue(host.runAction("cuba.syncTestContainerAddonsAction", null, -1));

        String container = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("modules/core/test/com/demo/DemoTestContainer.java")).getText());
        assertTrue(container.contains("\"com.demo.reports\"") && container.contains("\"com.telsaria.cuba\"")
                && !container.contains("com.old"), container);
    }
}
