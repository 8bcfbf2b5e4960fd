package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class JavaFileHeadersWindow extends StudioWindow {

    private Messages messages;
    private App app;
    private JavaFileHeaders projectProperties;
    private TextArea copyrightField;
    private TextArea classCommentField;

    public JavaFileHeadersWindow(Messages messages, App app, JavaFileHeaders projectProperties) {
        this.messages = messages;
        this.app = app;
        this.projectProperties = projectProperties;

        setResizable(false);

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        setContent(layout);
        setCaption(messages.getMessage("ProjectPropertiesPage.javaFileHeaders"));

        copyrightField = createTextArea(messages.getMessage("ProjectPropertiesPage.copyright"), Strings.nullToEmpty(projectProperties.getCopyright()));
        copyrightField.setInputPrompt("Plain text, for example:\nCopyright (c) 2017 MyCompany");
        // The intersection cast makes the lambda serializable, since Vaadin components and their
        // listeners may be serialized with the session. Empty or null input is allowed, and any
        // match of the comment pattern anywhere in the text rejects it.
        copyrightField.addValidator((Validator & Serializable) value -> {
            if (StringUtils.isEmpty((String) value))
                return;

            if (StudioRegex.JAVA_COMMENT.matcher((String) value).find())
                throw new Validator.InvalidValueException("Copyright field value should be plain text without comments");
        });
        layout.addComponent(copyrightField);

        classCommentField = createTextArea(messages.getMessage("ProjectPropertiesPage.classComment"), Strings.nullToEmpty(projectProperties.getClassComment()));
        classCommentField.setInputPrompt("JavaDoc, for example:\n" +
                "/**\n" +
                " * @author ${USER}\n" +
                " */");
        classCommentField.addValidator((Validator & Serializable) value -> {
            if (StringUtils.isEmpty((String) value))
                return;

            // the whole value must be a single /** ... */ block
            Pattern pattern = Pattern.compile("^/\\*{2}(?>.|[\\n\\r])*?\\*/$");
            Matcher matcher = pattern.matcher((String) value);
            if (!matcher.find())
                throw new Validator.InvalidValueException("Class comment field value should be JavaDoc style comment");
        });
        layout.addComponent(classCommentField);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.addComponent(createOkButton());
        buttonsLayout.addComponent(createCancelButton());
        layout.addComponent(buttonsLayout);
        layout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        layout.setWidth("400px");

        copyrightField.focus();
    }

    private Component createCancelButton() {
        Button cancelButton = new StudioButton();
        cancelButton.setWidth("75px");
        cancelButton.setCaption(messages.get(Messages.Common.CANCEL));
        cancelButton.addClickListener((Button.ClickListener & Serializable) event -> close());
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");

        return cancelButton;
    }

    private Component createOkButton() {
        Button okButton = new StudioButton();
        okButton.setWidth("75px");
        okButton.setCaption(messages.get(Messages.Common.OK));
        okButton.addClickListener((Button.ClickListener & Serializable) event -> save());
        // Registered as a window action, so it works while focus is in either text area, where a
        // plain Enter would add a line break.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
        // Disabled when the app is read-only, so the properties cannot be changed through this
        // button.
        okButton.setEnabled(!app.isReadOnly());

        return okButton;
    }

    private void save() {
        try {
            copyrightField.validate();
            classCommentField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showMessageDialog(messages.get(Messages.Common.VALIDATION_ERROR), e.getMessage());
            return;
        }

        // This window only updates the passed-in object and does not store it anywhere else.
        projectProperties.setCopyright(copyrightField.getValue());
        projectProperties.setClassComment(classCommentField.getValue());

        close();
    }

    private TextArea createTextArea(String caption, String value) {
        TextArea textArea = new TextArea(caption);
        textArea.setWidth("100%");
        textArea.setImmediate(true);
        textArea.setValue(value);

        return textArea;
    }
}
