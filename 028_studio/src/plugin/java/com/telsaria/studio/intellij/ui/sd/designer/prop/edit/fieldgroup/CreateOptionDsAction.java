/*
 * Field action on the optionsDatasource field that creates a collection datasource for the
 * association named in the form's property field, then puts the new id into the field. It checks
 * in turn that the property is filled, the editor has an entity, the entity has that attribute,
 * the attribute's type is an entity and the datasource id is free. At the first failed check it
 * shows a notification and stops. Otherwise the datasource is built, configured through the
 * editor's commit listener and added to the root window's datasource context, and the field's
 * completion list is rebuilt.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentInitializer;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupFieldModel;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.intellij.util.swing.STextFieldWithAutoCompletionWithPopup;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler.CommitListenerWithComponentPropertyChanger;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.GroupDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;
import static com.telsaria.studio.backend.notifydialog.CubaNotificationsManager.showNotification;

class CreateOptionDsAction extends SFieldWithActions.FieldAction {

    private SimplePropertyForm<FieldGroupFieldModel> form;
    private STextFieldWithAutoCompletionWithPopup dsField;

    final FieldGroupEditor editor;

    public CreateOptionDsAction(FieldGroupEditor editor,
                                SimplePropertyForm form, STextFieldWithAutoCompletionWithPopup dsField) {
        super("createOptionDs", "Create new option datasource", AllIcons.General.InlineAddHover);
        this.editor = editor;
        this.form = form;
        this.dsField = dsField;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // The attribute name is read from the property field as typed, not from the committed
        // bean.
        String id = ObjectPropertyHelper.getTextAccessorField(form, "property").getText();
        if (StringUtils.isBlank(id)) {
            showNotification(message("CreateOptionDsAction.emptyId"));
            return;
        }

        if (editor.entity == null) {
            showNotification(message("CreateOptionDsAction.entityNotFound"), editor.project);
            return;
        }
        EntityAttribute attribute = editor.entity.getAttributeEx(id);
        if (attribute == null) {
            showNotification(message("CreateOptionDsAction.attrNotFound", id, editor.entity.getFqn()), editor.project);
            return;
        }
        Datatype type = attribute.getType();
        if (!(type instanceof Entity)) {
            showNotification(message("CreateOptionDsAction.attrNotAssociation", id), editor.project);
            return;
        }
        // The attribute's type is the target entity; its fqn and name feed the datasource's entity
        // and query.
        Entity entity = ((Entity) type);

        // ObjectUtils.toString with a null default turns a null text into null, so blank and
        // missing text both fall through to the generated id.
        String dsId = ObjectUtils.toString(dsField.getField().getText(), null);
        if (StringUtils.isBlank(dsId)) {
            // Default id is the plural form of the property plus "Ds"; if pluralForm gives
            // "customers" for "customer", the id is "customersDs".
            dsId = StudioUtils.pluralForm(id, null) + "Ds";
        }
        // Ids are compared case-insensitively, so "CustomersDs" also counts as taken when
        // "customersDs" exists.
        if (!editor.checkExistDs(dsId)) {
            showNotification(message("CreateOptionDsAction.dsAlreadyExist", dsId), editor.project);
            return;
        }
        RootWindow window = ModelHelper.findRootWindowNN(editor.component);
        DsContext context = window.getDsContext();
        // Without a datasource context there is nowhere to add the datasource, so the action stops
        // without a notification.
        if (context == null) return;
        GroupDatasourceComponent ds = (GroupDatasourceComponent) ComponentInitializer.createNewComponent(
                GroupDatasourceComponent.class, new LocCaptionProvider(editor.screen, null), editor.screen.getModule()
        );
        ds.setTag(ds.createTag(editor.project));
        // Id, entity, view and query are set only when the commit listener can change component
        // properties; otherwise the datasource is added with none of them.
        if (editor.commitListener instanceof CommitListenerWithComponentPropertyChanger) {
            CommitListenerWithComponentPropertyChanger changer = ((CommitListenerWithComponentPropertyChanger) editor.commitListener);
            changer.setComponentProperty(ds, ComponentProperties.ID, dsId);
            changer.setComponentProperty(ds, NoGuiComponentProperties.DS_ENTITY, entity.getFqn());
            changer.setComponentProperty(ds, NoGuiComponentProperties.DS_VIEW_NAME, "_minimal");
            // The query selects every instance of the entity, for example "select e from Customer
            // e" for an entity named Customer.
            changer.setComponentProperty(ds, NoGuiComponentProperties.DS_QUERY, "select e from " + entity.getName() + " e");
        }
        // The model creator returns no model for any component and hands the processor the root
        // window's UI as its main UI.
        DesignerComponentProcessor processor = new DesignerComponentProcessor(editor.project, editor.screen, new DesignerComponentProcessor.ModelCreator() {
            @Override
            public ComponentModel createModel(Component component) {
                return null;
            }

            @Override
            public MainUi getMainUi() {
                return ((MainUi) window.getUI());
            }
        });
        UiWrapper.runComponent(context, () -> processor.add(ds, context));

        // Fills the field with the new id and rebuilds completions from collection datasources
        // only, after the add has run.
        dsField.getField().setText(dsId);
        dsField.setAutoCompletionItems(editor.getAllDataDatasource(true));

        // Success is reported only after the field and its completion list are updated.
        showNotification(message("CreateOptionDsAction.dsWasCreated", dsId), editor.project);
    }
}
