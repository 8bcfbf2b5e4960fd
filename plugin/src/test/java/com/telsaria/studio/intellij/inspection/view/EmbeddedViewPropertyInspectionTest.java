/*
 * Checks the inspection of lazy embedded view properties by writing minimal Java sources and a
 * views.xml into a temporary folder and having the host inspect that views.xml. The sources give
 * Order one @Embedded field and one plain reference to another entity. The result is filtered to
 * this inspection's short name before it is compared, so whatever other inspections report on the
 * file does not matter.
 */
package com.telsaria.studio.intellij.inspection.view;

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
 * The declared inspection of lazy embedded view properties, run by the host over a views.xml of a project
 * folder: a property that is lazy and an @Embedded attribute of the view's entity is reported, a lazy
 * reference attribute is not.
 */
@Tag("ide")
class EmbeddedViewPropertyInspectionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Releases what the test's host registered under the root.
        Disposer.dispose(root);
    }

    /**
     * Parents are created first and the text is written as UTF-8.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsALazyEmbeddedProperty() throws Exception {
        // the platform's and the persistence API's classes (the host has no libraries)
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // name() exists so that the entity classes can write @Entity(name = ...).
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // A marker with no members, used only on Order.address.
        write("javax/persistence/Embedded.java", "package javax.persistence;\n\npublic @interface Embedded {\n}\n");
        // Customer is an entity because of the annotation and the platform interface, so
        // Order.customer counts as a reference.
        write("com/demo/Customer.java", "package com.demo;\n\n@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n}\n");
        // Address is a plain class, neither an entity nor annotated, and serves only as the
        // embedded field's type.
        write("com/demo/Address.java", "package com.demo;\n\npublic class Address {\n    private String city;\n}\n");
        // Fully qualified annotation names mean the file needs no imports.
        write("com/demo/Order.java", "package com.demo;\n\n@javax.persistence.Entity(name = \"demo_Order\")\n"
                + "public class Order implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @javax.persistence.Embedded\n    private Address address;\n\n"
                + "    private Customer customer;\n}\n");
        // Both properties are lazy, but only the embedded address should be reported, which
        // separates embedded attributes from reference ones.
        write("com/demo/views.xml", "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">\n"
                + "    <view class=\"com.demo.Order\" name=\"order-view\">\n"
                + "        <property name=\"address\" lazy=\"true\"/>\n"
                + "        <property name=\"customer\" lazy=\"true\"/>\n"
                + "    </view>\n"
                + "</views>\n");

        // Matching ": EmbeddedViewProperty: " with colons on both sides hits the short-name field
        // of a line, not a message that merely contains the word.
        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/views.xml").stream()
                .filter(problem -> problem.contains(": EmbeddedViewProperty: ")).collect(Collectors.toList());

        // address stands on the views file's third line, and the message ends with the property's
        // name.
        assertEquals(List.of("com/demo/views.xml:3: EmbeddedViewProperty: CUBA: Lazy: address"), problems);
    }
}
