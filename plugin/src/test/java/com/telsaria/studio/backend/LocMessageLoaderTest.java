/*
 * Writes message packs and IDE module files into a temporary folder, opens the folder through
 * ImportedProject, and drives the LocMessageLoader of the main web module found through
 * CubaModuleManager. One test reads a pack with loadMessages and compares each message's own
 * values with its inherited ones. The other saves a message with saveMessage and then lists every
 * file under modules/web.
 */
package com.telsaria.studio.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's message loader over an imported project's web module, as the message editors load a pack: a pack
 * whose messages.properties has an @include line keeps its own messages, and gives the included pack's other
 * messages as inherited values; a message saved to a pack not yet there goes to the module's sources.
 */
@Tag("ide")
class LocMessageLoaderTest {
    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so no pack or module
     * file carries over from one test to the next.
     */
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes text as UTF-8 at a path relative to the project folder, creating parent folders
     * first; an existing file is overwritten.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aPackKeepsItsOwnMessagesOverThoseOfThePackItIncludes() throws Exception {
        // The base pack defines caption and close; the customer pack includes base and overrides
        // only caption.
        write("modules/web/src/com/demo/web/base/messages.properties", "caption = Base caption\nclose = Close\n");
        write("modules/web/src/com/demo/web/customer/messages.properties",
                "@include = com.demo.web.base\ncaption = Customer\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        Module web = CubaModuleManager.getInstance(host.getProject()).getModuleMain(CubaModule.WEB);
        assertNotNull(web);

        // The result is a TreeMap keyed by message key. Each LocMessage keeps its own values apart
        // from its ancestor values, and both use the key default for messages.properties.
        TreeMap<String, LocMessage> messages = LocMessageLoader.getInstance(host.getProject())
                .loadMessages(web, "com.demo.web.customer");

        // For caption, Customer is the pack's own value, and Base caption is not reported as an
        // ancestor value because the pack overrides it. For close, the pack has no entry, so Close
        // from base is both its value and its ancestor value.
        assertEquals(Map.of("default", "Customer"), messages.get("caption").getValues());
        assertEquals(Map.of(), messages.get("caption").getAncestorValues());
        assertEquals(Map.of("default", "Close"), messages.get("close").getValues());
        assertEquals(Map.of("default", "Close"), messages.get("close").getAncestorValues());
    }

    @Test
    void aMessageSavedToANewPackGoesToTheSourcesOfAModuleThatHoldsThemItself() throws Exception {
        // the modules as an import without a module of each main source set leaves them: the sources in modules/NAME/src
        String module = "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../../modules/%1$s\">\n"
                + "      <sourceFolder url=\"file://$MODULE_DIR$/../../modules/%1$s/src\" isTestSource=\"false\" />\n"
                + "    </content>\n  </component>\n</module>\n";
        // %1$s takes the module name in both places, so global gives the content root
        // modules/global and the source folder modules/global/src.
        write(".idea/modules/app-global.iml", String.format(module, "global"));
        write(".idea/modules/app-web.iml", String.format(module, "web"));
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-global.iml\" />\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-web.iml\" />\n"
                + "    </modules>\n  </component>\n</project>\n");
        ImportedProject.write(projectDir, "global", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        Module web = CubaModuleManager.getInstance(host.getProject()).getModuleMain(CubaModule.WEB);

        // invokeAndWait runs the save on the Swing event thread and blocks until it finishes, so
        // the walk below sees its result.
        SwingUtilities.invokeAndWait(() -> LocMessageLoader.getInstance(host.getProject())
                .saveMessage(web, "com.demo.web.customer", LocMessage.createDefaultMsg("caption", "Customer")));

        // Files.walk keeps directories open until the stream is closed, hence the
        // try-with-resources. The expected list holds one path, so any other file under
        // modules/web fails the test.
        try (Stream<Path> files = Files.walk(projectDir.resolve("modules/web"))) {
            assertEquals(List.of(Path.of("modules/web/src/com/demo/web/customer/messages.properties")),
                    files.filter(Files::isRegularFile).map(projectDir::relativize).collect(Collectors.toList()),
                    "the files of the web module after the save");
        }
    }
}
