/*
 * Fills in a suggested component id when the browse button is clicked. The id is derived from the
 * component's own datasource entity, from the datasource its dataId points to, from its action
 * name, or from its column property, with the component's simple name as the fallback. The chosen
 * candidate goes through the hierarchy's makeUniqueId before it is put into the field. Helper
 * methods turn a datasource into a base name and shorten the type name to a suffix.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.IdComponentProperty;
import com.intellij.icons.AllIcons.General;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.psi.util.ClassUtil;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Objects;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.jetbrains.annotations.NotNull;

class ComponentIdField extends TextFieldWithBrowseButton {

    /**
     * Two-letter endings removed from a datasource component id when no entity is known; for
     * example ordersDs becomes orders.
     */
    private final String[] suffixes = new String[]{"Dc", "Ds", "Dl", "Id"};
    /**
     * Type-name endings that replace the whole simple name when it ends with one of them, keeping
     * the id suffix short.
     */
    private final String[] commonEnds = new String[]{"Button", "Table", "Field"};

    final SdComponentIdEditor editor;

    ComponentIdField(SdComponentIdEditor editor) {
        super(null, editor.project);
        this.editor = editor;

        getButton().setFocusable(true);
        // Clicking the button generates an id rather than opening a chooser.
        getButton().addActionListener(event -> generateId());
    }

    @NotNull
    @Override
    protected Icon getDefaultIcon() {
        return General.InlineAdd;
    }

    @NotNull
    @Override
    protected Icon getHoveredIcon() {
        return General.InlineAddHover;
    }

    private void generateId() {
        String componentSimpleName = ComponentModelMapper.getComponentSimpleName(editor.component);

        String id = null;

        // try to get data source for component
        if (editor.component instanceof AbstractDataDatasource) {
            AbstractDataDatasource ds = (AbstractDataDatasource) editor.component;

            // Only datasources that are new or have no inheritance state, and that can yield an
            // entity name, go through generateDsId.
            if (isValid(ds)) {
                String name = generateName(ds);

                if (name != null) {
                    id = IdComponentProperty.generateDsId(editor.screen.getProject(), ds, name);
                }
            }
        }

        if (id == null) {
            // try to get data source from dataId
            if (editor.component instanceof DataAware) {
                String dataId = ((DataAware) editor.component).getDataId();
                if (StringUtils.isNotBlank(dataId)) {
                    AbstractDataDatasource ds = findDatasource(editor.component, dataId);
                    if (ds != null) {
                        String name = generateName(ds);
                        if (StringUtils.isNotBlank(name)) {
                            // For example, a dataId pointing at a datasource of entity
                            // com.x.Customer and a simple name of textField gives customerField.
                            id = WordUtils.uncapitalize(name + normalizeClassName(componentSimpleName));
                        }
                    }
                }
            }
        }

        if (id == null) {
            // try to get it from action
            if (editor.component instanceof ActionOwner) {
                String action = ((ActionOwner) editor.component).getAction();
                if (StringUtils.isNotBlank(action)) {
                    int i = action.lastIndexOf('.');
                    if (i == -1) {
                        // This branch has no lowercase step: action customers.create on a button
                        // gives createButton, and an action without dots is used whole.
                        id = action + normalizeClassName(componentSimpleName);
                    } else {
                        id = action.substring(i + 1) + normalizeClassName(componentSimpleName);
                    }
                }
            }
        }

        if (editor.component instanceof TableColumn) {
            // A table column's property replaces any id found above; a null property falls through
            // to the simple name.
            id = ((TableColumn) editor.component).getProperty();
        }

        if (id == null) {
            id = componentSimpleName;
        }

        // check id uniqueness
        setText(editor.componentHierarchy.makeUniqueId(editor.component, id));
    }

    private AbstractDataDatasource findDatasource(Component component, String dataId) {
        AbstractDataDatasource result = null;
        // Returns the first datasource in the root window whose component id equals dataId, or
        // null when none matches or dataId is blank.
        if (StringUtils.isNotBlank(dataId)) {
            result = StreamEx.of(RootWindow.getInstance(component).getAllDataDatasources())
                    .findFirst(ds -> Objects.equals(ds.getComponentId(), dataId))
                    .orElse(null);
        }
        return result;
    }

    /**
     * Returns the entity's short class name, or a name built from the parent entity plus the
     * nested property, or the datasource id with its suffix trimmed, and null when none of these
     * applies.
     */
    private String generateName(AbstractDataDatasource ds) {
        String entityFqn = ds.getEntity();
        String fieldName = ds.getProperty();

        if (entityFqn == null && ds.isNested() && StringUtils.isNotBlank(fieldName)
                && ((AbstractDataDatasource) ds.getParent()).getEntity() != null) {
            // For a nested datasource with property lines under entity com.x.Order, this builds
            // com.x.OrderLines, which is later cut to OrderLines.
            String up = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            entityFqn = (((AbstractDataDatasource) ds.getParent()).getEntity()) + up;
        }

        if (entityFqn == null && (StringUtils.isNotBlank(ds.getComponentId()))) {
            StringBuilder builder = new StringBuilder(ds.getComponentId());
            Arrays.stream(suffixes)
                    .map(builder::lastIndexOf)
                    .filter(index -> index >= 0 && index == builder.length() - 2)
                    .findFirst()
                    .ifPresent(index -> builder.replace(index, builder.length(), ""));
            return builder.toString();
        }

        return entityFqn == null ? null : ClassUtil.extractClassName(entityFqn);
    }

    private boolean isValid(AbstractDataDatasource ds) {
        // Reduces to: state NEW or null, and either an entity is set or the datasource is nested
        // with a non-null property and a parent that has an entity.
        return (ds.getInheritanceState() == InheritanceState.NEW || ds.getInheritanceState() == null)
                && (ds.getEntity() != null || ds.isNested())
                && (ds.getEntity() != null || !ds.isNested()
                || ((ds.getProperty() != null) && ((AbstractData) ds.getParent()).getEntity() != null));
    }

    private String normalizeClassName(String name) {
        // Capitalizes the first letter and, when the result ends in Button, Table or Field,
        // returns only that ending; textField gives Field and label gives Label.
        String up = name.substring(0, 1).toUpperCase() + name.substring(1);

        for (String end : commonEnds) {
            if (up.endsWith(end)) {
                return end;
            }
        }

        return up;
    }
}
