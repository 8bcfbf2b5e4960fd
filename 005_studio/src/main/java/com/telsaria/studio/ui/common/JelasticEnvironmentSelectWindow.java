/*
 * Builds a modal-style form that collects a new environment name and cloudlet counts for the
 * server and, only when the project's main database is Postgres, the database. OK runs every field
 * validator, including a remote name check through JelasticIntegration, and closes only if all
 * pass; any failure is shown as a notification and the window stays open. Cancel closes with
 * committed false. After the window closes, callers read isCommitted and the getters for the
 * entered values.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.JelasticIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.backend.exceptions.JelasticException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.jelastic.Jelastic;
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
     * Initial counts put in the two cloudlet fields; the user may change them within 1 to
     * MAX_CLODLETS_COUNT.
     */
    public static final int DEFAULT_TOMCAT_CLOUDLETS = 12;
    public static final int DEFAULT_POSTGRES_CLOUDLETS = 8;
    public static final int MAX_CLODLETS_COUNT = 256;
    private Jelastic jelastic;
    private JelasticIntegration jelasticIntegration;
    private App app;
    private Project project;

    private Messages msg;

    private TextField nameField;
    private TextField tomcatCloudletsField;
    private TextField postgresCloudletsField;

    /**
     * True only after commit has validated all fields; Cancel resets it to false.
     */
    protected boolean committed;

    /**
     * The Messages, Project and JelasticIntegration beans must be available from app, because
     * initContent needs them right away.
     */
    public JelasticEnvironmentSelectWindow(App app, Jelastic jelastic) {
        this.app = app;
        msg = app.getBean(Messages.class);
        project = app.getBean(Project.class);
        jelasticIntegration = app.getBean(JelasticIntegration.class);
        this.jelastic = jelastic;
        setResizable(false);
        setCaption(msg.get("JelasticEnvironmentSelectWindow.caption"));
        initContent();
    }

    private void initContent() {
        VerticalLayout mainContent = new VerticalLayout();
        mainContent.setSpacing(true);
        mainContent.setMargin(true);
        mainContent.setWidth("400px");
        FormGridLayout form = new FormGridLayout();
        mainContent.addComponent(form);
        mainContent.setExpandRatio(form, 1);

        nameField = new TextField();
        nameField.setCaption(msg.get("JelasticEnvironmentSelectWindow.name"));
        nameField.setRequired(true);
        nameField.setRequiredError(msg.format("fieldRequiredMsg", nameField.getCaption()));
        nameField.setWidth("100%");
        // Runs on every validate call and reads the field itself rather than the passed value. A
        // JelasticException from the remote check is rethrown as InvalidValueException so commit
        // shows its message like any other validation error.
        nameField.addValidator((Validator & Serializable) value -> {
            try {
                jelasticIntegration.validateEnvironmentName(nameField.getValue(),
                        jelastic.getLogin(),
                        jelastic.getPassword(),
                        jelastic.getApi());
            } catch (JelasticException e) {
                throw new Validator.InvalidValueException(e.getMessage());
            }
        });

        form.addField(nameField);

        tomcatCloudletsField = createCloudletsField(msg.get("JelasticEnvironmentSelectWindow.tomcatCloudlets"));
        // setConvertedValue runs the integer through the field's converter, so the field shows
        // "12".
        tomcatCloudletsField.setConvertedValue(DEFAULT_TOMCAT_CLOUDLETS);
        form.addField(tomcatCloudletsField);

        postgresCloudletsField = createCloudletsField(msg.get("JelasticEnvironmentSelectWindow.postgresCloudlets"));
        postgresCloudletsField.setConvertedValue(DEFAULT_POSTGRES_CLOUDLETS);
        // The field is hidden for non-Postgres databases but is still validated in commit, where
        // its default of 8 passes the range check.
        postgresCloudletsField.setVisible(DbType.POSTGRES.equals(project.getMainDbProperties().getType()));
        form.addField(postgresCloudletsField);

        AbstractOrderedLayout buttonsLayout = createWindowButtons();
        mainContent.addComponent(buttonsLayout);
        mainContent.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);

        setContent(mainContent);

        nameField.focus();
    }

    /**
     * Builds a required integer field: StringToIntegerConverter parses the text, and
     * IntegerRangeValidator accepts 1 to MAX_CLODLETS_COUNT inclusive. For example, "300" fails
     * with the range message while "12" converts to 12 and passes. An empty string is the null
     * representation, so clearing the field hits the required error.
     */
    private TextField createCloudletsField(String caption){
        TextField cloudletsField = new TextField();
        cloudletsField.setCaption(caption);
        cloudletsField.setRequired(true);
        cloudletsField.setRequiredError(msg.format("fieldRequiredMsg", caption));
        cloudletsField.setNullRepresentation("");
        cloudletsField.setWidth("100%");
        cloudletsField.setConverter(new StringToIntegerConverter());
        cloudletsField.addValidator(new IntegerRangeValidator(
                msg.get("JelasticEnvironmentSelectWindow.cloudletsRangeError"), 1, MAX_CLODLETS_COUNT));
        return cloudletsField;
    }

    private AbstractOrderedLayout createWindowButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        Button okBtn = new StudioButton(msg.get(Messages.Common.OK));
        okBtn.setWidth("75px");
        // Registered as a window-level action with the Ctrl modifier, so Ctrl+Enter commits from
        // any field while plain Enter is not bound.
        addAction(new Button.ClickShortcut(okBtn, KeyCode.ENTER, ModifierKey.CTRL));
        okBtn.setDescription("Ctrl+Enter");
        okBtn.addClickListener((Button.ClickListener & Serializable) event -> commit());

        layout.addComponent(okBtn);

        Button cancelBtn = new StudioButton(msg.get(Messages.Common.CANCEL));
        cancelBtn.setWidth("75px");
        cancelBtn.setClickShortcut(KeyCode.ESCAPE);
        cancelBtn.setDescription("Esc");
        cancelBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            committed = false;
            close();
        });
        layout.addComponent(cancelBtn);

        return layout;
    }

    /**
     * Fields are checked in order and the first InvalidValueException stops the rest, so only one
     * message is shown at a time.
     */
    private void commit() {
        try {
            nameField.validate();
            tomcatCloudletsField.validate();
            postgresCloudletsField.validate();
            committed = true;
            close();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(e.getMessage());
        }
    }

    @Nullable
    public String getName() {
        return nameField.getValue();
    }

    public int getTomcatCloudlets(){
        return getCloudletsValue(tomcatCloudletsField);
    }

    public int getPostgresCloudlets(){
        return getCloudletsValue(postgresCloudletsField);
    }

    /**
     * Returns 0 when the field holds no converted value, and throws if the value is not an
     * Integer.
     */
    private int getCloudletsValue(TextField cloudletsField){
        Object convertedValue = cloudletsField.getConvertedValue();
        if(convertedValue instanceof Integer || convertedValue == null)
            return convertedValue == null ? 0 : (Integer)convertedValue;
        else
            throw new RuntimeException("Incorrect integer value: " + convertedValue);
    }

    public boolean isCommitted() {
        return committed;
    }
}
