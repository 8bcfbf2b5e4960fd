/*
 * Checks MenuXmlParser in both directions: xmlToTree turns a MenuConfig's XML into a tree of
 * MenuItem objects under getRoot, and treeToXml writes the tree back into that config's XML. Each
 * test builds its config with the config helper, parses it, reads or edits items, writes them
 * back, and compares a compact print of the re-parsed XML. In the expected strings, attributes
 * appear in alphabetical order, and the test relies on printCompact printing them that way.
 */
package com.telsaria.studio.backend.md;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.MenuBeanItem;
import com.telsaria.studio.common.model.MenuClassItem;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The menu editor's round trip: web-menu.xml read into the item tree, the tree edited, the XML
 * updated from it.
 */
class MenuXmlParserTest {

    @TempDir
    Path dir;

    /**
     * Builds an HSQL project with global, gui and web modules and wraps the given XML in a
     * MenuConfig for the web module. The module resolves the file's reference path from
     * com/demo/web-menu.xml.
     */
    MenuConfig config(String xml) {
        Project project = new Project(dir.toString(), "demo", "demo", DbType.HSQL, List.of("global", "gui", "web"), null);
        Module web = project.getModule(Module.Web.class);
        return new MenuConfig(web, web.getReferencePath("com/demo/web-menu.xml"), "com/demo/web-menu.xml", xml, null);
    }

    @Test
    void editedTreeIsWrittenBackKeepingWhatTheModelDoesNotHold() {
        MenuConfig config = config("<menu-config xmlns=\"http://schemas.telsaria.com/cuba/menu.xsd\">"
                + "<menu id=\"application\" insertBefore=\"administration\">"
                + "<item screen=\"demo$Customer.browse\" openType=\"NEW_TAB\" caption=\"keep\"><param name=\"p\" value=\"1\"/></item>"
                + "<separator/>"
                + "<item id=\"orders\" screen=\"demo$Order.browse\"/>"
                + "<item bean=\"reports\" beanMethod=\"run\"/>"
                + "</menu>"
                + "<item id=\"help\" class=\"com.demo.Help\"/>"
                + "</menu-config>");
        // The parser is built with no project, as it is in every test here.
        MenuXmlParser parser = new MenuXmlParser(null);

        parser.xmlToTree(config);

        MenuItem root = config.getRoot();
        MenuItem app = root.getSubmenus().get(0);
        assertEquals("application", app.getId());
        assertSame(root, app.getParent());
        // The item with a class attribute sits outside the menu element, so it becomes the root's
        // second child as a MenuClassItem.
        assertInstanceOf(MenuClassItem.class, root.getSubmenus().get(1));
        List<MenuItem> items = app.getSubmenus();
        // The four items are the customers screen, the separator, the orders screen and the bean
        // item.
        assertEquals(4, items.size());
        MenuScreenItem customers = (MenuScreenItem) items.get(0);
        assertSame(app, customers.getParent());
        assertEquals(MenuScreenItem.OpenType.NEW_TAB, customers.getOpenType());
        assertEquals("1", customers.getParams().get(0).getValue());
        assertTrue(items.get(1).isSeparator());
        assertInstanceOf(MenuBeanItem.class, items.get(3));

        // move orders to the top, drop the bean item, open customers as a resizable dialog, add products
        MenuItem orders = items.remove(2);
        items.add(0, orders);
        items.remove(3);
        customers.setOpenType(MenuScreenItem.OpenType.DIALOG);
        customers.setResizable("true");
        MenuScreenItem products = new MenuScreenItem("products");
        products.setScreen("demo$Product.browse");
        // The new item's parent is set explicitly as well as the item being added to the list.
        products.setParent(app);
        items.add(products);
        parser.treeToXml(config);

        String xml = StudioXml.printCompact(StudioXml.parse(config.getXml()).getDocumentElement());
        // insertBefore, the caption and the param child survive the rewrite. openType becomes
        // DIALOG, resizable is added, and the top-level class item keeps its place after the menu.
        assertTrue(xml.contains("<menu id=\"application\" insertBefore=\"administration\">"
                + "<item id=\"orders\" screen=\"demo$Order.browse\"/>"
                + "<item caption=\"keep\" openType=\"DIALOG\" resizable=\"true\" screen=\"demo$Customer.browse\">"
                + "<param name=\"p\" value=\"1\"/></item>"
                + "<separator/>"
                + "<item id=\"products\" screen=\"demo$Product.browse\"/></menu>"
                + "<item class=\"com.demo.Help\" id=\"help\"/>"), xml);
    }

    @Test
    void oldSeparatorsUnknownTagsAndBadOpenTypes() {
        MenuXmlParser parser = new MenuXmlParser(null);
        // Covers three inputs: an item with id "-", an element the parser does not know, and a
        // screen item with two permissions elements.
        MenuConfig config = config("<menu-config><menu id=\"a\"><item id=\"-\"/><unknown/>"
                + "<item screen=\"s\"><permissions/><permissions/></item></menu></menu-config>");
        parser.xmlToTree(config);
        List<MenuItem> items = config.getRoot().getSubmenus().get(0).getSubmenus();
        assertEquals(2, items.size(), "the unknown element is skipped");
        assertTrue(items.get(0).isSeparator(), "id \"-\" is an old-style separator");
        assertTrue(((MenuScreenItem) items.get(1)).getPermissions().isEmpty(), "two permissions elements are ignored");

        // Written back, the old separator comes out as a separator element, the unknown element is
        // gone, and both permissions elements stay as they were.
        parser.treeToXml(config);
        String xml = StudioXml.printCompact(StudioXml.parse(config.getXml()).getDocumentElement());
        assertEquals("<menu-config><menu id=\"a\"><separator/><item screen=\"s\"><permissions/><permissions/></item>"
                + "</menu></menu-config>", xml);

        // POPUP is not one of the OpenType names, so xmlToTree throws instead of building a tree.
        MenuConfig bad = config("<menu-config><item screen=\"s\" openType=\"POPUP\"/></menu-config>");
        assertThrows(IllegalArgumentException.class, () -> parser.xmlToTree(bad));
    }

    @Test
    void aPermissionWithoutTypeIsWrittenBesideExistingOnes() {
        MenuXmlParser parser = new MenuXmlParser(null);
        MenuConfig config = config("<menu-config><item screen=\"s\"><permissions>"
                + "<permission type=\"SCREEN\" target=\"a\"/></permissions></item></menu-config>");
        parser.xmlToTree(config);
        // This permission has a target but no type.
        MenuScreenItem.Permission untyped = new MenuScreenItem.Permission();
        untyped.setTarget("b");
        ((MenuScreenItem) config.getRoot().getSubmenus().get(0)).getPermissions().add(untyped);

        parser.treeToXml(config);
        String xml = StudioXml.printCompact(StudioXml.parse(config.getXml()).getDocumentElement());
        // The existing typed permission is kept, and the new one is written without a type
        // attribute inside the same permissions element.
        assertEquals("<menu-config><item screen=\"s\"><permissions><permission target=\"a\" type=\"SCREEN\"/>"
                + "<permission target=\"b\"/></permissions></item></menu-config>", xml);
    }

    @Test
    void theEditorsCopyOfTheTreeKeepsAScreenItemsCaption() {
        MenuConfig config = config("<menu-config><menu id=\"a\"><item screen=\"s\"/></menu></menu-config>");
        new MenuXmlParser(null).xmlToTree(config);
        // The caption is set on the screen item after parsing, so it exists only in the tree and
        // not in the XML.
        config.getRoot().getSubmenus().get(0).getSubmenus().get(0).setCaption("Customers");

        // copyFrom fills a fresh MenuConfig. Its tree must carry the caption and compare equal to
        // the original root.
        MenuConfig copy = new MenuConfig().copyFrom(config);

        assertEquals("Customers", copy.getRoot().getSubmenus().get(0).getSubmenus().get(0).getCaption());
        assertEquals(config.getRoot(), copy.getRoot());
    }
}
