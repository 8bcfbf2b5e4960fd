/*
 * Edits a project's uber JAR build settings and writes them back to the project as an UberJar
 * object. The constructor builds the controls and then fills them from the project's UberJar, or
 * from defaults when the project has none. The build checkbox gates the whole panel: while it is
 * off, validate passes, save stores null and the other controls are disabled. On 6.6+ base project
 * groups, a single-JAR checkbox and a logback editor are shown, and checking single JAR hides the
 * core and portal port inputs. isModified detects changes by building a fresh UberJar from the
 * fields and comparing it with the stored one.
 */
package com.telsaria.studio.ui.deployment;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.scripting.GroovyEvaluator;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.UberJar;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Validator;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class UberJarDeploymentPropertiesPanel extends StudioPanel implements DeploymentPropertiesPanel {

    private final Project project;
    private final Messages messages;
    private final App app;
    private CheckBox buildUberJarCheckBox;
    CheckBox singleUberJarCheckBox;
    private AppPropertiesEditor appProperties;
    private LogbackXmlLayout logbackConfig;
    private CoreContextXmlLayout customJettyEnvironment;
    private GroovyEvaluator configContext;
    private Label corePortLabel;
    private TextField corePortField;
    private TextField webPortField;
    private Label portalPortLabel;
    private TextField portalPortField;

    /**
     * Computed once in the constructor; it decides which controls are added to the layout and
     * whether the single-JAR flag is written into the saved UberJar.
     */
    private boolean platform66Plus;

    public UberJarDeploymentPropertiesPanel(Project project, Messages messages, App app, GroovyEvaluator configContext) {
        this.project = project;
        this.messages = messages;
        this.app = app;
        this.configContext = configContext;

        // Must be set before createComponents runs, because that method reads it to choose the
        // visible controls.
        platform66Plus = ProjectGroups.isPlatform66Plus(project.getBaseProjectsGroup());

        setSizeFull();

        VerticalLayout layout = new VerticalLayout();
        layout.setWidth(600, Unit.PIXELS);
        layout.setMargin(new MarginInfo(true, false, false, true));
        layout.setSpacing(true);

        setContent(layout);

        // Components must exist before loadFromProject, which writes into every field created
        // here.
        createComponents(layout);
        loadFromProject();
    }

    private void loadFromProject() {
        UberJar uberJar = project.getUberJar();

        // With no stored UberJar the build checkbox stays at its default false, so no value-change
        // event fires and the controls have to be disabled explicitly here.
        if (uberJar == null) {
            buildUberJarCheckBox.setValue(false);
            setControlsEnabled(false);

            appProperties.setValue("['cuba.automaticDatabaseUpdate' : true]");
            return;
        }

        // Changing the checkbox to true fires the listener added in createComponents, which
        // enables the dependent controls before they are filled below.
        buildUberJarCheckBox.setValue(true);
        singleUberJarCheckBox.setValue(uberJar.isSingleUberJar());
        setPortFieldsVisible(!uberJar.isSingleUberJar());
        logbackConfig.setValue(uberJar.getLogbackConfigFile());
        customJettyEnvironment.setValue(uberJar.getCustomJettyEnvironmentXml());
        appProperties.setValue(uberJar.getAppProperties());
        // A stored port of 0 is shown as empty text, and buildUberJar skips empty text, so 0
        // round-trips as "not set"; for example 8080 is shown as "8080" and 0 as "".
        corePortField.setValue(uberJar.getCorePort() == 0 ? "" : String.valueOf(uberJar.getCorePort()));
        webPortField.setValue(uberJar.getWebPort() == 0 ? "" : String.valueOf(uberJar.getWebPort()));
        portalPortField.setValue(uberJar.getPortalPort() == 0 ? "" : String.valueOf(uberJar.getPortalPort()));
    }

    private void createComponents(VerticalLayout layout) {

        buildUberJarCheckBox = new CheckBox(messages.getMessage("UberJarDeploymentPropertiesPanel.builUberJar"));
        buildUberJarCheckBox.setImmediate(true);
        buildUberJarCheckBox.addValueChangeListener(event -> {
            boolean enabled = (boolean) event.getProperty().getValue();
            setControlsEnabled(enabled);
        });
        layout.addComponent(buildUberJarCheckBox);

        singleUberJarCheckBox = new CheckBox(messages.getMessage("UberJarDeploymentPropertiesPanel.singleUberJar"));
        // Checked before its listener is attached, so this initial value fires nothing; it matches
        // the hidden ports chosen by setPortFieldsVisible(!platform66Plus) below.
        singleUberJarCheckBox.setValue(true);
        singleUberJarCheckBox.setImmediate(true);
        singleUberJarCheckBox.addValueChangeListener(event -> {
            boolean singleUberJar = (boolean) event.getProperty().getValue();
            setPortFieldsVisible(!singleUberJar);
        });

        logbackConfig = new LogbackXmlLayout(app, project, messages);

        // Below 6.6 these two controls are still created, enabled and disabled, and read, but they
        // are never added to the layout.
        if (platform66Plus) {
            layout.addComponent(singleUberJarCheckBox);
            layout.addComponent(logbackConfig);
        }

        customJettyEnvironment = new CoreContextXmlLayout(messages, app, project, DeploymentType.UBER_JAR);
        // Marked required so that validateValue in validate rejects an empty value while the uber
        // JAR build is on.
        customJettyEnvironment.setRequiredState(true);
        customJettyEnvironment.setRequiredMessage(messages.format("fieldRequiredMsg",
                new Object[]{customJettyEnvironment.getCaption()}));
        layout.addComponent(customJettyEnvironment);

        appProperties = new AppPropertiesEditor(messages, configContext);
        layout.addComponent(appProperties);

        HorizontalLayout portLayout = new HorizontalLayout();
        portLayout.setSpacing(true);

        // Only the core and portal labels are kept in fields, because those are the only port
        // controls that setPortFieldsVisible toggles; the web port stays visible.
        corePortLabel = createPortLabel(portLayout, "Core port");
        corePortField = createPortField(portLayout);

        createPortLabel(portLayout, "Web port");
        webPortField = createPortField(portLayout);

        portalPortLabel = createPortLabel(portLayout, "Portal port");
        portalPortField = createPortField(portLayout);

        // Initial visibility: hidden on 6.6+, where single JAR starts checked, and shown
        // otherwise; loadFromProject then overrides this from any stored UberJar.
        setPortFieldsVisible(!platform66Plus);
        layout.addComponent(portLayout);
    }

    private TextField createPortField(HorizontalLayout portLayout) {
        TextField corePortField = new TextField();
        corePortField.setWidth("100px");
        portLayout.addComponent(corePortField);
        return corePortField;
    }

    private Label createPortLabel(HorizontalLayout portLayout, String caption) {
        Label coreLabel = new Label(caption);
        portLayout.addComponent(coreLabel);
        portLayout.setComponentAlignment(coreLabel, Alignment.MIDDLE_LEFT);
        return coreLabel;
    }

    @Override
    public void save() {
        // BooleanUtils.isTrue treats a null checkbox value as false, so a null value saves no uber
        // JAR.
        if (BooleanUtils.isTrue(buildUberJarCheckBox.getValue())) {
            // a single uber JAR has no separate core and portal ports
            if (platform66Plus && singleUberJarCheckBox.getValue()) {
                // Empty text makes buildUberJar skip these two ports, so the saved UberJar keeps
                // its initial values for them.
                corePortField.setValue("");
                portalPortField.setValue("");
            }
            // Assumes validate has passed, because port text that does not parse makes
            // buildUberJar throw NumberFormatException.
            project.setUberJar(buildUberJar());
        } else {
            project.setUberJar(null);
        }
    }

    /**
     * Maps the current field values onto a new UberJar; save and isModified both use it, so what
     * counts as a change is exactly what save would store.
     */
    private UberJar buildUberJar() {
        UberJar uberJar = new UberJar();

        // Blank text becomes null, for example "  " becomes null, so "no file" is stored as null
        // rather than as whitespace.
        uberJar.setLogbackConfigFile(StringUtils.defaultIfBlank(logbackConfig.getValue(), null));
        uberJar.setCustomJettyEnvironmentXml(StringUtils.defaultIfBlank(customJettyEnvironment.getValue(), null));
        uberJar.setAppProperties(appProperties.getValue());
        // Integer.parseInt throws NumberFormatException on text such as "80a"; isModified catches
        // this and reports a change.
        if (!Strings.isNullOrEmpty(corePortField.getValue())) {
            uberJar.setCorePort(Integer.parseInt(corePortField.getValue()));
        }
        if (!Strings.isNullOrEmpty(webPortField.getValue())) {
            uberJar.setWebPort(Integer.parseInt(webPortField.getValue()));
        }
        if (!Strings.isNullOrEmpty(portalPortField.getValue())) {
            uberJar.setPortalPort(Integer.parseInt(portalPortField.getValue()));
        }
        // Below 6.6 the single-JAR flag is left at the UberJar default, since the checkbox was
        // never shown.
        if (platform66Plus) {
            uberJar.setSingleUberJar(singleUberJarCheckBox.getValue());
        }

        return uberJar;
    }

    @Override
    public boolean validate() {
        // When no uber JAR will be built there is nothing to check, so stale or invalid field
        // values never block saving.
        if (!BooleanUtils.isTrue(buildUberJarCheckBox.getValue())) {
            return true;
        }
        // Checks run in order and stop at the first failure, so only one problem is reported at a
        // time.
        try {
            appProperties.validate();
            customJettyEnvironment.validateValue();
            validatePorts();
            return true;
        } catch (Validator.InvalidValueException e) {
            // A validator may throw with an empty message; in that case a generic localized error
            // is shown instead.
            String errorMessage = StringUtils.isNotEmpty(e.getMessage())
                    ? e.getMessage()
                    : messages.getMessage("CloudDeploymentPropertiesPage.validation.error");

            app.showTrayNotification(errorMessage);
            return false;
        }
    }

    /**
     * Empty port fields are allowed and skipped; non-numeric text is turned into
     * InvalidValueException, carrying the parser's message, so validate can report it like the
     * other validators.
     */
    private void validatePorts() {
        try {
            if (!Strings.isNullOrEmpty(corePortField.getValue()))
                validatePort(Integer.parseInt(corePortField.getValue()));
            if (!Strings.isNullOrEmpty(webPortField.getValue()))
                validatePort(Integer.parseInt(webPortField.getValue()));
            if (!Strings.isNullOrEmpty(portalPortField.getValue()))
                validatePort(Integer.parseInt(portalPortField.getValue()));
        } catch (NumberFormatException e) {
            throw new Validator.InvalidValueException("Invalid port value: " + e.getMessage());
        }
    }

    private void validatePort(int port) {
        // The range is 1 to 65535 inclusive, so 0 and 65536 are rejected while 1 and 65535 pass.
        if (port <= 0 || port > 65535) {
            throw new Validator.InvalidValueException("Port value must be between 1 and 65535");
        }
    }

    @Override
    public boolean isModified() {
        UberJar uberJar = project.getUberJar();
        try {
            // There are three cases: the build is switched on with nothing stored, switched off
            // with a stored UberJar, or the stored UberJar differs from one built from the current
            // fields.
            return (uberJar == null && BooleanUtils.isTrue((Boolean) buildUberJarCheckBox.getValue()))
                    || (uberJar != null && BooleanUtils.isFalse((Boolean) buildUberJarCheckBox.getValue()))
                    || (uberJar != null && !uberJar.equals(buildUberJar()));
        } catch (NumberFormatException e) {
            // Port text that does not parse cannot match a stored port.
            return true;
        }
    }

    private void setControlsEnabled(boolean enabled) {
        singleUberJarCheckBox.setEnabled(enabled);
        appProperties.setEnabled(enabled);
        logbackConfig.setEnabled(enabled);
        customJettyEnvironment.setEnabled(enabled);
        corePortField.setEnabled(enabled);
        webPortField.setEnabled(enabled);
        portalPortField.setEnabled(enabled);

        // When the controls are enabled and the Jetty environment editor is blank, it is reset to
        // its default, but only if isFileExisting reports true.
        if (enabled && StringUtils.isBlank(customJettyEnvironment.getValue()) && customJettyEnvironment.isFileExisting()) {
            customJettyEnvironment.resetToDefault();
        }
    }

    /**
     * Callers pass the negated single-JAR flag, so true shows the core and portal controls.
     */
    private void setPortFieldsVisible(boolean singleUberJar) {
        corePortLabel.setVisible(singleUberJar);
        corePortField.setVisible(singleUberJar);
        portalPortLabel.setVisible(singleUberJar);
        portalPortField.setVisible(singleUberJar);
    }
}
