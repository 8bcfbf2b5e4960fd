/*
 * Runs several view inspections, one test each, against the same temporary project. Before every
 * test, writeEntities writes the platform interface, the Entity and Column annotations and a
 * Customer whose name carries @Column and whose email does not. Each test adds its own views.xml
 * or screen descriptor, plus an Order entity where needed. problems then has a new host inspect
 * one file and keeps only one inspection's lines.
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The view inspections that plugin.xml declares, run by the host over the files of a CUBA project folder:
 * in a views.xml a property named twice in one view, and a column property that a view extending _local
 * already holds, and a view attribute on a property that is no reference; in a screen descriptor a data
 * container's view attribute beside a nested view, and a table column whose property the container's view
 * lacks.
 */
@Tag("ide")
class ViewInspectionsTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Releases what each host of the test registered under the root.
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

    @BeforeEach
    void writeEntities() throws Exception {
        // the platform's and the persistence API's classes (the host has no libraries)
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        // name() exists so that the entity fields can write @Column(name = ...).
        write("javax/persistence/Column.java", "package javax.persistence;\n\npublic @interface Column {\n    String name() default \"\";\n}\n");
        write("com/demo/Customer.java", "package com.demo;\n\n@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @javax.persistence.Column(name = \"NAME\")\n    private String name;\n\n"
                + "    private String email;\n}\n");
    }

    /**
     * A new host is built on every call, so it sees every file the test has written up to then.
     */
    private List<String> problems(String path, String shortName) throws Exception {
        // Matching ": shortName: " keeps only the lines whose short-name field is that inspection.
        return new PluginHost(projectDir, root).runInspections(path).stream()
                .filter(problem -> problem.contains(": " + shortName + ": ")).collect(Collectors.toList());
    }

    @Test
    void reportsEachPropertyThatAViewNamesTwice() throws Exception {
        // name stands on the third and fifth lines and email once.
        write("com/demo/views.xml", "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">\n"
                + "    <view class=\"com.demo.Customer\" name=\"customer-view\">\n"
                + "        <property name=\"name\"/>\n"
                + "        <property name=\"email\"/>\n"
                + "        <property name=\"name\"/>\n"
                + "    </view>\n"
                + "</views>\n");

        // Each occurrence is reported, the first one included.
        assertEquals(List.of("com/demo/views.xml:3: DuplicateViewProperty: CUBA: Duplicate property message: name",
                "com/demo/views.xml:5: DuplicateViewProperty: CUBA: Duplicate property message: name"),
                problems("com/demo/views.xml", "DuplicateViewProperty"));
    }

    @Test
    void reportsAColumnPropertyThatTheLocalViewHolds() throws Exception {
        // The view extends _local; name has @Column and is reported, while email has no @Column
        // and is not.
        write("com/demo/views.xml", "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">\n"
                + "    <view class=\"com.demo.Customer\" name=\"customer-view\" extends=\"_local\">\n"
                + "        <property name=\"name\"/>\n"
                + "        <property name=\"email\"/>\n"
                + "    </view>\n"
                + "</views>\n");

        assertEquals(List.of("com/demo/views.xml:3: UnnecessaryViewProperty: CUBA: Local view: name"),
                problems("com/demo/views.xml", "UnnecessaryViewProperty"));
    }

    @Test
    void reportsADataContainerViewAttributeBesideANestedView() throws Exception {
        // customerDc carries both a view attribute and a nested view, while customersDc carries
        // only the attribute and must not be reported.
        write("com/demo/web/customer-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\" class=\"com.demo.web.CustomerEdit\">\n"
                + "    <data>\n"
                + "        <instance id=\"customerDc\" class=\"com.demo.Customer\" view=\"_local\">\n"
                + "            <view extends=\"_local\"/>\n"
                + "        </instance>\n"
                + "        <collection id=\"customersDc\" class=\"com.demo.Customer\" view=\"_local\"/>\n"
                + "    </data>\n"
                + "</window>\n");

        // Reported on the instance's line, with the attribute's value ending the message.
        assertEquals(List.of("com/demo/web/customer-edit.xml:4: UnnecessaryViewAttrInDataContainer: CUBA: Warn msg: _local"),
                problems("com/demo/web/customer-edit.xml", "UnnecessaryViewAttrInDataContainer"));
    }

    @Test
    void reportsAViewPropertyThatNamesNoReference() throws Exception {
        // This Order has a customer reference but no number field.
        write("com/demo/Order.java", "package com.demo;\n\n@javax.persistence.Entity(name = \"demo_Order\")\n"
                + "public class Order implements com.telsaria.cuba.core.entity.Entity {\n    private Customer customer;\n}\n");
        // Both properties carry a view; customer is a reference, and number names no attribute at
        // all.
        write("com/demo/views.xml", "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">\n"
                + "    <view class=\"com.demo.Order\" name=\"order-view\">\n"
                + "        <property name=\"customer\" view=\"_local\"/>\n"
                + "        <property name=\"number\" view=\"_local\"/>\n"
                + "    </view>\n"
                + "</views>\n");

        // Only number, the fourth line, is expected, as a not-found problem; customer gives none.
        assertEquals(List.of("com/demo/views.xml:4: ViewFileSemantics: CUBA: Entity property not found: number"),
                problems("com/demo/views.xml", "ViewFileSemantics"));
    }

    @Test
    void reportsATableColumnThatTheContainersViewLacks() throws Exception {
        // This Order has number with @Column and customer as a reference without @Column.
        write("com/demo/Order.java", "package com.demo;\n\n@javax.persistence.Entity(name = \"demo_Order\")\n"
                + "public class Order implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @javax.persistence.Column(name = \"NUMBER\")\n    private String number;\n\n    private Customer customer;\n}\n");
        // ordersDc loads Order with _local, and the table shows the number and customer columns.
        write("com/demo/web/order-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\" class=\"com.demo.web.OrderBrowse\">\n"
                + "    <data>\n"
                + "        <collection id=\"ordersDc\" class=\"com.demo.Order\" view=\"_local\"/>\n"
                + "    </data>\n"
                + "    <layout>\n"
                + "        <table dataContainer=\"ordersDc\">\n"
                + "            <columns>\n"
                + "                <column id=\"number\"/>\n"
                + "                <column id=\"customer\"/>\n"
                + "            </columns>\n"
                + "        </table>\n"
                + "    </layout>\n"
                + "</window>\n");

        // Only the customer column on the tenth line is expected, so the number column, held by
        // @Column, passes against _local.
        assertEquals(List.of("com/demo/web/order-browse.xml:10: AttributeNotExistsInView: Attribute not exists in view message"),
                problems("com/demo/web/order-browse.xml", "AttributeNotExistsInView"));
    }
}
