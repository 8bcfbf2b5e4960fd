/*
 * Tests ScreenXmlParser on an extending screen. Descriptors are written under the gui module's
 * folder, load() repeats the loader's steps, and the tests then check merged values, inheritance
 * states and what attributesToXml writes back. Each test calls setUp() itself to fill the project
 * and parser fields, then calls screen() for each descriptor before load().
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The screen designer's read and write of an extending screen, with the parsers wired as ProjectBeans
 * wires them and the descriptors written to a project folder.
 */
class ScreenXmlParserTest {

    /**
     * The default window namespace, placed on every test descriptor's root element.
     */
    static final String NS = "xmlns=\"http://schemas.telsaria.com/cuba/window.xsd\"";

    @TempDir
    Path dir;

    /**
     * These fields are filled by setUp(), which is not a JUnit lifecycle method, so each test
     * calls it first.
     */
    Project project;
    ScreenXmlParser parser;

    /**
     * Writes the XML to the path the gui module resolves for the reference, creating parent
     * folders as needed. It registers a Screen with that reference but leaves its XML unset;
     * load() reads it from disk.
     */
    Screen screen(String reference, String xml) throws Exception {
        Module gui = project.getModule(Module.Gui.class);
        Path file = gui.getReferencePath(reference);
        Files.createDirectories(file.getParent());
        Files.writeString(file, xml);
        Screen screen = new Screen();
        screen.setModule(gui);
        screen.setReference(reference);
        project.addScreen(screen);
        return screen;
    }

    /** What ScreenLoader.load does with a descriptor on disk. */
    void load(Screen screen) {
        // Each step uses what the previous step set: the inheritance merge works on the XML just
        // read, and xmlToAttributes runs last, once the merged XML and the ancestor are both set.
        screen.setXml(StudioFiles.readString(screen.getReferencePath()));
        screen.setProcessedXml(parser.processXmlInheritance(screen));
        screen.setAncestorScreen(ScreenDesignHelper.findParentScreen(screen));
        parser.xmlToAttributes(screen);
    }

    void setUp() {
        project = new Project(dir.toString(), "demo", "demo", DbType.HSQL, List.of("global", "gui"), null);
        // The XmlInheritanceProcessor shares this project, which is where it finds ancestor
        // screens.
        parser = new ScreenXmlParser(project, new DsContextParser(), new XmlInheritanceProcessor(project),
                new InheritanceProcessor());
    }

    @Test
    void extendingScreenReadsMergedXmlAndWritesOnlyItsOwnPart() throws Exception {
        setUp();
        // The base defines the controller, caption, messages pack, lookup component, one
        // datasource, a repeating timer, and a table with actions and columns.
        Screen base = screen("com/demo/base/customer-browse.xml", "<window " + NS
                + " class=\"com.demo.base.CustomerBrowse\" caption=\"msg://caption\" messagesPack=\"com.demo.base\""
                + " lookupComponent=\"customersTable\">"
                + "<dsContext><collectionDatasource id=\"customersDs\" class=\"com.demo.Customer\" view=\"_local\">"
                + "<query><![CDATA[select c from demo$Customer c]]></query></collectionDatasource></dsContext>"
                + "<timers><timer id=\"refresh\" delay=\"1000\" onTimer=\"refresh\" repeating=\"true\"/></timers>"
                + "<layout><table id=\"customersTable\"><actions><action id=\"create\"/></actions>"
                + "<columns><column id=\"name\"/></columns></table></layout></window>");
        // The extension refers to its base with a leading slash. It overrides messagesPack, adds
        // ordersDs, redefines timer "refresh" with delay 5000 and adds a button.
        Screen ext = screen("com/demo/ext/ext-customer-browse.xml", "<window " + NS
                + " extends=\"/com/demo/base/customer-browse.xml\" messagesPack=\"com.demo.ext\">"
                + "<dsContext><collectionDatasource id=\"ordersDs\" class=\"com.demo.Order\" view=\"_local\">"
                + "<query><![CDATA[select o from demo$Order o]]></query></collectionDatasource></dsContext>"
                + "<timers><timer id=\"refresh\" delay=\"5000\"/></timers>"
                + "<layout><button id=\"printBtn\" caption=\"Print\"/></layout></window>");
        // The base is loaded first, so the extension's ancestor lookup can return this same Screen
        // instance.
        load(base);
        load(ext);

        assertSame(base, ext.getAncestorScreen());
        // The controller, caption and lookup component are absent from the extension and come
        // through the merge.
        assertEquals("com.demo.base.CustomerBrowse", ext.getControllerName());
        assertEquals("msg://caption", ext.getCaption());
        assertEquals("com.demo.ext", ext.getMessagesPack());
        assertEquals("customersTable", ext.getLookupComponent());
        // actions and columns are not components; their ids are not collected
        assertEquals(List.of("customersTable", "printBtn"), List.copyOf(ext.getComponentIds()));
        // Focus candidates are component ids only, so datasource, action and column ids are left
        // out.
        List<String> focusable = parser.getFocusComponentFields(ext);
        assertTrue(focusable.containsAll(List.of("customersTable", "printBtn")), focusable.toString());
        assertFalse(focusable.contains("customersDs") || focusable.contains("create") || focusable.contains("name"));
        assertEquals(List.of("customersTable"), parser.getLookupComponentFields(ext));

        // The caption is absent from the extension and stays PARENT; messagesPack differs
        // ("com.demo.ext" against "com.demo.base") and becomes MODIFIED.
        assertEquals(InheritanceState.PARENT, ext.getInheritanceMap().get("caption"));
        assertEquals(InheritanceState.MODIFIED, ext.getInheritanceMap().get("messagesPack"));
        // In the merged list the ancestor's datasource comes first and the extension's new one
        // second.
        Datasource customersDs = ext.getDatasources().get(0);
        Datasource ordersDs = ext.getDatasources().get(1);
        assertEquals("select c from demo$Customer c", customersDs.getQuery());
        assertEquals(InheritanceState.PARENT, customersDs.getInheritanceState());
        assertEquals(InheritanceState.NEW, ordersDs.getInheritanceState());
        // The timer keeps its id but changes delay from 1000 to 5000, so it is MODIFIED, and it
        // still gets repeating=true from the ancestor.
        assertEquals(InheritanceState.MODIFIED, ext.getTimers().get(0).getInheritanceState());
        assertEquals(Boolean.TRUE, ext.getTimers().get(0).getRepeating(), "merged from the ancestor's timer");

        // as the properties panel does on an edit
        ext.setCaption("Customers and orders");
        // Recomputes inheritance states after the caption edit, before the XML is written.
        new InheritanceProcessor().processScreenInheritance(ext, true);
        parser.attributesToXml(ext);

        String xml = ext.getXml();
        assertTrue(xml.contains("caption=\"Customers and orders\""), xml);
        assertTrue(xml.contains("extends=\"/com/demo/base/customer-browse.xml\""), xml);
        // Only what the extension owns or changed is written; the inherited controller and
        // datasource stay in the base file.
        assertFalse(xml.contains("class=\"com.demo.base.CustomerBrowse\""), "inherited controller stays with the ancestor");
        assertFalse(xml.contains("customersDs"), "inherited datasource is not copied");
        assertTrue(xml.contains("ordersDs") && xml.contains("printBtn") && xml.contains("delay=\"5000\""), xml);
    }

    @Test
    void unchangedTimersAreLeftToTheAncestorAndChangedDatasourcesAreWritten() throws Exception {
        setUp();
        // The extension repeats the base's caption and timer exactly but changes the query from
        // "select 1" to "select 2".
        Screen base = screen("a/base.xml", "<window " + NS + " caption=\"Base\"><dsContext>"
                + "<collectionDatasource id=\"ds\" class=\"a.Order\"><query>select 1</query></collectionDatasource>"
                + "</dsContext><timers><timer id=\"t\" delay=\"10\"/></timers><layout/></window>");
        Screen ext = screen("a/ext.xml", "<window " + NS + " extends=\"a/base.xml\" caption=\"Base\"><dsContext>"
                + "<collectionDatasource id=\"ds\"><query>select 2</query></collectionDatasource></dsContext>"
                + "<timers><timer id=\"t\" delay=\"10\"/></timers></window>");
        load(base);
        load(ext);

        // A value equal to the ancestor's counts as PARENT, not MODIFIED.
        assertEquals(InheritanceState.PARENT, ext.getInheritanceMap().get("caption"), "equal to the ancestor's");
        assertEquals(InheritanceState.PARENT, ext.getTimers().get(0).getInheritanceState());
        assertEquals(InheritanceState.MODIFIED, ext.getDatasources().get(0).getInheritanceState());

        // The PARENT caption and timer are omitted from the written XML, while the MODIFIED
        // datasource is kept.
        parser.attributesToXml(ext);
        String xml = ext.getXml();
        assertFalse(xml.contains("<timers") || xml.contains("caption"), xml);
        assertTrue(xml.contains("select 2"), xml);
    }

    @Test
    void removingTheExtendsAttributeDetachesTheScreenOnSave() throws Exception {
        setUp();
        Screen base = screen("a/base.xml", "<window " + NS + " caption=\"Base\"><layout/></window>");
        Screen ext = screen("a/ext.xml", "<window " + NS + " extends=\"a/base.xml\" caption=\"Ext\"><layout/></window>");
        load(base);
        load(ext);

        // The descriptor no longer has an extends attribute; after reloading, no extends is
        // written, even though the first load had an ancestor.
        Files.writeString(ext.getReferencePath(), "<window " + NS + " caption=\"Ext\"><layout/></window>");
        load(ext);
        parser.attributesToXml(ext);

        assertFalse(ext.getXml().contains("extends"), ext.getXml());
    }

    @Test
    void aScreenWhoseAncestorCannotBeFoundKeepsItsOwnCaptionOnSave() throws Exception {
        setUp();
        Screen base = screen("a/base.xml", "<window " + NS + " caption=\"Base\"><layout/></window>");
        Screen ext = screen("a/ext.xml", "<window " + NS + " extends=\"a/base.xml\" caption=\"Base\"><layout/></window>");
        load(base);
        load(ext);

        // Extends now names a file that is neither registered nor on disk. With no ancestor to
        // inherit from, the caption "Base" must be written even though it once equalled the
        // ancestor's.
        Files.writeString(ext.getReferencePath(), "<window " + NS + " extends=\"a/gone.xml\" caption=\"Base\"><layout/></window>");
        load(ext);
        parser.attributesToXml(ext);

        assertTrue(ext.getXml().contains("caption=\"Base\""), ext.getXml());
    }
}
