/*
 * Writes a one-module project with a configuration interface whose getters carry @Property names
 * demo.orderMailer and demo.retries, plus an app.properties holding the unfinished key "demo.ord".
 * Completion runs with the caret just after that key, and the test expects the offered names to be
 * exactly demo.orderMailer.
 */
package com.telsaria.studio.intellij.completion;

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
 * The completion contributor that plugin.xml declares, run by the host as the IDE's basic completion in
 * a CUBA project folder: in the key of an app properties file it offers the names of the configuration
 * interfaces' properties that the typed part matches.
 */
@Tag("ide")
class CubaCompletionContributorTest {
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
    void offersTheMatchingPropertyNames() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        // DemoConfig below extends this interface and annotates its getters with Property, so both
        // must exist as sources in the folder.
        write("com/telsaria/cuba/core/config/Config.java", "package com.telsaria.cuba.core.config;\n\npublic interface Config {\n}\n");
        write("com/telsaria/cuba/core/config/Property.java", "package com.telsaria.cuba.core.config;\n\n"
                + "public @interface Property {\n    String value();\n}\n");
        write("com/demo/DemoConfig.java", "package com.demo;\n\n"
                + "import com.telsaria.cuba.core.config.Config;\n"
                + "import com.telsaria.cuba.core.config.Property;\n\n"
                + "public interface DemoConfig extends Config {\n"
                + "    @Property(\"demo.orderMailer\")\n"
                + "    String getOrderMailer();\n\n"
                + "    @Property(\"demo.retries\")\n"
                + "    int getRetries();\n"
                + "}\n");
        // The key is the first line, followed by a newline, so the caret offset below sits right
        // after "ord".
        write("com/demo/app.properties", "demo.ord\n");

        // The offset is 8, the length of "demo.ord"; the result is the list of offered item
        // strings.
        List<String> items = new PluginHost(projectDir, root).completions("com/demo/app.properties", "demo.ord".length());

        // Exact list equality: demo.retries shares the "demo." start but does not match
        // "demo.ord", so offering it would fail the test.
        assertEquals(List.of("demo.orderMailer"), items);
    }
}
