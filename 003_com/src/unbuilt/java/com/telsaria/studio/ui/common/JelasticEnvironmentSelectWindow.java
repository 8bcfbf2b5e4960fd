/*
 * Dialog that collects settings for a new cloud environment. These are a required name, checked by
 * the cloud service during validation, and Tomcat and Postgres cloudlet counts, each an integer
 * from 1 to MAX_CLOUDLETS. OK validates all three fields and only if each passes marks the window
 * confirmed and closes it; Cancel clears the confirmation and closes. Callers read the outcome
 * after closing through isConfirmed, getName and the two cloudlet getters. The Postgres field is
 * shown only when the project's main database is Postgres.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.CloudService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.ConnectionException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.jelastic.Credentials;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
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
     * Default counts placed in the fields on opening; MAX_CLOUDLETS is the inclusive upper bound
     * of the range validator, whose lower bound is 1.
     */
    public static final int TOMCAT_CLOUDLETS_DEFAULT = 12;
    public static final int POSTGRES_CLOUDLETS_DEFAULT = 8;
    public static final int MAX_CLOUDLETS = 256;

    private Credentials credentials;
    private CloudService environmentService;
    private App app;
    private Project configProvider;
    private Messages messages;
    private TextField nameField;
    private TextField tomcatCloudletsField;
    private TextField postgresCloudletsField;

    /**
     * Set true only by a submit in which every field validates, and false by Cancel. Closing the
     * window any other way leaves it unchanged, which is false on a new window.
     */
    protected boolean confirmed;

    /**
     * The messages, project and cloud service beans are fetched before buildLayout runs, because
     * building the layout reads all three.
     */
    public JelasticEnvironmentSelectWindow(App app, Credentials credentials) {
        this.app = app;
        this.messages = app.getBean(Messages.class);
        this.configProvider = app.getBean(Project.class);
        this.environmentService = app.getBean(CloudService.class);
        this.credentials = credentials;

        setResizable(false);
        setCaption(messages.getMessage("JelasticEnvironmentSelectWindow.caption"));

        buildLayout();
    }

    private void buildLayout() {
        VerticalLayout vbox = new VerticalLayout();
        vbox.setSpacing(true);
        vbox.setMargin(true);
        vbox.setWidth(400, Unit.PIXELS);

        FormGridLayout form = new FormGridLayout();
        vbox.addComponent(form);
        vbox.setExpandRatio(form, 1);

        nameField = new TextField();
        nameField.setCaption(messages.getMessage("JelasticEnvironmentSelectWindow.name"));
        nameField.setRequired(true);
        nameField.setRequiredError(messages.formatMessage("fieldRequiredMsg", nameField.getCaption()));
        nameField.setWidth(100, Unit.PERCENTAGE);
        // the environment name is checked by the cloud service
        nameField.addValidator((Validator & Serializable) value -> {
            try {
                environmentService.validateEnvironmentName(nameField.getValue(), credentials.getLogin(),
                        credentials.getPassword(), credentials.getApi());
            } catch (ConnectionException e) {
                throw new Validator.InvalidValueException(e.getMessage());
            }
        });
        form.addField(nameField);

        String tomcatCloudlets = messages.getMessage("JelasticEnvironmentSelectWindow.tomcatCloudlets");
        tomcatCloudletsField = createCloudletsField(tomcatCloudlets);
        // The Integer goes through the field's StringToIntegerConverter, so the text reads 12
        // while getConvertedValue yields the Integer.
        tomcatCloudletsField.setConvertedValue(TOMCAT_CLOUDLETS_DEFAULT);
        form.addField(tomcatCloudletsField);

        String postgresCloudlets = messages.getMessage("JelasticEnvironmentSelectWindow.postgresCloudlets");
        postgresCloudletsField = createCloudletsField(postgresCloudlets);
        postgresCloudletsField.setConvertedValue(POSTGRES_CLOUDLETS_DEFAULT);
        // Hiding only affects display: the field keeps its default of 8 and its validators, so
        // submit still checks it.
        postgresCloudletsField.setVisible(DbType.POSTGRES.equals(configProvider.getMainDbProperties().getType()));
        form.addField(postgresCloudletsField);

        AbstractOrderedLayout buttonsPanel = createButtons();
        vbox.addComponent(buttonsPanel);
        vbox.setComponentAlignment(buttonsPanel, Alignment.MIDDLE_RIGHT);

        setContent(vbox);

        nameField.focus();
    }

    /**
     * Builds a required integer field. Empty text stands for null, the converter turns text into
     * an Integer, and the range validator rejects values outside 1..MAX_CLOUDLETS, such as 0 or
     * 300, with the localized range message.
     */
    private TextField createCloudletsField(String caption) {
        TextField cloudletsField = new TextField();
        cloudletsField.setCaption(caption);
        cloudletsField.setRequired(true);
        cloudletsField.setRequiredError(messages.formatMessage("fieldRequiredMsg", caption));
        cloudletsField.setNullRepresentation("");
        cloudletsField.setWidth(100, Unit.PERCENTAGE);
        cloudletsField.setConverter(new StringToIntegerConverter());
        cloudletsField.addValidator(new IntegerRangeValidator(messages.getMessage("JelasticEnvironmentSelectWindow.cloudletsRangeError"),
                1, MAX_CLOUDLETS));

        return cloudletsField;
    }

    private AbstractOrderedLayout createButtons() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);

        Button okButton = new StudioButton(messages.getCommonMessage(Messages.Common.OK));
        okButton.setWidth("75px");
        // Registered on the window rather than the button, so Ctrl+Enter clicks OK wherever focus
        // is inside the dialog.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
        okButton.addClickListener((Button.ClickListener & Serializable) event -> submit());
        buttonsPanel.addComponent(okButton);

        Button cancelButton = new StudioButton(messages.getCommonMessage(Messages.Common.CANCEL));
        cancelButton.setWidth("75px");
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        cancelButton.addClickListener((Button.ClickListener & Serializable) event -> {
            confirmed = false;
            close();
        });
        buttonsPanel.addComponent(cancelButton);

        return buttonsPanel;
    }

    /**
     * Validation stops at the first failing field, in the order name, Tomcat, Postgres. Its
     * message is shown, and the window stays open with confirmed unchanged.
     */
    private void submit() {
        try {
            nameField.validate();
            tomcatCloudletsField.validate();
            postgresCloudletsField.validate();

            confirmed = true;
            close();
        } catch (Validator.InvalidValueException e) {
            app.showMessage(e.getMessage());
        }
    }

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
     * A null converted value yields 0, and an Integer is returned as is; any other type raises a
     * RuntimeException carrying the value.
     */
    private int parseCloudlets(TextField cloudletsField) {
        Object tomcatValue = cloudletsField.getConvertedValue();

        if (tomcatValue instanceof Integer || tomcatValue == null) {
            return tomcatValue == null ? 0 : (Integer) tomcatValue;
        }

        throw new RuntimeException("Incorrect integer value: " + tomcatValue);
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
