package com.telsaria.studio.ui.dbfirst;

import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.license.InvalidLicenseWindow;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 32 past the table list, on a project opened on the platform (PlatformArtifacts, whose global
 * module holds the base entities a mapped table gets as parent): Data model > Generate model, Show
 * tables, a table selected, Next maps it onto an entity in the mapping panel; Next there would add
 * the entity, which the licence refuses (no subscription: InvalidLicenseWindow).
 */
class GenerateModelMappingTest {

    @TempDir
    Path dir;

    @Test
    void selectedTableIsMappedAndTheNewEntityIsRefused() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            studio.await(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")) != null);
            try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9010/sales", "sa", "");
                 Statement s = c.createStatement()) {
                // the platform's tables, as "Create database" leaves them: the page opens only when they exist
                s.execute("create table SYS_DB_CHANGELOG (SCRIPT_NAME varchar(300) not null primary key)");
                s.execute("create table SEC_USER (ID varchar(36) not null primary key)");
                s.execute("create table SALES_ORDER (ID varchar(36) not null primary key, NUM integer)");
            }
            studio.ui(() -> click(studio.find(DataModelNavigatorContent.class, n -> true),
                    "DataModelNavigatorContent.generateModelFromDb"));
            studio.ui(() -> click(studio.page().getPageLayout(), "SelectTablesForMappingPanel.showTables"));
            Grid grid = studio.ui(() -> find(studio.page().getPageLayout(), Grid.class, g -> true));
            studio.await(() -> !grid.getContainerDataSource().getItemIds().isEmpty());
            studio.ui(() -> {
                Object order = grid.getContainerDataSource().getItemIds().stream()
                        .filter(e -> "SALES_ORDER".equalsIgnoreCase(((MappingEntity) e).getClearTable())).findFirst().orElseThrow();
                grid.select(order);
                click(studio.page().getPageLayout(), "GenerateModelFromDbPage.next");
            });
            MappingPanel mapping = studio.ui(() -> find(studio.page().getPageLayout(), MappingPanel.class, p -> true));
            assertNotNull(mapping, "the mapping panel is shown");
            MappingEntity mapped = studio.ui(() -> mapping.getSuccessfulMappedEntities().get(0));
            assertEquals("BaseStringIdEntity", mapped.getParent().getClassName(), "a string key maps onto the platform's base entity");

            studio.ui(() -> click(studio.page().getPageLayout(), "GenerateModelFromDbPage.next"));
            studio.await(() -> studio.find(InvalidLicenseWindow.class, w -> true) != null);
            assertNotNull(studio.ui(() -> find(studio.page().getPageLayout(), MappingPanel.class, p -> true)), "the page stays on the mapping");
        }
    }
}
