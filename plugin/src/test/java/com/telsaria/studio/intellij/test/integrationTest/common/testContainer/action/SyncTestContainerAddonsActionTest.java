package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that syncs the test containers' add-ons, run by the host on a parsed CUBA project
 * folder: the Java test container's appComponents assignment in its constructor is rewritten to the
 * project's own add-on groups and the platform's.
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
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // the platform's middleware test container (the host has no libraries)
        write("com/telsaria/cuba/testsupport/TestContainer.java", "package com.telsaria.cuba.testsupport;\n\n"
                + "public class TestContainer {\n    protected java.util.List<String> appComponents;\n}\n");
        write("com/demo/DemoTestContainer.java", "package com.demo;\n\n"
                + "import java.util.Arrays;\n\n"
                + "public class DemoTestContainer extends com.telsaria.cuba.testsupport.TestContainer {\n"
                + "    public DemoTestContainer() {\n"
                + "        appComponents = Arrays.asList(\"com.old\");\n"
                + "    }\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.2.5", "7.2.5", List.of(), List.of(), null));
        studioProject.addOwnBaseProject(new BaseProject(host.getProject(), "reports", "com.demo.reports", "7.2.5", false));

        assertTrue(host.runAction("cuba.syncTestContainerAddonsAction", null, -1));

        String container = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("com/demo/DemoTestContainer.java")).getText());
        assertTrue(container.contains("\"com.demo.reports\"") && container.contains("\"com.telsaria.cuba\"")
                && !container.contains("com.old"), container);
    }
}
