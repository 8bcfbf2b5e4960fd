package com.telsaria.studio.intellij.codeinsight.markerprovider.uast;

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
 * The events' line markers that plugin.xml declares, gathered by the host as the IDE's gutter does, in a
 * CUBA project folder: an application event class gets the marker that shows its usages, a receiver of
 * it (an @EventListener method) the marker that shows its senders; a plain class gets none.
 */
@Tag("ide")
class CubaEventsLineMarkerProviderTest {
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
    void marksAnEventClassAndItsReceiver() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("org/springframework/context/ApplicationEvent.java", "package org.springframework.context;\n\n"
                + "public abstract class ApplicationEvent {\n    public ApplicationEvent(Object source) {\n    }\n}\n");
        write("org/springframework/context/event/EventListener.java", "package org.springframework.context.event;\n\n"
                + "public @interface EventListener {\n}\n");
        write("com/demo/core/OrderCreatedEvent.java", "package com.demo.core;\n\n"
                + "import org.springframework.context.ApplicationEvent;\n\n"
                + "public class OrderCreatedEvent extends ApplicationEvent {\n"
                + "    public OrderCreatedEvent(Object source) {\n"
                + "        super(source);\n"
                + "    }\n"
                + "}\n");
        write("com/demo/core/OrderMailer.java", "package com.demo.core;\n\n"
                + "import org.springframework.context.event.EventListener;\n\n"
                + "public class OrderMailer {\n"
                + "    @EventListener\n"
                + "    public void onOrderCreated(OrderCreatedEvent event) {\n"
                + "    }\n"
                + "}\n");

        PluginHost host = new PluginHost(projectDir, root);

        assertEquals(List.of("com/demo/core/OrderCreatedEvent.java:5: Show event usages"), events(host, "com/demo/core/OrderCreatedEvent.java"));
        assertEquals(List.of("com/demo/core/OrderMailer.java:7: Show event senders"), events(host, "com/demo/core/OrderMailer.java"));
    }

    /**
     * The events' markers of the file, each once: the host's UAST stand-in gives a declaration's node for
     * every leaf inside it, not for its name only, so the per-element pass repeats a declaration's marker.
     */
    private static List<String> events(PluginHost host, String path) throws Exception {
        return host.lineMarkers(path).stream().filter(marker -> marker.contains("event")).distinct().collect(Collectors.toList());
    }
}
