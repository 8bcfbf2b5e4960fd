/*
 * Round-trips a dsContext through DsContextParser. loadDatasources reads the datasource elements,
 * nested ones included, into the screen's list, and saveDatasources writes that list back into the
 * same root. The tests cover defaults, unknown attributes, CDATA against plain-text queries,
 * nameless properties, inherited datasources and an edited mainDs.
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

class DsContextParserTest {

    @TempDir
    Path dir;

    @Test
    void datasourcesReadAndWriteBackWithTheirDefaults() {
        Screen screen = new Screen();
        // The screen needs a module; a project with global and gui modules supplies the Gui one.
        screen.setModule(new Project(dir.toString(), "demo", "demo", DbType.HSQL, List.of("global", "gui"), null)
                .getModule(Module.Gui.class));
        // Three top-level datasources: ordersDs, which has a filtered CDATA query, unknown onLoad
        // and nested customerDs; statsDs, which has a blank idProperty and one nameless property;
        // and itemDs, which has no allowCommit attribute.
        Element root = StudioXml.parse("<window><dsContext>"
                + "<collectionDatasource id=\"ordersDs\" class=\"com.demo.Order\" view=\"_local\" refreshMode=\"NEVER\""
                + " allowCommit=\"false\" onLoad=\"x\"><query><![CDATA[select o from demo$Order o]]>"
                + "<filter><c>o.total &gt; 0</c></filter></query>"
                + "<datasource id=\"customerDs\" property=\"customer\"/></collectionDatasource>"
                + "<valueCollectionDatasource id=\"statsDs\" store=\"_MAIN_\"><query>select 1</query>"
                + "<properties idProperty=\" \"><property name=\"a\" class=\"com.demo.A\" datatype=\"string\"/>"
                + "<property name=\"\" datatype=\"int\"/></properties></valueCollectionDatasource>"
                + "<datasource id=\"itemDs\" class=\"com.demo.Item\"/>"
                + "</dsContext><layout/></window>").getDocumentElement();
        DsContextParser parser = new DsContextParser();

        parser.loadDatasources(root, DsContextParser.DS_CONTEXT, screen);

        List<Datasource> all = screen.getDatasources();
        // The top-level list follows document order, so index 0 is ordersDs, 1 is statsDs and 2 is
        // itemDs; customerDs is reached only through its parent's children.
        Datasource orders = all.get(0);
        assertEquals("select o from demo$Order o", orders.getQuery(), "the CDATA section is the query");
        assertNotNull(orders.getQueryFilter());
        assertTrue(orders.isNeverRefresh());
        assertFalse(orders.isAllowCommit());
        assertEquals("x", orders.getUnknownAttributes().get("onLoad"));
        Datasource customer = orders.getChildren().get(0);
        assertSame(orders, customer.getParent());
        assertEquals("customer", customer.getProperty());
        Datasource stats = all.get(1);
        assertEquals("select 1", stats.getQuery(), "plain text when there is no CDATA");
        // The idProperty was a single space, which loads as null.
        assertNull(stats.getIdProperty());
        assertEquals(1, stats.getProperties().size(), "a property without a name is dropped");
        assertTrue(all.get(2).isAllowCommit(), "allowCommit defaults to true");

        // Saving into the same root rewrites the dsContext that was just read.
        parser.saveDatasources(root, DsContextParser.DS_CONTEXT, all);
        String xml = StudioXml.printCompact(root);
        // the printer sorts attributes by name
        assertTrue(xml.startsWith("<window><dsContext><collectionDatasource allowCommit=\"false\" class=\"com.demo.Order\""
                + " id=\"ordersDs\" onLoad=\"x\" refreshMode=\"NEVER\" view=\"_local\">"), xml);
        assertTrue(xml.contains("<query><![CDATA[select o from demo$Order o]]><filter><c>o.total &gt; 0</c></filter></query>"
                + "<datasource id=\"customerDs\" property=\"customer\"/>"), xml);
        assertFalse(xml.contains("_MAIN_"), xml);
        // The saved property keeps only class and name; its datatype and the blank idProperty are
        // not written back.
        assertTrue(xml.contains("<properties><property class=\"com.demo.A\" name=\"a\"/></properties>"), xml);
        assertTrue(xml.contains("<datasource class=\"com.demo.Item\" id=\"itemDs\"/>"), "no allowCommit for the default: " + xml);

        // Once every datasource is marked as inherited, nothing is left to write, and the
        // dsContext element itself goes, leaving only the layout.
        all.forEach(ds -> ds.setInheritanceState(InheritanceState.PARENT));
        parser.saveDatasources(root, DsContextParser.DS_CONTEXT, all);
        assertEquals("<window><layout/></window>", StudioXml.printCompact(root), "all inherited: no dsContext");
    }

    /**
     * Checks that a mainDs changed after loading is saved with its new value.
     */
    @Test
    void anEditedMainDsIsWrittenBack() {
        Screen screen = new Screen();
        screen.setModule(new Project(dir.toString(), "demo", "demo", DbType.HSQL, List.of("global", "gui"), null)
                .getModule(Module.Gui.class));
        Element root = StudioXml.parse("<window><dsContext>"
                + "<datasource id=\"itemDs\" class=\"com.demo.Item\" mainDs=\"ordersDs\"/>"
                + "</dsContext><layout/></window>").getDocumentElement();
        DsContextParser parser = new DsContextParser();
        parser.loadDatasources(root, DsContextParser.DS_CONTEXT, screen);

        // The edit is made on the loaded model, between load and save.
        screen.getDatasources().get(0).setMainDs("linesDs");
        parser.saveDatasources(root, DsContextParser.DS_CONTEXT, screen.getDatasources());

        String xml = StudioXml.printCompact(root);
        assertTrue(xml.contains("mainDs=\"linesDs\""), xml);
    }
}
