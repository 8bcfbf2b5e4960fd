/*
 * Describes one screen component that attributes can be inserted into, identified by its type
 * constant, datasource and optional name, and builds the XPath that finds it in the screen XML.
 * getXPathExpression first picks a datasource-based expression by type. For a screen that has an
 * ancestor screen and a non-null name, it then parses the screen XML and evaluates that
 * expression. It switches to an id-based expression when nothing matches or the match carries
 * another id. Neither constructor fills the DOM element; it is held only after setElement is
 * called.
 */
package com.telsaria.studio.ui.autoinsert;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Screen;

import javax.annotation.Nullable;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScreenElement {

    public static final String TYPE_TABLE = "table";
    public static final String TYPE_GROUP_TABLE = "groupTable";
    public static final String TYPE_TREE_TABLE = "treeTable";
    public static final String TYPE_FIELD_GROUP = "fieldGroup";
    public static final String TYPE_GRID = "grid";
    /**
     * TYPE_LAYOUT has no case in either switch of getXPathExpression, so an element of this type
     * gets an empty expression.
     */
    public static final String TYPE_LAYOUT = "layout";

    private Screen component;
    private String name;
    private String type;
    private String entityName;
    private String datasource;
    /**
     * Null until setElement is called.
     */
    private Element element;
    private boolean selectable = false;
    /**
     * Set only by the seven-argument constructor, otherwise null.
     */
    private String note;

    public ScreenElement(Screen component, String name, String type, String entityName, String datasource, boolean selectable) {
        this.component = component;
        this.name = name;
        this.type = type;
        this.entityName = entityName;
        this.datasource = datasource;
        this.selectable = selectable;
    }

    public ScreenElement(Screen component, String name, String type, String entityName, String datasource, boolean selectable, String note) {
        this(component, name, type, entityName, datasource, selectable);
        this.note = note;
    }

    public Screen getComponent() {
        return component;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public String getXPathExpression() {
        String xpathExpr = "";
        switch (type) {
            case TYPE_TABLE:
                xpathExpr = "//:table[:rows/@datasource='" + datasource + "']";
                break;
            case TYPE_GROUP_TABLE:
                xpathExpr = "//:groupTable[:rows/@datasource='" + datasource + "']";
                break;
            case TYPE_TREE_TABLE:
                xpathExpr = "//:treeTable[:rows/@datasource='" + datasource + "']";
                break;
            case TYPE_FIELD_GROUP:
                xpathExpr = "//:fieldGroup[@datasource='" + datasource + "']";
                break;
            case TYPE_GRID:
                xpathExpr = "//:grid[//*/@datasource='" + datasource + "']";
                break;
        }
        // in an extended screen the datasource may point at another element, so fall back to the id
        if (component.getAncestorScreen() != null && name != null) {
            // The screen XML is parsed anew on every call, so this cost is paid each time the
            // expression is requested.
            Document parent = StudioXml.parse(component.getXml());
            String ns = StudioXml.getDefaultNamespace(parent);
            XPathWrapper xPathWrapper = new XPathWrapper(xpathExpr);
            // Binding the document's own default namespace lets the ':' prefixed steps match the
            // screen's elements.
            xPathWrapper.bindDefaultNamespace(ns);
            Element existing = xPathWrapper.evaluateAsElement(parent);
            // When the matched element's id equals name, the datasource expression is kept; a
            // missing element or a different id selects the id-based form.
            if (existing == null || !name.equals(existing.getAttribute("id"))) {
                switch (type) {
                    case TYPE_FIELD_GROUP:
                        xpathExpr = "//:fieldGroup[@id='" + name + "']";
                        break;
                    case TYPE_GROUP_TABLE:
                        xpathExpr = "//:groupTable[@id='" + name + "']";
                        break;
                    case TYPE_TABLE:
                        xpathExpr = "//:table[@id='" + name + "']";
                        break;
                    case TYPE_TREE_TABLE:
                        xpathExpr = "//:treeTable[@id='" + name + "']";
                        break;
                    case TYPE_GRID:
                        xpathExpr = "//:grid[@id='" + name + "']";
                        break;
                }
            }
        }
        return xpathExpr;
    }

    public String getType() {
        return type;
    }

    public String getEntityName() {
        return entityName;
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

    public boolean isSelectable() {
        return selectable;
    }

    public String getNote() {
        return note;
    }
}
