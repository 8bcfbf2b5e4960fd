/*
 * Before each test, builds a one-module CUBA project folder with a screen controller and its XML
 * descriptor, then opens a fresh host on it and reads the line markers of one file. The host
 * reports each marker as "path:line: tooltip" with a one-based line. The lists are compared whole,
 * so any extra or missing marker fails the test.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The line markers that plugin.xml declares, gathered by the host as the IDE's gutter does, in a CUBA
 * project folder (one IDE module) that holds a screen controller and its descriptor: the controller's
 * class name is marked as having the descriptor, and the descriptor's root tag as having a controller.
 */
@Tag("ide")
class DeclaredLineMarkersTest {
    @TempDir
    Path projectDir;

    /**
     * Released after each test, along with whatever the host registers under it.
     */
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
     * Runs before each test, so each test opens its host on the same freshly written files in its
     * own temporary folder.
     */
    @BeforeEach
    void writeProject() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // Lists exactly one module, whose .iml file sits in .idea/modules.
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // $MODULE_DIR$ is the .iml file's folder, .idea/modules, so ../.. makes the whole project
        // folder the module's content root.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write("com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        // The descriptor is named without a folder; the XML file written next puts it in the
        // controller's own package folder, com/demo/web.
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.UiController;\n"
                + "import com.telsaria.cuba.gui.screen.UiDescriptor;\n\n"
                + "@UiController(\"demo_Customer.browse\")\n"
                + "@UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends Screen {\n}\n");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout/>\n"
                + "</window>\n");
    }

    @Test
    void marksTheControllerThatHasADescriptor() throws Exception {
        List<String> markers = new PluginHost(projectDir, root).lineMarkers("com/demo/web/CustomerBrowse.java");

        assertEquals(List.of("com/demo/web/CustomerBrowse.java:9: <html><body>Has corresponding descriptors <br>"
                + "&nbsp;&nbsp;&nbsp;&nbsp;customer-browse.xml</body></html>"), markers);
    }

    @Test
    void marksTheDescriptorThatAControllerUses() throws Exception {
        List<String> markers = new PluginHost(projectDir, root).lineMarkers("com/demo/web/customer-browse.xml");

        assertEquals(List.of("com/demo/web/customer-browse.xml:2: <html><body>Has corresponding controllers <br>"
                + "&nbsp;&nbsp;&nbsp;&nbsp;com.demo.web.CustomerBrowse</body></html>"), markers);
    }
}
