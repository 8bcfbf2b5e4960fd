package com.telsaria.studio.backend.dbfirst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.EntityAttribute;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model generation wizard's backend: the DB mapping manager reads the tables of the data store
 * (an in-memory HSQL database the test fills) and maps a chosen table to an entity with an
 * attribute per column; a table without a primary key is marked for the user to choose one.
 */
@Tag("ide")
class DbMappingManagerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * The DB mapping manager of the project opened in the host, on the main HSQL store whose database (of this
     * name) lives in memory (no database server here) and holds the tables the statements make.
     */
    private DbMappingManager manager(String database, String... statements) throws Exception {
        Path home = Files.createDirectories(projectDir.resolve(".ide-home"));
        System.setProperty("idea.home.path", home.toString());
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();
        StudioProject studioProject = StudioProject.getInstance(project);
        studioProject.setMainDbProperties(new HsqlDbProperties().setUrl("jdbc:hsqldb:mem:" + database));
        RdbmsStore store = studioProject.getMainDataStore();
        try (Connection connection = DbManager.getInstance(project).getConnection(store);
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }

        DbMappingManager manager = DbMappingManager.getInstance(project);
        // the IDE announces the end of the project's import, after which the manager has its settings
        project.getMessageBus().syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC).projectImported();
        manager.setDataStore(store);
        return manager;
    }

    @Test
    void mapsATableOfTheDataStoreToAnEntity() throws Exception {
        // no primary key: the mapping asks the user to choose one (the project here loads no base entities
        // for a key to inherit from)
        DbMappingManager manager = manager("dbmapping",
                "create table SALES_CUSTOMER (CODE varchar(36), NAME varchar(50))");

        MappingEntity table = manager.getEntitiesWithTableAndDependent(true).getEntities().stream()
                .filter(e -> "SALES_CUSTOMER".equalsIgnoreCase(e.getClearTable()))
                .findFirst().orElse(null);
        assertNotNull(table);

        List<MappingEntity> mapped = manager.mapping(Collections.singletonList(table));
        MappingEntity entity = mapped.get(0);
        assertNotNull(entity.getName());
        EntityAttribute name = entity.getAttributes().stream()
                .filter(a -> "NAME".equalsIgnoreCase(a.getColumn()))
                .findFirst().orElse(null);
        assertNotNull(name);
        assertEquals("name", name.getName());
        assertTrue(entity.getStatus().contains(MappingEntity.Status.CHOOSE_PK));
    }

    @Test
    void aJoinTableAttributeGetsANameItsEntityDoesNotHave() throws Exception {
        // the order has a column named like the product table, and a join table links the two
        DbMappingManager manager = manager("dbmappingjoin",
                "create table SALES_ORDER (CODE varchar(36) unique, SALES_PRODUCT varchar(50))",
                "create table SALES_PRODUCT (CODE varchar(36) unique)",
                "create table SALES_ORDER_PRODUCT (ORDER_CODE varchar(36), PRODUCT_CODE varchar(36),"
                        + " primary key (ORDER_CODE, PRODUCT_CODE),"
                        + " foreign key (ORDER_CODE) references SALES_ORDER (CODE),"
                        + " foreign key (PRODUCT_CODE) references SALES_PRODUCT (CODE))");

        List<MappingEntity> tables = new ArrayList<>(manager.getEntitiesWithTableAndDependent(true).getEntities());
        tables.removeIf(e -> !e.getClearTable().toUpperCase().startsWith("SALES_"));
        tables.sort(Comparator.comparing(MappingEntity::getClearTable));
        MappingEntity order = manager.mapping(tables).stream()
                .filter(e -> "SALES_ORDER".equalsIgnoreCase(e.getClearTable()))
                .findFirst().orElse(null);
        assertNotNull(order);
        List<String> names = order.getAttributes().stream().map(EntityAttribute::getName).collect(Collectors.toList());
        assertEquals(2, names.stream().filter(n -> n.startsWith("salesProduct")).count(), names.toString());
        assertEquals(names.size(), new HashSet<>(names).size(), names.toString());
    }
}
