package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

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
 * Data model > Generate model on a project opened on the platform: in the mapping panel a pure link
 * table (two key columns that are its two foreign keys) is named after the two tables it links.
 */
class NameColumnGeneratorTest {

    @TempDir
    Path dir;

    @Test
    void linkTableIsNamedAfterTheTablesItLinks() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            studio.await(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")) != null);
            try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9010/sales", "sa", "");
                 Statement s = c.createStatement()) {
                s.execute("create table SYS_DB_CHANGELOG (SCRIPT_NAME varchar(300) not null primary key)");
                s.execute("create table SEC_USER (ID varchar(36) not null primary key)");
                s.execute("create table SALES_ORDER (ID varchar(36) not null primary key, NUM integer)");
                s.execute("create table SALES_PRODUCT (ID varchar(36) not null primary key, NAME varchar(50))");
                s.execute("create table SALES_ORDER_PRODUCT_LINK (ORDER_ID varchar(36) not null, PRODUCT_ID varchar(36) not null,"
                        + " primary key (ORDER_ID, PRODUCT_ID),"
                        + " foreign key (ORDER_ID) references SALES_ORDER(ID), foreign key (PRODUCT_ID) references SALES_PRODUCT(ID))");
            }
            studio.ui(() -> click(studio.find(DataModelNavigatorContent.class, n -> true),
                    "DataModelNavigatorContent.generateModelFromDb"));
            studio.ui(() -> click(studio.page().getPageLayout(), "SelectTablesForMappingPanel.showTables"));
            Grid grid = studio.ui(() -> find(studio.page().getPageLayout(), Grid.class, g -> true));
            studio.await(() -> !grid.getContainerDataSource().getItemIds().isEmpty());
            studio.ui(() -> {
                grid.getContainerDataSource().getItemIds().stream()
                        .filter(e -> ((MappingEntity) e).getClearTable().toUpperCase().startsWith("SALES_"))
                        .forEach(grid::select);
                click(studio.page().getPageLayout(), "GenerateModelFromDbPage.next");
            });
            MappingPanel mapping = studio.ui(() -> find(studio.page().getPageLayout(), MappingPanel.class, p -> true));
            assertNotNull(mapping, "the mapping panel is shown");
            String name = studio.ui(() -> {
                Table table = find(mapping, Table.class, t -> t.getColumnGenerator("name") != null);
                Object link = table.getItemIds().stream()
                        .filter(e -> "SALES_ORDER_PRODUCT_LINK".equalsIgnoreCase(((MappingEntity) e).getClearTable())).findFirst().orElseThrow();
                return String.valueOf(table.getColumnGenerator("name").generateCell(table, link, "name"));
            });
            assertTrue(name.startsWith("Link: ") && name.contains("Order") && name.contains("Product"), name);
        }
    }
}
