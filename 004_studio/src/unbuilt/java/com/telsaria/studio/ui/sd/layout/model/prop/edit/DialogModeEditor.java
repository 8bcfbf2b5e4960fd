/*
 * A fixed-size, non-resizable dialog that edits a screen's dialog options: width, height and four
 * window flags. initContentLayout creates the buffered form, and it must run before setScreen,
 * because setScreen binds the screen's DialogOptions bean to that form and builds the fields.
 * Edited values reach the bean only on commit, and the dialog closes only when the form commit
 * succeeds.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.DialogOptions;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractDialog;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DialogModeEditor extends AbstractDialog {

    private Screen screen;
    private StudioForm form;

    public DialogModeEditor(App app) {
        super(app, "Dialog mode");

        setWidth(300, Unit.PIXELS);
        setHeight(300, Unit.PIXELS);

        setResizable(false);
    }

    public void setScreen(Screen s) {
        this.screen = s;
        initForm();
    }

    private void initForm() {
        DialogOptions options = screen.getDialogOptions();
        form.setItemDataSource(new BeanItem<DialogOptions>(options));

        FormGridLayout layout = form.getContainer();
        FieldGroup commonModel = form.getFieldGroup();

        // Width and height both use the size validator; only their empty-field prompts differ,
        // "default" for width and "auto" for height.
        TextField field = commonModel.buildAndBind("width", "width", TextField.class);
        initSizeField(field, "default");
        layout.addField(field);

        field = commonModel.buildAndBind("height", "height", TextField.class);
        initSizeField(field, "auto");
        layout.addField(field);

        // The four flags are bound without a field type, so the field group picks the field for
        // each property.
        for (String prop : Arrays.asList("closeable", "modal", "resizable", "forceDialog")) {
            layout.addField(commonModel.buildAndBind(prop, prop));
        }
    }

    /**
     * The validator accepts blank text, "auto" in any letter case, or text that parses as an int.
     * So "250" and "AUTO" pass, while "250px" and "50%" fail. Width accepts "auto" too, even
     * though its prompt says "default".
     */
    private void initSizeField(TextField field, @Nullable String inputPrompt) {
        field.setInputPrompt(inputPrompt);
        field.setImmediate(true);
        field.addValidator(new AbstractStringValidator(msg.getMessage("DialogModeEditor.incorrectSizeValue")) {
            @Override
            protected boolean isValidValue(String value) {
                if (!StringUtils.isBlank(value) && !"auto".equalsIgnoreCase(value)) {
                    try {
                        Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }

                return true;
            }
        });
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout layout) {
        form = new StudioForm();
        form.setHeightUndefined();

        // Buffering keeps edits in the fields, so the DialogOptions bean is left untouched until
        // the form is committed.
        form.getFieldGroup().setBuffered(true);

        contentLayout.addComponent(form);
        contentLayout.setExpandRatio(form, 1f);

        super.initContentLayout(contentLayout, layout);
    }

    @Override
    protected void commit() {
        // When form.commit returns false, the dialog stays open with the entered values.
        if (form.commit(app)) {
            close();
        }
    }

    @Override
    public void focus() {
        form.focus();
    }
}
