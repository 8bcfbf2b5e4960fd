/*
 * Drives a studio session end to end: it opens a platform project, waits for the project's HSQL
 * status label, creates three tables over JDBC, then runs Generate model and Show tables and reads
 * the table column of the grid row for SALES_ORDER. Every component access goes through studio.ui.
 * The grid is polled until it holds items before any row is read.
 */
package com.telsaria.studio.ui.selecttables;

import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.dbfirst.selecttables.SelectTablesForMappingPanel;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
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
 * Data model > Generate model, Show tables: the tables grid's table column shows each table's name.
 */
class ClearTableGeneratorTest {

    @TempDir
    Path dir;

    @Test
    void tablesGridShowsTheTableNames() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            // The label is matched by the prefix of its caption key, so any status text after the
            // key still matches. Waiting here keeps the JDBC connection below from being tried
            // before the status label exists.
            studio.await(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")) != null);
            try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9010/sales", "sa", "");
                 Statement s = c.createStatement()) {
                // SYS_DB_CHANGELOG and SEC_USER sit beside SALES_ORDER so the grid lists more than
                // one table, but only SALES_ORDER's row is checked.
                s.execute("create table SYS_DB_CHANGELOG (SCRIPT_NAME varchar(300) not null primary key)");
                s.execute("create table SEC_USER (ID varchar(36) not null primary key)");
                s.execute("create table SALES_ORDER (ID varchar(36) not null primary key, NUM integer)");
            }
            studio.ui(() -> click(studio.find(DataModelNavigatorContent.class, n -> true),
                    "DataModelNavigatorContent.generateModelFromDb"));
            studio.ui(() -> click(studio.page().getPageLayout(), "SelectTablesForMappingPanel.showTables"));
            Grid grid = studio.ui(() -> find(studio.page().getPageLayout(), Grid.class, g -> true));
            // Reading the items before this could find an empty container, and the orElseThrow in
            // the lookup below would then throw.
            studio.await(() -> !grid.getContainerDataSource().getItemIds().isEmpty());
            Object shown = studio.ui(() -> {
                // Item ids are MappingEntity objects, and getClearTable is compared ignoring case,
                // so sales_order and SALES_ORDER both match.
                Object order = grid.getContainerDataSource().getItemIds().stream()
                        .filter(e -> "SALES_ORDER".equalsIgnoreCase(((MappingEntity) e).getClearTable())).findFirst().orElseThrow();
                return grid.getContainerDataSource().getItem(order)
                        .getItemProperty(SelectTablesForMappingPanel.TABLE_PROPERTY_ID).getValue();
            });
            // The shown value is uppercased too, so the assertion checks the name and not its
            // case.
            assertEquals("SALES_ORDER", String.valueOf(shown).toUpperCase());
        }
    }
}
