/*
 * Builds a one-module project in a temporary folder, with source copies of the platform's entity
 * and screen types and a controller whose @Subscribe handler names "okBtn", then asks the plugin
 * host for the gutter markers of that controller's descriptor. The test expects the "Navigate to
 * event handlers" marker on the okBtn action and no marker at all on the cancelBtn action, which
 * no handler names. Each test gets its own host, built on the root disposable that tearDown
 * disposes.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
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
 * The gutter marker of a screen descriptor's component whose id its controller subscribes to: the
 * screen's action that the controller's handler names is marked as having event handlers, the other not.
 */
@Tag("ide")
class ScreenDescriptorComponentSubscriptionsLineMarkerProviderTest {
    /**
     * JUnit creates a fresh empty directory for each test and deletes it afterwards; it serves as
     * the project folder that every write below fills.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable handed to PluginHost; a new one is made per test instance and disposed
     * after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves the path against the project folder, creates any missing parent directories, then
     * writes the text as UTF-8, overwriting a file already there.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void marksTheActionThatTheControllerSubscribesTo() throws Exception {
        // The project file lists exactly one module, whose .iml lives under .idea/modules.
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // $MODULE_DIR$/../.. climbs from .idea/modules back to the project folder, so the whole
        // folder is the module's content root.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // the platform's entity and screen API (the host has no libraries)
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java", "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write("com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        write("com/telsaria/cuba/gui/screen/Subscribe.java", "package com.telsaria.cuba.gui.screen;\n\n"
                + "public @interface Subscribe {\n    String value() default \"\";\n    String id() default \"\";\n}\n");
        write("com/telsaria/cuba/gui/components/ClickEvent.java", "package com.telsaria.cuba.gui.components;\n\n"
                + "public class ClickEvent extends java.util.EventObject {\n"
                + "    public ClickEvent(Object source) {\n        super(source);\n    }\n}\n");
        // @UiDescriptor ties this controller to customer-browse.xml in the same package, and the
        // handler subscribes to the component id "okBtn" only.
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.components.ClickEvent;\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.Subscribe;\n"
                + "import com.telsaria.cuba.gui.screen.UiController;\n"
                + "import com.telsaria.cuba.gui.screen.UiDescriptor;\n\n"
                + "@UiController(\"demo_Customer.browse\")\n"
                + "@UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends Screen {\n"
                + "    @Subscribe(\"okBtn\")\n    protected void onOkBtnClick(ClickEvent event) {\n    }\n}\n");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <actions>\n"
                + "        <action id=\"okBtn\" caption=\"OK\"/>\n"
                + "        <action id=\"cancelBtn\" caption=\"Cancel\"/>\n"
                + "    </actions>\n"
                + "</window>\n");

        // Each marker comes back as a string "path:line: text".
        List<String> markers = new PluginHost(projectDir, root).lineMarkers("com/demo/web/customer-browse.xml");

        // All markers are joined into the failure message, so a failing run shows what was
        // produced.
        assertTrue(markers.contains("com/demo/web/customer-browse.xml:4: Navigate to event handlers"), String.join("\n", markers));
        assertTrue(markers.stream().noneMatch(marker -> marker.startsWith("com/demo/web/customer-browse.xml:5:")),
                String.join("\n", markers));
    }
}
