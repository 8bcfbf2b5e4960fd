/*
 * Supplies a text field whose add button proposes an identifier for the component being edited.
 * generateId tries a name from the component's own datasource, then from the datasource its data
 * id points to, then from its action. A table column then takes its property regardless, and the
 * component's simple name is the last resort. The chosen base goes to the editor's component
 * hierarchy to be made unique before it replaces the field text.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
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

class SdComponentIdEditor$ComponentIdField extends TextFieldWithBrowseButton {
    /**
     * Two-letter id endings that generateName strips from a datasource id, tried in this order, so
     * "ordersDs" becomes "orders".
     */
    private final String[] suffixes = {
            "Dc", "Ds", "Dl", "Id"
    };

    /**
     * Type-name endings that normalizeClassName reduces a simple name to; the first match in this
     * order wins.
     */
    private final String[] commonEnds = {
            "Button", "Table", "Field"
    };

    final SdComponentIdEditor editor;

    SdComponentIdEditor$ComponentIdField(SdComponentIdEditor editor) {
        super(null, editor.project);
        this.editor = editor;
        // The button is made focusable so it can be reached from the keyboard, and a click runs
        // generateId.
        getButton().setFocusable(true);
        getButton().addActionListener(e -> generateId());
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

    /**
     * Each later step runs only while idBase is still null, except the TableColumn step, which
     * overrides any earlier result; a column with a null property still falls back to the simple
     * name.
     */
    private void generateId() {
        String componentSimpleName = ComponentModelMapper.getComponentSimpleName(editor.component);
        String idBase = null;

        if (editor.component instanceof AbstractDataDatasource) {
            AbstractDataDatasource datasource = (AbstractDataDatasource) editor.component;
            // A datasource that is inherited, or that lacks what generateName needs, yields
            // nothing here, so the later steps are tried.
            if (isValid(datasource)) {
                String name = generateName(datasource);
                if (name != null) {
                    idBase = IdComponentProperty.generateDsId(editor.screen.getProject(), datasource, name);
                }
            }
        }
        if (idBase == null && editor.component instanceof DataAware) {
            String dataId = ((DataAware) editor.component).getDataId();
            if (StringUtils.isNotBlank(dataId)) {
                AbstractDataDatasource datasource = findDatasource(editor.component, dataId);
                if (datasource != null) {
                    String name = generateName(datasource);
                    if (StringUtils.isNotBlank(name)) {
                        // A datasource named Order on a component with simple name lookupField
                        // gives "OrderField" and then "orderField".
                        idBase = WordUtils.uncapitalize(name + normalizeClassName(componentSimpleName));
                    }
                }
            }
        }
        if (idBase == null && (editor.component instanceof GuiComponent.ActionOwner)) {
            String action = ((GuiComponent.ActionOwner) editor.component).getAction();
            if (StringUtils.isNotBlank(action)) {
                // Only the text after the last dot is used, so action "customers.edit" with simple
                // name "button" gives "editButton". An action without a dot is used whole, and
                // unlike the data case the result is not uncapitalized.
                int pointIndex = action.lastIndexOf('.');
                if (pointIndex == -1) {
                    idBase = action + normalizeClassName(componentSimpleName);
                } else {
                    idBase = action.substring(pointIndex + 1) + normalizeClassName(componentSimpleName);
                }
            }
        }

        if (editor.component instanceof TableColumn) {
            idBase = ((TableColumn) editor.component).getProperty();
        }

        if (idBase == null) {
            idBase = componentSimpleName;
        }

        setText(editor.componentHierarchy.makeUniqueId(editor.component, idBase));
    }

    /**
     * Returns the first data datasource in the owner's root window whose component id equals the
     * given id, or null for a blank id or no match.
     */
    private AbstractDataDatasource findDatasource(Component owner, String componentId) {
        if (StringUtils.isNotBlank(componentId)) {
            return StreamEx.of(RootWindow.getInstance(owner).getAllDataDatasources())
                    .findFirst(datasource -> ObjectUtils.equals(datasource.getComponentId(), componentId))
                    .orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Covers three cases. An entity-less nested datasource with a property joins the parent's
     * entity with the capitalized property, so Order and lines give OrderLines. An entity-less
     * datasource with an id returns that id minus its suffix. Otherwise extractClassName keeps the
     * entity's last dotted segment, and with no entity the result is null.
     */
    private String generateName(AbstractDataDatasource datasource) {
        String entity = datasource.getEntity();
        String property = datasource.getProperty();
        if (entity == null && datasource.isNested() && StringUtils.isNotBlank(property)) {
            String propFirstChar = property.substring(0, 1).toUpperCase();
            String propName = propFirstChar + property.substring(1);
            entity = ((AbstractDataDatasource) datasource.getParent()).getEntity() + propName;
        } else if (entity == null && StringUtils.isNotBlank(datasource.getComponentId())) {
            // The suffix must sit exactly two characters before the end, so in "DsOrders" the
            // leading "Ds" is kept.
            StringBuilder name = new StringBuilder(datasource.getComponentId());
            // strip a known two-letter suffix from the end of the id
            Arrays.stream(suffixes).map(name::lastIndexOf)
                    .filter(i -> i >= 0 && i == name.length() - 2)
                    .findFirst()
                    .ifPresent(index -> name.replace(index, name.length(), ""));
            return name.toString();
        }
        return entity == null ? null : ClassUtil.extractClassName(entity);
    }

    /**
     * Accepts only a NEW or unset inheritance state, together with either an entity or, for a
     * nested datasource, a property plus a parent entity.
     */
    private boolean isValid(AbstractDataDatasource datasource) {
        return (datasource.getInheritanceState() == InheritanceState.NEW
                || datasource.getInheritanceState() == null)
                && (datasource.getEntity() != null
                || datasource.isNested())
                && (datasource.getEntity() != null
                || !datasource.isNested()
                || (datasource.getProperty() != null
                && ((AbstractData) datasource.getParent()).getEntity() != null));
    }

    /**
     * Capitalizes the first letter and, if the result ends in a commonEnds entry, keeps only that
     * ending: "lookupField" becomes "Field", "label" becomes "Label".
     */
    private String normalizeClassName(String componentSimpleName) {
        String normalizedClassName = componentSimpleName.substring(0, 1).toUpperCase()
                + componentSimpleName.substring(1);
        for (String end : commonEnds) {
            if (normalizedClassName.endsWith(end)) {
                normalizedClassName = end;
                break;
            }
        }
        return normalizedClassName;
    }
}
