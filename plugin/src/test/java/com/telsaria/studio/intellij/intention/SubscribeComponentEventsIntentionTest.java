/*
 * Writes stub sources for the framework types, a screen controller and its XML descriptor into a
 * temporary web module, then imports the folder through ImportedProject and asks
 * SubscribeComponentEventsIntention whether it is available at two caret positions in the
 * descriptor. The intention never gets a real editor. It gets a pair of dynamic proxies in which
 * the only real value is the caret offset. The host opened for the test is registered under the
 * root Disposable, which is disposed after each test. The expected result is that the intention is
 * offered on the action element and not on the layout element.
 */
package com.telsaria.studio.intellij.intention;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared intention that subscribes a screen's controller to a component's events, in a CUBA project folder
 * imported by the host: it is offered on a known component (an action) of a descriptor whose Java controller can take
 * handlers; not on the layout.
 */
@Tag("ide")
class SubscribeComponentEventsIntentionTest {
    /**
     * Every path the test writes or looks up is relative to projectDir plus this prefix, so the
     * files land in the web module's source root.
     */
    private static final String SRC = "modules/web/src/";

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so no project state
     * carries over from one test to the next.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable passed to ImportedProject.open; whatever the host registers under it lives
     * only as long as this one test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Runs after every test, including failed ones, so an opened project is released before
        // the next test imports its own.
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        // Resolving under SRC lets callers pass package-style paths such as
        // "com/demo/web/CustomerBrowse.java".
        Path file = projectDir.resolve(SRC + path);
        // Creates any missing package directories; the call does nothing if they already exist.
        Files.createDirectories(file.getParent());
        // Uses the default open options, so the file is created or replaced in full and written as
        // UTF-8 bytes.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** An editor of the file whose caret stands at the offset. */
    private static Editor editorAt(int offset) {
        // The handler ignores which method is called and always returns the boxed offset, so a
        // caret query such as getOffset answers with the given position; it is only usable for
        // methods whose return type accepts an int.
        CaretModel caret = (CaretModel) Proxy.newProxyInstance(CaretModel.class.getClassLoader(),
                new Class<?>[]{CaretModel.class}, (proxy, method, args) -> offset);
        // Every call on this editor returns the caret proxy, so getCaretModel works, but the
        // editor has no document or other real state behind it.
        return (Editor) Proxy.newProxyInstance(Editor.class.getClassLoader(),
                new Class<?>[]{Editor.class}, (proxy, method, args) -> caret);
    }

    @Test
    void isOfferedOnAKnownComponent() throws Exception {
        // The framework types are plain source stubs inside the imported module, so the project
        // resolves them without any library jars.
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java", "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write("com/telsaria/cuba/gui/screen/UiDescriptor.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiDescriptor {\n    String value();\n}\n");
        write("com/telsaria/bali/events/Subscription.java", "package com.telsaria.bali.events;\n\npublic interface Subscription {\n}\n");
        // Gives the action element a class with an add...Listener method that takes a Consumer of
        // a nested event class and returns a Subscription.
        write("com/telsaria/cuba/gui/components/actions/BaseAction.java", "package com.telsaria.cuba.gui.components.actions;\n\n"
                + "import com.telsaria.bali.events.Subscription;\n"
                + "import java.util.function.Consumer;\n\n"
                + "public class BaseAction {\n"
                + "    public Subscription addActionPerformedListener(Consumer<ActionPerformedEvent> listener) {\n"
                + "        return null;\n    }\n\n"
                + "    public static class ActionPerformedEvent extends java.util.EventObject {\n"
                + "        public ActionPerformedEvent(Object source) {\n            super(source);\n        }\n    }\n"
                + "}\n");
        // The controller links to the descriptor through @UiDescriptor, whose value is the XML
        // file name in the same package.
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.UiController;\n"
                + "import com.telsaria.cuba.gui.screen.UiDescriptor;\n\n"
                + "@UiController(\"demo_Customer.browse\")\n"
                + "@UiDescriptor(\"customer-browse.xml\")\n"
                + "public class CustomerBrowse extends Screen {\n}\n");
        // Kept in a variable because indexOf on this exact text supplies the caret offsets below;
        // the descriptor must be written unchanged for those offsets to match the file.
        String descriptor = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <actions>\n"
                + "        <action id=\"okBtn\" caption=\"OK\"/>\n"
                + "    </actions>\n"
                + "    <layout/>\n"
                + "</window>\n";
        write("com/demo/web/customer-browse.xml", descriptor);
        // Declares the global and web modules before the host opens the folder; open reads this
        // structure.
        ImportedProject.write(projectDir, "global", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        SubscribeComponentEventsIntention intention = new SubscribeComponentEventsIntention();

        // PSI lookups need read access, so the file is fetched inside ReadAction.compute.
        PsiFile file = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile(SRC + "com/demo/web/customer-browse.xml")));

        // indexOf("action id") points into the tag name of the action element with id "okBtn",
        // where the intention must be offered; indexOf("layout/") points into the empty layout
        // tag, where it must not be.
        assertTrue(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editorAt(descriptor.indexOf("action id")), file)));
        assertFalse(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editorAt(descriptor.indexOf("layout/")), file)));
    }
}
