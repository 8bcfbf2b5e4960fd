/*
 * Shows a fixed-size Vaadin window that asks for an environment name and a cloudlet count for
 * Tomcat, plus one for Postgres when the project's main database is Postgres. The constructor
 * fetches its services from the App's bean lookup and then builds the form at once. OK (or
 * Ctrl+Enter) runs submit, which validates the fields, sets confirmed and closes. Cancel (or Esc)
 * clears confirmed and closes. Callers check isConfirmed after the window closes and then read the
 * getters.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.JelasticService;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.JelasticException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.jelastic.JelasticConfig;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickShortcut;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import javax.annotation.Nullable;

public class JelasticEnvironmentSelectWindow extends Window {
    /**
     * Initial numbers put into the two cloudlet fields. The user may change them to anything from
     * 1 to MAX_CLOUDLETS.
     */
    public static final int DEFAULT_TOMCAT_CLOUDLETS = 12;
    public static final int DEFAULT_POSTGRES_CLOUDLETS = 8;

    /**
     * Inclusive upper bound of the range validator on both cloudlet fields. The lower bound is 1,
     * so 0 and 257 are rejected while 1 and 256 pass.
     */
    public static final int MAX_CLOUDLETS = 256;

    private JelasticConfig credentials;

    private JelasticService jelasticService;
    private App app;
    private Project settings;
    private Messages messages;

    private TextField nameField;
    private TextField tomcatCloudletsField;
    private TextField postgresCloudletsField;

    /**
     * Set true only by a submit in which every validation passed, and false by Cancel. Closing the
     * window any other way leaves the value it already had.
     */
    protected boolean confirmed;

    /**
     * Messages, Project and JelasticService must be set before initContent runs, because building
     * the form reads messages, settings and credentials.
     */
    public JelasticEnvironmentSelectWindow(App app, JelasticConfig credentials) {
        this.app = app;
        this.messages = app.getBean(Messages.class);
        this.settings = app.getBean(Project.class);
        this.jelasticService = app.getBean(JelasticService.class);
        this.credentials = credentials;

        setResizable(false);
        setCaption(messages.get("JelasticEnvironmentSelectWindow.caption"));

        initContent();
    }

    private void initContent() {
        VerticalLayout vbox = new VerticalLayout();
        vbox.setSpacing(true);
        vbox.setMargin(true);
        vbox.setWidth("400px");

        FormGridLayout form = new FormGridLayout();
        vbox.addComponent(form);
        vbox.setExpandRatio(form, 1f);

        nameField = new TextField();
        nameField.setCaption(messages.get("JelasticEnvironmentSelectWindow.name"));
        nameField.setRequired(true);
        nameField.setRequiredError(messages.get("fieldRequiredMsg", nameField.getCaption()));
        nameField.setWidth("100%");
        // Validates the name by passing it, together with the stored login, password and API, to
        // validateCredentials. A JelasticException is rethrown as InvalidValueException with the
        // same message, so submit can show it to the user.
        nameField.addValidator((Validator & Serializable) value -> {
            try {
                jelasticService.validateCredentials(nameField.getValue(), credentials.getLogin(), credentials.getPassword(), credentials.getApi());
            } catch (JelasticException exception) {
                throw new InvalidValueException(exception.getMessage());
            }
        });
        form.addField(nameField);

        tomcatCloudletsField = createCloudletsField(messages.get("JelasticEnvironmentSelectWindow.tomcatCloudlets"));
        // The Integer goes through the field's converter, so the box shows its text form, for
        // example 12.
        tomcatCloudletsField.setConvertedValue(DEFAULT_TOMCAT_CLOUDLETS);
        form.addField(tomcatCloudletsField);

        postgresCloudletsField = createCloudletsField(messages.get("JelasticEnvironmentSelectWindow.postgresCloudlets"));
        postgresCloudletsField.setConvertedValue(DEFAULT_POSTGRES_CLOUDLETS);
        // The Postgres field is only hidden, not left out of the form. submit still validates it,
        // so its value must stay within range even when it cannot be seen.
        postgresCloudletsField.setVisible(DbType.POSTGRES.equals(settings.getMainDbProperties().getType()));
        form.addField(postgresCloudletsField);

        AbstractOrderedLayout buttonsLayout = createWindowButtons();
        vbox.addComponent(buttonsLayout);
        vbox.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);

        setContent(vbox);

        // Places the cursor in the name field when the window opens.
        nameField.focus();
    }

    private TextField createCloudletsField(String caption) {
        TextField textField = new TextField();
        textField.setCaption(caption);
        textField.setRequired(true);
        textField.setRequiredError(messages.get("fieldRequiredMsg", caption));
        // A null value displays as an empty box. Because the field is required, an empty box fails
        // validation with the required message.
        textField.setNullRepresentation("");
        textField.setWidth("100%");
        // Typed text is converted to an Integer, which the range validator checks and
        // getConvertedValue returns.
        textField.setConverter(new StringToIntegerConverter());
        textField.addValidator(new IntegerRangeValidator(messages.get("JelasticEnvironmentSelectWindow.cloudletsRangeError"), 1, MAX_CLOUDLETS));
        return textField;
    }

    private AbstractOrderedLayout createWindowButtons() {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);

        Button button = new StudioButton(messages.get(MessageKeys.OK_BUTTON));
        button.setWidth("75px");
        // The shortcut is added to the window itself, so Ctrl+Enter clicks OK.
        addAction(new ClickShortcut(button, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        button.setDescription("Ctrl+Enter");
        button.addClickListener((Button.ClickListener & Serializable) clickEvent -> submit());
        horizontalLayout.addComponent(button);

        button = new StudioButton(messages.get(MessageKeys.CANCEL_BUTTON));
        button.setWidth("75px");
        button.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        button.setDescription("Esc");
        button.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            confirmed = false;
            close();
        });
        horizontalLayout.addComponent(button);

        return horizontalLayout;
    }

    /**
     * Validates the fields in form order and stops at the first failure. Its message appears as a
     * tray notification and the window stays open. confirmed becomes true only after all three
     * fields pass.
     */
    private void submit() {
        try {
            nameField.validate();
            tomcatCloudletsField.validate();
            postgresCloudletsField.validate();

            confirmed = true;

            close();
        } catch (InvalidValueException e) {
            app.showTrayNotification(e.getMessage());
        }
    }

    /**
     * Returns the raw text of the field, which is validated only if submit has run.
     */
    @Nullable
    public String getName() {
        return nameField.getValue();
    }

    public int getTomcatCloudlets() {
        return parseCloudlets(tomcatCloudletsField);
    }

    public int getPostgresCloudlets() {
        return parseCloudlets(postgresCloudletsField);
    }

    /**
     * Returns the converted Integer, or 0 when the field holds null. Any other value type causes a
     * RuntimeException that names the value.
     */
    private int parseCloudlets(TextField cloudletsField) {
        Object value = cloudletsField.getConvertedValue();
        if (!(value instanceof Integer) && value != null)
            throw new RuntimeException("Incorrect integer value: " + value);

        return value == null ? 0 : (Integer) value;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
