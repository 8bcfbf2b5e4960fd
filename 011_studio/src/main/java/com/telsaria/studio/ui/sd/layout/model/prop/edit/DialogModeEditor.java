/*
 * Modal-style window, fixed at 300 by 300 pixels, that edits a screen's dialog options through a
 * buffered form. The form is created in initContentLayout, and setScreen then binds the screen's
 * options object and builds one field per option. Edits stay in the fields until commit; only a
 * successful form commit writes them to the options. When the screen has an ancestor, its options
 * are then passed with the ancestor's options to the inheritance processor, and the window closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.InheritanceProcessor;
import com.telsaria.studio.common.model.DialogOptions;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class DialogModeEditor extends AbstractEditor {

    private Screen screen;

    private StudioForm form;
    private InheritanceProcessor inheritanceProcessor;

    public DialogModeEditor(App app, InheritanceProcessor inheritanceProcessor) {
        super(app, "Dialog mode");

        this.inheritanceProcessor = inheritanceProcessor;

        setWidth(300, Sizeable.Unit.PIXELS);
        setHeight(300, Sizeable.Unit.PIXELS);

        setResizable(false);
    }

    /**
     * Must be called after initContentLayout has created the form, because initForm binds fields
     * into it.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        initForm();
    }

    private void initForm() {
        DialogOptions options = screen.getDialogOptions();

        // The bean item wraps the screen's own options object, so a buffered commit writes
        // straight into the screen model.
        form.setItemDataSource(new BeanItem(options));

        FormGridLayout layout = form.getContainer();
        FieldGroup group = form.getFieldGroup();

        TextField widthField = group.buildAndBind("width", "width", TextField.class);
        // The input prompt is shown while the field is empty: "default" for width here and "auto"
        // for height below.
        initSizeField(widthField, "default");
        layout.addField(widthField);

        TextField heightField = group.buildAndBind("height", "height", TextField.class);
        initSizeField(heightField, "auto");
        layout.addField(heightField);

        // These four options are bound with the field group's default field type for their
        // property types instead of an explicit class.
        List<String> fields = Arrays.asList("closeable", "modal", "resizable", "forceDialog");
        for (String field : fields) {
            layout.addField(group.buildAndBind(field, field));
        }
    }

    /**
     * Used for both width and height, with immediate mode so the validator runs as the user types.
     */
    private void initSizeField(TextField widthField, @Nullable String inputPrompt) {
        widthField.setInputPrompt(inputPrompt);
        widthField.setImmediate(true);
        widthField.addValidator(new AbstractValidator(msg.get("DialogModeEditor.incorrectSizeValue")) {
            @Override
            protected boolean isValidValue(Object value) {
                // A null value passes, but an empty string fails the check below, because
                // isNullOrEmpty rejects it before either pattern is tried.
                if (value == null)
                    return true;

                String text = (String) value;
                return !Strings.isNullOrEmpty(text)
                            && (ValidatorUtils.NUMBER_REGEXP.matcher(text).matches()
                                || ValidatorUtils.SIZE_REGEXP.matcher(text).matches());
            }

            @Override
            public Class getType() {
                return String.class;
            }
        });
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout controlsLayout) {
        form = new StudioForm();
        form.setHeightUndefined();

        // Buffering keeps edits in the fields until commit, so cancelling the window leaves the
        // screen's options unchanged.
        form.getFieldGroup().setBuffered(true);

        contentLayout.addComponent(form);
        contentLayout.setExpandRatio(form, 1.0f);

        super.initContentLayout(contentLayout, controlsLayout);
    }

    @Override
    protected void commit() {
        // If the form commit fails, the window stays open and the ancestor step is skipped.
        if (form.commit(app)) {
            // Only runs after the new values are in the screen's options, so inheritOptions works
            // on the committed values.
            if (screen.getAncestorScreen() != null) {
                inheritanceProcessor.inheritOptions(
                        screen.getDialogOptions(),
                        screen.getAncestorScreen().getDialogOptions());
            }
            close();
        }
    }

    @Override
    public void focus() {
        form.focus();
    }
}
