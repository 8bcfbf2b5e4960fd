/*
 * Each test writes the platform Entity interface and the JPA annotations it needs, then generates
 * entity classes through writeEntity. It opens the folder with PluginHost and checks the problems
 * reported on one file, including an empty result for an entity that should pass. Because
 * writeEntity lays out every entity the same way, the expected line numbers follow from that
 * layout. The duplicate name test also registers the entities in persistence.xml and adds IDE
 * module files.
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
 * The entity class inspections that plugin.xml declares, run by the host over the entities of a CUBA
 * project folder: an entity name that another entity class also uses is reported on its name; an id
 * field of an embeddable entity is reported on the field; a to-one relation without a fetch type, and a
 * relation fetched eagerly, are reported on the annotation, lazy ones are not.
 */
@Tag("ide")
class EntityClassInspectionsTest {
    @TempDir
    Path projectDir;

    /**
     * Root disposable passed to the hosts and disposed after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes UTF-8 text under the project folder and creates missing parent directories.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private void writeEntity(String name, String annotation, String body) throws Exception {
        write("com/demo/entity/" + name + ".java", "package com.demo.entity;\n\n"
                + "import com.telsaria.cuba.core.entity.Entity;\n\n"
                + "@com.telsaria.chile.core.annotations.NamePattern(\"%s|id\")\n"
                + annotation + "\n"
                + "public class " + name + " implements Entity {\n"
                + body
                + "}\n");
    }

    @Test
    void reportsAnEntityNameThatAnotherEntityUses() throws Exception {
        // the platform's Entity class makes the folder a CUBA project
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // The NamePattern annotation that writeEntity puts on every entity needs this declaration
        // to resolve.
        write("com/telsaria/chile/core/annotations/NamePattern.java", "package com.telsaria.chile.core.annotations;\n\n"
                + "public @interface NamePattern {\n    String value();\n}\n");
        // one IDE module whose content root is the folder, and the entities the project registers
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // The content url $MODULE_DIR$/../.. resolves to the project folder, so the module covers
        // persistence.xml and the entity sources.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // All three classes are listed in the persistence unit, so the name check compares
        // Customer, Client and Order with one another.
        write("com/demo/persistence.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">\n"
                + "    <persistence-unit name=\"demo\">\n        <class>com.demo.entity.Customer</class>\n"
                + "        <class>com.demo.entity.Client</class>\n        <class>com.demo.entity.Order</class>\n"
                + "    </persistence-unit>\n</persistence>\n");
        writeEntity("Customer", "@javax.persistence.Entity(name = \"demo_Customer\")", "");
        // Client reuses the entity name "demo_Customer", so Customer's name is no longer unique;
        // Order's name "demo_Order" is used only once.
        writeEntity("Client", "@javax.persistence.Entity(name = \"demo_Customer\")", "");
        writeEntity("Order", "@javax.persistence.Entity(name = \"demo_Order\")", "");

        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/entity/Customer.java:6: UniqueEntityName: Unique entity name text"),
                host.runInspections("com/demo/entity/Customer.java"));
        // Order's name occurs only once, so no problem is expected.
        assertEquals(List.of(), host.runInspections("com/demo/entity/Order.java"));
    }

    @Test
    void reportsAnIdFieldOfAnEmbeddableEntity() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // Only @Embeddable is declared, not @Entity: these classes are embeddable, and the Entity
        // interface they implement comes from the platform.
        write("javax/persistence/Embeddable.java", "package javax.persistence;\n\npublic @interface Embeddable {\n}\n");
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        write("com/telsaria/chile/core/annotations/NamePattern.java", "package com.telsaria.chile.core.annotations;\n\n"
                + "public @interface NamePattern {\n    String value();\n}\n");
        writeEntity("Address", "@javax.persistence.Embeddable", "    @javax.persistence.Column(name = \"CITY\")\n    private String city;\n\n"
                + "    @javax.persistence.Column(name = \"ID\")\n    private String id;\n");
        // Contact has the same layout but maps a PHONE column instead of ID, so nothing is
        // reported on it.
        writeEntity("Contact", "@javax.persistence.Embeddable", "    @javax.persistence.Column(name = \"CITY\")\n    private String city;\n\n"
                + "    @javax.persistence.Column(name = \"PHONE\")\n    private String phone;\n");

        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/entity/Address.java:11: IdAttributeInEmbeddedEntity: Id attribute in embedded entity description"),
                host.runInspections("com/demo/entity/Address.java"));
        assertEquals(List.of(), host.runInspections("com/demo/entity/Contact.java"));
    }

    @Test
    void reportsAnEagerOrImplicitFetchOfARelation() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("javax/persistence/FetchType.java", "package javax.persistence;\n\npublic enum FetchType {\n    LAZY, EAGER\n}\n");
        // Without an explicit fetch value, ManyToOne defaults to EAGER, while OneToMany, declared
        // next, defaults to LAZY.
        write("javax/persistence/ManyToOne.java", "package javax.persistence;\n\n"
                + "public @interface ManyToOne {\n    FetchType fetch() default FetchType.EAGER;\n}\n");
        write("javax/persistence/OneToMany.java", "package javax.persistence;\n\n"
                + "public @interface OneToMany {\n    FetchType fetch() default FetchType.LAZY;\n}\n");
        write("com/telsaria/chile/core/annotations/NamePattern.java", "package com.telsaria.chile.core.annotations;\n\n"
                + "public @interface NamePattern {\n    String value();\n}\n");
        writeEntity("Order", "@javax.persistence.Entity(name = \"demo_Order\")",
                "    @javax.persistence.ManyToOne\n    private Order parent;\n\n"
                + "    @javax.persistence.ManyToOne(fetch = javax.persistence.FetchType.LAZY)\n    private Order customer;\n\n"
                + "    @javax.persistence.OneToMany(fetch = javax.persistence.FetchType.EAGER)\n    private java.util.List<Order> lines;\n\n"
                + "    @javax.persistence.OneToMany(fetch = javax.persistence.FetchType.LAZY)\n    private java.util.List<Order> notes;\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/entity/Order.java");

        assertEquals(List.of("com/demo/entity/Order.java:8: FetchEntityAttribute: CUBA: Implicit fetch type wrong",
                "com/demo/entity/Order.java:14: FetchEntityAttribute: Incorrect fetch mode for relations"), problems);
    }
}
