/*
 * Describes a UI container in a screen descriptor that displays entity attributes, such as a
 * table, grid, form or field group. The container is identified either by a component id or by an
 * order index, together with its container type, view name and data container or datasource id.
 * getXpathExpr builds an XPath expression that locates the container's element. It uses the
 * data-container syntax when the root tag is a UI controller descriptor and the legacy datasource
 * syntax otherwise. For screens with an ancestor, it tests the built expression and falls back to
 * an id-only match.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.util.xpath.XPathWrapper;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.xml.XmlTag;

import java.util.Objects;

import javax.annotation.Nullable;

import org.intellij.plugins.xpathView.util.Namespace;
import org.jetbrains.annotations.NotNull;

/**
 * The string constants are the container types matched in the XPath builders; LAYOUT has no case
 * in either builder, so it produces an empty expression.
 */
public class AttributesContainerInfo {
    public static final String TABLE = "table";
    public static final String GROUP_TABLE = "groupTable";
    public static final String TREE_TABLE = "treeTable";
    public static final String DATA_GRID = "dataGrid";
    public static final String TREE_DATA_GRID = "treeDataGrid";
    public static final String FORM = "form";
    public static final String FIELD_GROUP = "fieldGroup";
    public static final String GRID = "grid";
    public static final String LAYOUT = "layout";

    /**
     * Exactly one of containerId or containerOrder is set by the constructors; containerId stays
     * null with the order constructor and containerOrder stays -1 with the id constructor.
     */
    private Screen screen;
    private String containerId;
    private String containerType;
    private String viewName;
    private String datasourceId;
    /**
     * Not set by either constructor; it stays null until setHierarchyElement is called, and it
     * takes part in equals and hashCode.
     */
    private XmlTag hierarchyElement;
    private boolean allowedForMany = false;
    private int containerOrder = -1;

    public AttributesContainerInfo(Screen screen, String containerId, String containerType, String viewName, String datasourceId, boolean allowedForMany) {
        this.screen = screen;
        this.containerId = containerId;
        this.containerType = containerType;
        this.viewName = viewName;
        this.datasourceId = datasourceId;
        this.allowedForMany = allowedForMany;
    }

    public AttributesContainerInfo(Screen screen, int containerOrder, String containerType, String viewName, String datasourceId, boolean allowedForMany) {
        this.screen = screen;
        this.containerOrder = containerOrder;
        this.containerType = containerType;
        this.viewName = viewName;
        this.datasourceId = datasourceId;
        this.allowedForMany = allowedForMany;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Null when the instance was built with the order-based constructor.
     */
    @Nullable
    public String getContainerId() {
        return containerId;
    }

    /**
     * The choice and build run inside a Computable handed to MetadataUtil.ra, whose result is
     * returned.
     */
    public String getXpathExpr() {
        return MetadataUtil.ra((Computable<String>) () -> {
            // A screen without a root tag fails here with a NullPointerException rather than
            // yielding an expression.
            XmlTag rootTag = Objects.requireNonNull(screen.getRootTag());
            if (CubaWindows.isUiControllerDescriptor(rootTag)) {
                return buildXpathExpr(rootTag);
            }
            return buildLegacyXpathExpr(rootTag);
        });
    }

    private String buildXpathExpr(XmlTag rootTag) {
        Namespace namespace = XmlHelper.getScreenNamespace(rootTag);

        // Both ids are concatenated into the expression unescaped, so ids are expected to contain
        // no single quote.
        String containerCondition = containerId == null ? "" : " and @id='" + containerId + "'";
        String xPathExtension = "";
        // A null containerType throws in this switch; types with no case, such as FIELD_GROUP or
        // LAYOUT, leave the expression empty.
        switch (containerType) {
            case TABLE:
                xPathExtension = "//cuba:table[@dataContainer='" + datasourceId + "'" + containerCondition + "]";
                break;
            case GROUP_TABLE:
                xPathExtension = "//cuba:groupTable[@dataContainer='" + datasourceId + "'" + containerCondition + "]";
                break;
            case TREE_TABLE:
                xPathExtension = "//cuba:treeTable[@dataContainer='" + datasourceId + "'" + containerCondition + "]";
                break;
            case DATA_GRID:
                xPathExtension = "//cuba:dataGrid[@dataContainer='" + datasourceId + "'" + containerCondition + "]";
                break;
            case TREE_DATA_GRID:
                xPathExtension = "//cuba:treeDataGrid[@dataContainer='" + datasourceId + "'" + containerCondition + "]";
                break;
            case FORM:
                xPathExtension = "//cuba:form[@dataContainer='" + datasourceId + "'" + containerCondition + "]";
                break;
            case GRID:
                // Grid matches when the grid itself or any descendant carries the data container,
                // since a grid has no binding of its own.
                xPathExtension = "//cuba:grid[descendant-or-self::*/@dataContainer='" + datasourceId + "'" + containerCondition + "]";
                break;
        }

        // The check runs only for screens with an ancestor when an id is known: it evaluates the
        // expression against the root tag and keeps it only if the first match exists and has the
        // same id.
        if (screen.getAncestorScreen() != null && containerId != null) {
            XmlTag element = (XmlTag) new XPathWrapper(xPathExtension, namespace).findFirst(rootTag);
            // When there is no match, or the first match has another id, the binding condition is
            // dropped and the element is found by type and id alone.
            if (element == null || !containerId.equals(element.getAttributeValue("id"))) {
                switch (containerType) {
                    case GROUP_TABLE:
                        xPathExtension = "//cuba:groupTable[@id='" + containerId + "']";
                        break;
                    case TABLE:
                        xPathExtension = "//cuba:table[@id='" + containerId + "']";
                        break;
                    case TREE_TABLE:
                        xPathExtension = "//cuba:treeTable[@id='" + containerId + "']";
                        break;
                    case GRID:
                        xPathExtension = "//cuba:grid[@id='" + containerId + "']";
                        break;
                    case DATA_GRID:
                        xPathExtension = "//cuba:dataGrid[@id='" + containerId + "']";
                        break;
                    case TREE_DATA_GRID:
                        xPathExtension = "//cuba:treeDataGrid[@id='" + containerId + "']";
                        break;
                    case FORM:
                        xPathExtension = "//cuba:form[@id='" + containerId + "']";
                        break;
                }
            }
        }
        return xPathExtension;
    }

    @NotNull
    private String buildLegacyXpathExpr(XmlTag rootTag) {
        Namespace namespace = XmlHelper.getScreenNamespace(rootTag);

        String containerCondition = containerId == null ? "" : " and @id='" + containerId + "'";
        String xPathExtension = "";
        switch (containerType) {
            case TABLE:
                xPathExtension = "//cuba:table[cuba:rows/@datasource='" + datasourceId + "'" + containerCondition + "]";
                break;
            case GROUP_TABLE:
                xPathExtension = "//cuba:groupTable[cuba:rows/@datasource='" + datasourceId + "'" + containerCondition + "]";
                break;
            case TREE_TABLE:
                xPathExtension = "//cuba:treeTable[cuba:rows/@datasource='" + datasourceId + "'" + containerCondition + "]";
                break;
            case DATA_GRID:
                xPathExtension = "//cuba:dataGrid[cuba:rows/@datasource='" + datasourceId + "'" + containerCondition + "]";
                break;
            case TREE_DATA_GRID:
                xPathExtension = "//cuba:treeDataGrid[cuba:rows/@datasource='" + datasourceId + "'" + containerCondition + "]";
                break;
            case FIELD_GROUP:
                xPathExtension = "//cuba:fieldGroup[@datasource='" + datasourceId + "'" + containerCondition + "]";
                break;
            case GRID:
                // Grid matches when it or any descendant has the datasource attribute.
                xPathExtension = "//cuba:grid[descendant-or-self::*/@datasource='" + datasourceId + "'" + containerCondition + "]";
                break;
        }

        // Same ancestor fallback as in buildXpathExpr, with fieldGroup in place of form.
        if (screen.getAncestorScreen() != null && containerId != null) {
            XmlTag element = (XmlTag) new XPathWrapper(xPathExtension, namespace).findFirst(rootTag);
            if (element == null || !containerId.equals(element.getAttributeValue("id"))) {
                switch (containerType) {
                    case FIELD_GROUP:
                        xPathExtension = "//cuba:fieldGroup[@id='" + containerId + "']";
                        break;
                    case GROUP_TABLE:
                        xPathExtension = "//cuba:groupTable[@id='" + containerId + "']";
                        break;
                    case TABLE:
                        xPathExtension = "//cuba:table[@id='" + containerId + "']";
                        break;
                    case TREE_TABLE:
                        xPathExtension = "//cuba:treeTable[@id='" + containerId + "']";
                        break;
                    case DATA_GRID:
                        xPathExtension = "//cuba:dataGrid[@id='" + containerId + "']";
                        break;
                    case TREE_DATA_GRID:
                        xPathExtension = "//cuba:treeDataGrid[@id='" + containerId + "']";
                        break;
                    case GRID:
                        xPathExtension = "//cuba:grid[@id='" + containerId + "']";
                        break;
                }
            }
        }
        return xPathExtension;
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

    public XmlTag getHierarchyElement() {
        return hierarchyElement;
    }

    public void setHierarchyElement(XmlTag hierarchyElement) {
        this.hierarchyElement = hierarchyElement;
    }

    public boolean isAllowedForMany() {
        return allowedForMany;
    }

    public int getContainerOrder() {
        return containerOrder;
    }

    /**
     * This is the inverse of the check that getXpathExpr uses to pick the legacy builder, but the
     * root tag is passed without the non-null check.
     */
    public boolean isLegacyScreen() {
        return !CubaWindows.isUiControllerDescriptor(screen.getRootTag());
    }

    /**
     * Screens are compared through their containing file, so two Screen objects for the same file
     * are equal; allowedForMany is left out of equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttributesContainerInfo that = (AttributesContainerInfo) o;
        return containerOrder == that.containerOrder &&
                Objects.equals(screen.getContainingFile(), that.screen.getContainingFile()) &&
                Objects.equals(containerId, that.containerId) &&
                Objects.equals(containerType, that.containerType) &&
                Objects.equals(viewName, that.viewName) &&
                Objects.equals(datasourceId, that.datasourceId) &&
                Objects.equals(hierarchyElement, that.hierarchyElement);
    }

    /**
     * Uses the same fields as equals, including the screen's containing file, which keeps hashCode
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(screen.getContainingFile(), containerId, containerType, viewName, datasourceId, hierarchyElement, containerOrder);
    }
}
