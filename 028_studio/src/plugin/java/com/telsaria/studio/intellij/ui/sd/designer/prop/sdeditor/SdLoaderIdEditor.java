/*
 * Provides an id text field whose add button fills in a generated id for the edited component.
 * setProperty stores the component and its hierarchy, and the button handler uses both. So
 * setProperty must run before the button can produce an id. Data loaders get an id built from
 * their entity's class name, other components get their simple name, and either is made unique
 * within the hierarchy.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderIdProperty;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.vaadin.ui.Component;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.model.InheritanceState.NEW;
import static com.intellij.psi.util.ClassUtil.extractClassName;

public class SdLoaderIdEditor extends SdTextFieldEditor<TextFieldWithBrowseButton> {

    /**
     * Refreshed on every setProperty call and read only by the button handler.
     */
    Component component;
    ComponentHierarchy componentHierarchy;

    private SdLoaderIdEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    public static SdTableCellEditor createForTable() {
        SdTableCellEditor tableEditor = new SdTableCellEditor();
        tableEditor.init(new SdLoaderIdEditor(tableEditor));
        return tableEditor;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem property) {
        super.setProperty(property);
        component = myPropertyItem.getComponent();
        componentHierarchy = myPropertyItem.getComponentHierarchy();
    }

    @Override
    protected TextFieldWithBrowseButton createEditorComponent() {

        return new TextFieldWithBrowseButton() {

            {
                // The browse button doubles as an add button and takes focus, so it can also be
                // triggered from the keyboard.
                getButton().setFocusable(true);
                getButton().addActionListener(
                        e -> generateId()
                );
            }

            @Override
            protected @NotNull Icon getDefaultIcon() {
                return AllIcons.General.InlineAdd;
            }

            @Override
            protected @NotNull Icon getHoveredIcon() {
                return AllIcons.General.InlineAddHover;
            }

            private void generateId() {
                String simpleName = ComponentModelMapper.getComponentSimpleName(component);
                String defaultId = null;
                // Data loaders that are inherited, with a non-null state other than NEW, or that
                // have no entity, leave the field unchanged.
                if (component instanceof AbstractDataDatasource) {
                    AbstractDataDatasource ds = (AbstractDataDatasource) component;
                    if ((ds.getInheritanceState() != NEW && ds.getInheritanceState() != null) ||
                            ds.getEntity() == null) {
                        return;
                    }

                    String className = extractClassName(ds.getEntity());
                    defaultId = DataLoaderIdProperty.generateDlId(project, ds, className);
                }
                // Falls back to the component's simple name for non-loaders, or when generateDlId
                // returns null.
                String id = defaultId != null ? defaultId : simpleName;
                // The candidate is passed through the hierarchy together with the component
                // itself, so the id finally written is the one makeUniqueId returns.
                String uniqueId = componentHierarchy.makeUniqueId(component, id);
                setText(uniqueId);
            }
        };
    }
}
