package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.app.InputDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPage;
import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The scripts table of the page that the Data model navigator's "Generate DB scripts" button opens
 * (a project on the platform with an update script, its HSQL database without the platform's tables,
 * so the page lists init scripts): a new update script made with "New update script" and then selected goes again with "Remove selected".
 */
class DbScriptsPanelButtonsTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        studio = PlatformArtifacts.openPlatformProject(dir, s -> s.write(DbUpdateScriptsTest.UPDATE, "alter table SEC_USER add GRADE integer^\n"));
        studio.await(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")) != null);
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void removeSelectedDropsTheScript() throws Exception {
        studio.ui(() -> studio.button("DataModelNavigatorContent.generateUpdatesButton").click());
        assertTrue(studio.page() instanceof DbUpdateScriptsPage);
        studio.await(() -> find(studio.page().getPageLayout(), DbUpdateScriptsPanel.class,
                p -> find(p, Table.class, t -> !t.getItemIds().isEmpty()) != null) != null);
        studio.ui(() -> {
            DbUpdateScriptsPanel panel = find(studio.page().getPageLayout(), DbUpdateScriptsPanel.class,
                    p -> find(p, Table.class, t -> !t.getItemIds().isEmpty()) != null);
            Table table = find(panel, Table.class, t -> !t.getItemIds().isEmpty());
            // a new update script, under the name the dialog proposes
            click(panel, "DbScriptsManager.newUpdateScript");
            click(studio.find(InputDialog.class, d -> true), "ok");
            String name = panel.getScripts().keySet().stream().filter(n -> n.endsWith("-99-updateTableName.sql")).findFirst()
                    .orElseThrow(() -> new AssertionError("no new script: " + panel.getScripts().keySet()));
            Object row = table.getItemIds().stream().filter(i -> name.equals(table.getItem(i).getItemProperty("name").getValue()))
                    .findFirst().orElseThrow(() -> new AssertionError(name + " is not listed"));
            table.setValue(table.isMultiSelect() ? Set.of(row) : row);
            click(panel, "DbScriptsManager.removeSelected");
            assertFalse(panel.getScripts().containsKey(name), "removed from the scripts to write");
            assertTrue(table.getItemIds().stream().noneMatch(i -> name.equals(table.getItem(i).getItemProperty("name").getValue())),
                    name + " is no longer listed");
        });
    }
}
