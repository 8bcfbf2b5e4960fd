package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;

import com.google.common.base.Strings;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Patterns;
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
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class JavaFileHeadersWindow extends StudioWindow {

    private Messages messages;

    private App app;

    private HeaderSettings headers;

    private TextArea copyrightArea;

    private TextArea classCommentArea;

    public JavaFileHeadersWindow(Messages messages, App app, HeaderSettings headers) {
        this.messages = messages;
        this.app = app;
        this.headers = headers;

        setResizable(false);
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        setContent(verticalLayout);

        setCaption(messages.getMessage("ProjectPropertiesPage.javaFileHeaders"));

        // nullToEmpty keeps a null setting from being set as the text area's value.
        copyrightArea =
                createTextArea(messages.getMessage("ProjectPropertiesPage.copyright"),
                        Strings.nullToEmpty(headers.getCopyright()));
        copyrightArea.setInputPrompt("Plain text, for example:\nCopyright (c) 2017 MyCompany");

        // An empty value is allowed. Otherwise any match of Patterns.COMMENT anywhere in the text
        // rejects it, so the field must hold plain text.
        copyrightArea.addValidator((Validator & Serializable)  o -> {
            if (StringUtils.isEmpty((String) o)) return;
            if (Patterns.COMMENT.matcher((String) o).find())
                throw new Validator.InvalidValueException("Copyright field value should be " +
                        "plain text without comments");
        });
        verticalLayout.addComponent(copyrightArea);

        classCommentArea =
                createTextArea(messages.getMessage("ProjectPropertiesPage.classComment"),
                        Strings.nullToEmpty(headers.getClassComment()));
        classCommentArea.setInputPrompt("JavaDoc, for example:\n/**\n * @author ${USER}\n */");

        // the value must be a single /** ... */ block
        classCommentArea.addValidator((Validator & Serializable)  o -> {
            if (StringUtils.isEmpty((String) o)) return;
            if (!Pattern.compile("^/\\*{2}(?>.|[\\n\\r])*?\\*/$").matcher((String) o).find())
                throw new Validator.InvalidValueException("Class comment field value should be " +
                        "JavaDoc style comment");
        });
        verticalLayout.addComponent(classCommentArea);

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);
        Component okButton = createOkButton();
        horizontalLayout.addComponent(okButton);
        Component cancelButton = createCancelButton();
        horizontalLayout.addComponent(cancelButton);
        verticalLayout.addComponent(horizontalLayout);
        verticalLayout.setComponentAlignment(horizontalLayout, Alignment.BOTTOM_RIGHT);
        verticalLayout.setWidth("400px");

        copyrightArea.focus();
    }

    private Component createCancelButton() {
        Button cancelButton = new StudioButton();
        cancelButton.setWidth("75px");
        cancelButton.setCaption(messages.getMessage(MessageKeys.CANCEL));
        cancelButton.addClickListener((Button.ClickListener & Serializable)  clickEvent -> close());
        // Escape triggers the Cancel button, which closes the window without saving.
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    private Component createOkButton() {
        Button okButton = new StudioButton();
        okButton.setWidth("75px");
        okButton.setCaption(messages.getMessage(MessageKeys.OK));
        okButton.addClickListener((Button.ClickListener & Serializable)  clickEvent -> save());
        // The shortcut is added to the window, so Ctrl+Enter clicks OK from anywhere in the
        // dialog.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
        // In dev mode the OK button is created disabled.
        okButton.setEnabled(!app.isDevMode());
        return okButton;
    }

    private void save() {
        try {
            copyrightArea.validate();
            classCommentArea.validate();
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotificationWithDescription(messages.getMessage(MessageKeys.ERROR), e.getMessage());
            return;
        }
        headers.setCopyright(copyrightArea.getValue());
        headers.setClassComment(classCommentArea.getValue());
        close();
    }

    private TextArea createTextArea(String captionText, String value) {
        TextArea area = new TextArea(captionText);
        area.setWidth("100%");
        // Immediate mode makes the field send its value changes to the server as soon as they
        // happen.
        area.setImmediate(true);
        area.setValue(value);
        return area;
    }

}
