/*
 * Checks DdlGeneratorFactory and the dialect DDL generators on the shared DdlTestModel. The
 * factory must return the generator class matching the main DbProperties type. Each generator
 * writes the customer table, an added mandatory column and the foreign keys in its own syntax, and
 * an unknown type is refused. The Oracle tests cover foreign key names shortened to fit a length
 * limit, numbered when a name is reused on the same generator, and reset when the factory hands
 * the generator out again.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The factory picks the generator for the project's main database type; each dialect writes the
 * same model in its own types and alter syntax.
 */
class DdlGeneratorFactoryTest {

    @TempDir
    Path dir;

    @Test
    void eachDatabaseTypeGetsItsDialectsScripts() {
        DdlTestModel model = new DdlTestModel(dir);
        Project project = model.project;
        Entity customer = model.customer;
        // All six generators share this project, DbManager and helper, so switching the project's
        // main database type is the only change between rows.
        DbManager dbManager = new DbManager(project, new Config(), null);
        EntityDesignHelper helper = new EntityDesignHelper(project, null, null, null);
        DdlGeneratorFactory factory = new DdlGeneratorFactory(project, null,
                new HsqlDdlGenerator(project, dbManager, helper, null, null, null, null, null, null),
                new PostgresDdlGenerator(project, dbManager, helper, null, null, null, null, null, null),
                new MssqlDdlGenerator(project, dbManager, helper, null, null, null, null, null, null),
                new Mssql2012DdlGenerator(project, dbManager, helper, null, null, null, null, null, null),
                new OracleDdlGenerator(project, dbManager, helper, null, null, null, null, null, null),
                new MysqlDdlGenerator(project, dbManager, helper, null, null, null, null, null, null));

        // The attribute at index 1; the add-column output below shows its column is NAME.
        EntityAttribute name = customer.getAttributes().get(1);

        // type, generator, id column, name column, statement that makes the added NAME mandatory
        Object[][] dialects = {
                {DbType.HSQL, HsqlDdlGenerator.class, "ID varchar(36) not null", "NAME varchar(50) not null",
                        "alter table DEMO_CUSTOMER alter column NAME set not null ^"},
                {DbType.POSTGRES, PostgresDdlGenerator.class, "ID uuid", "NAME varchar(50) not null",
                        "alter table DEMO_CUSTOMER alter column NAME set not null ^"},
                {DbType.MSSQL, MssqlDdlGenerator.class, "ID uniqueidentifier", "NAME varchar(50) not null",
                        "alter table DEMO_CUSTOMER alter column NAME varchar(50) not null ^"},
                {DbType.MSSQL_2005, MssqlDdlGenerator.class, "ID uniqueidentifier", "NAME varchar(50) not null",
                        "alter table DEMO_CUSTOMER alter column NAME varchar(50) not null ^"},
                {DbType.MSSQL_2012, Mssql2012DdlGenerator.class, "ID uniqueidentifier", "NAME varchar(50) not null",
                        "alter table DEMO_CUSTOMER alter column NAME varchar(50) not null ^"},
                {DbType.ORACLE, OracleDdlGenerator.class, "ID varchar2(32)", "NAME varchar2(50) not null",
                        "alter table DEMO_CUSTOMER modify NAME varchar2(50) not null ^"},
                {DbType.MYSQL, MysqlDdlGenerator.class, "ID varchar(32)", "NAME varchar(50) not null",
                        "alter table DEMO_CUSTOMER modify column NAME varchar(50) not null ^"}};
        // Each row switches the main database type and expects the factory to follow it;
        // MSSQL_2005 maps to the same MssqlDdlGenerator as MSSQL.
        for (Object[] d : dialects) {
            DbType type = (DbType) d[0];
            project.setMainDbProperties(DbProperties.create(project, type));
            DdlGenerator ddl = factory.getDdlGenerator();
            assertEquals(d[1], ddl.getClass(), type.toString());

            String table = ddl.generateTable(customer);
            // Columns come in model order, ID first then NAME, each on its own indented line; the
            // ID type varies most, from uuid to varchar2(32).
            assertTrue(table.startsWith("create table DEMO_CUSTOMER (\n    " + d[2] + ",\n    " + d[3] + ",\n"), table);
            // The primary key clause closes the table and ^ ends the statement, the separator
            // DbManager scripts are split on.
            assertTrue(table.endsWith("    primary key (ID)\n)^"), table);

            String addColumn = ddl.generateAddColumn(customer, name);
            // Adding a mandatory column first fills existing rows with an update, then ends with
            // the dialect's not-null alter statement.
            assertTrue(addColumn.contains("update DEMO_CUSTOMER set NAME = ") && addColumn.endsWith((String) d[4]), addColumn);
            // Joining statements that already end in ^ must not double the separator.
            assertFalse(addColumn.contains("^^"), "each statement ends once: " + addColumn);

            // SQL Server drivers take no "on delete" clause; the others keep the cascade.
            String constraints = ddl.generateInitConstraints();
            // All three SQL Server types must omit the cascade clause.
            boolean mssql = type == DbType.MSSQL || type == DbType.MSSQL_2005 || type == DbType.MSSQL_2012;
            assertEquals(!mssql, constraints.contains("references DEMO_CUSTOMER(ID) on delete CASCADE^"), constraints);
        }

        // DbType.UNKNOWN has no generator, and the factory refuses it with a message starting with
        // the unsupported-system text.
        project.setMainDbProperties(DbProperties.create(project, DbType.UNKNOWN));
        RuntimeException e = assertThrows(RuntimeException.class, factory::getDdlGenerator);
        assertTrue(e.getMessage().startsWith("Unsupported database management system"), e.getMessage());
    }

    @Test
    void oracleShortensLongConstraintNamesAndEachLookupForgetsTheNamesTaken() {
        DdlTestModel model = new DdlTestModel(dir);
        Project project = model.project;
        project.setMainDbProperties(DbProperties.create(project, DbType.ORACLE));
        DbManager dbManager = new DbManager(project, new Config(), null);
        // Only the Oracle generator is supplied and the other slots are null, which is enough
        // while the main type is ORACLE.
        DdlGeneratorFactory factory = new DdlGeneratorFactory(project, null, null, null, null, null,
                new OracleDdlGenerator(project, dbManager, new EntityDesignHelper(project, null, null, null),
                        null, null, null, null, null, null), null);
        Entity line = model.entity("SalesOrderLine", "DEMO_SALES_ORDER_LINE");
        // The reference column CUSTOMER_NUMBER_ID on table DEMO_SALES_ORDER_LINE together give a
        // foreign key name that must be shortened.
        EntityAttribute ref = DdlTestModel.attr("customerNumber", "CUSTOMER_NUMBER_ID", null);
        ref.setType(model.customer);
        ref.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        ref.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
        line.getAttributes().add(ref);

        DdlGenerator ddl = factory.getDdlGenerator();
        // Both calls use the same generator instance, so the second finds the first name taken and
        // appends 1.
        String first = ddl.generateConstraints(line, false).get(0).getConstraintName();
        String second = ddl.generateConstraints(line, false).get(0).getConstraintName();
        // A fresh getDdlGenerator call clears the taken names, so the base name comes back.
        String afterLookup = factory.getDdlGenerator().generateConstraints(line, false).get(0).getConstraintName();
        // FK_DEMO_SALEORDELINE_CUSTNUMB has 29 characters.
        assertEquals("FK_DEMO_SALEORDELINE_CUSTNUMB", first, "under Oracle's 30-character limit");
        assertEquals(first + "1", second, "a name taken in this run gets a number");
        assertEquals(first, afterLookup);
    }

    @Test
    void aShortenedNameTakenTwiceGetsTheNextNumber() {
        DdlTestModel model = new DdlTestModel(dir);
        Project project = model.project;
        // The generator is used directly rather than through the factory, so the taken names carry
        // over across all three calls.
        OracleDdlGenerator ddl = new OracleDdlGenerator(project, new DbManager(project, new Config(), null),
                new EntityDesignHelper(project, null, null, null), null, null, null, null, null, null);
        // Longer entity and table names force stronger shortening than in the previous test.
        Entity line = model.entity("SalesOrderLineItemDetail", "DEMO_SALES_ORDER_LINE_ITEM_DETAIL");
        EntityAttribute ref = DdlTestModel.attr("customerNumber", "CUSTOMER_NUMBER_ID", null);
        ref.setType(model.customer);
        ref.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        ref.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
        line.getAttributes().add(ref);

        ddl.generateConstraints(line, false);
        ddl.generateConstraints(line, false);
        // On the third call the base name was taken by the first call and base plus 1 by the
        // second, so this one gets 2.
        assertEquals("FK_DEMO_SAORLIITDE_CUNU2", ddl.generateConstraints(line, false).get(0).getConstraintName());
    }
}
