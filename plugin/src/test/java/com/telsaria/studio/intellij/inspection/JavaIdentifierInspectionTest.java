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
 * The declared JavaIdentifier inspection, run by the host over a screen descriptor of a CUBA project
 * folder: a component id that is no Java identifier is reported; a table column's id is not checked.
 */
@Tag("ide")
class JavaIdentifierInspectionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void reportsAComponentIdThatIsNoJavaIdentifier() throws Exception {
        // the platform's Entity class makes the folder a CUBA project
        Path entity = projectDir.resolve("com/telsaria/cuba/core/entity/Entity.java");
        Files.createDirectories(entity.getParent());
        Files.write(entity, "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n".getBytes(StandardCharsets.UTF_8));
        Path screen = projectDir.resolve("com/demo/web/customer-browse.xml");
        Files.createDirectories(screen.getParent());
        Files.write(screen, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\" class=\"com.demo.web.CustomerBrowse\">\n"
                + "    <layout>\n"
                + "        <table id=\"customersTable\">\n"
                + "            <columns>\n"
                + "                <column id=\"address.city\"/>\n"
                + "            </columns>\n"
                + "        </table>\n"
                + "        <button id=\"refresh-button\"/>\n"
                + "    </layout>\n"
                + "</window>\n").getBytes(StandardCharsets.UTF_8));

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web/customer-browse.xml");

        assertEquals(List.of("com/demo/web/customer-browse.xml:9: JavaIdentifier: CUBA: Java identifier wrong: refresh-button"), problems);
    }
}
