/*
 * Builds a small project folder in a temporary directory, starts a PluginHost over it, and checks
 * both the report and the rewrite of the UI component inspection. The write helper puts each stub
 * source, module file and demo class in place before the host is created, so the host starts with
 * the whole folder. The single test runs the inspection on Panel.java, then applies the rewrite
 * action first to Panel.java and then to Form.java, all on the same host. The Disposable root is
 * the parent handed to the host and is disposed after the test.
 */
package com.telsaria.studio.intellij.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * The UI component inspection that plugin.xml declares, run by the host over a Java file of a project
 * folder: the construction of a class implementing a UI component interface is reported, and its fix
 * creates the component through an injected UiComponents instead.
 */
@Tag("ide")
class IncorrectCreateGuiComponentTest {
    /**
     * JUnit injects a fresh temporary directory for each test and removes it afterwards, so files
     * written here never carry over between runs.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent passed to the host; each test gets its own, because JUnit creates a new instance of
     * the class for every test method by default.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing the parent also disposes everything registered under it with Disposer, which
        // releases whatever the host set up.
        Disposer.dispose(root);
    }

    /**
     * Resolves a slash-separated path against the project folder, creates any missing package
     * directories, and writes the text as UTF-8, replacing an existing file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsAConstructedUiComponentAndCreatesItThroughUiComponents() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // demo.iml lies in .idea/modules, so its content root $MODULE_DIR$/../.. resolves to
        // projectDir itself, and every written source belongs to that one module.
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("javax/inject/Inject.java", "package javax.inject;\n\npublic @interface Inject {\n}\n");
        write("com/telsaria/cuba/gui/UiComponents.java", "package com.telsaria.cuba.gui;\n\n"
                + "public interface UiComponents {\n    <T> T create(Class<T> type);\n}\n");
        write("com/telsaria/cuba/gui/components/Component.java",
                "package com.telsaria.cuba.gui.components;\n\npublic interface Component {\n}\n");
        write("com/telsaria/cuba/gui/components/Button.java", "package com.telsaria.cuba.gui.components;\n\n"
                + "public interface Button extends Component {\n    String NAME = \"button\";\n}\n");
        write("com/demo/DemoButton.java", "package com.demo;\n\n"
                + "import com.telsaria.cuba.gui.components.Button;\n\n"
                + "public class DemoButton implements Button {\n}\n");
        write("com/demo/Panel.java", "package com.demo;\n\n"
                + "public class Panel {\n"
                + "    Object build() {\n"
                + "        StringBuilder caption = new StringBuilder();\n"
                + "        return new DemoButton();\n"
                + "    }\n"
                + "}\n");
        // a generic component, created through its interface without type arguments
        write("com/telsaria/cuba/gui/components/TextField.java", "package com.telsaria.cuba.gui.components;\n\n"
                + "public interface TextField<V> extends Component {\n    String NAME = \"textField\";\n}\n");
        write("com/demo/DemoField.java", "package com.demo;\n\npublic class DemoField<V> implements com.telsaria.cuba.gui.components.TextField<V> {\n}\n");
        write("com/demo/Form.java", "package com.demo;\n\npublic class Form {\n    Object build() {\n        return new DemoField<String>();\n    }\n}\n");
        // Created only after every file exists, so the host sees the complete folder.
        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/Panel.java:6: IncorrectCreateGuiComponent: Incorrect create gui component"),
                host.runInspections("com/demo/Panel.java"));
        // The rewritten text is returned here and also passed as the assertion message below, so a
        // failed check prints the whole file.
        String fixed = host.applyInspectionFix("com/demo/Panel.java", "Create gui component by constructor fix");
        // The created type is Button, the interface that DemoButton implements, not DemoButton
        // itself.
        assertTrue(fixed.contains("return uiComponents.create(com.telsaria.cuba.gui.components.Button.class);"), fixed);
        // The added field uses fully qualified names for both the annotation and its type.
        assertTrue(fixed.contains("@javax.inject.Inject protected com.telsaria.cuba.gui.UiComponents uiComponents;"), fixed);
        // Form.java is rewritten without first being inspected: new DemoField<String>() becomes a
        // create call on the raw TextField class, and the type argument is dropped.
        fixed = host.applyInspectionFix("com/demo/Form.java", "Create gui component by constructor fix");
        assertTrue(fixed.contains("return uiComponents.create(com.telsaria.cuba.gui.components.TextField.class);"), fixed);
    }
}
