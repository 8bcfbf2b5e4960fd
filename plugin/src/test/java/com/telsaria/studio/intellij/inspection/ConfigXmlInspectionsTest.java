package com.telsaria.studio.intellij.inspection;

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
 * The XML inspections that came in with the IDE extensions, declared in plugin.xml and run by the host
 * over the files of a project folder: in an fts-config file an entity tag whose class does not exist, and
 * one whose class is no entity; in a screen descriptor a dataContainer attribute that names no container.
 */
@Tag("ide")
class ConfigXmlInspectionsTest {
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
    void reportsFtsEntityTagsWhoseClassIsNoEntity() throws Exception {
        write("com/demo/Plain.java", "package com.demo;\n\npublic class Plain {\n}\n");
        write("com/demo/fts.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<fts-config>\n"
                + "    <entities>\n"
                + "        <entity class=\"com.demo.Missing\"/>\n"
                + "        <entity class=\"com.demo.Plain\"/>\n"
                + "    </entities>\n"
                + "</fts-config>\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/fts.xml");

        assertEquals(List.of("com/demo/fts.xml:4: FtsEntityClass: CUBA: Entity class not found",
                "com/demo/fts.xml:5: FtsEntityClass: CUBA: Entity class not entity: Plain"), problems);
    }

    @Test
    void reportsADataContainerThatTheDescriptorLacks() throws Exception {
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\" class=\"com.demo.web.CustomerBrowse\">\n"
                + "    <layout>\n"
                + "        <table dataContainer=\"customersDc\"/>\n"
                + "    </layout>\n"
                + "</window>\n");

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web/customer-browse.xml");

        assertEquals(List.of("com/demo/web/customer-browse.xml:4: DataContainerSemantics: CUBA: Unable to find dc: customersDc"), problems);
    }
}
