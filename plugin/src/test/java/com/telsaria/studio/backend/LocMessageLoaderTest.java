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
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's message loader over an imported project's web module, as the message editors load a pack: a pack
 * whose messages.properties has an @include line keeps its own messages, and gives the included pack's other
 * messages as inherited values.
 */
@Tag("ide")
class LocMessageLoaderTest {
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
    void aPackKeepsItsOwnMessagesOverThoseOfThePackItIncludes() throws Exception {
        write("modules/web/src/com/demo/web/base/messages.properties", "caption = Base caption\nclose = Close\n");
        write("modules/web/src/com/demo/web/customer/messages.properties",
                "@include = com.demo.web.base\ncaption = Customer\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        Module web = CubaModuleManager.getInstance(host.getProject()).getModuleMain(CubaModule.WEB);
        assertNotNull(web);

        TreeMap<String, LocMessage> messages = LocMessageLoader.getInstance(host.getProject())
                .loadMessages(web, "com.demo.web.customer");

        assertEquals(Map.of("default", "Customer"), messages.get("caption").getValues());
        assertEquals(Map.of(), messages.get("caption").getAncestorValues());
        assertEquals(Map.of("default", "Close"), messages.get("close").getValues());
        assertEquals(Map.of("default", "Close"), messages.get("close").getAncestorValues());
    }
}
