package com.telsaria.studio.intellij.action.exportmodel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that exports the project model, run by the host on a project folder with core and web modules,
 * imported as README's commands import it (hold /tmp/hsql9010.lock: its core's HSQL server starts): it writes
 * projectModel.json under the project's folder, headed by the project's module prefix, the locales of the core
 * module's app.properties and the REST client of the web module's.
 */
@Tag("ide")
class ExportProjectModelActionTest {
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

    /** The module's web.xml naming an app.properties file in its sources, and that file. */
    private void module(String name, String properties) throws Exception {
        write("modules/" + name + "/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/" + name + "-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/" + name + "/src/com/demo/" + name + "-app.properties", properties);
    }

    @Test
    void writesTheProjectModelUnderTheProjectFolder() throws Exception {
        module("core", "cuba.availableLocales = English|en\n");
        module("web", "cuba.rest.client.id = demo-client\ncuba.rest.client.secret = demo-secret\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        PluginHost host = ImportedProject.open(projectDir, root);

        assertTrue(host.runAction("ExportProjectModelAction", null, -1));

        Path written = projectDir.resolve("projectModel.json");
        assertTrue(Files.exists(written), "no projectModel.json");
        String json = new String(Files.readAllBytes(written), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"modulePrefix\":\"app\""), json);
        assertTrue(json.contains("\"code\":\"en\""), json);
        assertTrue(json.contains("\"restClientId\":\"demo-client\""), json);
    }
}
