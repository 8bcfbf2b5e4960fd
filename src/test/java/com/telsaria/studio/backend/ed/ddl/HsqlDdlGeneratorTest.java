package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.nio.file.Path;
import java.sql.*;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Runs the HSQL generator's scripts through DbManager on an in-memory HSQLDB as the main database. */
class HsqlDdlGeneratorTest {

    @TempDir
    Path dir;

    static EntityAttribute attr(String name, String column, BasicDatatype type) {
        EntityAttribute a = new EntityAttribute();
        a.setName(name);
        a.setColumn(column);
        a.setType(type);
        a.setMappingType(EntityAttribute.MappingType.DATATYPE);
        a.setPersistent(true);
        return a;
    }

    static Entity entity(Project project, String className, String table) {
        Entity entity = new Entity();
        entity.setClassName(className);
        entity.setName("demo_" + className);
        entity.setPackageName("com.demo.entity");
        entity.setTable(table);
        entity.setPersistentEntity(true);
        entity.setModule(project.getModule(Module.Global.class));
        EntityAttribute id = attr("id", "ID", BasicDatatype.UUID);
        id.setId(true);
        entity.getAttributes().add(id);
        project.getEntities().add(entity);
        return entity;
    }

    Project project;
    DbManager dbManager;
    DdlGenerator ddl;
    Entity customer, order;

    @BeforeEach
    void buildModel() {
        project = new Project(dir.toString(), "demo", null);
        project.setBaseProjectsGroup(new BaseProjectsGroup("platform", "7.2.0", "7.2.0", List.of(), List.of(), dir));
        project.getMainDbProperties().setUrl("jdbc:hsqldb:mem:" + dir.getFileName());
        dbManager = new DbManager(project, new Config(), null);
        ddl = new HsqlDdlGenerator(project, dbManager, new EntityDesignHelper(project, null, null, null),
                null, null, null, null, null, null);

        customer = entity(project, "Customer", "DEMO_CUSTOMER");
        EntityAttribute name = attr("name", "NAME", BasicDatatype.String);
        name.setLength("50");
        name.setMandatory(true);
        customer.getAttributes().add(name);
        order = entity(project, "Order", "DEMO_ORDER");
        EntityAttribute amount = attr("amount", "AMOUNT", BasicDatatype.BigDecimal);
        amount.setPrecision(19);
        amount.setScale(2);
        order.getAttributes().add(amount);
        EntityAttribute orderCustomer = attr("customer", "CUSTOMER_ID", null);
        orderCustomer.setType(customer);
        orderCustomer.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        orderCustomer.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
        orderCustomer.setOnDeleteInverse(EntityAttribute.DeletePolicy.CASCADE);
        order.getAttributes().add(orderCustomer);
    }

    private void run(String script) {
        assertDoesNotThrow(() -> dbManager.executeScript(project.getMainDbProperties(), script, false), script);
    }

    @Test
    void createScriptsBuildTheModelsTablesAndKeys() throws Exception {
        String initDdl = ddl.generateInitDdl();
        assertTrue(initDdl.contains("-- begin DEMO_ORDER\ncreate table DEMO_ORDER ("), initDdl);
        String initConstraints = ddl.generateInitConstraints();
        assertTrue(initConstraints.contains("foreign key (CUSTOMER_ID) references DEMO_CUSTOMER(ID) on delete CASCADE^"), initConstraints);

        run(ddl.generateTable(customer));
        run(ddl.generateTable(order));
        ddl.generateConstraints(order, false).forEach(constraint -> run(constraint.getCode()));
        ddl.generateIndexes(order).forEach(this::run);
        try (Connection c = dbManager.getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals("[ID]", dbManager.getPrimaryKeys(md, null, project.getMainDbProperties(), "demo_customer").second.toString());
            ResultSet name = md.getColumns(null, null, "DEMO_CUSTOMER", "NAME");
            assertTrue(name.next());
            assertEquals(50, name.getInt("COLUMN_SIZE"));
            assertEquals("NO", name.getString("IS_NULLABLE"));
            ResultSet amount = md.getColumns(null, null, "DEMO_ORDER", "AMOUNT");
            assertTrue(amount.next());
            assertEquals(2, amount.getInt("DECIMAL_DIGITS"));
            Statement st = c.createStatement();
            st.execute("insert into DEMO_CUSTOMER (ID, NAME) values ('c1', 'Ann')");
            st.execute("insert into DEMO_ORDER (ID, CUSTOMER_ID) values ('o1', 'c1')");
            st.execute("delete from DEMO_CUSTOMER");
            assertFalse(st.executeQuery("select ID from DEMO_ORDER").next(), "on delete cascade reached the database");
        }
    }

    @Test
    void alterScriptsAddRenameAndDropColumns() throws Exception {
        run(ddl.generateTable(customer));
        EntityAttribute email = attr("email", "EMAIL", BasicDatatype.String);
        email.setLength("100");
        run(ddl.generateAddColumn(customer, email));
        run(ddl.generateRenameColumn("DEMO_CUSTOMER", "EMAIL", "MAIL"));
        run("alter table DEMO_CUSTOMER add column PARENT_ID varchar(36) ^"
                + ddl.generateForeignKey("DEMO_CUSTOMER", "FK_DEMO_CUSTOMER_PARENT", "PARENT_ID", "DEMO_CUSTOMER", "ID", ""));

        // A column referencing its own table also gets its constraint dropped, found in the database.
        GeneratedScript drop = ddl.generateDropColumn("DEMO_CUSTOMER", "PARENT_ID");
        assertEquals("alter table DEMO_CUSTOMER drop constraint FK_DEMO_CUSTOMER_PARENT ^\n", drop.getAllConstraints());
        run(drop.getAllConstraints() + drop.getCode());
        try (Connection c = dbManager.getConnection()) {
            assertTrue(c.getMetaData().getColumns(null, null, "DEMO_CUSTOMER", "MAIL").next());
            assertFalse(c.getMetaData().getColumns(null, null, "DEMO_CUSTOMER", "PARENT_ID").next());
        }
    }
}
