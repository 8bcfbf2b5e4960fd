package com.telsaria.studio.intellij.codeinsight.markerprovider;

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
 * The infrastructure classes' line markers that plugin.xml declares, gathered by the host as the IDE's
 * gutter does, in a CUBA project folder: a Spring component's class name gets the bean marker (an icon
 * without tooltip or navigation); a plain class gets none.
 */
@Tag("ide")
class InfrastructureClassesLineMarkersTest {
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
    void marksASpringComponent() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("org/springframework/stereotype/Component.java",
                "package org.springframework.stereotype;\n\npublic @interface Component {\n    String value() default \"\";\n}\n");
        write("com/demo/core/OrderWorker.java", "package com.demo.core;\n\n"
                + "import org.springframework.stereotype.Component;\n\n"
                + "@Component(\"demo_OrderWorker\")\n"
                + "public class OrderWorker {\n"
                + "}\n");
        write("com/demo/core/OrderHelper.java", "package com.demo.core;\n\npublic class OrderHelper {\n}\n");

        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/core/OrderWorker.java:6: null"), host.lineMarkers("com/demo/core/OrderWorker.java"));
        assertEquals(List.of(), host.lineMarkers("com/demo/core/OrderHelper.java"));
    }
}
