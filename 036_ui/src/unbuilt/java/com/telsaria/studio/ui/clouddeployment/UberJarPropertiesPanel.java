/*
 * A tab panel for the project's uber jar settings: a checkbox turns the feature on, and below it
 * are a jetty environment XML path, an app properties editor and three optional port fields.
 * populateFields copies project.getUberJar() into the widgets once at construction. save writes
 * back either a fresh UberJarSettings built from the widgets or null. The deployment page calls
 * validate before saving and isModified before saving and closing; validate does nothing while the
 * checkbox is off.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.script.AppPropertiesStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.UberJarSettings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class UberJarPropertiesPanel extends StudioPanel implements DeploymentPanel {

    private final Project project;
    private final Messages messages;
    private final App app;
    private CheckBox uberJarCheckBox;
    private AppPropertiesEditor appPropertiesEditor;
    private CoreContextLayout contextXmlField;
    private AppPropertiesStore scriptService;
    private TextField corePortField;
    private TextField webPortField;
    private TextField portalPortField;

    public UberJarPropertiesPanel(Project project, Messages messages, App app, AppPropertiesStore scriptService) {
        this.project = project;
        this.messages = messages;
        this.app = app;
        this.scriptService = scriptService;

        setSizeFull();

        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setWidth(600, Sizeable.Unit.PIXELS);
        rootLayout.setMargin(new MarginInfo(true, false, false, true));
        rootLayout.setSpacing(true);
        setContent(rootLayout);

        buildLayout(rootLayout);
        populateFields();
    }

    private void populateFields() {
        UberJarSettings uberJar = project.getUberJar();
        // With no stored settings the checkbox is off, the fields are disabled, and the editor
        // gets a default map literal, so turning the box on starts from a value that evaluates.
        if (uberJar == null) {
            uberJarCheckBox.setValue(false);
            setFieldsEnabled(false);
            appPropertiesEditor.setValue("['cuba.automaticDatabaseUpdate' : true]");
        } else {
            uberJarCheckBox.setValue(true);
            contextXmlField.setContextXml(uberJar.getCustomJettyEnvironmentXml());
            appPropertiesEditor.setValue(uberJar.getAppProperties());
            // A stored port of 0 is shown as an empty field, and buildUberJarSettings skips empty
            // fields, so an unset port is not turned into a value.
            corePortField.setValue(uberJar.getCorePort() == 0 ? "" : String.valueOf(uberJar.getCorePort()));
            webPortField.setValue(uberJar.getWebPort() == 0 ? "" : String.valueOf(uberJar.getWebPort()));
            portalPortField.setValue(uberJar.getPortalPort() == 0 ? "" : String.valueOf(uberJar.getPortalPort()));
        }
    }

    private void buildLayout(VerticalLayout rootLayout) {
        uberJarCheckBox = new CheckBox(messages.getMessage("UberJarDeploymentPropertiesPanel.builUberJar"));
        uberJarCheckBox.setImmediate(true);
        uberJarCheckBox.addValueChangeListener(new UberJarCheckBoxListener(this));
        rootLayout.addComponent(uberJarCheckBox);

        contextXmlField = new CoreContextLayout(messages, app, project, ContextType.UBER_JAR);
        // The required flag only takes effect when validate runs, and validate returns early while
        // the checkbox is off, so an unchecked panel never demands the XML path.
        contextXmlField.setContextXmlRequired(true);
        contextXmlField.setContextXmlRequiredError(
                messages.getMessage("CloudDeploymentPropertiesPage.formatRequiredError", new Object[]{contextXmlField.getCaption()}));
        rootLayout.addComponent(contextXmlField);

        appPropertiesEditor = new AppPropertiesEditor(messages, scriptService);
        rootLayout.addComponent(appPropertiesEditor);

        HorizontalLayout portsLayout = new HorizontalLayout();
        portsLayout.setSpacing(true);

        addPortLabel(portsLayout, "Core port");
        corePortField = createPortField(portsLayout);

        addPortLabel(portsLayout, "Web port");
        webPortField = createPortField(portsLayout);

        addPortLabel(portsLayout, "Portal port");
        portalPortField = createPortField(portsLayout);

        rootLayout.addComponent(portsLayout);
    }

    private TextField createPortField(HorizontalLayout layout) {
        TextField field = new TextField();
        field.setWidth("100px");
        layout.addComponent(field);
        return field;
    }

    private void addPortLabel(HorizontalLayout layout, String value) {
        Label label = new Label(value);
        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
    }

    @Override
    public void save() {
        // BooleanUtils.isTrue treats a null checkbox value as off, which clears the project's uber
        // jar settings.
        if (BooleanUtils.isTrue(uberJarCheckBox.getValue())) {
            project.setUberJar(buildUberJarSettings());
        } else {
            project.setUberJar(null);
        }
    }

    /**
     * Builds a new object on each call, so isModified can compare it with the stored settings
     * through equals. Integer.parseInt throws NumberFormatException on non-numeric port text; the
     * page runs validate before save, which rejects such text first.
     */
    private UberJarSettings buildUberJarSettings() {
        UberJarSettings uberJar = new UberJarSettings();
        // A blank path is stored as null rather than as an empty string.
        uberJar.setCustomJettyEnvironmentXml(StringUtils.defaultIfBlank(contextXmlField.getContextXml(), null));
        uberJar.setAppProperties(appPropertiesEditor.getValue());

        if (!Strings.isNullOrEmpty(corePortField.getValue())) {
            uberJar.setCorePort(Integer.parseInt(corePortField.getValue()));
        }

        if (!Strings.isNullOrEmpty(webPortField.getValue())) {
            uberJar.setWebPort(Integer.parseInt(webPortField.getValue()));
        }

        if (!Strings.isNullOrEmpty(portalPortField.getValue())) {
            uberJar.setPortalPort(Integer.parseInt(portalPortField.getValue()));
        }

        return uberJar;
    }

    @Override
    public boolean validate() {
        // With the uber jar turned off there is nothing to check, so the page's save can go on.
        if (!BooleanUtils.isTrue(uberJarCheckBox.getValue())) {
            return true;
        }
        try {
            // Checks run in this order: app properties, XML path, then ports. The first
            // InvalidValueException skips the rest and its message is shown.
            appPropertiesEditor.validate();
            contextXmlField.validateContextXml();
            validatePorts();
            return true;
        } catch (InvalidValueException e) {
            // Falls back to a generic validation message when the exception carries no text.
            String message = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() :
                    messages.getMessage("CloudDeploymentPropertiesPage.validation.error");
            app.showNotification(message);
            return false;
        }
    }

    private void validatePorts() {
        try {
            // Example: text 70000 parses but fails checkPort. Text 80a fails parseInt and is
            // rethrown below as InvalidValueException, so validate's catch handles both cases.
            if (!Strings.isNullOrEmpty(corePortField.getValue())) {
                checkPort(Integer.parseInt(corePortField.getValue()));
            }

            if (!Strings.isNullOrEmpty(webPortField.getValue())) {
                checkPort(Integer.parseInt(webPortField.getValue()));
            }

            if (!Strings.isNullOrEmpty(portalPortField.getValue())) {
                checkPort(Integer.parseInt(portalPortField.getValue()));
            }
        } catch (NumberFormatException e) {
            throw new InvalidValueException("Invalid port value: " + e.getMessage());
        }
    }

    private void checkPort(int port) {
        // Accepts the TCP port range 1 to 65535 inclusive; 0 and negative numbers are rejected.
        if (port <= 0 || port > 65535) {
            throw new InvalidValueException("Port value must be between 1 and 65535");
        }
    }

    @Override
    public boolean isModified() {
        UberJarSettings uberJar = project.getUberJar();
        try {
            // Modified in three cases: the box is turned on with nothing stored, the box is turned
            // off with settings stored, or the stored settings differ from the widgets. With
            // nothing stored and the box off, the result is false even if fields were edited.
            return (uberJar == null && BooleanUtils.isTrue(uberJarCheckBox.getValue()))
                    || (uberJar != null && BooleanUtils.isFalse(uberJarCheckBox.getValue()))
                    || (uberJar != null && !uberJar.equals(buildUberJarSettings()));
        } catch (NumberFormatException e) {
            // Port text that does not parse cannot match a stored port.
            return true;
        }
    }

    /**
     * The checkbox is not in this list, so it stays usable while the fields are disabled.
     */
    private void setFieldsEnabled(boolean enabled) {
        appPropertiesEditor.setEnabled(enabled);
        contextXmlField.setEnabled(enabled);
        corePortField.setEnabled(enabled);
        webPortField.setEnabled(enabled);
        portalPortField.setEnabled(enabled);
    }
}
