/*
 * Creates a project through the plugin host, makes one table in an HSQL in-memory database, and
 * lets the mapping manager read the store and map that table to an entity. The entity's columns
 * are then shown in an EditMappingTable with a row sorter. The table is sorted descending on
 * column 3 and the first view row is selected. The attribute from getSelectedAttribute must carry
 * the name shown in that view cell, so view order and model order differ at the selected row.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The column mapping table of a mapped table (an in-memory HSQL table here): sorted by a sortable column, the
 * selected row gives the attribute that the row shows.
 */
@Tag("ide")
class EditMappingTableTest {
    @TempDir
    Path projectDir;

    /**
     * Passed to PluginHost as its parent disposable; disposing it in tearDown releases what was
     * registered under it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void theSelectedRowOfASortedTableGivesTheAttributeItShows() throws Exception {
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();
        StudioProject studioProject = StudioProject.getInstance(project);
        // An hsqldb mem URL names a database held in this JVM, so connections opened with the same
        // URL, including the manager's, see the table created below.
        studioProject.setMainDbProperties(new HsqlDbProperties().setUrl("jdbc:hsqldb:mem:editmapping"));
        RdbmsStore store = studioProject.getMainDataStore();
        try (Connection connection = DbManager.getInstance(project).getConnection(store);
             Statement statement = connection.createStatement()) {
            statement.execute("create table SALES_CUSTOMER (AGE int, CODE varchar(36), NAME varchar(50))");
        }
        DbMappingManager manager = DbMappingManager.getInstance(project);
        // syncPublisher delivers the event at once, so subscribers have run before the store is
        // set on the manager.
        project.getMessageBus().syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC).projectImported();
        manager.setDataStore(store);
        // HSQL keeps unquoted names in upper case, and the match ignores case anyway; orElseThrow
        // fails the test when the table was not read.
        MappingEntity table = manager.getEntitiesWithTableAndDependent(true).getEntities().stream()
                .filter(e -> "SALES_CUSTOMER".equalsIgnoreCase(e.getClearTable()))
                .findFirst().orElseThrow();
        // One table goes in, so get(0) is the entity mapped from SALES_CUSTOMER.
        MappingEntity entity = manager.mapping(Collections.singletonList(table)).get(0);

        EditMappingTable mappingTable = new EditMappingTable(new EditMappingTableModel(project, entity));
        // Without an auto-created sorter, getRowSorter() would return null here.
        mappingTable.setAutoCreateRowSorter(true);
        // by attribute name, last first: the model keeps them first first
        mappingTable.getRowSorter().setSortKeys(List.of(new SortKey(3, SortOrder.DESCENDING)));
        // With three columns kept first first in the model, the descending sort puts the model's
        // last row at view row 0.
        mappingTable.setRowSelectionInterval(0, 0);

        // getValueAt takes view indices, so the expected name is what view row 0 shows in column
        // 3.
        assertEquals(mappingTable.getValueAt(0, 3), mappingTable.getSelectedAttribute().getName(),
                "the attribute of the selected row");
    }
}
