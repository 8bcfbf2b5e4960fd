/*
 * Runs HsqlDdlGenerator against a real in-memory HSQLDB. setUp builds a fresh DdlTestModel, points
 * the main database URL at a memory database and wires the generator with a DbManager and
 * DdlLoader over the same project. Because of this shared wiring, generated scripts, run scripts
 * and read-back metadata all concern one database. Tests generate scripts, run them through run(),
 * and check the result through JDBC metadata or by generating the updates again.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.telsaria.studio.common.model.annotation.JoinTable;

import java.nio.file.Path;
import java.sql.*;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Runs the HSQL generator's scripts through DbManager on an in-memory HSQLDB, the project's main database. */
class HsqlDdlGeneratorTest {

    @TempDir
    Path dir;

    Project project;
    DbManager dbManager;
    DdlGenerator ddl;
    Entity customer, order;

    @BeforeEach
    void setUp() {
        DdlTestModel model = new DdlTestModel(dir);
        project = model.project;
        customer = model.customer;
        order = model.order;
        // The database is named after the temp folder, which JUnit makes anew for each test, so
        // every test starts with an empty database of its own.
        project.getMainDbProperties().setUrl("jdbc:hsqldb:mem:" + dir.getFileName());
        Config config = new Config();
        dbManager = new DbManager(project, config, null);
        ProjectStudioSettings settings = new ProjectStudioSettings(new FileProc(null, config));
        Messages messages = new Messages(config, null, null, null);
        ddl = new HsqlDdlGenerator(project, dbManager, new EntityDesignHelper(project, null, null, null), null,
                new DdlLoader(project, dbManager), settings, new EventEngine(project), messages,
                new StudioFunctionalityManager(settings, messages));
    }

    private void run(String script) {
        // The third argument is true only for scripts without a '^' separator. Generator output
        // such as the constraint text below ends statements with '^', while the update statements
        // checked later end with ';'. The script itself serves as the failure message.
        assertDoesNotThrow(() -> dbManager.executeScript(project.getMainDbProperties(), script, !script.contains("^")), script);
    }

    /**
     * Copying into a TreeMap orders the scripts by name, so callers run them in that order. Names
     * ending in create-db.sql are removed, leaving only the update scripts. An empty map means
     * nothing differs between the model and the database.
     */
    private Map<String, String> datedUpdates() {
        Map<String, String> updates = new TreeMap<>(ddl.generateUpdates());
        updates.keySet().removeIf(name -> name.endsWith("create-db.sql"));
        return updates;
    }

    @Test
    void createScriptsBuildTheModelsTables() throws Exception {
        // Each table in the init DDL starts with a '-- begin TABLE' marker. Order's foreign key
        // appears in the separate constraints script, carrying the CASCADE delete policy set on
        // the reference attribute.
        assertTrue(ddl.generateInitDdl().contains("-- begin DEMO_ORDER\ncreate table DEMO_ORDER ("));
        String initConstraints = ddl.generateInitConstraints();
        assertTrue(initConstraints.contains("foreign key (CUSTOMER_ID) references DEMO_CUSTOMER(ID) on delete CASCADE^"), initConstraints);

        run(ddl.generateTable(customer));
        run(ddl.generateTable(order));
        try (Connection c = dbManager.getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            // The second element of the returned pair lists the key columns. The entity name is
            // passed in lower case, and ID is expected.
            assertEquals("[ID]", dbManager.getPrimaryKeys(md, null, project.getMainDbProperties(), "demo_customer").second.toString());
            // HSQLDB stores unquoted names in upper case, so metadata is searched for
            // DEMO_CUSTOMER and NAME. The column must report length 50 and be non-nullable, from
            // setMandatory.
            ResultSet name = md.getColumns(null, null, "DEMO_CUSTOMER", "NAME");
            assertTrue(name.next());
            assertEquals(50, name.getInt("COLUMN_SIZE"));
            assertEquals("NO", name.getString("IS_NULLABLE"));
            ResultSet amount = md.getColumns(null, null, "DEMO_ORDER", "AMOUNT");
            assertTrue(amount.next());
            // A scale of 2 shows up as DECIMAL_DIGITS.
            assertEquals(2, amount.getInt("DECIMAL_DIGITS"));
        }
    }

    @Test
    void updateScriptsBringTheDatabaseInStepWithTheModel() throws Exception {
        // Only Customer's table exists, so the updates must both change Customer and create the
        // whole Order table.
        run(ddl.generateTable(customer));
        EntityAttribute email = DdlTestModel.attr("email", "EMAIL", BasicDatatype.String);
        email.setLength("100");
        email.setMandatory(true);
        customer.getAttributes().add(email);
        // Index 1 is NAME, because entity() adds ID first; its length goes from 50 to 80.
        customer.getAttributes().get(1).setLength("80");

        Map<String, String> updates = datedUpdates();
        String all = String.join("\n", updates.values());
        // The mandatory column is added nullable, its nulls are filled with an empty string, and
        // only then is it set to not null. This order gives rows already in the table a value
        // before the constraint applies.
        assertTrue(all.contains("alter table DEMO_CUSTOMER add column EMAIL varchar(100) ;\n"
                + "update DEMO_CUSTOMER set EMAIL = '' where EMAIL is null ;\n"
                + "alter table DEMO_CUSTOMER alter column EMAIL set not null ;"), all);
        assertTrue(all.contains("create table DEMO_ORDER ("), all);
        // All updates run in name order. Generating them again must then yield an empty map.
        updates.values().forEach(this::run);
        assertEquals(Map.of(), datedUpdates(), "nothing is left to update");
        try (Connection c = dbManager.getConnection()) {
            ResultSet name = c.getMetaData().getColumns(null, null, "DEMO_CUSTOMER", "NAME");
            assertTrue(name.next());
            assertEquals(80, name.getInt("COLUMN_SIZE"));
            // A row here shows that the updates also created Order's foreign key to Customer.
            assertTrue(c.getMetaData().getImportedKeys(null, null, "DEMO_ORDER").next(), "the order's foreign key");
        }
    }

    @Test
    void droppingASelfReferenceAlsoDropsItsConstraint() {
        run(ddl.generateTable(customer));
        // The self-reference column and its foreign key are added by hand, so the generator has to
        // find the constraint itself when dropping the column.
        run("alter table DEMO_CUSTOMER add column PARENT_ID varchar(36) ^"
                + ddl.generateForeignKey("DEMO_CUSTOMER", "FK_DEMO_CUSTOMER_PARENT", "PARENT_ID", "DEMO_CUSTOMER", "ID", ""));
        GeneratedScript drop = ddl.generateDropColumn("DEMO_CUSTOMER", "PARENT_ID");
        assertEquals("alter table DEMO_CUSTOMER drop constraint FK_DEMO_CUSTOMER_PARENT ^\n", drop.getAllConstraints());
        // The constraint drops are run before the column's own code, so the foreign key is already
        // gone when the column is dropped.
        run(drop.getAllConstraints() + drop.getCode());
    }

    @Test
    void anUnmappedExtraColumnOfAJoinTableIsKept() throws Exception {
        run(ddl.generateTable(customer));
        run(ddl.generateTable(order));
        // The link table has an extra NOTE column that no attribute maps.
        run("create table DEMO_CUSTOMER_ORDER_LINK (CUSTOMER_ID varchar(36) not null, ORDER_ID varchar(36) not null, "
                + "NOTE varchar(50), primary key (CUSTOMER_ID, ORDER_ID))^");
        EntityAttribute orders = DdlTestModel.attr("orders", null, null);
        orders.setType(order);
        orders.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        orders.setCardinality(EntityAttribute.Cardinality.MANY_TO_MANY);
        orders.setCollectionType(Datatypes.CollectionDatatype.List);
        orders.setJoinTable(new JoinTable("DEMO_CUSTOMER_ORDER_LINK", new JoinColumn("CUSTOMER_ID", null),
                new JoinColumn("ORDER_ID", null)));
        customer.getAttributes().add(orders);
        // Listing NOTE under unmappedColumns in the entity's design support must keep every update
        // script from mentioning it, whether to drop it or otherwise.
        customer.setDesignSupport(new JSONObject("{\"unmappedColumns\": [\"NOTE\"]}"));

        String all = String.join("\n", datedUpdates().values());
        assertFalse(all.contains("NOTE"), all);
    }
}
