/*
 * Builds the buffered form for a browser screen's settings, bound to a BrowseInfo bean: view, id,
 * caption, open type, table type, standard actions and three further flags. It works like the
 * editor form: the caption field's BrowserSaveListener opens the shared read-only
 * LocMessageEditor. save() commits the fields before loading the committed caption into that
 * editor, and getScreen() returns that editor's message. While the form is built, the table type
 * choices are narrowed according to the entity and the actions choices are filled from the
 * standard action list.
 */
package com.telsaria.studio.ui.screens;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.screen.BrowseInfo;
import com.telsaria.studio.backend.screen.TableType;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroupFactory;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;

import org.apache.commons.lang.StringUtils;

public class BrowserScreenLayout extends FormGridLayout {
    private ScreenPresenter host;
    private Entity entity;
    private final FieldGroup fieldGroup;
    /**
     * Package-visible for BrowserSaveListener; the same editor backs the caption action, save()
     * and getScreen().
     */
    LocMessageEditor screenBuilder;
    private OptionGroup actionsGroup;

    public BrowserScreenLayout(BrowseInfo model, ScreenPresenter host, Entity entity, App app) {
        this.host = host;
        this.entity = entity;
        screenBuilder = app.getBean(LocMessageEditor.class);
        screenBuilder.setReadOnly(true);
        EventEngine commands = app.getBean(EventEngine.class);
        commands.register(this);

        Messages messages = app.getMessages();

        BeanItem beanItem = new BeanItem(model);
        fieldGroup = new StudioFieldGroup(beanItem);
        // Buffered, so nothing reaches the BrowseInfo bean until save() commits.
        fieldGroup.setBuffered(true);
        fieldGroup.setFieldFactory(new StudioFieldGroupFactory());

        LookupPickerField viewField = fieldGroup.buildAndBind(messages.getMessage("view"), "view", LookupPickerField.class);
        DebugIdHelper.setDebugId(viewField, "STANDARD_SCREENS_BROWSE_VIEW");
        host.initViewField(viewField, "browser-view");
        addField(viewField);

        addField(fieldGroup.buildAndBind(messages.getMessage("id"), "id", TextField.class));

        LocalizableTextField captionField = fieldGroup.buildAndBind(messages.getMessage("caption"),
                "caption", LocalizableTextField.class);
        captionField.addAction(new BrowserSaveListener(this, host, entity, app));
        addField(captionField);

        addField(fieldGroup.buildAndBind(messages.getMessage("openType"), "openType", ComboBox.class));

        ComboBox tableTypeField = fieldGroup.buildAndBind(messages.getMessage("tableType"),
                "tableType", ComboBox.class);

        // The property-based table type is offered only when EntityUtils finds a table-type
        // property on the entity; otherwise that item is removed from the combo box.
        if (EntityUtils.findTableTypeProperty(entity) == null) {
            tableTypeField.removeItem(TableType.PROPERTY_BASED);
        }

        addField(tableTypeField);

        actionsGroup = fieldGroup.buildAndBind(messages.getMessage("actions"), "actions", OptionGroup.class);
        // Not required, so an empty selection of actions does not fail validation on commit.
        actionsGroup.setRequired(false);

        // Each action of the standard LIST set becomes a selectable item of the option group.
        for (String action : ActionsComponentProperty.StandardActionsType.LIST.getActions()) {
            actionsGroup.addItem(action);
        }

        addField(actionsGroup);

        addField(fieldGroup.buildAndBind(messages.getMessage("createFilter"), "createFilter"));
        addField(fieldGroup.buildAndBind(messages.getMessage("multiselect"), "multiselect"));
        addField(fieldGroup.buildAndBind(messages.getMessage("presentation"), "presentation"));

    }

    /**
     * commit() throws CommitException if any bound field is invalid, and the message editor is
     * then not updated; the caption is read back from its field after the commit.
     */
    public void save() throws FieldGroup.CommitException {
        fieldGroup.commit();
        Module srcModule = host.getSrcModule();
        String messagePath = host.getMessagePath();
        screenBuilder.editMessage(srcModule, StringUtils.defaultString(messagePath),
                (String) fieldGroup.getField("caption").getValue(),
                entity.getClassName() + " browser");
    }

    public LocMessage getScreen() {
        return screenBuilder.getMessage();
    }

    public FieldGroup getFieldGroup() {
        return fieldGroup;
    }

    /**
     * Exposes the actions field so callers can read or adjust the chosen actions outside the bean.
     */
    public OptionGroup getActionsGroup() {
        return actionsGroup;
    }
}
