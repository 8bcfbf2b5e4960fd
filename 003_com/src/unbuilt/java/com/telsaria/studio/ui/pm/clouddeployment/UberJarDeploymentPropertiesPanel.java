/*
 * Edits the project's uber-jar settings: whether to build one, whether as a single jar, a logback
 * file, a core context file, application properties and three optional ports. The constructor
 * builds the controls and then fills them from project.getUberJar(). apply writes a new
 * UberJarConfig built from the controls back to the project, or null when building is off. isValid
 * and isModified read the same controls, and the single-jar choice hides the core and portal port
 * fields.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.GroovyAstParser;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.UberJarConfig;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class UberJarDeploymentPropertiesPanel extends StudioPanel implements SavablePanel {

    private final Project project;
    private final Messages messages;
    private final App app;
    private CheckBox buildUberJarCheckBox;
    CheckBox singleUberJarCheckBox;
    private AppPropertiesEditor appPropertiesField;
    private LogbackXmlPanel logbackXmlPanel;
    private CoreContextLayout coreContextLayout;
    private GroovyAstParser ast;
    private Label corePortLabel;
    private TextField corePortField;
    private TextField webPortField;
    private Label portalPortLabel;
    private TextField portalPortField;
    /**
     * Fixed at construction from the project's base group. When false, the single-jar checkbox and
     * logback panel are not added to the layout and the single-jar flag is not written.
     */
    private boolean uberJarSupported;

    public UberJarDeploymentPropertiesPanel(Project project, Messages messages, App app, GroovyAstParser ast) {
        this.project = project;
        this.messages = messages;
        this.app = app;
        this.ast = ast;
        this.uberJarSupported = ProjectGroups.supportsUberJar(project.getBaseProjectsGroup());

        setSizeFull();

        VerticalLayout layout = new VerticalLayout();
        layout.setWidth(600, Sizeable.Unit.PIXELS);
        layout.setMargin(new MarginInfo(true, false, false, true));
        layout.setSpacing(true);

        setContent(layout);

        // The controls must exist before populate, which writes into them.
        createComponents(layout);

        populate();
    }

    private void populate() {
        UberJarConfig uberJar = project.getUberJar();

        // Without a stored config, the build box is unchecked, the dependent fields are disabled
        // and the properties editor is pre-filled with a default map literal.
        if (uberJar == null) {
            buildUberJarCheckBox.setValue(false);
            setFieldsEnabled(false);
            appPropertiesField.setValue("['cuba.automaticDatabaseUpdate' : true]");
        } else {
            buildUberJarCheckBox.setValue(true);
            singleUberJarCheckBox.setValue(uberJar.isSingleUberJar());
            // Ports are shown only for a non-single jar. A stored port of 0 is shown as an empty
            // field: corePort 0 becomes "", while 8079 becomes "8079".
            setPortsVisible(!uberJar.isSingleUberJar());

            logbackXmlPanel.setValue(uberJar.getLogbackConfigFile());
            coreContextLayout.setValue(uberJar.getCustomJettyEnvironmentXml());
            appPropertiesField.setValue(uberJar.getAppProperties());
            corePortField.setValue(uberJar.getCorePort() == 0 ? "" : String.valueOf(uberJar.getCorePort()));
            webPortField.setValue(uberJar.getWebPort() == 0 ? "" : String.valueOf(uberJar.getWebPort()));
            portalPortField.setValue(uberJar.getPortalPort() == 0 ? "" : String.valueOf(uberJar.getPortalPort()));
        }
    }

    private void createComponents(VerticalLayout layout) {
        buildUberJarCheckBox = new CheckBox(messages.getMessage("UberJarDeploymentPropertiesPanel.builUberJar"));
        // Immediate mode sends each toggle to the server at once, so the listener can enable or
        // disable the fields while the user edits.
        buildUberJarCheckBox.setImmediate(true);
        buildUberJarCheckBox.addValueChangeListener(new BuildUberJarListener(this));
        layout.addComponent(buildUberJarCheckBox);

        singleUberJarCheckBox = new CheckBox(messages.getMessage("UberJarDeploymentPropertiesPanel.singleUberJar"));
        // Defaults to checked. Its listener hides the core and portal port fields whenever it is
        // checked and shows them when it is unchecked.
        singleUberJarCheckBox.setValue(true);
        singleUberJarCheckBox.setImmediate(true);
        singleUberJarCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            setPortsVisible(!((Boolean) event.getProperty().getValue()));
        });

        logbackXmlPanel = new LogbackXmlPanel("uber-jar-logback.xml", app, project, messages);

        // Both controls are created regardless, so other methods can read and enable them even
        // when they are not on screen.
        if (uberJarSupported) {
            layout.addComponent(singleUberJarCheckBox);
            layout.addComponent(logbackXmlPanel);
        }

        coreContextLayout = new CoreContextLayout(messages, app, project, CoreContextLayout.Type.UBER_JAR);
        // The core context file is required, with an error message naming the field's caption.
        coreContextLayout.setRequired(true);
        coreContextLayout.setRequiredError(messages.getMessage("fieldRequiredMsg",
                coreContextLayout.getCaption()));
        layout.addComponent(coreContextLayout);

        appPropertiesField = new AppPropertiesEditor(messages, ast);
        layout.addComponent(appPropertiesField);

        HorizontalLayout panel = new HorizontalLayout();
        panel.setSpacing(true);

        // Input prompts are only hints: an empty field leaves that port unset in the built config.
        corePortLabel = createLabel(panel, "Core port");
        corePortField = createTextField(panel, "8079");

        createLabel(panel, "Web port");
        webPortField = createTextField(panel, "8080");

        portalPortLabel = createLabel(panel, "Portal port");
        portalPortField = createTextField(panel, "8081");

        // Initial visibility matches the checked single-jar default when supported; unsupported
        // projects start with all three ports shown.
        setPortsVisible(!uberJarSupported);

        layout.addComponent(panel);
    }

    private TextField createTextField(HorizontalLayout panel, String inputPrompt) {
        TextField field = new TextField();
        field.setInputPrompt(inputPrompt);
        field.setWidth("100px");
        panel.addComponent(field);
        return field;
    }

    private Label createLabel(HorizontalLayout panel, String text) {
        Label label = new Label(text);
        panel.addComponent(label);
        panel.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        return label;
    }

    @Override
    public void apply() {
        if (BooleanUtils.isTrue(buildUberJarCheckBox.getValue())) {
            // A single jar uses no core or portal port, so those fields are cleared before
            // building and the saved config leaves them unset.
            if (uberJarSupported && singleUberJarCheckBox.getValue()) {
                corePortField.setValue("");
                portalPortField.setValue("");
            }
            project.setUberJar(buildUberJar());
        } else {
            project.setUberJar(null);
        }
    }

    private UberJarConfig buildUberJar() {
        UberJarConfig uberJar = new UberJarConfig();
        // Blank text becomes null; for example, a field holding only spaces stores no file name.
        uberJar.setLogbackConfigFile(StringUtils.defaultIfBlank(logbackXmlPanel.getValue(), null));
        uberJar.setCustomJettyEnvironmentXml(StringUtils.defaultIfBlank(coreContextLayout.getValue(), null));
        uberJar.setAppProperties(appPropertiesField.getValue());

        // Non-numeric port text throws NumberFormatException here. isModified catches it, and the
        // page's save path checks isValid before apply.
        if (!Strings.isNullOrEmpty(corePortField.getValue())) {
            uberJar.setCorePort(Integer.parseInt(corePortField.getValue()));
        }
        if (!Strings.isNullOrEmpty(webPortField.getValue())) {
            uberJar.setWebPort(Integer.parseInt(webPortField.getValue()));
        }
        if (!Strings.isNullOrEmpty(portalPortField.getValue())) {
            uberJar.setPortalPort(Integer.parseInt(portalPortField.getValue()));
        }

        // The single-jar flag is written only for supported projects, leaving the config's own
        // default otherwise.
        if (uberJarSupported) {
            uberJar.setSingleUberJar(singleUberJarCheckBox.getValue());
        }

        return uberJar;
    }

    @Override
    public boolean isValid() {
        // With building off nothing else is checked, so leftover invalid input does not block
        // saving.
        if (!BooleanUtils.isTrue(buildUberJarCheckBox.getValue())) {
            return true;
        }

        try {
            appPropertiesField.validate();
            coreContextLayout.validate();
            validatePorts();
        } catch (Validator.InvalidValueException e) {
            // Stops at the first failing check and shows its message, or a generic validation
            // message when the exception carries none.
            String message = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() :
                    messages.getMessage("CloudDeploymentPropertiesPage.validation.error");
            app.showMessage(message);
            return false;
        }

        return true;
    }

    private void validatePorts() {
        try {
            if (!Strings.isNullOrEmpty(corePortField.getValue())) {
                validatePort(Integer.parseInt(corePortField.getValue()));
            }
            if (!Strings.isNullOrEmpty(webPortField.getValue())) {
                validatePort(Integer.parseInt(webPortField.getValue()));
            }
            if (!Strings.isNullOrEmpty(portalPortField.getValue())) {
                validatePort(Integer.parseInt(portalPortField.getValue()));
            }
        } catch (NumberFormatException e) {
            // Rewraps parse errors as InvalidValueException so isValid reports them like range
            // errors; the message includes the parser's text for the bad value.
            throw new Validator.InvalidValueException("Invalid port value: " + e.getMessage());
        }
    }

    private void validatePort(int port) {
        // Accepts 1 to 65535: for example, 0 and 70000 are rejected, while 8080 passes.
        if (port <= 0 || port > 65535) {
            throw new Validator.InvalidValueException("Port value must be between 1 and 65535");
        }
    }

    @Override
    public boolean isModified() {
        UberJarConfig uberJar = project.getUberJar();

        try {
            // Modified when building was switched on, switched off, or the config rebuilt from the
            // controls differs from the stored one by equals.
            return (uberJar == null && BooleanUtils.isTrue(buildUberJarCheckBox.getValue()))
                    || (uberJar != null && BooleanUtils.isFalse(buildUberJarCheckBox.getValue()))
                    || (uberJar != null && !uberJar.equals(buildUberJar()));
        } catch (NumberFormatException e) {
            // Port text that does not parse cannot match a stored port.
            return true;
        }
    }

    void setFieldsEnabled(boolean isEnabled) {
        singleUberJarCheckBox.setEnabled(isEnabled);
        appPropertiesField.setEnabled(isEnabled);
        logbackXmlPanel.setEnabled(isEnabled);
        coreContextLayout.setEnabled(isEnabled);
        corePortField.setEnabled(isEnabled);
        webPortField.setEnabled(isEnabled);
        portalPortField.setEnabled(isEnabled);

        // Enabling with an empty core context value while its file is present calls resetToDefault
        // on it. The build checkbox itself is never disabled here.
        if (isEnabled && StringUtils.isBlank(coreContextLayout.getValue()) && coreContextLayout.isFilePresent()) {
            coreContextLayout.resetToDefault();
        }
    }

    private void setPortsVisible(boolean isVisible) {
        // The web port field and its label are never hidden.
        corePortLabel.setVisible(isVisible);
        corePortField.setVisible(isVisible);
        portalPortLabel.setVisible(isVisible);
        portalPortField.setVisible(isVisible);
    }
}
