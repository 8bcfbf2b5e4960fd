/*
 * Describes one place on a screen where entity attributes can be added: the screen, the
 * container's id and type, its view name and datasource, and whether it accepts many-cardinality
 * attributes. Its main work is building an XPath expression that finds the container in the screen
 * XML, first by datasource and, for screens with an ancestor, by id when the datasource match is a
 * different element. The hierarchy element and attribute name are only stored here for callers.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Screen;

import javax.annotation.Nullable;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttributesContainerInfo {
    /**
     * These type strings select the XPath form in getXpathExpr; LAYOUT, or any other value, falls
     * to default and yields an empty expression.
     */
    public static final String TABLE = "table";
    public static final String GROUP_TABLE = "groupTable";
    public static final String TREE_TABLE = "treeTable";
    public static final String FIELD_GROUP = "fieldGroup";
    public static final String GRID = "grid";
    public static final String LAYOUT = "layout";

    private Screen screen;
    private String containerId;
    private String containerType;
    private String viewName;
    private String datasourceId;
    private Element hierarchyElement;
    private boolean allowedForMany = false;
    private String attributeName;

    public AttributesContainerInfo(Screen screen, String containerId, String containerType,
                                   String viewName, String datasourceId, boolean allowedForMany) {
        this.screen = screen;
        this.containerId = containerId;
        this.containerType = containerType;
        this.viewName = viewName;
        this.datasourceId = datasourceId;
        this.allowedForMany = allowedForMany;
    }

    /**
     * Like the other constructor, but also records an attribute name, which stays null when the
     * six-argument form is used.
     */
    public AttributesContainerInfo(Screen screen, String containerId, String containerType,
                                   String viewName, String datasourceId, boolean allowedForMany, String attributeName) {
        this(screen, containerId, containerType, viewName, datasourceId, allowedForMany);
        this.attributeName = attributeName;
    }

    public Screen getScreen() {
        return screen;
    }

    @Nullable
    public String getContainerId() {
        return containerId;
    }

    public String getXpathExpr() {
        String xpathExpr = "";

        switch (containerType) {
            case TABLE:
                xpathExpr = "//:table[:rows/@datasource='" + datasourceId + "']";
                break;
            case GROUP_TABLE:
                xpathExpr = "//:groupTable[:rows/@datasource='" + datasourceId + "']";
                break;
            case TREE_TABLE:
                xpathExpr = "//:treeTable[:rows/@datasource='" + datasourceId + "']";
                break;
            case FIELD_GROUP:
                xpathExpr = "//:fieldGroup[@datasource='" + datasourceId + "']";
                break;
            case GRID:
                xpathExpr = "//:grid[descendant-or-self::*/@datasource='" + datasourceId + "']";
                break;
            default:
        }

        // In an extended screen the container found by datasource may not be the one with this id
        if (screen.getAncestorScreen() != null && containerId != null) {
            // The screen XML is parsed again on each call, and the element returned is the one the
            // datasource expression finds through the bound default namespace.
            Document document = StudioXml.parse(screen.getXml());
            String ns = StudioXml.getDefaultNamespace(document);
            Element container = new XPathWrapper(xpathExpr)
                    .bindDefaultNamespace(ns)
                    .evaluateAsElement(document);
            // getAttribute returns an empty string when there is no id, so a match without an id
            // also switches to the id-based form. For example, a matching fieldGroup with id
            // "main", when containerId is "extra", gives "//:fieldGroup[@id='extra']".
            if (container == null || !containerId.equals(container.getAttribute("id"))) {
                switch (containerType) {
                    case FIELD_GROUP:
                        xpathExpr = "//:fieldGroup[@id='" + containerId + "']";
                        break;
                    case GROUP_TABLE:
                        xpathExpr = "//:groupTable[@id='" + containerId + "']";
                        break;
                    case TABLE:
                        xpathExpr = "//:table[@id='" + containerId + "']";
                        break;
                    case TREE_TABLE:
                        xpathExpr = "//:treeTable[@id='" + containerId + "']";
                        break;
                    case GRID:
                        xpathExpr = "//:grid[@id='" + containerId + "']";
                        break;
                    default:
                }
            }
        }

        return xpathExpr;
    }

    public String getContainerType() {
        return containerType;
    }

    public String getViewName() {
        return viewName;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    public Element getHierarchyElement() {
        return hierarchyElement;
    }

    /**
     * Only stored here, for callers to read back through getHierarchyElement.
     */
    public void setHierarchyElement(Element hierarchyElement) {
        this.hierarchyElement = hierarchyElement;
    }

    public boolean isAllowedForMany() {
        return allowedForMany;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
