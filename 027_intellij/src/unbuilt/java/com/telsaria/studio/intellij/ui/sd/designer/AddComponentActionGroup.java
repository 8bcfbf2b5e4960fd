/*
 * Builds the screen designer's "Add" menu for the properties editor. getChildren returns nine
 * actions, and each one keeps a reference back to this group so it can read the edited component
 * through getComponent, which asks the properties editor every time. On each update an action
 * hides itself unless its isVisible accepts that component. The menu therefore offers only entries
 * that fit the current selection. When run, an action either opens a dialog (form field, table
 * column, action, triggers) or edits the component model directly (form column, table group).
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.designer.prop.AddFieldToFormDialog;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.BrowseActionDialog;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddComponentActionGroup extends ActionGroup {
    /**
     * Supplies the component being edited and performs form column creation for
     * AddFormColumnAction.
     */
    TabularPropertiesEditor propertiesEditor;
    /**
     * Read once at construction and passed to every dialog and to the ComponentHierarchy lookup.
     */
    Project project;

    public AddComponentActionGroup(TabularPropertiesEditor propertiesEditor) {
        this.propertiesEditor = propertiesEditor;
        this.project = propertiesEditor.getProject();

        // Text and icon on the template presentation decide how the group itself appears before
        // any child is shown.
        getTemplatePresentation().setText("Add");
        getTemplatePresentation().setIcon(AllIcons.General.Add);
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
        // A fresh array is built on each call. Visibility is worked out per child in its own
        // update, not here, so all nine are always returned.
        return new AnAction[]{
                new AddFormFieldAction(this),
                new AddFormColumnAction(this),
                new AddTableColumnAction(this),
                new AddTableGroupAction(this),
                new AddActionAction(this),
                new AddScreenEventTriggerAction(this),
                new AddFragmentEventTriggerAction(this),
                new AddComponentValueChangedTriggerAction(this),
                new AddContainerItemChangedTriggerAction(this)
        };
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
    }

    /**
     * Nothing is cached, so each call reflects whatever component the editor holds at that moment.
     */
    public Component getComponent() {
        return propertiesEditor.getComponent();
    }

    /**
     * Base for every menu entry: it fixes the label once and leaves the selection test to
     * subclasses.
     */
    public abstract static class AddComponentAction extends AnAction {
        final AddComponentActionGroup group;

        public AddComponentAction(final AddComponentActionGroup group, final String text) {
            super();
            this.group = group;
            this.getTemplatePresentation().setText(text);
        }

        /**
         * Receives the group's current component; each subclass decides from its type or its
         * parents whether the entry applies.
         */
        public abstract boolean isVisible(final Component component);

        @Override
        public void update(@NotNull final AnActionEvent e) {
            super.update(e);
            // Visibility is recomputed on every update, so the same action can appear or vanish as
            // the selection changes.
            e.getPresentation().setVisible(this.isVisible(this.group.getComponent()));
        }
    }

    /**
     * Shared base for the four trigger entries, which differ only in label and dialog class.
     */
    abstract static class AbstractTriggerAction extends AddComponentAction {
        final AddComponentActionGroup group;

        public AbstractTriggerAction(final AddComponentActionGroup group, final String text) {
            super(group, text);
            this.group = group;
        }

        @Override
        public boolean isVisible(final Component component) {
            // instanceof is false for null, so no trigger entry is shown without a component.
            return component instanceof DataLoadCoordinator;
        }

        protected DataLoadCoordinator getDataLoadCoordinator() {
            // The cast relies on the same type that isVisible demands before the entry is shown.
            return (DataLoadCoordinator) this.group.getComponent();
        }

        /**
         * Called on every invocation, so each click gets a new dialog bound to the current
         * coordinator.
         */
        protected abstract AbstractTriggerDialog createDialog();

        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
            this.createDialog().show();
        }
    }

    static class AddFormFieldAction extends AddComponentAction {
        final AddComponentActionGroup group;

        public AddFormFieldAction(final AddComponentActionGroup group) {
            super(group, "Field");
            this.group = group;
        }

        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
            final Component component = this.group.getComponent();
            // Prefers the nearest FormColumn so the new field lands inside a column when one
            // encloses the selection. Otherwise it falls back to the Form, and if neither is found
            // the dialog receives null.
            ComponentContainer componentContainer = ModelHelper.getParentOfType(component, FormColumn.class, true);
            if (componentContainer == null) {
                componentContainer = ModelHelper.getParentOfType(component, Form.class, true);
            }
            new AddFieldToFormDialog(this.group.project, componentContainer).show();
        }

        @Override
        public boolean isVisible(final Component component) {
            // Only the component itself or its direct parent is checked. A field directly in a
            // FormColumn shows "Field", but a field nested one container deeper does not.
            final HasComponents parent = component.getParent();
            return component instanceof Form || component instanceof FormColumn || parent instanceof FormColumn || parent instanceof Form;
        }
    }

    static class AddFormColumnAction extends AddComponentAction {
        final AddComponentActionGroup group;

        public AddFormColumnAction(final AddComponentActionGroup group) {
            super(group, "Column");
            this.group = group;
        }

        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
            // With no enclosing form there is nothing to add a column to, so the action silently
            // does nothing.
            final Form form = ModelHelper.getParentOfType(this.group.getComponent(), Form.class, true);
            if (form == null) {
                return;
            }
            // a form holds either columns or components directly, not both
            if (form.getFormColumns().isEmpty() && form.getComponentCount() != 0) {
                CubaNotificationsManager.showNotification(SdResourceBundle.message("ComponentHierarchyDropHandler.formContainsColumnOrComponent", new Object[0]));
                return;
            }
            // The editor creates and inserts the column, so this action only checks whether it is
            // allowed.
            this.group.propertiesEditor.addFormColumn(form);
        }

        @Override
        public boolean isVisible(final Component component) {
            return component instanceof Form || component instanceof FormColumn;
        }
    }

    static class AddTableColumnAction extends AddComponentAction {
        final AddComponentActionGroup group;

        public AddTableColumnAction(final AddComponentActionGroup group) {
            super(group, "Column");
            this.group = group;
        }

        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
            // create decides whether a dialog fits the component; a null result means no dialog is
            // shown.
            final AddColumnToTableDialog dialog = AddColumnToTableDialog.create(this.group.project, this.group.getComponent());
            if (dialog == null) {
                return;
            }
            dialog.show();
        }

        @Override
        public boolean isVisible(final Component component) {
            // Shown for the table itself and for anything inside its column structure, including a
            // group.
            return component instanceof AbstractTable || component instanceof TableColumns || component instanceof TableColumn || component instanceof TableGroup;
        }
    }

    static class AddTableGroupAction extends AddComponentAction {
        final AddComponentActionGroup group;

        public AddTableGroupAction(final AddComponentActionGroup group) {
            super(group, "Group");
            this.group = group;
        }

        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
            // The processor and the selection both come from the project's component hierarchy. A
            // missing table or processor ends the action before any change is made.
            final ComponentHierarchy instance = ComponentHierarchy.getInstance(this.group.project);
            final DesignerComponentProcessor componentProcessor = instance.getComponentProcessor();
            final AbstractTable abstractTable = ModelHelper.getParentOfType(this.group.getComponent(), AbstractTable.class, true);
            if (abstractTable == null || componentProcessor == null) {
                return;
            }
            UiWrapper.runComponent(abstractTable, () -> {
                // Builds whatever structure is missing: a columns container under the table, then
                // a group inside it.
                TableColumns tableColumns = abstractTable.getTableColumnsComponent();
                if (tableColumns == null) {
                    tableColumns = new TableColumns();
                    componentProcessor.add(tableColumns, abstractTable);
                }
                // Only the first existing TableGroup is reused, so repeated clicks never create a
                // second group.
                TableGroup tableGroup = ModelHelper.findChild(tableColumns, TableGroup.class);
                if (tableGroup == null) {
                    tableGroup = new TableGroup();
                    // Index 0 puts the new group ahead of the existing columns.
                    componentProcessor.add(tableGroup, tableColumns, 0);
                }
                // move the selected column into the group
                final Component singleSelected = instance.getSingleSelected();
                // If the selection is not a TableColumn, the group is still created but left
                // empty.
                if (singleSelected instanceof TableColumn) {
                    // The column is removed from the columns container before it is added to the
                    // group, so it never sits under two parents. Reselecting it keeps the
                    // hierarchy focused on the moved column.
                    componentProcessor.remove(singleSelected, tableColumns, true);
                    instance.deleteComponentId(singleSelected);
                    componentProcessor.add(singleSelected, tableGroup);
                    instance.selectValue(singleSelected);
                }
            });
        }

        @Override
        public boolean isVisible(final Component component) {
            // A TableGroup selection does not show this entry; a column or columns container shows
            // it only inside a GroupTable.
            if (component instanceof GroupTable) {
                return true;
            }
            if (component instanceof TableColumn || component instanceof TableColumns) {
                return ModelHelper.getParentOfType(component, GroupTable.class, true) != null;
            }
            return false;
        }
    }

    static class AddActionAction extends AddComponentAction {
        final AddComponentActionGroup group;

        public AddActionAction(final AddComponentActionGroup group) {
            super(group, "Action");
            this.group = group;
        }

        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
            // The browse dialog is attached to the nearest ActionsHolder; without one, nothing
            // opens.
            final ActionsHolder actionsHolder = ModelHelper.getParentOfType(this.group.getComponent(), ActionsHolder.class, true);
            if (actionsHolder != null) {
                final BrowseActionDialog browseActionDialog = new BrowseActionDialog(this.group.project);
                browseActionDialog.activateAndShow(actionsHolder);
            }
        }

        @Override
        public boolean isVisible(final Component component) {
            final ActionsHolder actionsHolder = ModelHelper.getParentOfType(component, ActionsHolder.class, true);
            // Both conditions are required. An ordinary component inside a holder is rejected, and
            // so is an Action that has no holder above it.
            return actionsHolder != null && (component instanceof Actions || component instanceof Action || component instanceof ActionsHolder);
        }
    }

    static class AddScreenEventTriggerAction extends AbstractTriggerAction {
        final AddComponentActionGroup group;

        /**
         * Label and dialog type are the only differences from the other trigger entries.
         */
        AddScreenEventTriggerAction(final AddComponentActionGroup group) {
            super(group, "onScreenEvent trigger");
            this.group = group;
        }

        @Override
        protected AbstractTriggerDialog createDialog() {
            // The coordinator is resolved at click time, so the dialog edits the currently
            // selected one.
            return new AddScreenEventTriggerDialog(this.group.project, this.getDataLoadCoordinator());
        }
    }

    static class AddFragmentEventTriggerAction extends AbstractTriggerAction {
        final AddComponentActionGroup group;

        AddFragmentEventTriggerAction(final AddComponentActionGroup group) {
            super(group, "onFragmentEvent trigger");
            this.group = group;
        }

        @Override
        protected AbstractTriggerDialog createDialog() {
            // Same flow as the screen event trigger, but it opens the fragment event dialog.
            return new AddFragmentEventTriggerDialog(this.group.project, this.getDataLoadCoordinator());
        }
    }

    static class AddComponentValueChangedTriggerAction extends AbstractTriggerAction {
        final AddComponentActionGroup group;

        AddComponentValueChangedTriggerAction(final AddComponentActionGroup group) {
            super(group, "onComponentValueChanged trigger");
            this.group = group;
        }

        @Override
        protected AbstractTriggerDialog createDialog() {
            // Opens the component value changed dialog for the current coordinator.
            return new AddComponentValueChangedTriggerDialog(this.group.project, this.getDataLoadCoordinator());
        }
    }

    static class AddContainerItemChangedTriggerAction extends AbstractTriggerAction {
        final AddComponentActionGroup group;

        AddContainerItemChangedTriggerAction(final AddComponentActionGroup group) {
            super(group, "onContainerItemChanged trigger");
            this.group = group;
        }

        @Override
        protected AbstractTriggerDialog createDialog() {
            // Opens the container item changed dialog for the current coordinator.
            return new AddContainerItemChangedTriggerDialog(this.group.project, this.getDataLoadCoordinator());
        }
    }
}
