/*
 * Builds two modules, core and web. Each has its content root under modules/<name>, a src source
 * folder, and a web.xml whose appPropertiesConfig names <name>-app.properties in that source
 * folder. The project is opened through PluginHost. The test picks the context that
 * ApplicationContextService found with its main file under modules/web/. That context must be in
 * scope for the web module's root and out of scope for the core module's root.
 */
package com.telsaria.studio.backend.metadata.context;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The application contexts of a CUBA project folder (one a module's web.xml), as the plug-in's project
 * service finds them, and the modules whose application properties each context gives.
 */
@Tag("ide")
class ApplicationContextServiceTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates parent folders under the temporary folder and writes the text as UTF-8, replacing
     * any existing file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A module with its root, and its web.xml naming an app.properties file in its sources. */
    private void module(StringBuilder modules, String name, String properties) throws Exception {
        // Appends this module's entry to the caller's builder. modules.xml is written only after
        // every module() call, so that it lists all of them.
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-").append(name).append(".iml\" />\n");
        write(".idea/modules/app-" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../../modules/" + name + "\">\n"
                + "      <sourceFolder url=\"file://$MODULE_DIR$/../../modules/" + name + "/src\" isTestSource=\"false\" />\n"
                + "    </content>\n  </component>\n</module>\n");
        // The classpath value is relative to the module's src folder. For web it is
        // com/demo/web-app.properties, which is the file written below.
        write("modules/" + name + "/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/" + name + "-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/" + name + "/src/com/demo/" + name + "-app.properties", properties);
    }

    @Test
    void anApplicationContextIsInScopeOfTheModuleThatHoldsItsWebXmlOnly() throws Exception {
        StringBuilder modules = new StringBuilder();
        module(modules, "core", "cuba.dataSourceJndiName = jdbc/CoreDS\n");
        module(modules, "web", "cuba.webContextName = demo\n");
        // Written after both module() calls, so the builder holds the core and web entries.
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        Project project = new PluginHost(projectDir, root).getProject();
        ApplicationContextService contexts = ApplicationContextService.getInstance(project);
        CubaModuleManager manager = CubaModuleManager.getInstance(project);

        // The context is chosen by the path of its main file. orElseThrow fails the test if no
        // context lies under modules/web/.
        ApplicationContext web = contexts.getAllContexts().stream()
                .filter(context -> context.getMainFile().getVirtualFile().getPath().contains("/modules/web/"))
                .findFirst().orElseThrow();
        assertTrue(contexts.isContextInScope(manager.getModuleRoot(CubaModule.WEB), web));
        // The core module holds its own web.xml, but not the web module's, so the web context must
        // be out of scope for it.
        assertFalse(contexts.isContextInScope(manager.getModuleRoot(CubaModule.CORE), web));
    }
}
