package com.telsaria.studio.ui.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction;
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
    private Messages msg;
    private App app;
    /**
     * Object this window reads its initial values from and that commit writes into.
     */
    private JavaHeaders javaHeaders;

    private TextArea copyrightField;
    private TextArea classCommentField;

    public JavaFileHeadersWindow(Messages msg, App app,
                     JavaHeaders javaHeaders) {
        this.msg = msg;
        this.app = app;
        this.javaHeaders = javaHeaders;

        setResizable(false);
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        setContent(layout);

        setCaption(msg.get("ProjectPropertiesPage.javaFileHeaders"));

        copyrightField = createTextArea(msg.get("ProjectPropertiesPage.copyright"),
                Strings.nullToEmpty(javaHeaders.getCopyright()));
        copyrightField.setInputPrompt("Plain text, for example:\nCopyright (c) 2017 MyCompany");
        // An empty value is allowed. Otherwise any match of StudioRegex.JAVA_COMMENT_2 rejects the
        // text, in line with the error message that it must be plain text.
        copyrightField.addValidator((Validator & Serializable) value -> {
            if (StringUtils.isEmpty((String) value)) {
                return;
            }
            Matcher matcher = StudioRegex.JAVA_COMMENT_2.matcher((String) value);
            if (matcher.find()) {
                throw new Validator.InvalidValueException("Copyright field value should be plain text without comments");
            }
        });
        layout.addComponent(copyrightField);

        classCommentField = createTextArea(msg.get("ProjectPropertiesPage.classComment"),
                Strings.nullToEmpty(javaHeaders.getClassComment()));
        classCommentField.setInputPrompt("JavaDoc, for example:\n/**\n * @author ${USER}\n */");
        classCommentField.addValidator((Validator & Serializable) value -> {
            if (StringUtils.isEmpty((String) value)) {
                return;
            }
            Matcher matcher = Pattern.compile("^/\\*{2}(?>.|[\\n\\r])*?\\*/$").matcher((String) value);
            if (!matcher.find()) {
                throw new Validator.InvalidValueException("Class comment field value should be JavaDoc style comment");
            }
        });
        layout.addComponent(classCommentField);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);

        buttonsPanel.addComponent(createOkButton());
        buttonsPanel.addComponent(createCancelButton());

        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);
        layout.setWidth("400px");

        copyrightField.focus();
    }

    private com.vaadin.ui.Component createCancelButton() {
        Button cancelButton = new StudioButton();
        cancelButton.setWidth("75px");
        cancelButton.setCaption(msg.get(Messages.Common.CANCEL));
        // Cancel closes without touching javaHeaders; Esc triggers it.
        cancelButton.addClickListener((Button.ClickListener & Serializable) event -> close());
        cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    /**
     * OK is also bound to Ctrl+Enter at window level. It is disabled in the app's read-only mode,
     * so the headers cannot be changed there.
     */
    private com.vaadin.ui.Component createOkButton() {
        Button addButton = new StudioButton();
        addButton.setWidth("75px");
        addButton.setCaption(msg.get(Messages.Common.OK));
        addButton.addClickListener((Button.ClickListener & Serializable) event -> commit());
        addAction(new Button.ClickShortcut(addButton, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        addButton.setDescription("Ctrl+Enter");
        addButton.setEnabled(!app.isReadOnlyMode());
        return addButton;
    }

    /**
     * Both fields are validated before either value is stored. A failure leaves javaHeaders
     * unchanged and the window open, with a validation notification.
     */
    private void commit() {
        try {
            copyrightField.validate();
            classCommentField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(msg.get(Messages.Common.VALIDATION_ERROR), e.getMessage());
            return;
        }

        javaHeaders.setCopyright(copyrightField.getValue());
        javaHeaders.setClassComment(classCommentField.getValue());

        close();
    }

    /**
     * Shared setup for both areas; immediate mode sends each value change to the server right
     * away.
     */
    private TextArea createTextArea(String caption, String defaultValue) {
        TextArea field = new TextArea(caption);
        field.setWidth("100%");
        field.setImmediate(true);
        field.setValue(defaultValue);

        return field;
    }
}
