/*
 * Checks four screen-code inspections by writing stub platform types and demo classes into a
 * temporary folder, running a PluginHost over one Java file, and asserting the exact list of
 * problem strings. Each test writes only the stubs it needs through the write helper before it
 * creates the host, so the tests share no sources. A result such as path:13 pins the report to one
 * line of the written text, and an empty list marks a case that must pass. Where a test inspects
 * two files, one host runs both.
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
 * The Java inspections of screen code that plugin.xml declares, run by the host over a file of a CUBA
 * project folder: a background task's run method that calls a UI component is reported on the call, a
 * run method that only computes is not; a subscribed handler that returns a value or takes no event is
 * reported on its name, one that takes an event and returns nothing is not; an installed delegate in a class
 * that is no screen controller is reported on its name, one in a screen controller is not; an install point
 * that takes a functional interface of the project's sources is valid.
 */
@Tag("ide")
class ScreenCodeInspectionsTest {
    /**
     * A new temporary folder for each test, so the several tests that write their own
     * CustomerEdit.java and Install.java never see each other's versions.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent of each host, disposed after every test together with whatever is registered under
     * it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Paths are relative to projectDir. Parent directories are created because each path sits in a
     * nested package.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportsAComponentCalledFromABackgroundTask() throws Exception {
        // Component declares setVisible, which gives the demo task a UI call to make.
        write("com/telsaria/cuba/gui/components/Component.java", "package com.telsaria.cuba.gui.components;\n\n"
                + "public interface Component {\n    void setVisible(boolean visible);\n}\n");
        write("com/telsaria/cuba/gui/executors/TaskLifeCycle.java", "package com.telsaria.cuba.gui.executors;\n\n"
                + "public interface TaskLifeCycle<T> {\n}\n");
        // The abstract run method of BackgroundTask takes a TaskLifeCycle, and ImportTask
        // overrides it.
        write("com/telsaria/cuba/gui/executors/BackgroundTask.java", "package com.telsaria.cuba.gui.executors;\n\n"
                + "public abstract class BackgroundTask<T, V> {\n    public abstract V run(TaskLifeCycle<T> taskLifeCycle);\n}\n");
        write("com/demo/web/ImportTask.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.components.Component;\n"
                + "import com.telsaria.cuba.gui.executors.BackgroundTask;\n"
                + "import com.telsaria.cuba.gui.executors.TaskLifeCycle;\n\n"
                + "public class ImportTask extends BackgroundTask<Integer, String> {\n"
                + "    private Component progress;\n\n"
                + "    @Override\n"
                + "    public String run(TaskLifeCycle<Integer> taskLifeCycle) {\n"
                + "        String result = String.valueOf(42);\n"
                + "        progress.setVisible(false);\n"
                + "        return result;\n"
                + "    }\n"
                + "}\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web/ImportTask.java");

        assertEquals(List.of("com/demo/web/ImportTask.java:13: ChangingGuiFromBackgroundTask: CUBA: Changing gui from background task wrong"),
                problems);
    }

    @Test
    void reportsSubscribedHandlersOfAWrongShape() throws Exception {
        write("com/telsaria/cuba/gui/screen/Subscribe.java", "package com.telsaria.cuba.gui.screen;\n\n"
                + "public @interface Subscribe {\n}\n");
        // InitEvent extends java.util.EventObject and is the parameter type of the handlers that
        // take an event. The String taken by onAfterShow is no event.
        write("com/demo/web/InitEvent.java", "package com.demo.web;\n\n"
                + "public class InitEvent extends java.util.EventObject {\n"
                + "    public InitEvent(Object source) {\n        super(source);\n    }\n}\n");
        write("com/demo/web/CustomerEdit.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.screen.Subscribe;\n\n"
                + "public class CustomerEdit {\n"
                + "    @Subscribe\n"
                + "    protected void onInit(InitEvent event) {\n"
                + "    }\n\n"
                + "    @Subscribe\n"
                + "    protected String onBeforeShow(InitEvent event) {\n"
                + "        return null;\n"
                + "    }\n\n"
                + "    @Subscribe\n"
                + "    protected void onAfterShow(String text) {\n"
                + "    }\n"
                + "}\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web/CustomerEdit.java");

        // Each report sits on the line of the handler's name, in line order, with a different
        // message for each kind of error.
        assertEquals(List.of("com/demo/web/CustomerEdit.java:11: InvalidEventHandler: Event handler invalid return type",
                "com/demo/web/CustomerEdit.java:16: InvalidEventHandler: Event handler invalid parameters"), problems);
    }

    @Test
    void reportsAnInstalledDelegateOutsideAScreenController() throws Exception {
        // This Install has subject and required elements; the last test writes its own Install
        // with a target element instead.
        write("com/telsaria/cuba/gui/screen/Install.java", "package com.telsaria.cuba.gui.screen;\n\n"
                + "public @interface Install {\n    String subject() default \"\";\n    boolean required() default false;\n}\n");
        // CustomerEdit extends Screen and CustomerHelper does not; apart from that, the two
        // classes are identical.
        write("com/telsaria/cuba/gui/screen/Screen.java", "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/demo/web/CustomerEdit.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.screen.Install;\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n\n"
                + "public class CustomerEdit extends Screen {\n"
                + "    @Install(subject = \"formatter\")\n"
                + "    protected String format(Object value) {\n"
                + "        return String.valueOf(value);\n"
                + "    }\n"
                + "}\n");
        write("com/demo/web/CustomerHelper.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.screen.Install;\n\n"
                + "public class CustomerHelper {\n"
                + "    @Install(subject = \"formatter\")\n"
                + "    protected String format(Object value) {\n"
                + "        return String.valueOf(value);\n"
                + "    }\n"
                + "}\n");

        // Both files exist before the host starts, and one host inspects each of them in turn.
        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/web/CustomerHelper.java:7: InvalidInstalledDelegate: Installed delegate invalid class"),
                host.runInspections("com/demo/web/CustomerHelper.java"));
        // The same method in the Screen subclass yields an empty list.
        assertEquals(List.of(), host.runInspections("com/demo/web/CustomerEdit.java"));
    }

    @Test
    void acceptsAnInstallPointTakingASourceFunctionalInterface() throws Exception {
        // Target has two constants, and the install point below selects CONTROLLER.
        write("com/telsaria/cuba/gui/screen/Target.java", "package com.telsaria.cuba.gui.screen;\n\n"
                + "public enum Target {\n    COMPONENT, CONTROLLER\n}\n");
        write("com/telsaria/cuba/gui/screen/Install.java", "package com.telsaria.cuba.gui.screen;\n\n"
                + "public @interface Install {\n    String subject() default \"\";\n    Target target() default Target.COMPONENT;\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java", "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        // Formatter has a single abstract method, so it is a functional interface, and it is
        // declared in the project's own sources.
        write("com/demo/web/Formatter.java", "package com.demo.web;\n\n"
                + "public interface Formatter {\n    String format(Object value);\n}\n");
        // Here target is CONTROLLER and subject is formatter. setFormatter(Formatter) is the only
        // method of CustomerEdit that takes a Formatter, and format(Object) has the same shape as
        // Formatter's single method, returning a String.
        write("com/demo/web/CustomerEdit.java", "package com.demo.web;\n\n"
                + "import com.telsaria.cuba.gui.screen.Install;\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.Target;\n\n"
                + "public class CustomerEdit extends Screen {\n"
                + "    public void setFormatter(Formatter formatter) {\n"
                + "    }\n\n"
                + "    @Install(target = Target.CONTROLLER, subject = \"formatter\")\n"
                + "    protected String format(Object value) {\n"
                + "        return String.valueOf(value);\n"
                + "    }\n"
                + "}\n");

        // The empty list shows that the install point is accepted.
        assertEquals(List.of(), new PluginHost(projectDir, root).runInspections("com/demo/web/CustomerEdit.java"));
    }
}
