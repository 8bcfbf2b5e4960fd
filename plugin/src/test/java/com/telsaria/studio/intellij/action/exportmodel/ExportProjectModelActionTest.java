package com.telsaria.studio.intellij.action.exportmodel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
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
 * The declared action that exports the project model, run by the host on a project folder with core and web
 * modules: it writes projectModel.json under the project's folder, headed by the project's module prefix, the
 * locales of the core module's app.properties and the REST client of the web module's.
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

    /** A module with its root, and its web.xml naming an app.properties file in its sources. */
    private void module(StringBuilder modules, String name, String properties) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-").append(name).append(".iml\" />\n");
        write(".idea/modules/app-" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../../modules/" + name + "\">\n"
                + "      <sourceFolder url=\"file://$MODULE_DIR$/../../modules/" + name + "/src\" isTestSource=\"false\" />\n"
                + "    </content>\n  </component>\n</module>\n");
        write("modules/" + name + "/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/" + name + "-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/" + name + "/src/com/demo/" + name + "-app.properties", properties);
    }

    @Test
    void writesTheProjectModelUnderTheProjectFolder() throws Exception {
        StringBuilder modules = new StringBuilder();
        module(modules, "core", "cuba.availableLocales = English|en\n");
        module(modules, "web", "cuba.rest.client.id = demo-client\ncuba.rest.client.secret = demo-secret\n");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        write("settings.gradle", "rootProject.name = 'demo'\n");
        PluginHost host = new PluginHost(projectDir, root);
        // what the Gradle import of the project leaves in StudioProject: its group, prefix and platform
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setArtifactGroup("com.demo");
        studioProject.setModulePrefix("app");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.2.5", "7.2.5", List.of(), List.of(), null));

        assertTrue(host.runAction("ExportProjectModelAction", null, -1));

        Path written = projectDir.resolve("projectModel.json");
        assertTrue(Files.exists(written), "no projectModel.json");
        String json = new String(Files.readAllBytes(written), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"modulePrefix\":\"app\""), json);
        assertTrue(json.contains("\"code\":\"en\""), json);
        assertTrue(json.contains("\"restClientId\":\"demo-client\""), json);
    }
}
