/*
 * Dialog that collects a new environment name and cloudlet counts for a Jelastic deployment and
 * reports whether the user confirmed. The name is checked by a validator that asks JelasticClient
 * with the given credentials, and the cloudlet fields convert text to integers limited to 1
 * through 256. OK or Ctrl+Enter validates the fields and closes with confirmed set, while Cancel
 * or Esc closes unconfirmed. Callers read the getters after the window closes, once isConfirmed is
 * true.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.JelasticClient;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.exception.JelasticException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.jelastic.Credentials;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.KeyModifier;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import javax.annotation.Nullable;

public class JelasticEnvironmentSelectWindow extends Window {

    /**
     * Starting values for the cloudlet fields; each lies inside the 1 to MAX_CLOUDLETS range
     * checked by createCloudletsField.
     */
    public static final int DEFAULT_TOMCAT_CLOUDLETS = 12;
    public static final int DEFAULT_POSTGRES_CLOUDLETS = 8;
    public static final int MAX_CLOUDLETS = 256;

    private Credentials credentials;
    private JelasticClient jelasticClient;

    private App app;
    private ProjectModel settings;
    private Messages messages;

    private TextField nameField;
    private TextField tomcatCloudletsField;
    private TextField postgresCloudletsField;

    /**
     * True only after submit passed validation; false after cancel, and it stays false when the
     * window is closed any other way.
     */
    protected boolean confirmed;

    public JelasticEnvironmentSelectWindow(App app, Credentials credentials) {
        this.app = app;
        // Beans are fetched before buildContent, which needs messages for captions and settings
        // for the database type.
        this.messages = app.getBean(Messages.class);
        this.settings = app.getBean(ProjectModel.class);
        this.jelasticClient = app.getBean(JelasticClient.class);
        this.credentials = credentials;

        setResizable(false);
        setCaption(messages.getMessage("JelasticEnvironmentSelectWindow.caption"));
        buildContent();
    }

    private void buildContent() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        mainLayout.setWidth("400px");

        FormGridLayout formLayout = new FormGridLayout();
        mainLayout.addComponent(formLayout);
        mainLayout.setExpandRatio(formLayout, 1);

        nameField = new TextField();
        nameField.setCaption(messages.getMessage("JelasticEnvironmentSelectWindow.name"));
        nameField.setRequired(true);
        nameField.setRequiredError(messages.formatMessage("fieldRequiredMsg", nameField.getCaption()));
        nameField.setWidth("100%");
        // checks the environment name against the Jelastic account
        nameField.addValidator((Validator & Serializable) value -> {
            try {
                jelasticClient.checkEnvironmentName(nameField.getValue(), credentials.getLogin(),
                        credentials.getPassword(), credentials.getApi());
            } catch (JelasticException e) {
                throw new Validator.InvalidValueException(e.getMessage());
            }
        });
        formLayout.addField(nameField);

        tomcatCloudletsField = createCloudletsField(messages.getMessage("JelasticEnvironmentSelectWindow.tomcatCloudlets"));
        // Setting the converted value runs the integer converter in reverse, so the field shows
        // the text "12".
        tomcatCloudletsField.setConvertedValue(DEFAULT_TOMCAT_CLOUDLETS);
        formLayout.addField(tomcatCloudletsField);

        postgresCloudletsField = createCloudletsField(messages.getMessage("JelasticEnvironmentSelectWindow.postgresCloudlets"));
        postgresCloudletsField.setConvertedValue(DEFAULT_POSTGRES_CLOUDLETS);
        // The Postgres field is shown only when the main database is Postgres, yet it keeps its
        // default and is still validated in submit.
        postgresCloudletsField.setVisible(DbType.POSTGRES.equals(settings.getMainDbProperties().getType()));
        formLayout.addField(postgresCloudletsField);

        AbstractOrderedLayout buttonsLayout = createWindowButtons();
        mainLayout.addComponent(buttonsLayout);
        mainLayout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);

        setContent(mainLayout);
        nameField.focus();
    }

    private TextField createCloudletsField(String caption) {
        TextField result = new TextField();
        result.setCaption(caption);
        result.setRequired(true);
        result.setRequiredError(messages.formatMessage("fieldRequiredMsg", caption));
        // A null value shows as an empty field rather than the text "null".
        result.setNullRepresentation("");
        result.setWidth("100%");
        result.setConverter(new StringToIntegerConverter());
        // The range is inclusive: 1 and 256 pass, 0 and 257 fail with the range message.
        result.addValidator(new IntegerRangeValidator(
                messages.getMessage("JelasticEnvironmentSelectWindow.cloudletsRangeError"), 1, MAX_CLOUDLETS));
        return result;
    }

    private AbstractOrderedLayout createWindowButtons() {
        HorizontalLayout result = new HorizontalLayout();
        result.setSpacing(true);

        Button okButton = new StudioButton(messages.getMessage(MessageKeys.OK));
        okButton.setWidth("75px");
        // Bound on the window with Ctrl held, so a plain Enter typed in a text field does not
        // submit.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, KeyModifier.CTRL));
        okButton.setDescription("Ctrl+Enter");
        okButton.addClickListener((Button.ClickListener & Serializable) this::onOkButtonClick);
        result.addComponent(okButton);

        Button cancelButton = new StudioButton(messages.getMessage(MessageKeys.CANCEL));
        cancelButton.setWidth("75px");
        // Esc triggers cancel, closing the dialog unconfirmed.
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        cancelButton.addClickListener((Button.ClickListener & Serializable) this::onCancelButtonClick);
        result.addComponent(cancelButton);

        return result;
    }

    private void onOkButtonClick(Button.ClickEvent clickEvent) {
        submit();
    }

    private void onCancelButtonClick(Button.ClickEvent clickEvent) {
        confirmed = false;
        close();
    }

    private void submit() {
        try {
            // Fields are validated in this order and the first failure aborts, shows its message
            // and keeps the window open; confirmed is set only after all three pass.
            nameField.validate();
            tomcatCloudletsField.validate();
            postgresCloudletsField.validate();

            confirmed = true;
            close();
        } catch (Validator.InvalidValueException e) {
            app.showError(e.getMessage());
        }
    }

    @Nullable
    public String getName() {
        // Returns the raw field text, which has passed validation only when isConfirmed is true.
        return nameField.getValue();
    }

    public int getTomcatCloudlets() {
        return getCloudlets(tomcatCloudletsField);
    }

    public int getPostgresCloudlets() {
        return getCloudlets(postgresCloudletsField);
    }

    /**
     * Returns the integer for a converted value and 0 for a null one, and throws a
     * RuntimeException for any other type. Example: the text "12" gives 12.
     */
    private int getCloudlets(TextField field) {
        Object value = field.getConvertedValue();
        if (!(value instanceof Integer) && value != null) {
            throw new RuntimeException("Incorrect integer value: " + value);
        }
        return value == null ? 0 : (Integer) value;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
