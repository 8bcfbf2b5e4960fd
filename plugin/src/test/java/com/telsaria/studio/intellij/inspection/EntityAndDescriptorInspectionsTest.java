/*
 * Each test writes the platform Entity interface, which marks the folder as a CUBA project, plus
 * any annotations the sources need. It opens the folder with PluginHost and checks the problem
 * lines reported for a single file. One host serves both files in the name pattern test, so each
 * file is inspected against the same project.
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
 * Inspections that plugin.xml declares, run by the host over the files of a CUBA project folder: a JPA
 * entity without a name pattern is reported on its class name, one with a name pattern is not; a screen
 * descriptor of the UI controller API that holds a component of the legacy API is reported on its tag.
 */
@Tag("ide")
class EntityAndDescriptorInspectionsTest {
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
    void reportsAnEntityWithoutANamePattern() throws Exception {
        // the platform's Entity class makes the folder a CUBA project
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // A minimal javax.persistence.Entity with a name attribute, so that @Entity(name = ...)
        // resolves in both entity files.
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("com/telsaria/chile/core/annotations/NamePattern.java", "package com.telsaria.chile.core.annotations;\n\n"
                + "public @interface NamePattern {\n    String value();\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Entity;\n\n"
                + "@Entity(name = \"demo_Customer\")\n"
                + "public class Customer {\n"
                + "}\n");
        // Order carries @NamePattern("%s|number") as well as @Entity, and is expected to be clean.
        write("com/demo/entity/Order.java", "package com.demo.entity;\n\n"
                + "import com.telsaria.chile.core.annotations.NamePattern;\n"
                + "import javax.persistence.Entity;\n\n"
                + "@NamePattern(\"%s|number\")\n"
                + "@Entity(name = \"demo_Order\")\n"
                + "public class Order {\n"
                + "}\n");

        // A single host inspects both entities, so the only difference between the two results is
        // the annotation.
        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/entity/Customer.java:6: NamePattern: Missing name pattern text"),
                host.runInspections("com/demo/entity/Customer.java"));
        // An empty list means no declared inspection reports anything on Order.
        assertEquals(List.of(), host.runInspections("com/demo/entity/Order.java"));
    }

    @Test
    void reportsALegacyComponentInAUiControllerDescriptor() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // This namespace ends in screen/window.xsd, unlike the gui/window.xsd descriptors of the
        // other tests; that difference makes this a descriptor of the UI controller API.
        write("com/demo/web/customer-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\">\n"
                + "    <layout>\n"
                + "        <form id=\"form\"/>\n"
                + "        <fieldGroup id=\"fieldGroup\"/>\n"
                + "    </layout>\n"
                + "</window>\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web/customer-edit.xml");

        assertEquals(List.of("com/demo/web/customer-edit.xml:5: InappropriateDescriptorApi: Legacy component: fieldGroup, form"),
                problems);
    }
}
