/*
 * Fills a component id field with a generated id when its inline add button is clicked. The name
 * comes from the first source that yields one: the datasource's entity or nested property, the
 * class name of the datasource a data-bound component points at, or the last segment of the
 * component's action. The last two are joined to a shortened form of the component's simple name.
 * The result always passes through the hierarchy's makeUniqueId before it is set as the text.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.IdComponentProperty;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.psi.util.ClassUtil;
import com.vaadin.ui.Component;

import java.util.Arrays;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.jetbrains.annotations.NotNull;

class ComponentIdField extends TextFieldWithBrowseButton {
    /**
     * Removed from a datasource component id only when one sits at the very end of the id.
     */
    private final String[] suffixes = new String[] {"Dc", "Ds", "Dl", "Id"};
    /**
     * When the component's simple name ends with one of these words, normalizeClassName returns
     * just that word.
     */
    private final String[] commonEnds = new String[] {"Button", "Table", "Field"};

    /**
     * generateId reads component, screen and componentHierarchy from this editor, and setProperty
     * fills them, so a property must be set before the button is used.
     */
    final SdComponentIdEditor editor;

    ComponentIdField(SdComponentIdEditor editor) {
        super();
        this.editor = editor;
        getButton().setFocusable(true);
        // Clicking the button replaces the field text with a generated id.
        getButton().addActionListener((e) -> generateId());
    }

    @NotNull
    @Override
    protected Icon getDefaultIcon() {
        return AllIcons.General.InlineAdd;
    }

    @NotNull
    @Override
    protected Icon getHoveredIcon() {
        return AllIcons.General.InlineAddHover;
    }

    private void generateId() {
        String id = ComponentModelMapper.getComponentSimpleName(editor.component);
        String idCandidate = null;

        // Only datasources that pass isValid are named from their entity; any others fall through
        // to the later cases.
        if (editor.component instanceof AbstractDataDatasource) {
            AbstractDataDatasource ds = (AbstractDataDatasource) editor.component;
            if (isValid(ds)) {
                String className = generateName(ds);
                if (className != null) {
                    idCandidate = IdComponentProperty.generateDsId(editor.screen.getProject(), ds, className);
                }
            }
        }

        // Example: the data id matches a datasource with entity com.example.Customer, and the
        // simple name is textField; the class name is Customer, normalizeClassName gives Field,
        // and the id is customerField.
        if (idCandidate == null && editor.component instanceof DataAware) {
            String dataId = ((DataAware) editor.component).getDataId();

            if (StringUtils.isNotBlank(dataId)) {
                AbstractDataDatasource ds = findDatasource(editor.component, dataId);
                if (ds != null) {
                    String className = generateName(ds);

                    if (StringUtils.isNotBlank(className)) {
                        idCandidate = WordUtils.uncapitalize(className + normalizeClassName(id));
                    }
                }
            }
        }

        if (idCandidate == null && editor.component instanceof GuiComponent.ActionOwner) {
            String action = ((GuiComponent.ActionOwner) editor.component).getAction();

            if (StringUtils.isNotBlank(action)) {
                // Only the text after the last dot is used; action table.create on a component
                // named button gives createButton. Unlike the data case, the first letter is not
                // lowercased.
                int lastDotIndex = action.lastIndexOf('.');
                if (lastDotIndex == -1) {
                    idCandidate = action + normalizeClassName(id);
                } else {
                    idCandidate = action.substring(lastDotIndex + 1) + normalizeClassName(id);
                }
            }
        }

        // fall back to the component's simple name
        id = idCandidate != null ? idCandidate : id;

        // The field shows makeUniqueId's result, not the raw candidate.
        setText(editor.componentHierarchy.makeUniqueId(editor.component, id));
    }

    /**
     * Returns the first datasource in the component's root window whose component id equals
     * dataId, or null if none matches.
     */
    private AbstractDataDatasource findDatasource(Component component, String dataId) {
        if (StringUtils.isNotBlank(dataId)) {
            return StreamEx.of(RootWindow.getInstance(component).getAllDataDatasources())
                    .findFirst(ds -> ObjectUtils.equals(ds.getComponentId(), dataId))
                    .orElse(null);
        }
        return null;
    }

    /**
     * Returns a short class name for the datasource, or null when it has no entity and neither a
     * usable nested property and parent entity nor a usable component id.
     */
    private String generateName(AbstractDataDatasource ds) {
        String entity = ds.getEntity();

        // Parent entity com.example.Order and property items give com.example.OrderItems, which
        // extractClassName shortens to OrderItems.
        if (entity == null && ds.isNested()) {
            String property = ds.getProperty();
            if (property == null || ((AbstractData) ds.getParent()).getEntity() == null) {
                return null;
            }
            String capitalizedProperty = property.substring(0, 1).toUpperCase() + property.substring(1);

            entity = ((AbstractData) ds.getParent()).getEntity() + capitalizedProperty;

        } else if (entity == null && StringUtils.isNotBlank(ds.getComponentId())) {
            // For ordersDc, Dc is found at index 6 and the length is 8, so the id is cut to
            // orders; this result skips extractClassName.
            StringBuilder sb = new StringBuilder(ds.getComponentId());

            // strip a trailing two-letter suffix such as "Dc" or "Ds"
            Arrays.stream(suffixes)
                    .map(sb::lastIndexOf)
                    .filter(idx -> idx >= 0 && idx == sb.length() - 2)
                    .findFirst()
                    .ifPresent(idx -> sb.replace(idx, sb.length(), ""));

            return sb.toString();
        }

        return entity == null
                ? null
                : ClassUtil.extractClassName(entity);
    }

    /**
     * For a datasource that passes, generateName always takes the entity or nested branch and
     * returns a non-null name.
     */
    private boolean isValid(AbstractDataDatasource ds) {
        return (ds.getInheritanceState() == InheritanceState.NEW || ds.getInheritanceState() == null)
                && (ds.getEntity() != null || ds.isNested()) &&
                (ds.getEntity() != null || !ds.isNested() ||
                        (ds.getProperty() != null && ((AbstractData) ds.getParent()).getEntity() != null));
    }

    /**
     * dateField gives Field, and label gives Label.
     */
    private String normalizeClassName(String className) {
        String capitalizedClassName = className.substring(0, 1).toUpperCase() + className.substring(1);

        for (String end : commonEnds) {
            if (capitalizedClassName.endsWith(end))
                return end;
        }
        return capitalizedClassName;
    }
}
