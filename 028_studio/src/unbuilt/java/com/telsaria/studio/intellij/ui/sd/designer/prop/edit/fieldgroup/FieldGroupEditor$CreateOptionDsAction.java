/*
 * Lets the user create an option datasource for the association attribute typed into a field group
 * field's "property" box, and fills the result into the options-datasource field. actionPerformed
 * checks the property, the editor's entity, the attribute and the datasource id in that order, and
 * stops with a notification at the first check that fails. It then builds a group datasource
 * component, sets its properties through the editor's commit listener and adds it to the screen's
 * datasource context. Finally it writes the id back into the text field and refreshes the item
 * list of the sibling select-datasource action so the new datasource can be picked.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentInitializer;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupFieldModel;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.LayoutComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.GroupDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.ui.components.JBTextField;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

class FieldGroupEditor$CreateOptionDsAction extends SFieldWithActions.FieldAction {
    /**
     * Form whose "property" text field supplies the attribute path; it is read only when the
     * action runs, so it must already be set at that point.
     */
    private SimplePropertyForm<FieldGroupFieldModel> form;
    /**
     * Options-datasource field that this action is attached to; its text is both read (as a
     * requested id) and overwritten (with the final id).
     */
    private SFieldWithActions<JBTextField> dsField;
    /**
     * Owning editor, which supplies the entity, project, screen, component and commit listener
     * used during creation.
     */
    final FieldGroupEditor fieldGroupEditor;

    public FieldGroupEditor$CreateOptionDsAction(FieldGroupEditor fieldGroupEditor, SimplePropertyForm<FieldGroupFieldModel> form, SFieldWithActions<JBTextField> dsField) {
        super("createOptionDs", "Create new option datasource", AllIcons.General.Add);
        this.fieldGroupEditor = fieldGroupEditor;
        this.form = form;
        this.dsField = dsField;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // The property is read from the form's live text field, so unsaved typing is taken into
        // account.
        String property = ObjectPropertyHelper.getTextAccessorField(form, "property").getText();
        if (StringUtils.isBlank(property)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.emptyId"));
            return;
        }
        if (fieldGroupEditor.entity == null) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.entityNotFound"), fieldGroupEditor.project);
            return;
        }
        // A null attribute means the property does not resolve on the entity; the notification
        // names both the property and the entity's fully qualified name.
        EntityAttribute attr = fieldGroupEditor.entity.getAttributeEx(property);
        if (attr == null) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.attrNotFound", property, fieldGroupEditor.entity.getFqn()), fieldGroupEditor.project);
            return;
        }
        // Only attributes whose type is itself an Entity, that is associations, can back an
        // options datasource.
        if (!(attr.getType() instanceof Entity)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.attrNotAssociation", property), fieldGroupEditor.project);
            return;
        }
        Entity assocEntity = (Entity) attr.getType();
        // ObjectUtils.toString with a null default turns a null text into null, and the blank
        // check below also catches that case.
        String dsId = ObjectUtils.toString(dsField.getField().getText(), null);
        if (StringUtils.isBlank(dsId)) {
            // Builds the default id from the plural form of the property plus "Ds"; if pluralForm
            // returned "customers", the id would be "customersDs".
            dsId = StudioUtils.pluralForm(property, null) + "Ds";
        }
        // A false result from checkExistDs is treated as a name clash, and nothing is created.
        if (!fieldGroupEditor.checkExistDs(dsId)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.dsAlreadyExist", dsId), fieldGroupEditor.project);
            return;
        }
        RootWindow rootWindow = ModelHelper.findRootWindowNN(fieldGroupEditor.component);
        DsContext dsContext = rootWindow.getDsContext();
        // With no datasource context there is nowhere to add the datasource, so the action returns
        // without any notification.
        if (dsContext == null) {
            return;
        }

        GroupDatasourceComponent dsComponent = ComponentInitializer.createNewComponent(GroupDatasourceComponent.class, new LocCaptionProvider(fieldGroupEditor.screen, null), fieldGroupEditor.screen.getModule());
        dsComponent.setTag(dsComponent.createTag(fieldGroupEditor.project));
        // Id, entity, view and query are set only through this commit-listener type; with any
        // other listener the datasource is added without them.
        if (fieldGroupEditor.commitListener instanceof ObjectPropertyHandler.CommitListenerWithComponentPropertyChanger) {
            ObjectPropertyHandler.CommitListenerWithComponentPropertyChanger commitListener = (ObjectPropertyHandler.CommitListenerWithComponentPropertyChanger) fieldGroupEditor.commitListener;
            commitListener.setComponentProperty(dsComponent, ComponentProperties.ID, dsId);
            commitListener.setComponentProperty(dsComponent, NoGuiComponentProperties.DS_ENTITY, assocEntity.getFqn());
            commitListener.setComponentProperty(dsComponent, NoGuiComponentProperties.DS_VIEW_NAME, "_minimal");
            // The query selects every instance of the associated entity by its name; for an entity
            // named "Customer" it reads "select e from Customer e".
            commitListener.setComponentProperty(dsComponent, NoGuiComponentProperties.DS_QUERY, "select e from " + assocEntity.getName() + " e");
        }
        // Each component that gets post-initialized is registered with the root window so that its
        // cached datasource data is invalidated.
        DesignerComponentProcessor designerComponentProcessor = new DesignerComponentProcessor(fieldGroupEditor.project, fieldGroupEditor.screen, new DesignerComponentProcessor.Callback() {
            @Override
            public void componentPostInit(LayoutComponent component) {
                rootWindow.addDatasourceToInvalidateCache(component);
            }
        });
        UiWrapper.runComponent(dsContext, () -> designerComponentProcessor.add(dsComponent, dsContext));

        // Writes the id back so the field shows it even when it was generated rather than typed.
        dsField.getField().setText(dsId);
        // Refreshes the select action's list with getAllDataDatasource(true), the same call that
        // filled it when the field was built, so the new datasource appears among its choices.
        ActionButton selectDsButton = dsField.getActionButton("selectDs");
        if (selectDsButton != null) {
            AnAction action = selectDsButton.getAction();
            if (action instanceof FieldGroupEditor$SelectDsAction) {
                ((FieldGroupEditor$SelectDsAction) action).items.clear();
                ((FieldGroupEditor$SelectDsAction) action).items.addAll(fieldGroupEditor.getAllDataDatasource(true));
            }
        }
        CubaNotificationsManager.showNotification(SdResourceBundle.message("CreateOptionDsAction.dsWasCreated", dsId), fieldGroupEditor.project);
    }
}
