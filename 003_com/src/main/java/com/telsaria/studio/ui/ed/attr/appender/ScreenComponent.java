/*
 * Describes one data-bound component inside a screen's XML: its screen, kind, optional id,
 * datasource, element name and whether it may take to-many attributes. It also builds an XPath
 * that finds that component. buildXPath first matches by component kind and datasource. For a
 * screen that extends another and a component with an id, it parses the screen XML, tries that
 * path, and falls back to an id-based path when the first hit is missing or carries another id.
 * The paths use an empty ':' prefix, which the lookup inside buildXPath binds to the document's
 * default namespace.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Screen;

import javax.annotation.Nullable;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenComponent {

    /**
     * Values compared against type in buildXPath; LAYOUT has no case there, so a layout component
     * gets an empty path from the datasource switch.
     */
    public static final String TABLE = "table";
    public static final String GROUP_TABLE = "groupTable";
    public static final String TREE_TABLE = "treeTable";
    public static final String FIELD_GROUP = "fieldGroup";
    public static final String GRID = "grid";
    public static final String LAYOUT = "layout";

    private Screen screen;
    private String id;
    private String type;
    private String elementName;
    private String datasource;
    /**
     * Set only through setElement; buildXPath neither reads nor writes it, because its local
     * element variable is separate.
     */
    private Element element;
    private boolean allowMany = false;
    private String extra;

    public ScreenComponent(Screen screen, String id, String type, String elementName, String datasource, boolean allowMany) {
        this.screen = screen;
        this.id = id;
        this.type = type;
        this.elementName = elementName;
        this.datasource = datasource;
        this.allowMany = allowMany;
    }

    public ScreenComponent(Screen screen, String id, String type, String elementName, String datasource, boolean allowMany, String extra) {
        this(screen, id, type, elementName, datasource, allowMany);
        this.extra = extra;
    }

    public Screen getScreen() {
        return screen;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public String buildXPath() {
        String result = "";
        switch (type) {
            case TABLE:
                result = "//:table[:rows/@datasource='" + datasource + "']";
                break;
            case GROUP_TABLE:
                result = "//:groupTable[:rows/@datasource='" + datasource + "']";
                break;
            case TREE_TABLE:
                result = "//:treeTable[:rows/@datasource='" + datasource + "']";
                break;
            case FIELD_GROUP:
                result = "//:fieldGroup[@datasource='" + datasource + "']";
                break;
            case GRID:
                result = "//:grid[//*/@datasource='" + datasource + "']";
                break;
        }

        // A screen with no ancestor, or a component with no id, keeps the datasource path and no
        // XML is parsed.
        if (screen.getAncestorScreen() == null || id == null ) {
            return result;
        }

        // in an extended screen the datasource lookup may hit another component, so look it up by id instead
        Document doc = StudioXml.parse(screen.getXml());
        String defaultNamespace = StudioXml.getDefaultNamespace(doc);
        // Evaluates the datasource path against the parsed screen to one element; the null check
        // below covers the case where nothing matches.
        Element element = new XPathWrapper(result).bindDefaultNamespace(defaultNamespace).evaluateAsElement(doc);

        // Falls back to an id path such as //:grid[@id='ordersGrid'] when the datasource path
        // finds nothing or finds a component whose id differs. A hit with the same id keeps the
        // datasource path.
        if (element == null || !id.equals(element.getAttribute("id"))) {
            switch (type) {
                case FIELD_GROUP:
                    result = "//:fieldGroup[@id='" + id + "']";
                    break;
                case GROUP_TABLE:
                    result = "//:groupTable[@id='" + id + "']";
                    break;
                case TABLE:
                    result = "//:table[@id='" + id + "']";
                    break;
                case TREE_TABLE:
                    result = "//:treeTable[@id='" + id + "']";
                    break;
                case GRID:
                    result = "//:grid[@id='" + id + "']";
                    break;
            }
        }
        return result;
    }

    public String getType() {
        return type;
    }

    public String getElementName() {
        return elementName;
    }

    public String getDatasource() {
        return datasource;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public boolean isAllowMany() {
        return allowMany;
    }

    public String getExtra() {
        return extra;
    }
}
