/*
 * Writes a project folder with a composite component (class, loader and XML descriptor) and its
 * registration in cuba-ui-component.xml. It then opens one host and reads the markers of two files
 * through the same filter. Markers come as "path:line: tooltip" with one-based lines. Both lists
 * are compared in order, so the sequence in which the host reports the markers matters.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The composite components' line markers that plugin.xml declares, gathered by the host as the IDE's
 * gutter does, in a CUBA project folder that registers a composite component in its cuba-ui-component.xml:
 * the registration's name, loader and class lead to the component's descriptor, loader and class; the
 * component class leads to its descriptor, loader and registration.
 */
@Tag("ide")
class CompositeComponentLineMarkersTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves the relative path against the temporary folder and creates its parent folders,
     * which Files.write would not do; the text is stored as UTF-8.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void marksTheRegistrationAndTheComponentClass() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("com/telsaria/cuba/web/gui/components/CompositeDescriptor.java", "package com.telsaria.cuba.web.gui.components;\n\n"
                + "public @interface CompositeDescriptor {\n    String value();\n}\n");
        // The descriptor is named by file name only; it is written below into this class's own
        // package folder.
        write("com/demo/web/components/StepperField.java", "package com.demo.web.components;\n\n"
                + "import com.telsaria.cuba.web.gui.components.CompositeDescriptor;\n\n"
                + "@CompositeDescriptor(\"stepper-component.xml\")\n"
                + "public class StepperField {\n"
                + "}\n");
        // Named only in the registration's componentLoader element; the component class source
        // does not mention it.
        write("com/demo/web/components/StepperFieldLoader.java", "package com.demo.web.components;\n\n"
                + "public class StepperFieldLoader {\n}\n");
        write("com/demo/web/components/stepper-component.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<composite xmlns=\"http://schemas.telsaria.com/cuba/screen/composite.xsd\">\n"
                + "    <textField id=\"valueField\"/>\n"
                + "</composite>\n");
        // The registration sits one folder above the component's package folder, in com/demo/web.
        write("com/demo/web/cuba-ui-component.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<components xmlns=\"http://schemas.telsaria.com/cuba/components.xsd\">\n"
                + "    <component>\n"
                + "        <name>stepperField</name>\n"
                + "        <componentLoader>com.demo.web.components.StepperFieldLoader</componentLoader>\n"
                + "        <class>com.demo.web.components.StepperField</class>\n"
                + "    </component>\n"
                + "</components>\n");

        // One host serves both queries, so both files are read from the same opened project.
        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/web/cuba-ui-component.xml:4: Navigate to component descriptor",
                        "com/demo/web/cuba-ui-component.xml:5: Navigate to component loader",
                        "com/demo/web/cuba-ui-component.xml:6: Navigate to component class"),
                composite(host, "com/demo/web/cuba-ui-component.xml"));
        assertEquals(List.of("com/demo/web/components/StepperField.java:6: Navigate to component descriptor",
                        "com/demo/web/components/StepperField.java:6: Navigate to component loader",
                        "com/demo/web/components/StepperField.java:6: Navigate to component configuration"),
                composite(host, "com/demo/web/components/StepperField.java"));
    }

    /**
     * Keeps only the composite markers and keeps duplicates and order, so a marker reported twice
     * would fail the comparisons above.
     */
    private static List<String> composite(PluginHost host, String path) throws Exception {
        return host.lineMarkers(path).stream().filter(marker -> marker.contains("Navigate to component")).collect(Collectors.toList());
    }
}
