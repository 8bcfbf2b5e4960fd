package com.telsaria.studio.ui.dbfirst;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 32 from the Data model navigator: "Generate model" opens the page (which reads the new-entity
 * template, modules/backend/templates/ed/newEntity.java) over the project's HSQL database, and
 * "Show tables" lists its tables for mapping.
 */
class GenerateModelFromDbTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProject() throws Exception {
        studio = new StudioSessionFixture(dir);
        // the project's HSQL server starts with the project (status panel)
        studio.await(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")) != null);
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void pageListsTheTablesOfTheDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9010/sales", "sa", "");
             Statement s = c.createStatement()) {
            s.execute("create table SALES_ORDER (ID varchar(36) not null primary key, NUM integer)");
        }
        studio.ui(() -> click(studio.find(DataModelNavigatorContent.class, n -> true),
                "DataModelNavigatorContent.generateModelFromDb"));
        assertTrue(studio.page() instanceof GenerateModelFromDbPage, "page: " + studio.page());
        studio.ui(() -> click(studio.page().getPageLayout(), "SelectTablesForMappingPanel.showTables"));
        studio.await(() -> {
            Grid grid = find(studio.page().getPageLayout(), Grid.class, g -> true);
            return grid != null && grid.getContainerDataSource().getItemIds().stream()
                    .anyMatch(e -> "SALES_ORDER".equalsIgnoreCase(((MappingEntity) e).getClearTable()));
        });
        // "Next" maps the selected tables onto the platform's base entities, which an opened
        // project does not list yet ("Can not find entity ...BaseStringIdEntity"): not taken here
    }

    @Test
    void followsAChangeOfTheMainDatabase() throws Exception {
        studio.ui(() -> {
            Project project = studio.app.getBean(Project.class);
            DbMappingManager manager = studio.app.getBean(DbMappingManager.class);
            ProjectChangeEvent event = new ProjectChangeEvent(project, studio);
            project.setMainDbProperties(DbProperties.create(project, DbType.POSTGRES));
            event.postIfChanged(studio.app.getBean(EventEngine.class));
            assertEquals(project.getMainDbProperties(), manager.getDbProperties());
        });
    }
}
