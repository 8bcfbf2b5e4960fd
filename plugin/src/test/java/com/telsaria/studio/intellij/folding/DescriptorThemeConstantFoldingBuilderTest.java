package com.telsaria.studio.intellij.folding;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * The folding of a screen descriptor's "theme://" values: the web module's cuba.themeConfig names the
 * theme's properties file, and the descriptor's value folds into the constant it holds.
 */
@Tag("ide")
class DescriptorThemeConstantFoldingBuilderTest {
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

    /**
     * Adds the module to the modules list and writes its .iml; a null source writes no
     * sourceFolder, and "" makes the content root itself a source folder.
     */
    private void module(StringBuilder modules, String name, String content, String source) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        String url = "file://$MODULE_DIR$/../../" + content;
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"" + url + "\">\n"
                + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\"false\" />\n")
                + "    </content>\n  </component>\n</module>\n");
    }

    @BeforeEach
    void writeProject() throws Exception {
        StringBuilder modules = new StringBuilder();
        module(modules, "app-web", "modules/web", null);
        // Makes modules/web/src the source root that the classpath: and themeConfig paths below
        // are relative to.
        module(modules, "app-web_main", "modules/web/src", "");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        // cuba.themeConfig gives the theme file's path under the source root, not a file-system
        // path.
        write("modules/web/src/com/demo/web-app.properties",
                "cuba.web.theme = halo\ncuba.themeConfig = com/demo/halo-theme.properties\n");
        write("modules/web/src/com/demo/halo-theme.properties", "cuba.web.customer.width = 420px\n");
        write("modules/web/src/com/demo/customer-edit.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\">\n"
                + "    <layout width=\"theme://cuba.web.customer.width\" height=\"100%\"/>\n</window>\n");
    }

    @Test
    void foldsThemeValueIntoTheThemeConstant() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);

        // Each region reads "path:line: " followed by the quoted original text, an arrow and the
        // quoted text shown when folded.
        List<String> regions = host.foldRegions("modules/web/src/com/demo/customer-edit.xml");

        // contains, not equality, so other regions in the file do not fail the test; the list is
        // printed on failure.
        assertTrue(regions.contains("modules/web/src/com/demo/customer-edit.xml:3: "
                + "\"theme://cuba.web.customer.width\" -> \"420px\""), regions.toString());
    }
}
