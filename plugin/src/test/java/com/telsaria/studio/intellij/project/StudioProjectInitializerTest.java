package com.telsaria.studio.intellij.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.StudioProjectInitializer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project component StudioProjectInitializer, created by the host example from
 * plugin.xml: its synchronous model build (the template gallery's call) reads the whole model of a
 * project folder under a read action; a failing read would only be logged, so the log is watched.
 */
@Tag("ide")
class StudioProjectInitializerTest {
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
    void buildsTheProjectModelWithoutFailing() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n}\n");
        Project project = new PluginHost(projectDir, root).getProject();

        // the host's logger writes warnings (with their stack traces) to the error stream
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // the wizard calls it on the event thread
            SwingUtilities.invokeAndWait(() -> StudioProjectInitializer.getInstance(project).calcModelSynchronously());
        } finally {
            System.setErr(err);
        }

        // a failure of the build is logged with its stack trace through the initializer
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("StudioProjectInitializer"), log.toString(StandardCharsets.UTF_8));
        assertEquals("demo_Customer", StudioProject.getInstance(project).getEntity("com.demo.entity.Customer").getName());
    }
}
