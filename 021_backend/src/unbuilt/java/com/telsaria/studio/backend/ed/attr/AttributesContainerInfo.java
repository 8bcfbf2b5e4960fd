/*
 * Describes one UI component in a screen descriptor that can receive generated attribute fields or
 * columns: its screen, its id and tag type, and the view and datasource it uses. Tags are held
 * through smart PSI pointers so they can be looked up again after edits to the file. For a tag
 * produced by merging with an ancestor screen, the pointer targets the source tag recorded by
 * XmlInheritanceProcessor rather than the merged copy. Equality compares the containing file, the
 * string fields and the hierarchy pointer, but not the container pointer or allowedForMany.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlTag;

import java.util.Objects;

import javax.annotation.Nullable;

public class AttributesContainerInfo {
    /**
     * Local tag names a container may have; containerType is taken from the tag's local name, so
     * it can be compared with these.
     */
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
    private boolean allowedForMany = false;

    /**
     * Pointers rather than raw tags, so a stale tag is reported as null by getElement instead of
     * being used after it is gone.
     */
    private SmartPsiElementPointer<XmlTag> container;
    private SmartPsiElementPointer<XmlTag> hierarchyElement;

    public AttributesContainerInfo(Screen screen,
                                   XmlTag container, String viewName,
                                   String datasourceId, boolean allowedForMany) {
        this.screen = screen;
        // containerId is null when the tag has no id attribute, which is why its getter is marked
        // Nullable.
        this.containerId = container.getAttributeValue("id");
        this.containerType = container.getLocalName();
        this.viewName = viewName;
        this.datasourceId = datasourceId;
        this.allowedForMany = allowedForMany;

        // If merging stored a pointer to the source tag under ORIGINAL_ITEM, that pointer is
        // reused, so getTag returns the source tag rather than the merged one.
        SmartPsiElementPointer<XmlTag> mergedElement = container.getUserData(XmlInheritanceProcessor.ORIGINAL_ITEM);
        // For merged screen descriptor some elements may have multiple variants
        this.container = mergedElement != null ? mergedElement : SmartPointerManager.createPointer(container);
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

    public String getDatasourceId() {
        return datasourceId;
    }

    public XmlTag getHierarchyElement() {
        // Returns null both when no hierarchy element was set and when the pointed-to tag no
        // longer exists.
        return hierarchyElement != null ? hierarchyElement.getElement() : null;
    }

    public void setHierarchyElement(XmlTag hierarchyElement) {
        // Null clears the stored pointer instead of wrapping null in a pointer.
        if (hierarchyElement == null) {
            this.hierarchyElement = null;
        } else {
            this.hierarchyElement = SmartPointerManager.createPointer(hierarchyElement);
        }
    }

    public boolean isAllowedForMany() {
        return allowedForMany;
    }

    public boolean isLegacyScreen() {
        // A screen counts as legacy when CubaWindows does not recognise its root tag as a
        // UI-controller descriptor.
        return !CubaWindows.isUiControllerDescriptor(screen.getRootTag());
    }

    public XmlTag getTag() {
        // May be null if the tag was deleted after this info was built.
        return container.getElement();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttributesContainerInfo that = (AttributesContainerInfo) o;
        // Screens are compared through their containing files rather than the Screen objects.
        // hashCode hashes exactly the same six values, keeping it consistent with equals.
        return Objects.equals(screen.getContainingFile(), that.screen.getContainingFile()) &&
                Objects.equals(containerId, that.containerId) &&
                Objects.equals(containerType, that.containerType) &&
                Objects.equals(viewName, that.viewName) &&
                Objects.equals(datasourceId, that.datasourceId) &&
                Objects.equals(hierarchyElement, that.hierarchyElement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(screen.getContainingFile(), containerId, containerType, viewName, datasourceId, hierarchyElement);
    }
}
