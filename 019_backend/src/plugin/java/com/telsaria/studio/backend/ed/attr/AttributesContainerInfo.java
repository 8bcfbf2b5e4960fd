/*
 * Holds one container element of a screen descriptor (such as a table or form) together with its
 * screen, data source id, view name or view PSI, and whether it accepts to-many attributes. PSI
 * tags are kept as smart pointers, so each getter resolves its pointer again and yields null once
 * the element is invalidated. The container tag is fixed by the constructor, while the hierarchy
 * element, datasource tag and view PSI are filled in later through setters. Two instances compare
 * by the screen's file and their ids and names, not by the container tag itself.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlTag;

import java.util.Objects;

import javax.annotation.Nullable;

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

    private Screen screen;
    private String containerId;
    private String containerType;
    private String viewName;
    private String datasourceId;
    private ViewPsi viewPsi;
    private boolean allowedForMany = false;

    private SmartPsiElementPointer<XmlTag> container;
    private SmartPsiElementPointer<XmlTag> hierarchyElement;
    private SmartPsiElementPointer<XmlTag> datasource;
    private int containerOrder = -1;

    /**
     * Delegates with an empty view name and then stores the view PSI, so instances built this way
     * differ in equals by viewPsi rather than by viewName.
     */
    public AttributesContainerInfo(Screen screen, XmlTag container, ViewPsi viewPsi, String datasourceId,
                                   boolean allowedForMany) {
        this(screen, container, "", datasourceId, allowedForMany);
        this.viewPsi = viewPsi;
    }

    public AttributesContainerInfo(Screen screen, XmlTag container, String viewName, String datasourceId,
                                   boolean allowedForMany) {
        this.screen = screen;
        this.containerId = container.getAttributeValue("id");
        this.containerType = container.getLocalName();
        this.viewName = viewName;
        this.datasourceId = datasourceId;
        this.allowedForMany = allowedForMany;

        // A tag produced by XML inheritance processing may carry a pointer under ORIGINAL_ITEM,
        // and that pointer is preferred over one made for the given tag.
        SmartPsiElementPointer original_container = container.getUserData(XmlInheritanceProcessor.ORIGINAL_ITEM);
        this.container = (original_container != null) ? original_container : SmartPointerManager.createPointer(container);
    }

    public Screen getScreen() {
        return screen;
    }

    @Nullable
    public String getContainerId() {
        return containerId;
    }

    public String getContainerType() {
        return containerType;
    }

    public String getViewName() {
        return viewName;
    }

    /**
     * Starts at -1, and nothing in this class assigns it.
     */
    public int getContainerOrder() {
        return containerOrder;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    /**
     * Returns null once the pointed-to tag is no longer valid.
     */
    public XmlTag getHierarchyElement() {
        return hierarchyElement.getElement();
    }

    /**
     * Null clears the pointer, and any other tag is wrapped in a new smart pointer so it survives
     * PSI reparsing.
     */
    public void setHierarchyElement(XmlTag element) {
        if (element == null) {
            this.hierarchyElement = null;
        } else {
            this.hierarchyElement = SmartPointerManager.createPointer(element);
        }
    }

    public void setDatasource(XmlTag datasource) {
        if (datasource == null){
            this.datasource = null;
        } else {
            this.datasource = SmartPointerManager.createPointer(datasource);
        }
    }

    public XmlTag getDatasource() {
        return datasource.getElement();
    }

    public boolean isAllowedForMany() {
        return allowedForMany;
    }

    /**
     * A screen counts as legacy when CubaWindows does not recognise its root tag as a UI
     * controller descriptor.
     */
    public boolean isLegacyScreen() {
        return !CubaWindows.isUiControllerDescriptor(screen.getRootTag());
    }

    public XmlTag getTag() {
        return container.getElement();
    }

    public ViewPsi getViewPsi() {
        return viewPsi;
    }

    public void setViewPsi(ViewPsi viewPsi) {
        this.viewPsi = viewPsi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        AttributesContainerInfo other = (AttributesContainerInfo) o;
        // Screens are compared through their containing file, so two Screen objects for the same
        // file match; the container and datasource pointers, allowedForMany and containerOrder are
        // not compared.
        return Objects.equals(screen.getContainingFile(), other.screen.getContainingFile())
                && Objects.equals(containerId, other.containerId)
                && Objects.equals(containerType, other.containerType)
                && Objects.equals(viewName, other.viewName)
                && Objects.equals(datasourceId, other.datasourceId)
                && Objects.equals(hierarchyElement, other.hierarchyElement)
                && Objects.equals(viewPsi, other.viewPsi);
    }

    @Override
    public int hashCode() {
        // viewPsi is left out of the hash, which still agrees with equals because equal objects
        // share every hashed field.
        return Objects.hash(screen.getContainingFile(),
                containerId, containerType, viewName, datasourceId, hierarchyElement);
    }
}
