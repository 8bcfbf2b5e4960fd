package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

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
 * The declared line marker of screens that replace one another, gathered by the host over the web
 * module's screens config (the one its app.properties names): of two entries with one screen id, the
 * first is marked as replaced by the second and the second as replacing the first.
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

    private static String window(String caption) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"" + caption + "\">\n"
                + "    <layout/>\n</window>\n";
    }

    @Test
    void marksTheReplacedAndTheReplacingScreenEntries() throws Exception {
        // the web module, and its web.xml naming its app.properties, which names its screens config
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-web.iml\" />\n"
                + "    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/app-web.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../../modules/web\">\n"
                + "      <sourceFolder url=\"file://$MODULE_DIR$/../../modules/web/src\" isTestSource=\"false\" />\n"
                + "    </content>\n  </component>\n</module>\n");
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/web/src/com/demo/web-app.properties", "cuba.windowConfig = com/demo/web-screens.xml\n");
        write("modules/web/src/com/demo/customer-browse.xml", window("Customers"));
        write("modules/web/src/com/demo/ext-customer-browse.xml", window("Customers (extended)"));
        write("modules/web/src/com/demo/web-screens.xml",
                "<screen-config xmlns=\"http://www.telsaria.com/schema/cuba/gui/screen-config.xsd\">\n"
                + "    <screen id=\"demo_Customer.browse\" template=\"com/demo/customer-browse.xml\"/>\n"
                + "    <screen id=\"demo_Customer.browse\" template=\"com/demo/ext-customer-browse.xml\"/>\n"
                + "</screen-config>\n");

        List<String> markers = new PluginHost(projectDir, root).lineMarkers("modules/web/src/com/demo/web-screens.xml")
                .stream().filter(marker -> marker.contains(" screen ")).collect(Collectors.toList());

        assertEquals(List.of("modules/web/src/com/demo/web-screens.xml:2: Replaced by screen in web-screens.xml",
                "modules/web/src/com/demo/web-screens.xml:3: Replaces screen from web-screens.xml"), markers);
    }
}
