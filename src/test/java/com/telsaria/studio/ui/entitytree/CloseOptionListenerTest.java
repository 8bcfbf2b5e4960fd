package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.ReopenProjectScreen;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.dbfirst.GenerateModelFromDbPage;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.vaadin.ui.Label;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static org.junit.jupiter.api.Assertions.*;

/**
 * "Generate model" of the Data model navigator when import scripts of an earlier generation are
 * left: the studio asks what to do, and "Generate model again" removes them and opens the page.
 */
class CloseOptionListenerTest {

    @TempDir
    Path dir;

    @Test
    void generateAgainRemovesTheLeftImportScriptsAndOpensThePage() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            // the scripts are left before the project opens, so the watch engine watches their folder from the start
            Path importDir = studio.projectDir.resolve("modules/core/db/import/sales");
            Files.createDirectories(importDir);
            Files.writeString(importDir.resolve("10.create-db.sql"), "create table SALES_ORDER (ID varchar(36))^\n");
            studio.importProject();
            studio.await(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")) != null);
            assertEquals(importDir, studio.ui(() -> studio.app.getBean(DdlLoader.class).getDbImportScriptsPath(null)));

            studio.ui(() -> click(studio.find(DataModelNavigatorContent.class, n -> true),
                    "DataModelNavigatorContent.generateModelFromDb"));
            OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
            assertNotNull(dialog, "the left import scripts are asked about: " + studio.ui(() -> studio.notifications()));
            assertNull(studio.page());

            // The page is read under the same UI lock as the click: removing the scripts' folder can make the
            // watch engine reopen the project (when it sees the deletion and the folder gone together), which waits for that lock.
            Object page = studio.ui(() -> {
                click(dialog, "Generate model again");
                return studio.page();
            });
            assertTrue(page instanceof GenerateModelFromDbPage, "page: " + page);
            assertFalse(Files.exists(importDir), "the import scripts are removed");
            // the watch engine meets the folder's loss at once, and at times reopens the project: the test gives it
            // that moment (its reopen screen, or two seconds) before the project closes, so that the engine's own
            // dispose and reopen do not run while the test closes the project
            for (int i = 0; i < 20 && studio.ui(() -> studio.find(ReopenProjectScreen.class, s -> true)) == null; i++) {
                Thread.sleep(100);
            }
        }
    }
}
