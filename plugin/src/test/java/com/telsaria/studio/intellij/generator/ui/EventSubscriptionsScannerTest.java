/*
 * Writes a one-module project with source copies of the platform's Subscribe, Screen and
 * ClickEvent types and a controller holding two @Subscribe handlers and one plain method. Inside a
 * read action it looks up the controller's class and the project's EventSubscriptionsScanner and
 * turns each active subscription into "method:componentId:target". The sorted list must hold the
 * two handlers only, onInit aimed at the controller and onOkBtnClick at the component okBtn.
 */
package com.telsaria.studio.intellij.generator.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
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
 * The event subscriptions scanner, as plugin.xml declares it for the project, over a screen controller of
 * the folder: each @Subscribe method with an event parameter is an active subscription, to the controller
 * when it names no component and to the named component otherwise.
 */
@Tag("ide")
class EventSubscriptionsScannerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates any missing parent directories, then writes the text as UTF-8 under the project
     * folder.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void findsTheControllersActiveSubscriptions() throws Exception {
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // the platform's screen API (the host has no libraries)
        write("com/telsaria/cuba/gui/screen/Subscribe.java", "package com.telsaria.cuba.gui.screen;\n\n"
                + "public @interface Subscribe {\n    String value() default \"\";\n    String id() default \"\";\n}\n");
        // InitEvent is nested in Screen, so DemoScreen, a subclass, can name it without import or
        // qualifier.
        write("com/telsaria/cuba/gui/screen/Screen.java", "package com.telsaria.cuba.gui.screen;\n\n"
                + "public class Screen {\n"
                + "    public static class InitEvent extends java.util.EventObject {\n"
                + "        public InitEvent(Object source) {\n            super(source);\n        }\n    }\n}\n");
        write("com/telsaria/cuba/gui/components/ClickEvent.java", "package com.telsaria.cuba.gui.components;\n\n"
                + "public class ClickEvent extends java.util.EventObject {\n"
                + "    public ClickEvent(Object source) {\n        super(source);\n    }\n}\n");
        // onInit's @Subscribe names no component, onOkBtnClick's names okBtn, and refresh has no
        // annotation, so it must not show up.
        write("com/demo/DemoScreen.java", "package com.demo;\n\n"
                + "import com.telsaria.cuba.gui.components.ClickEvent;\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.Subscribe;\n\n"
                + "public class DemoScreen extends Screen {\n"
                + "    @Subscribe\n    protected void onInit(InitEvent event) {\n    }\n\n"
                + "    @Subscribe(\"okBtn\")\n    protected void onOkBtnClick(ClickEvent event) {\n    }\n\n"
                + "    protected void refresh() {\n    }\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // PSI lookups need read access; ReadAction.compute runs the lambda under it and returns
        // the lambda's list.
        List<String> subscriptions = ReadAction.compute(() -> {
            PsiClass controller = host.findClass("com.demo.DemoScreen");
            // Each pair holds the method first and its subscription second; a missing component id
            // prints as "null" through string concatenation, and sorting keeps the check
            // independent of the scanner's order.
            return EventSubscriptionsScanner.getInstance(host.getProject()).findActiveSubscriptions(controller).stream()
                    .map(p -> p.first.getName() + ":" + p.second.getComponentId() + ":" + p.second.getTarget())
                    .sorted()
                    .collect(Collectors.toList());
        });

        // Two entries, not three: refresh, lacking @Subscribe, yields none.
        assertEquals(List.of("onInit:null:CONTROLLER", "onOkBtnClick:okBtn:COMPONENT"), subscriptions);
    }
}
