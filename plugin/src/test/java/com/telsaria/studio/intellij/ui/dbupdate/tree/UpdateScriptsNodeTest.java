/*
 * Builds an UpdateScriptsNode over a minimal Gradle project folder opened by the plugin host,
 * passing maps of new, manual and excluded scripts keyed by file name. The first test checks the
 * caption, and that both the new-scripts count and the table's starting rows follow only the new
 * map. The second test edits the node's ScriptsTableModel and checks that hasNewDropScripts
 * follows the rows currently in the table. Both tests point idea.home.path at a folder inside the
 * temporary project before the host is created.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.model.DbScript;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.dbupdate.ScriptsTableModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database update dialog's update-scripts node, which GenerateDbScriptsAction's DbUpdateDialog
 * shows for a data store: new scripts are counted, and the table starts filtered to them.
 */
@Tag("ide")
class UpdateScriptsNodeTest {
    /**
     * A fresh temporary folder per test keeps the two tests' project files apart.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable for the host, disposed after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void countsTheNewScriptsAndShowsOnlyThem() throws Exception {
        // idea.home.path is a JVM-wide system property; it is set before the host starts and stays
        // set for later tests in the same JVM.
        Path home = Files.createDirectories(projectDir.resolve(".ide-home"));
        System.setProperty("idea.home.path", home.toString());
        // A one-line settings.gradle naming the root project is written before the host opens the
        // folder.
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();

        // LinkedHashMap keeps insertion order, so the scripts reach the node as 10- then 20-.
        Map<String, String> newScripts = new LinkedHashMap<>();
        newScripts.put("10-create-demo_Customer.sql", "create table DEMO_CUSTOMER (ID varchar(36)) ^");
        newScripts.put("20-update-demo_Order.sql", "alter table DEMO_ORDER add column NAME varchar(255) ^");
        // One manual and one excluded script make four scripts in all, yet the count below stays
        // at two.
        Map<String, String> manual = Collections.singletonMap("30-update-demo_Item.sql", "alter table DEMO_ITEM drop column CODE ^");
        Map<String, String> excluded = Collections.singletonMap("40-update-demo_Tag.sql", "drop table DEMO_TAG ^");

        UpdateScriptsNode node = new UpdateScriptsNode(project, newScripts, manual, excluded,
                Collections.emptyList(), Collections.emptyList());

        assertEquals("Updates", node.getCaption());
        // Two new scripts give both a count of 2 and 2 table rows, so the manual and excluded
        // scripts are not in the starting table.
        assertEquals(2, node.getNewScriptsCount());
        assertEquals(2, node.table.getRowCount());
    }

    @Test
    void theDropWarningFollowsTheScriptsAddedAndRemovedInTheTable() throws Exception {
        Path home = Files.createDirectories(projectDir.resolve(".ide-home"));
        System.setProperty("idea.home.path", home.toString());
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();

        // The only new script's name ends in _DropScript, and the first assertion expects it to
        // count as a new drop script.
        Map<String, String> newScripts = Collections.singletonMap("10-update-demo_Tag_DropScript.sql", "drop table DEMO_TAG ^");
        UpdateScriptsNode node = new UpdateScriptsNode(project, newScripts, Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyList(), Collections.emptyList());
        // The cast gives access to the row edits that a user makes in the table.
        ScriptsTableModel model = (ScriptsTableModel) node.table.getModel();
        assertTrue(node.hasNewDropScripts());

        // Removing row 0 empties the table, so no drop script is left and the flag turns false.
        model.removeRows(new int[]{0});
        assertFalse(node.hasNewDropScripts());

        // The added script has empty text, yet the flag turns true again, so it follows the row's
        // name and not its SQL.
        model.addRow(new DbScript("20-update-demo_Item_DropScript.sql", ""));
        assertTrue(node.hasNewDropScripts());
    }
}
