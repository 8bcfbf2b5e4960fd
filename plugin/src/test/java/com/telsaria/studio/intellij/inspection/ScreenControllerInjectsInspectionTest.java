/*
 * Builds a folder with one IDE module, stub injection and screen annotations, a controller and its
 * XML descriptor, then runs a PluginHost over the controller and compares the exact problems. The
 * controller injects two Button fields named okBtn and removeBtn, and the descriptor declares a
 * component id only for okBtn. Every file is placed through the write helper before the host is
 * created.
 */
package com.telsaria.studio.intellij.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * The injects inspection that plugin.xml declares, run by the host over a screen controller of a CUBA
 * project folder: an injected component that the controller's descriptor does not hold is reported; one
 * it holds is not.
 */
@Tag("ide")
class ScreenControllerInjectsInspectionTest {
    /**
     * JUnit injects a fresh temporary directory for this test and deletes it afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent of the host, disposed after the test together with whatever is registered under it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates the nested package directories before writing the UTF-8 text, replacing any existing
     * file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsAnInjectedComponentTheDescriptorLacks() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The content root $MODULE_DIR$/../.. leads from .idea/modules back to projectDir, so the
        // controller and its descriptor belong to the module.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("javax/inject/Inject.java", "package javax.inject;\n\npublic @interface Inject {\n}\n");
        write("com/telsaria/cuba/gui/components/Component.java",
                "package com.telsaria.cuba.gui.components;\n\npublic interface Component {\n}\n");
        write("com/telsaria/cuba/gui/components/Button.java",
                "package com.telsaria.cuba.gui.components;\n\npublic interface Button extends Component {\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        // The value element of UiDescriptor has no default, so every use of the annotation must
        // name a descriptor.
        write("com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.components.Button;\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.UiController;\n"
                + "import com.telsaria.cuba.gui.screen.UiDescriptor;\n"
                + "import javax.inject.Inject;\n\n"
                + "@UiController(\"demo_Customer.browse\")\n"
                + "@UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends Screen {\n"
                + "    @Inject\n"
                + "    private Button okBtn;\n"
                + "    @Inject\n"
                + "    private Button removeBtn;\n"
                + "}\n");
        // The descriptor's layout holds one button, with id okBtn, so only removeBtn has no
        // component of the same id.
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout>\n"
                + "        <button id=\"okBtn\" caption=\"OK\"/>\n"
                + "    </layout>\n"
                + "</window>\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web/CustomerBrowse.java");

        assertEquals(List.of("com/demo/web/CustomerBrowse.java:15: ScreenControllerInjects: CUBA: Component not found"),
                problems);
    }
}
