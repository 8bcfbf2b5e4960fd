/*
 * Builds three modules from .iml files, sets cubaVersion in build.gradle, and gives the web module
 * a web.xml whose properties name a permission config. The test loads configs through
 * SpecificPermissionsLoader for the hosted project. It expects exactly one config, in which the
 * declared permission id is found and an undeclared one is not.
 */
package com.telsaria.studio.backend.model.specificpermission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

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
 * The plug-in's project service SpecificPermissionsLoader, created by the host example from
 * plugin.xml, loads the specific permission configs that the web module's cuba.permissionConfig
 * names.
 */
@Tag("ide")
class SpecificPermissionsLoaderTest {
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

    /**
     * Appends the module's entry to the caller's builder and writes its .iml file. content is
     * relative to the project folder. A null source adds no source folder, and "" makes the
     * content root itself the source root.
     */
    private void module(StringBuilder modules, String name, String content, String source) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        String url = "file://$MODULE_DIR$/../../" + content;
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"" + url + "\">\n"
                + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\"false\" />\n")
                + "    </content>\n  </component>\n</module>\n");
    }

    @Test
    void loadsThePermissionConfigsOfTheWebModule() throws Exception {
        StringBuilder modules = new StringBuilder();
        module(modules, "app-core", "modules/core", null);
        module(modules, "app-web", "modules/web", null);
        // app-web_main is rooted at modules/web/src, which is also its source root, so
        // com/demo/... paths resolve from there.
        module(modules, "app-web_main", "modules/web/src", "");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        // The build script only sets cubaVersion to 7.2.5.
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        // The permission file lives in the same source folder, at the classpath path this property
        // names.
        write("modules/web/src/com/demo/web-app.properties", "cuba.permissionConfig = com/demo/web-permissions.xml\n");
        write("modules/web/src/com/demo/web-permissions.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<permission-config xmlns=\"http://schemas.telsaria.com/cuba/permissions.xsd\">\n"
                + "    <specific>\n        <category id=\"demo\">\n"
                + "            <permission id=\"demo.exportCustomers\"/>\n"
                + "        </category>\n    </specific>\n</permission-config>\n");
        PluginHost host = new PluginHost(projectDir, root);

        // getInstance is reached through Companion because the loader's lookup is on its Kotlin
        // companion object.
        List<SpecificPermissionConfig> configs = SpecificPermissionsLoader.Companion.getInstance(host.getProject()).loadConfigs();

        assertEquals(1, configs.size());
        // One permission declared in the demo category must be found, and an id that is not
        // declared must give null.
        assertNotNull(configs.get(0).findPermission("demo.exportCustomers"));
        assertNull(configs.get(0).findPermission("demo.importCustomers"));
    }
}
