/*
 * Checks XmlInheritanceProcessor.merge directly on two parsed documents: matching by id, inserting
 * at an index and leaving the ancestor untouched. It also checks, through ScreenXmlParser and the
 * processor, a missing ancestor, an ancestor that is known but not readable, and two descriptors
 * that extend each other.
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import static org.junit.jupiter.api.Assertions.*;

class XmlInheritanceProcessorTest {

    /**
     * Declares both the window namespace and the ext namespace, whose prefix marks the ext:index
     * attributes.
     */
    static final String NS = " xmlns=\"http://schemas.telsaria.com/cuba/window.xsd\""
            + " xmlns:ext=\"http://schemas.telsaria.com/cuba/window-ext.xsd\"";

    @TempDir
    Path dir;

    @Test
    void extensionChangesElementsByIdOrTagAndInsertsNewOnesAtTheirIndex() {
        // The ancestor's layout holds vbox "box" with textField "a" and textField "b" at width
        // 100px.
        String ancestorXml = "<window" + NS + " caption=\"Base\" class=\"a.Base\">"
                + "<dsContext><collectionDatasource id=\"ds\"><query>select 1</query></collectionDatasource></dsContext>"
                + "<layout><vbox id=\"box\"><textField id=\"a\"/><textField id=\"b\" width=\"100px\"/></vbox></layout></window>";
        // The extension changes the caption and query, lists textField "b" with width 200px
        // outside the vbox, adds label "c" at index 1 and label "d" with a non-numeric index
        // inside the vbox, and adds button "ok".
        String extensionXml = "<window" + NS + " extends=\"base.xml\" caption=\"Ext\">"
                + "<dsContext><collectionDatasource id=\"ds\"><query>select 2</query></collectionDatasource></dsContext>"
                + "<layout><textField id=\"b\" width=\"200px\"/>"
                + "<vbox id=\"box\"><label id=\"c\" ext:index=\"1\"/><label id=\"d\" ext:index=\"x\"/></vbox>"
                + "<button id=\"ok\"/></layout></window>";
        Document ancestor = StudioXml.parse(ancestorXml);
        Document extension = StudioXml.parse(extensionXml);
        // This snapshot is taken before merging, to show afterwards that merge left the ancestor
        // unchanged.
        String ancestorBefore = StudioXml.printCompact(ancestor.getDocumentElement());

        // Both documents are passed in, and a processor built with a null project is enough for
        // this merge.
        String merged = StudioXml.printCompact(new XmlInheritanceProcessor(null).merge(ancestor, extension)
                .getDocumentElement());

        // Root attributes: the extension's caption wins, the ancestor's class is kept, and extends
        // is dropped.
        assertTrue(merged.contains("caption=\"Ext\"") && merged.contains("class=\"a.Base\""), merged);
        assertFalse(merged.contains("extends"), merged);
        assertTrue(merged.contains("<query>select 2</query>"), merged);
        // b is found by its id although the extension puts it elsewhere; c goes to index 1,
        // d with an unreadable index to the end; the index attribute is not carried over
        assertTrue(merged.contains("<vbox id=\"box\"><textField id=\"a\"/><label id=\"c\"/>"
                + "<textField id=\"b\" width=\"200px\"/><label id=\"d\"/></vbox><button id=\"ok\"/>"), merged);
        assertEquals(ancestorBefore, StudioXml.printCompact(ancestor.getDocumentElement()),
                "the ancestor document is left as it was");
    }

    @Test
    void missingOrCyclicAncestorsStillGiveADocument() {
        Project project = new Project(dir.toString(), "demo", "demo", DbType.HSQL, List.of("global", "gui"), null);
        ScreenXmlParser parser = new ScreenXmlParser(project, new DsContextParser(),
                new XmlInheritanceProcessor(project), new InheritanceProcessor());
        Module gui = project.getModule(Module.Gui.class);

        // a/none.xml is neither registered nor on disk, so processing returns the screen's own XML
        // unchanged and records the reference as written.
        Screen orphan = screen(project, gui, "a/orphan.xml", "<window" + NS + " extends=\"a/none.xml\"/>");
        assertEquals(orphan.getXml(), parser.processXmlInheritance(orphan), "no ancestor: own XML");
        assertEquals("a/none.xml", orphan.getAncestorRef());

        // the ancestor is known but neither loaded nor on disk
        screen(project, gui, "a/unloaded.xml", null);
        Screen child = screen(project, gui, "a/child.xml", "<window" + NS + " extends=\"/a/unloaded.xml\"/>");
        assertNull(new XmlInheritanceProcessor(project).getInheritedDocument(child));

        // two descriptors extending each other stop at the depth guard
        screen(project, gui, "a/one.xml", "<window" + NS + " extends=\"a/two.xml\" caption=\"one\"/>");
        // Here two extends one and one extends two, so the ancestor lookup would loop forever
        // without a limit.
        Screen two = screen(project, gui, "a/two.xml", "<window" + NS + " extends=\"a/one.xml\" caption=\"two\"/>");
        String merged = parser.processXmlInheritance(two);
        // The outermost extension's caption wins over its ancestors' captions.
        assertTrue(merged.contains("caption=\"two\""), merged);
    }

    /**
     * Registers a screen with the given XML, which may be null, and writes nothing to disk.
     */
    private Screen screen(Project project, Module module, String reference, String xml) {
        Screen screen = new Screen();
        screen.setModule(module);
        screen.setReference(reference);
        screen.setXml(xml);
        project.addScreen(screen);
        return screen;
    }
}
