/*
 * Writes CUBA-shaped sources into a temporary folder, opens a host on it and compares the line
 * markers it reports as "path:line: tooltip" with one-based lines. The first test writes only
 * plain sources, with no module files or build script. The second adds a one-module layout and a
 * build script before the controller. It filters the result to navigation markers, so other
 * markers on the controller do not affect the check.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider;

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
 * The infrastructure classes' and injected fields' line markers that plugin.xml declares, gathered by the
 * host as the IDE's gutter does, in a CUBA project folder: a Spring component's class name gets the bean
 * marker (an icon without tooltip or navigation), a plain class none; a screen controller's injected
 * configuration gets the marker that leads to the configuration's implementations.
 */
@Tag("ide")
class InfrastructureClassesLineMarkersTest {
    /**
     * JUnit injects a new temporary folder for each test, so the two tests never see each other's
     * files.
     */
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Folders are created first because Files.write does not create them; a path written twice
     * keeps the last text.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void marksASpringComponent() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("org/springframework/stereotype/Component.java",
                "package org.springframework.stereotype;\n\npublic @interface Component {\n    String value() default \"\";\n}\n");
        write("com/demo/core/OrderWorker.java", "package com.demo.core;\n\n"
                + "import org.springframework.stereotype.Component;\n\n"
                + "@Component(\"demo_OrderWorker\")\n"
                + "public class OrderWorker {\n"
                + "}\n");
        // Same package and shape as the worker but without the annotation: the case that must get
        // no marker at all.
        write("com/demo/core/OrderHelper.java", "package com.demo.core;\n\npublic class OrderHelper {\n}\n");

        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/core/OrderWorker.java:6: null"), host.lineMarkers("com/demo/core/OrderWorker.java"));
        // The list is not filtered, so the plain class must get no marker from any provider.
        assertEquals(List.of(), host.lineMarkers("com/demo/core/OrderHelper.java"));
    }

    @Test
    void marksAScreenControllersInjectedConfiguration() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // $MODULE_DIR$ resolves to .idea/modules, so ../.. puts the whole project folder into the
        // module.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("javax/inject/Inject.java", "package javax.inject;\n\npublic @interface Inject {\n}\n");
        write("com/telsaria/cuba/core/config/Config.java", "package com.telsaria.cuba.core.config;\n\npublic interface Config {\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java", "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        // The injected field's type, a sub-interface of the configuration interface written just
        // above.
        write("com/demo/DemoConfig.java", "package com.demo;\n\n"
                + "import com.telsaria.cuba.core.config.Config;\n\n"
                + "public interface DemoConfig extends Config {\n}\n");
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "import com.demo.DemoConfig;\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.UiController;\n"
                + "import javax.inject.Inject;\n\n"
                + "@UiController(\"demo_Customer.browse\")\n"
                + "public class CustomerBrowse extends Screen {\n"
                + "    @Inject\n"
                + "    private DemoConfig demoConfig;\n"
                + "}\n");

        List<String> markers = new PluginHost(projectDir, root).lineMarkers("com/demo/web/CustomerBrowse.java");

        assertEquals(List.of("com/demo/web/CustomerBrowse.java:11: Go to 'com.demo.DemoConfig'"),
                markers.stream().filter(marker -> marker.contains("Go to")).collect(Collectors.toList()));
    }
}
