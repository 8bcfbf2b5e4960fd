/*
 * After a component is dropped into the screen designer of a new screen, this code picks a setup
 * dialog by the component's type, shows it and, for data container and table dialogs, writes the
 * result back into the component's XML tag. For tables with a chosen data container it may first
 * register a newly created container, then rebuilds the columns and copies button ids into the
 * buttons panel XML. Finally it names and selects the component in the hierarchy tree and queues a
 * reload of the screen in the designer.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.sd.ScreenWriteCommandAction;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.ui.sd.designer.AddColumnToTableDialog;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.prop.AddFieldToFormDialog;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.BrowseActionDialog;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Shows dialogs for some components after their drop.
 */
public class RequiredComponentPropertiesManager {
    /**
     * Hierarchy tree shared with the drop handler; every naming, selection and screen lookup here
     * goes through it.
     */
    private final ComponentHierarchy tree;
    private ComponentHierarchyDropHandler dropHandler;

    public RequiredComponentPropertiesManager(ComponentHierarchyDropHandler dropHandler) {
        this.dropHandler = dropHandler;
        this.tree = dropHandler.tree;
    }

    public void showDialog(@NotNull Component comp, ComponentContainer spacingLayout) {
        // some components need another datasource or actions, show dialog to create or choose
        RequiredComponentPropertiesDialog dialog = getRequiredComponentPropertiesDialog(comp, spacingLayout);
        // The dialog is null when the screen is missing or not new, or when the component type has
        // no setup dialog.
        if (dialog == null || !(comp instanceof Identifiable)) {
            return;
        }

        ScreenLayoutDesigner designer = tree.getDesigner();
        if (designer == null) {
            return;
        }

        // activate and show, check for cancel
        if (!dialog.activateAndShow(spacingLayout, comp)) {
            return;
        }

        // For these three dialog types the method ends once the dialog is accepted; the XML
        // processing below runs only for DataContainerInitEditor and TableInitEditor.
        if (dialog instanceof AddColumnToTableDialog
                || dialog instanceof BrowseActionDialog
                || dialog instanceof AddFieldToFormDialog) {
            return;
        }

        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();
        // The model is looked up through UiWrapper with the designer's application; without a
        // model or an XML tag owner there is nothing to write.
        ComponentModel model = UiWrapper.compute(designer.getApp(),
                () -> componentModelMapper.getModel(comp));
        if (model == null || !(comp instanceof XmlTagOwner)) {
            return;
        }

        AbstractTable table = null;
        if (dialog instanceof TableInitEditor) {
            String dataContainerValue = ((TableInitEditor) dialog).getDataContainerValue();
            // Only this exact choice string marks a new container: the dialog's container is
            // handed to the drop handler as a non-visual component and named in the tree after its
            // id.
            if ("Create new data container".equals(dataContainerValue)) {
                AbstractDataDatasource container = ((TableInitEditor) dialog).getDataContainer();
                dropHandler.processNoGuiComponent(spacingLayout, container);

                tree.setComponentName(container, container.getComponentId());
            }
            // Any non-null choice, new or existing container, enables the table processing inside
            // the write command; a null choice skips it.
            if (dataContainerValue != null) {
                table = ((TableInitEditor) dialog).getTable();
            }
        }

        // Effectively final copy so the write-command lambda can capture it.
        final AbstractTable finalTable = table;

        String id = ((Identifiable) comp).getComponentId();
        XmlTag tag = ((XmlTagOwner) comp).getTag();
        if (tag == null) {
            return;
        }

        // One write command sets the id attribute, lets the model write its properties and
        // children and, for tables, replaces the columns.
        ScreenWriteCommandAction.run(tag, "Process properties and children after wizard apply", () -> {
            CubaXmlUtil.setAttribute(tag, "id", id, true);
            model.processPropertiesAndChildren(tag);

            // The existing columns element is deleted before applyTableProperties adds columns,
            // and button ids are copied before the tree names are refreshed.
            if (comp instanceof AbstractTable && finalTable != null) {
                XmlTag columnsTag = tag.findFirstSubTag("columns");
                if (columnsTag != null) {
                    columnsTag.delete();
                }
                applyTableProperties(finalTable);
                setButtonIdToTag((AbstractTable) comp, tag);
                updateIdInTree((AbstractTable) comp);
            }
        });

        tree.setComponentName(comp, id);
        tree.selectValue(comp);

        // reload screen in designer
        ApplicationManager.getApplication().invokeLater(() -> {
            tree.saveLastSelections();
            tree.getDesigner().activate(tree.getScreen(), true, false);
        });
    }

    /**
     * Asks the inspector for columns based on the table's data container property and adds them
     * through the component processor; without a processor the table's columns stay unchanged.
     */
    private void applyTableProperties(AbstractTable table) {
        ObjectInspector inspector = ObjectInspector.getInstance(tree.getProject());
        DesignerComponentProcessor componentProcessor = tree.getComponentProcessor();
        if (componentProcessor != null) {
            componentProcessor.add(
                    inspector.getTableColumns(table, GuiComponentProperties.DATA_CONTAINER), table
            );
            table.updateColumns();
        }
    }

    /**
     * Names each column and each action in the tree after its own id.
     */
    private void updateIdInTree(AbstractTable comp) {
        for (TableColumn column : comp.getAllColumns()) {
            tree.setComponentNameAsId(column);
        }

        for (Action action : comp.getActionComponents()) {
            tree.setComponentNameAsId(action);
        }
    }

    /**
     * Matches buttons to XML tags by action name: a Button with action "create" and id "createBtn"
     * gives id="createBtn" to the buttonsPanel subtag whose action attribute is "create".
     * Collectors.toMap throws IllegalStateException if two subtags share an action value.
     */
    private void setButtonIdToTag(@NotNull AbstractTable table, @NotNull XmlTag tag) {
        XmlTag buttonsPanelTag = tag.findFirstSubTag("buttonsPanel");
        if (buttonsPanelTag == null) {
            return;
        }

        Map<String, XmlTag> buttonTags = Arrays.stream(buttonsPanelTag.getSubTags())
                .filter(t -> t.getAttribute("action") != null)
                .collect(Collectors.toMap(t -> t.getAttributeValue("action"), t -> t));

        // Only direct ButtonsPanel children of the table and their direct Button children are
        // visited.
        for (Component subComp1 : table) {
            if (!(subComp1 instanceof ButtonsPanel)) {
                continue;
            }

            for (Component subComp2 : (ButtonsPanel) subComp1) {
                if (!(subComp2 instanceof Button)) {
                    continue;
                }

                String componentId = ((Button) subComp2).getComponentId();
                String action = ((Button) subComp2).getAction();
                // Buttons missing an id or an action are skipped, so neither their tag nor their
                // tree name changes.
                if (StringUtil.isEmpty(componentId) || StringUtil.isEmpty(action)) {
                    continue;
                }

                XmlTag buttonTag = buttonTags.get(action);
                if (buttonTag != null) {
                    CubaXmlUtil.setAttribute(buttonTag, "id", componentId, true);
                }

                // The tree name is set even when no XML tag matches the action.
                tree.setComponentName(subComp2, componentId);

            }
        }
    }

    /**
     * Returns null unless the screen exists and is new; a DataGrid gets its own title, and a
     * FormField gets a dialog only when dropped into a Form or FormColumn.
     */
    @Nullable
    private RequiredComponentPropertiesDialog getRequiredComponentPropertiesDialog(Component comp, ComponentContainer container) {
        Screen screen = tree.getScreen();
        if (screen == null || !screen.getType().isNew()) {
            return null;
        }

        if (comp instanceof AbstractDataDatasource) {
            return new DataContainerInitEditor(tree.getProject(), screen);
        } else if (comp instanceof AbstractTable) {
            return new TableInitEditor(tree.getProject(), screen,
                    comp instanceof DataGrid ?
                            SdResourceBundle.message("TableInitEditor.dataGridTitle") :
                            SdResourceBundle.message("TableInitEditor.title")
            );
        } else if (comp instanceof Action) {
            return new BrowseActionDialog(tree.getProject());
        } else if (comp instanceof TableColumn) {
            return AddColumnToTableDialog.create(tree.getProject(), container);
        } else if (comp instanceof FormField
                && (container instanceof Form || container instanceof FormColumn)) {
            return new AddFieldToFormDialog(tree.getProject(), container);
        }
        return null;
    }
}
