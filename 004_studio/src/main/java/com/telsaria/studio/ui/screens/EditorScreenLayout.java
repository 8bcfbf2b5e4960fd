/*
 * Builds the buffered form for an editor screen's settings, binding view, id, caption, open type,
 * column width and extended window actions to the EditInfo bean. The caption field gets an
 * EditorSaveListener that opens the shared read-only LocMessageEditor. save() first commits the
 * fields to the bean, then loads the committed caption into that same editor, and getScreen()
 * returns that editor's message. getScreen() reflects the current caption only after save() has
 * succeeded.
 */
package com.telsaria.studio.ui.screens;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.screen.EditInfo;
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
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;

import org.apache.commons.lang.StringUtils;

public class EditorScreenLayout extends FormGridLayout {
    private ScreenPresenter host;
    private Entity entity;
    private final FieldGroup fieldGroup;
    /**
     * Package-visible so EditorSaveListener can reach it; one instance per layout, shared by the
     * caption action and save().
     */
    LocMessageEditor screenBuilder;

    public EditorScreenLayout(EditInfo model, ScreenPresenter host, Entity entity, App app) {
        this.host = host;
        this.entity = entity;
        screenBuilder = app.getBean(LocMessageEditor.class);
        screenBuilder.setReadOnly(true);
        EventEngine commands = app.getBean(EventEngine.class);
        commands.register(this);

        Messages messages = app.getMessages();

        BeanItem beanItem = new BeanItem(model);
        fieldGroup = new StudioFieldGroup(beanItem);
        // Buffered, so typed values reach the EditInfo bean only when save() calls commit().
        fieldGroup.setBuffered(true);
        fieldGroup.setFieldFactory(new StudioFieldGroupFactory());

        LookupPickerField viewField = fieldGroup.buildAndBind(messages.getMessage("view"), "view", LookupPickerField.class);
        DebugIdHelper.setDebugId(viewField, "STANDARD_SCREENS_EDIT_VIEW");
        host.initViewField(viewField, "edit-view");
        addField(viewField);

        addField(fieldGroup.buildAndBind(messages.getMessage("id"), "id", TextField.class));

        LocalizableTextField captionField = fieldGroup.buildAndBind(messages.getMessage("caption"),
                "caption", LocalizableTextField.class);
        captionField.addAction(new EditorSaveListener(this, host, entity, app));
        addField(captionField);

        addField(fieldGroup.buildAndBind(messages.getMessage("openType"), "openType", ComboBox.class));

        TextField columnWidthField = fieldGroup.buildAndBind(messages.getMessage("columnWidth"),
                "columnWidth", TextField.class);
        // Allows an optional signed decimal followed by an optional CSS unit: "120px", "-5",
        // "33.3%" and the empty string match, while "12 px" and "abc" do not.
        String regex = "^(-?\\d*(?:\\.\\d+)?)(%|px|em|rem|ex|in|cm|mm|pt|pc)?$";
        columnWidthField.addValidator(new RegexpValidator(regex, false,
                "Invalid size value: {0}"));
        addField(columnWidthField);

        addField(fieldGroup.buildAndBind(messages.getMessage("extendedWindowActions"), "extendedWindowActions"));
    }

    /**
     * commit() throws CommitException when a bound field fails validation, such as a bad column
     * width, and editMessage is then not reached.
     */
    public void save() throws FieldGroup.CommitException {
        fieldGroup.commit();
        Module srcModule = host.getSrcModule();
        String messagePath = host.getMessagePath();
        screenBuilder.editMessage(srcModule, StringUtils.defaultString(messagePath),
                (String) fieldGroup.getField("caption").getValue(), entity.getClassName() + " editor");
    }

    public LocMessage getScreen() {
        return screenBuilder.getMessage();
    }

    public FieldGroup getFieldGroup() {
        return fieldGroup;
    }
}
