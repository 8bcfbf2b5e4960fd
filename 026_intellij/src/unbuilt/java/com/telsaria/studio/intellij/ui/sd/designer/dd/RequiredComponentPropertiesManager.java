/*
 * After a component is dropped into the screen designer, this picks an initialization dialog that
 * fits the component's type, shows it, and applies what the user entered. showDialog gets the
 * dialog from getRequiredComponentPropertiesDialog and shows it against the target container. If
 * it is confirmed, it looks up the component's model and registers any data containers the dialog
 * created through the shared drop handler. It then either lets a data-aware dialog apply its
 * properties without XML, for extending screens, or writes the id and model properties into the
 * component's tag inside one write command. Finally it names and selects the component in the
 * shared hierarchy and reactivates the designer later.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.sd.ScreenWriteCommandAction;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.ui.sd.designer.AddColumnToTableDialog;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.prop.AddFieldToFormDialog;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.BrowseActionDialog;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class RequiredComponentPropertiesManager {
    /**
     * Taken from the drop handler in the constructor, so the manager and the handler work on the
     * same hierarchy.
     */
    private final ComponentHierarchy tree;
    private ComponentHierarchyDropHandler dropHandler;

    public RequiredComponentPropertiesManager(ComponentHierarchyDropHandler dropHandler) {
        this.dropHandler = dropHandler;
        tree = this.dropHandler.tree;
    }

    /**
     * Returns silently at each unmet precondition: no screen, no dialog for this component, a
     * component that is not Identifiable, no designer, or a cancelled dialog.
     */
    public void showDialog(@NotNull Component comp, ComponentContainer container) {
        Screen screen = tree.getScreen();
        if (screen == null) {
            return;
        }
        RequiredComponentPropertiesDialog dialog = getRequiredComponentPropertiesDialog(comp, container);
        if (dialog == null || !(comp instanceof Identifiable)) {
            return;
        }
        ScreenLayoutDesigner designer = tree.getDesigner();
        if (designer == null) {
            return;
        }
        boolean ok = dialog.activateAndShow(container, comp);
        if (!ok) return;
        // For these three dialog types nothing more happens here once the dialog is confirmed: no
        // model lookup, no id write and no tree update follow.
        if (dialog instanceof AddColumnToTableDialog
                || dialog instanceof BrowseActionDialog
                || dialog instanceof AddFieldToFormDialog) {
            return;
        }
        final ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();
        // The mapper call is passed to UiWrapper.compute together with the designer's app instead
        // of being called directly.
        ComponentModel model = UiWrapper.compute(designer.getApp(), () ->
                componentModelMapper.getModel(comp)
        );
        if (model == null || !(comp instanceof XmlTagOwner)) return;

        if (dialog instanceof DataAwareEditor) {
            DataAwareEditor dataAwareEditor = (DataAwareEditor) dialog;
            // Only when the container choice equals this exact literal is the dialog's new data
            // container added as a non-visual component and named in the tree after its id.
            if ("Create new data container".equals(((DataAwareEditor) dialog).getDataContainerValue())) {
                AbstractDataDatasource datasource = dataAwareEditor.getDataContainer();
                dropHandler.processNoGuiComponent(container, datasource);
                tree.setComponentName(datasource, datasource.getComponentId());
            }
            // A form dialog may also have created option datasources, and each of them is
            // registered and named the same way.
            if (dialog instanceof FormInitEditor) {
                FormInitEditor formInitEditor = (FormInitEditor) dialog;
                for (AbstractDataDatasource datasource : formInitEditor.getOptionsDatasources()) {
                    dropHandler.processNoGuiComponent(container, datasource);
                    tree.setComponentName(datasource, datasource.getComponentId());
                }
            }
        }
        String newId = ((Identifiable) comp).getComponentId();
        // For extending screens no tag is written, no name is set and no selection is made; only a
        // data-aware dialog gets applyProperties, with a null tag.
        if (screen.isExtends()) {
            if (dialog instanceof DataAwareEditor) {
                ((DataAwareEditor) dialog).applyProperties(tree, null);
            }
        } else {
            XmlTag compTag = ((XmlTagOwner) comp).getWritableTag();
            // With no writable tag the method stops before naming or selecting the component.
            if (compTag == null) return;

            processPropertiesAndChildren(dialog, model, newId, compTag);
            tree.setComponentName(comp, newId);
            tree.selectValue(comp);
            // Saving selections and reactivating the designer are deferred with invokeLater, so
            // they run after the current event finishes.
            ApplicationManager.getApplication().invokeLater(() -> {
                tree.saveLastSelections();
                tree.getDesigner().activate(screen, true, false);
            });
        }
    }

    /**
     * Everything runs inside one ScreenWriteCommandAction on the tag. The id attribute is set
     * first, and only when newId is non-null. The model then processes its properties and
     * children, and a data-aware dialog applies its own properties last against the same tag.
     */
    public void processPropertiesAndChildren(RequiredComponentPropertiesDialog dialog, ComponentModel model, @Nullable String newId, @NotNull XmlTag compTag) {
        ScreenWriteCommandAction.run(compTag, "Process properties and children after wizard apply", () -> {
            if (newId != null) {
                CubaXmlUtil.setAttribute(compTag, "id", newId, true);
            }
            model.processPropertiesAndChildren(compTag);
            if (dialog instanceof DataAwareEditor) {
                ((DataAwareEditor) dialog).applyProperties(tree, compTag);
            }
        });
    }

    /**
     * Returns null unless the screen exists and its type is new. A FormField gets a dialog only
     * when dropped into a Form or FormColumn, and any unmatched component type also gets null.
     * DataGrid is checked inside the AbstractTable branch only to change the title.
     */
    @Nullable
    private RequiredComponentPropertiesDialog getRequiredComponentPropertiesDialog(Component comp, ComponentContainer container) {
        Screen screen = tree.getScreen();
        if (screen != null && screen.getType().isNew()) {
            final Project project = tree.getProject();
            if (comp instanceof AbstractDataDatasource) {
                return new DataContainerInitEditor(project, screen);
            } else if (comp instanceof AbstractTable) {
                String title = SdResourceBundle.message("TableInitEditor.title");
                if (comp instanceof DataGrid) {
                    title = SdResourceBundle.message("TableInitEditor.dataGridTitle");
                }
                return new TableInitEditor(project, screen, title);
            } else if (comp instanceof Form) {
                return new FormInitEditor(project, screen);
            } else if (comp instanceof Action) {
                return new BrowseActionDialog(project);
            } else if (comp instanceof TableColumn) {
                return AddColumnToTableDialog.create(project, container);
            } else if (comp instanceof FormField) {
                if (container instanceof Form || container instanceof FormColumn) {
                    return new AddFieldToFormDialog(project, container);
                }
            }
        }
        return null;
    }
}
