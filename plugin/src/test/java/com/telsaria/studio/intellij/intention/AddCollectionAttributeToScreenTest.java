/*
 * Drives the add-attribute intention end to end under a real display. addCustomersToTheEditor
 * writes a project with entities under modules/global and the Order editor under modules/web, and
 * opens it through ImportedProject. It asserts that the intention is available at the customers
 * field, then invokes it off the test thread while the test waits for the dialog. It presses
 * Select all and OK on the event thread, waits for the call to end and returns the descriptor text
 * that the tests assert on.
 */
package com.telsaria.studio.intellij.intention;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared intention that adds an entity's attribute to its screens, on a many-to-many attribute, in a project
 * folder imported by the host whose editor of the entity is a screen of the new kind (UiController, data
 * containers), under a display: its dialog offers the editor's layout, and OK adds the attribute's table
 * (modules/backend/templates/sd/cuba_7_collectionAttributeTable.xml) bound to a new nested collection container.
 */
@Tag("ide")
@Tag("display")
class AddCollectionAttributeToScreenTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Releases the opened host and what it registered under the root.
        Disposer.dispose(root);
    }

    /**
     * Paths are relative to the project folder; parents are created first and the text is written
     * as UTF-8.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** An editor of the file whose caret stands at the offset. */
    private static Editor editorAt(int offset) {
        // Every call on the caret proxy returns the boxed offset, so a call such as getOffset gets
        // the offset, while a method with any other return type would fail with a
        // ClassCastException.
        CaretModel caret = (CaretModel) Proxy.newProxyInstance(CaretModel.class.getClassLoader(),
                new Class<?>[]{CaretModel.class}, (proxy, method, args) -> offset);
        // Every call on the editor proxy returns the caret proxy, so
        // editor.getCaretModel().getOffset() yields the given offset.
        return (Editor) Proxy.newProxyInstance(Editor.class.getClassLoader(),
                new Class<?>[]{Editor.class}, (proxy, method, args) -> caret);
    }

    @Test
    void addsTheTableOfAManyToManyAttributeToTheEditor() throws Exception {
        // With no other containers, orderDc is the only one in data.
        String descriptor = addCustomersToTheEditor("");
        // Expects the nested collection bound to the customers property, written with a space
        // before "/>".
        assertTrue(descriptor.contains("<collection id=\"customersDc\" property=\"customers\" />"), descriptor);
        // The table must be bound to customersDc, show Customer's name column and carry the add
        // action.
        assertTrue(descriptor.contains("<table id=\"customersTable\"\n       dataContainer=\"customersDc\"")
                && descriptor.contains("<column id=\"name\"/>") && descriptor.contains("<action id=\"add\" type=\"add\"/>"), descriptor);
    }

    /** The nested collection goes into the editor's container by its id, not into another container before it. */
    @Test
    void nestsTheCollectionInTheEditorsContainerBesideAnother() throws Exception {
        // customerDc stands before orderDc, so the check below tells nesting by id apart from
        // nesting into the first container.
        String descriptor = addCustomersToTheEditor(
                "        <instance id=\"customerDc\" class=\"com.demo.entity.Customer\" view=\"_local\"/>\n");
        // orderDc is written self-closing, so a match needs its start tag opened, with the
        // collection as its first child after optional whitespace.
        assertTrue(Pattern.compile("<instance id=\"orderDc\"[^>]*>\\s*<collection id=\"customersDc\" property=\"customers\" />")
                .matcher(descriptor).find(), descriptor);
    }

    /** Writes the project with the order's editor (the data section holds otherContainers before orderDc), runs the
     * intention on Order.customers, selects all and returns the editor's descriptor. */
    private String addCustomersToTheEditor(String otherContainers) throws Exception {
        // Where there is no display the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        ImportedProject.write(projectDir, "global", "web");
        // the platform's classes and the JPA annotations that the classes use (the platform library holds only its descriptor)
        String global = "modules/global/src/";
        write(global + "com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // Each annotation gets a name element, which covers @Entity(name), @Column(name) and
        // @JoinTable(name); ManyToMany is used with no arguments.
        for (String annotation : new String[]{"Entity", "Column", "ManyToMany", "JoinTable"}) {
            write(global + "javax/persistence/" + annotation + ".java", "package javax.persistence;\n\npublic @interface "
                    + annotation + " {\n    String name() default \"\";\n}\n");
        }
        // Customer's name column is what the new table is expected to show.
        write(global + "com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @javax.persistence.Column(name = \"NAME\")\n    protected String name;\n}\n");
        // The source is kept in a variable because the caret offset is taken from this exact text.
        String order = "package com.demo.entity;\n\nimport java.util.List;\nimport javax.persistence.*;\n\n"
                + "@Entity(name = \"demo_Order\")\n"
                + "public class Order implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    @Column(name = \"NUMBER_\")\n    protected String number;\n\n"
                + "    @JoinTable(name = \"DEMO_ORDER_CUSTOMER_LINK\")\n    @ManyToMany\n    protected List<Customer> customers;\n}\n";
        write(global + "com/demo/entity/Order.java", order);
        // The persistence unit lists both entity classes.
        write(global + "com/demo/persistence.xml", "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\">\n"
                + "    <persistence-unit name=\"demo\">\n        <class>com.demo.entity.Customer</class>\n"
                + "        <class>com.demo.entity.Order</class>\n    </persistence-unit>\n</persistence>\n");
        // the order's editor: a controller of the new kind and its descriptor
        String web = "modules/web/src/";
        // One loop writes both base classes.
        for (String type : new String[]{"Screen", "StandardEditor<T> extends Screen"}) {
            // The name is the declared type cut at the first "<" or space, so "StandardEditor<T>
            // extends Screen" gives StandardEditor.java holding "public abstract class
            // StandardEditor<T> extends Screen".
            String name = type.split("[< ]")[0];
            write(web + "com/telsaria/cuba/gui/screen/" + name + ".java", "package com.telsaria.cuba.gui.screen;\n\n"
                    + "public abstract class " + type + " {\n}\n");
        }
        write(web + "com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write(web + "com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        // With UiController and UiDescriptor on it and StandardEditor<Order> as its superclass,
        // this is the Order editor, and it names order-edit.xml beside it.
        write(web + "com/demo/web/order/OrderEdit.java", "package com.demo.web.order;\n\n"
                + "import com.demo.entity.Order;\nimport com.telsaria.cuba.gui.screen.*;\n\n"
                + "@UiController(\"demo_Order.edit\")\n@UiDescriptor(\"order-edit.xml\")\n"
                + "public class OrderEdit extends StandardEditor<Order> {\n}\n");
        // otherContainers is spliced in before orderDc, and the form binds orderDc and shows
        // number.
        write(web + "com/demo/web/order/order-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Order\">\n"
                + "    <data>\n" + otherContainers + "        <instance id=\"orderDc\" class=\"com.demo.entity.Order\" view=\"_local\"/>\n    </data>\n"
                + "    <layout>\n        <form id=\"form\" dataContainer=\"orderDc\">\n"
                + "            <column width=\"250px\">\n                <textField id=\"numberField\" property=\"number\"/>\n"
                + "            </column>\n        </form>\n    </layout>\n</window>\n");
        PluginHost host = ImportedProject.open(projectDir, root);

        AddEntityAttributeToScreenIntention intention = new AddEntityAttributeToScreenIntention();
        // PSI is read inside a read action, with the file looked up from the host's file for
        // Order.java.
        PsiFile file = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile(global + "com/demo/entity/Order.java")));
        // Because the file's content equals order, this offset puts the caret on the customers
        // field name.
        Editor editor = editorAt(order.indexOf("customers;"));
        // Availability is checked first, with the same project, editor and file that invoke gets.
        assertTrue(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editor, file)));

        // The windows open before the call are passed to shownDialog so that it can tell the new
        // dialog apart.
        List<Window> before = List.of(Window.getWindows());
        // invoke runs on a pool thread so the test thread stays free to find and press the dialog
        // while the call is pending.
        CompletableFuture<Void> invoked = CompletableFuture.runAsync(() -> intention.invoke(host.getProject(), editor, file));
        JDialog dialog = shownDialog(before);
        // If no dialog appears, the message shows how the call ended: join waits for it and yields
        // its exception text, or "null" when it finished normally.
        assertNotNull(dialog, () -> "no dialog shown: " + invoked.handle((r, t) -> String.valueOf(t)).join());
        // Swing components are pressed on the event thread, and invokeAndWait returns only after
        // both clicks; Select all comes first so OK confirms the full selection.
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getRootPane(), AbstractButton.class, "Select all").doClick();
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        // Waits at most 30 seconds, and an exception thrown inside invoke surfaces here as an
        // ExecutionException.
        invoked.get(30, TimeUnit.SECONDS);

        // The descriptor is read back through PSI in a read action, so the text includes what the
        // intention wrote.
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile(web + "com/demo/web/order/order-edit.xml")).getText());
    }
}
