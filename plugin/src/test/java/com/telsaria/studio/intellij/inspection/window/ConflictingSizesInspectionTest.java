/*
 * Checks one inspection over one screen descriptor that is written straight into a temporary
 * folder. The host runs every inspection on the file and the list is compared unfiltered, so the
 * expectation also asserts that no other inspection reports anything there.
 */
package com.telsaria.studio.intellij.inspection.window;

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
 * The declared ConflictingSizes inspection, run by the host over a screen descriptor: the expanded
 * child's size along its container's direction is reported, as unnecessary at 100% and as
 * conflicting otherwise; the other direction and children that are not expanded are left alone.
 */
@Tag("ide")
class ConflictingSizesInspectionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Releases what the test's host registered under the root.
        Disposer.dispose(root);
    }

    @Test
    void reportsTheExpandedChildsSizeAlongTheContainer() throws Exception {
        // The parent folders are created before writing, and the text is encoded as UTF-8.
        Path screen = projectDir.resolve("com/demo/web/customer-edit.xml");
        Files.createDirectories(screen.getParent());
        // layout expands table, so table's 100% height is reported as unnecessary and its width is
        // left alone; hbox expands name, so name's 200px width conflicts, while its height and
        // code's 100% width pass.
        Files.write(screen, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\">\n"
                + "    <layout expand=\"table\">\n"
                + "        <table id=\"table\" height=\"100%\" width=\"50%\"/>\n"
                + "        <hbox expand=\"name\">\n"
                + "            <textField id=\"name\" width=\"200px\" height=\"30px\"/>\n"
                + "            <textField id=\"code\" width=\"100%\"/>\n"
                + "        </hbox>\n"
                + "    </layout>\n"
                + "</window>\n").getBytes(StandardCharsets.UTF_8));

        List<String> problems = new PluginHost(projectDir, root).runInspections("com/demo/web/customer-edit.xml");

        // table is on the fourth line and name on the sixth, and each message names the attribute
        // and says whether it is unnecessary or conflicting.
        assertEquals(List.of(
                "com/demo/web/customer-edit.xml:4: ConflictingSizes: CUBA: Component is expanded by parent. Attribute \"height\" is unnecessary",
                "com/demo/web/customer-edit.xml:6: ConflictingSizes: CUBA: Component is expanded by parent. Attribute \"width\" is conflicting with it"),
                problems);
    }
}
