/*
 * Writes a two-module web project in which web.xml points appPropertiesConfig at a properties file
 * whose cuba.windowConfig lists two screens configs, each registering demo_Customer.browse with a
 * different template. The test then asks one host for the line markers of both configs and of the
 * first template, and expects exactly one marker per file: the earlier config's entry and its
 * descriptor are replaced by the later config, and the later entry replaces the earlier. The
 * project is written in @BeforeEach, before each test builds its host.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gutter markers of screens that replace one another through a chain of screens configs (the web
 * module's cuba.windowConfig names two files, each registering a screen under the same id): each
 * config entry is marked as replaced by, or replacing, the other, and so is the replaced screen's descriptor.
 */
@Tag("ide")
class ScreenLineMarkerProviderTest {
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

    /**
     * Appends the module's entry to the modules list being built and writes its .iml with a
     * content root under the project folder. A null source writes no sourceFolder, while "" makes
     * the content root itself a source folder; module(m, "app-web_main", "modules/web/src", "")
     * gives a source url ending in modules/web/src.
     */
    private void module(StringBuilder modules, String name, String content, String source) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        String url = "file://$MODULE_DIR$/../../" + content;
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"" + url + "\">\n"
                + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\"false\" />\n")
                + "    </content>\n  </component>\n</module>\n");
    }

    /**
     * Both configs come from this template, so they register the same screen id and differ only in
     * the template path, which sets up the clash.
     */
    private static String screens(String template) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<screen-config xmlns=\"http://schemas.telsaria.com/cuba/screens.xsd\">\n"
                + "    <screen id=\"demo_Customer.browse\" template=\"" + template + "\"/>\n"
                + "</screen-config>\n";
    }

    @BeforeEach
    void writeProject() throws Exception {
        StringBuilder modules = new StringBuilder();
        // app-web covers modules/web without sources, which holds web/WEB-INF/web.xml;
        // app-web_main marks modules/web/src as the source root that the classpath paths below are
        // written against.
        module(modules, "app-web", "modules/web", null);
        module(modules, "app-web_main", "modules/web/src", "");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        write("modules/web/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        // The order of the two names matters: web-screens.xml is listed second and is the one the
        // expected markers show as replacing base-screens.xml.
        write("modules/web/src/com/demo/web-app.properties",
                "cuba.windowConfig = com/demo/base-screens.xml com/demo/web-screens.xml\n");
        write("modules/web/src/com/demo/base-screens.xml", screens("com/demo/customer-browse.xml"));
        write("modules/web/src/com/demo/web-screens.xml", screens("com/demo/ext-customer-browse.xml"));
        // Both descriptors share this content; only their paths tell them apart.
        String window = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/window.xsd\" caption=\"Customers\">\n"
                + "    <layout/>\n</window>\n";
        write("modules/web/src/com/demo/customer-browse.xml", window);
        write("modules/web/src/com/demo/ext-customer-browse.xml", window);
    }

    @Test
    void marksTheScreenThatTheNextConfigReplaces() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);

        // The whole list is compared, so any extra marker on a config fails the test as well.
        assertEquals(List.of("modules/web/src/com/demo/base-screens.xml:3: Replaced by screen in web-screens.xml"),
                host.lineMarkers("modules/web/src/com/demo/base-screens.xml"));
        assertEquals(List.of("modules/web/src/com/demo/web-screens.xml:3: Replaces screen from base-screens.xml"),
                host.lineMarkers("modules/web/src/com/demo/web-screens.xml"));
        assertEquals(List.of("modules/web/src/com/demo/customer-browse.xml:2: Replaced by screen in web-screens.xml"),
                host.lineMarkers("modules/web/src/com/demo/customer-browse.xml"));
    }
}
