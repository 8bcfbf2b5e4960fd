package com.telsaria.studio.intellij.test.integrationTest.middleware.action;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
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
 * of a project folder whose core module has a test module but no test container yet: before any dialog of the
 * test's parameters, it offers to generate a test container (under a display, such as Xvfb's); declined, it
 * writes nothing into the test sources.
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
    void offersATestContainerWhenTheCoreTestsHaveNone() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the question needs a display");
        StringBuilder modules = new StringBuilder();
        for (String name : new String[]{"core", "global", "web"}) {
            module(modules, "app-" + name, "modules/" + name, null, false);
            module(modules, "app-" + name + "_main", "modules/" + name + "/src", "", false);
        }
        module(modules, "app-core_test", "modules/core/test", "", true);
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        write("modules/core/src/com/demo/core/OrderWorker.java", "package com.demo.core;\n\npublic class OrderWorker {\n}\n");
        write("modules/core/test/com/demo/core/Placeholder.java", "package com.demo.core;\n\nclass Placeholder {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.2.5", "7.2.5", List.of(), List.of(), null));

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
}
