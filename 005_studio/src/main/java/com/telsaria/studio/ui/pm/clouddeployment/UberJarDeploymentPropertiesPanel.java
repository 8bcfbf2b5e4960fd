/*
 * Edits the project's uber JAR build settings: whether to build one, single-JAR mode, the logback
 * and core context files, app properties and the core, web and portal ports. initComponents loads
 * the stored UberJar into the fields; commit writes a new UberJar built from the fields back to
 * the project, or null when building is off. validate checks app properties, core context and
 * ports only when building is on, and isModified compares the stored UberJar with one generated
 * from the current fields. On 6.6+ base projects the single-JAR and logback controls are shown,
 * and single-JAR mode hides the core and portal ports.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.UberJar;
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

public class UberJarDeploymentPropertiesPanel extends StudioPanel implements DeploymentDesignPanel {

    private final Project project;
    private final Messages msg;
    private final App app;

    private CheckBox buildUberJarField;
    private CheckBox singleUberJarField;
    private AppPropertiesLayout appPropertiesLayout;
    private LogbackConfigLayout logbackConfigLayout;
    private CoreContextLayout coreContextLayout;
    private AstGenerator astGenerator;

    private Label corePortLab;
    private TextField corePortField;
    private TextField webPortField;
    private Label portalPortLab;
    private TextField portalPortField;
    private boolean platform_6_6_plus;

    public UberJarDeploymentPropertiesPanel(Project project, Messages msg, App app, AstGenerator astGenerator) {
        this.project = project;
        this.msg = msg;
        this.app = app;
        this.astGenerator = astGenerator;

        // Computed before createComponents, which reads it to decide what is added to the form and
        // which ports start visible.
        platform_6_6_plus = BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup());

        setSizeFull();

        VerticalLayout panelContent = new VerticalLayout();
        panelContent.setWidth(600, Sizeable.Unit.PIXELS);
        panelContent.setMargin(new MarginInfo(true, false, false, true));
        panelContent.setSpacing(true);
        setContent(panelContent);

        createComponents(panelContent);

        // Runs after createComponents because it sets values on the fields created there.
        initComponents();
    }

    private void initComponents() {
        UberJar uberJar = project.getUberJar();
        if (uberJar == null) {
            // The checkbox starts unchecked, so this set fires no change event and
            // updateEnabledFields must disable the fields directly.
            buildUberJarField.setValue(false);
            updateEnabledFields(false);
            appPropertiesLayout.setValue("['cuba.automaticDatabaseUpdate' : true]");
        } else {
            // Checking fires BuildUberJarChangeListener, which enables the fields and resets
            // single-JAR to true; the next line then restores the stored flag.
            buildUberJarField.setValue(true);
            singleUberJarField.setValue(uberJar.isSingleUberJar());
            setPortsVisible(!uberJar.isSingleUberJar());
            logbackConfigLayout.setValue(uberJar.getLogbackConfigFile());
            coreContextLayout.setValue(uberJar.getCustomJettyEnvironmentXml());
            appPropertiesLayout.setValue(uberJar.getAppProperties());
            // A stored port of 0 means unset and shows as empty text, leaving the input prompt
            // visible; e.g. corePort 0 shows the 8079 prompt.
            corePortField.setValue(uberJar.getCorePort() == 0 ? "" : String.valueOf(uberJar.getCorePort()));
            webPortField.setValue(uberJar.getWebPort() == 0 ? "" : String.valueOf(uberJar.getWebPort()));
            portalPortField.setValue(uberJar.getPortalPort() == 0 ? "" : String.valueOf(uberJar.getPortalPort()));
        }
    }

    private void createComponents(VerticalLayout panelContent) {
        buildUberJarField = new CheckBox(msg.get("UberJarDeploymentPropertiesPanel.builUberJar"));
        buildUberJarField.setImmediate(true);
        buildUberJarField.addValueChangeListener(new BuildUberJarChangeListener());
        panelContent.addComponent(buildUberJarField);

        singleUberJarField = new CheckBox(msg.get("UberJarDeploymentPropertiesPanel.singleUberJar"));
        // Defaults to checked; its listener hides the core and portal ports while single-JAR mode
        // is on.
        singleUberJarField.setValue(true);
        singleUberJarField.setImmediate(true);
        singleUberJarField.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                setPortsVisible(!(Boolean)event.getProperty().getValue()));

        logbackConfigLayout = new LogbackConfigLayout("uber-jar-logback.xml", app, project, msg);

        // The single-JAR and logback controls are created on every version, and initComponents and
        // updateEnabledFields still use them, but only 6.6+ adds them to the form.
        if (platform_6_6_plus) {
            panelContent.addComponent(singleUberJarField);
            panelContent.addComponent(logbackConfigLayout);
        }

        coreContextLayout = new CoreContextLayout(msg, app, project, CoreContextLayout.Type.UBER_JAR);
        coreContextLayout.setRequired(true);
        coreContextLayout.setRequiredError(msg.format("fieldRequiredMsg", coreContextLayout.getCaption()));
        panelContent.addComponent(coreContextLayout);

        appPropertiesLayout = new AppPropertiesLayout(msg, astGenerator);
        panelContent.addComponent(appPropertiesLayout);

        HorizontalLayout portsLayout = new HorizontalLayout();
        portsLayout.setSpacing(true);

        corePortLab = addPortLabel(portsLayout, "Core port");
        // The prompt only shows a default; an empty field leaves the port unset in the generated
        // UberJar.
        corePortField = addPortField(portsLayout, "8079");

        addPortLabel(portsLayout, "Web port");
        webPortField = addPortField(portsLayout, "8080");

        portalPortLab = addPortLabel(portsLayout, "Portal port");
        portalPortField = addPortField(portsLayout, "8081");

        // On 6.6+ single-JAR defaults to on, so core and portal ports start hidden; earlier
        // versions show them.
        setPortsVisible(!platform_6_6_plus);

        panelContent.addComponent(portsLayout);
    }

    private TextField addPortField(HorizontalLayout portsLayout, String defaultPort) {
        TextField field = new TextField();
        field.setInputPrompt(defaultPort);
        field.setWidth("100px");
        portsLayout.addComponent(field);
        return field;
    }

    private Label addPortLabel(HorizontalLayout portsLayout, String content) {
        Label corePortLab = new Label(content);
        portsLayout.addComponent(corePortLab);
        portsLayout.setComponentAlignment(corePortLab, Alignment.MIDDLE_LEFT);
        return corePortLab;
    }

    @Override
    public void commit() {
        if (BooleanUtils.isTrue(buildUberJarField.getValue())) {
            // Core and portal ports are cleared for a single JAR so stale values are not saved.
            // Before 6.6 the single-JAR checkbox is not shown, and its default does not count.
            if (platform_6_6_plus && singleUberJarField.getValue()) {
                corePortField.setValue("");
                portalPortField.setValue("");
            }

            project.setUberJar(generateUberJar());
        } else {
            project.setUberJar(null);
        }
    }

    private UberJar generateUberJar() {
        UberJar uberJar = new UberJar();
        uberJar.setLogbackConfigFile(StringUtils.defaultIfBlank(logbackConfigLayout.getValue(), null));
        uberJar.setCustomJettyEnvironmentXml(StringUtils.defaultIfBlank(coreContextLayout.getValue(), null));
        uberJar.setAppProperties(appPropertiesLayout.getValue());
        // parseInt relies on validate having already rejected non-numeric text; isModified,
        // which runs without it, catches the failure.
        if (!Strings.isNullOrEmpty(corePortField.getValue())) {
            uberJar.setCorePort(Integer.parseInt(corePortField.getValue()));
        }
        if (!Strings.isNullOrEmpty(webPortField.getValue())) {
            uberJar.setWebPort(Integer.parseInt(webPortField.getValue()));
        }
        if (!Strings.isNullOrEmpty(portalPortField.getValue())) {
            uberJar.setPortalPort(Integer.parseInt(portalPortField.getValue()));
        }
        // Before 6.6 the single-JAR flag is never set, so the hidden checkbox's default never
        // reaches the project.
        if (platform_6_6_plus) {
            uberJar.setSingleUberJar(singleUberJarField.getValue());
        }

        return uberJar;
    }

    @Override
    public boolean validate() {
        // With building off nothing is checked, so leftover invalid text in the disabled fields
        // never blocks saving.
        if (!BooleanUtils.isTrue(buildUberJarField.getValue())) {
            return true;
        }
        try {
            // Checks stop at the first failure, in the order app properties, core context, ports,
            // and only that failure is shown.
            appPropertiesLayout.validate();
            coreContextLayout.validate();
            validatePorts();
        } catch (Validator.InvalidValueException e) {
            // An exception without a message falls back to the generic validation text.
            String message = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : msg.get("CloudDeploymentPropertiesPage.validation.error");
            app.showWrapNotification(message);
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
            // Turns parse failures into validation errors; e.g. "80a", or "3000000000" which
            // overflows int, gives an Invalid port value message.
            throw new Validator.InvalidValueException("Invalid port value: " + e.getMessage());
        }
    }

    private void validatePort(int port) {
        // Accepts 1 to 65535: "0", "-5" and "70000" parse but are rejected here.
        if (port <= 0 || port > 65535) {
            throw new Validator.InvalidValueException("Port value must be between 1 and 65535");
        }
    }

    @Override
    public boolean isModified() {
        UberJar projectUberJar = project.getUberJar();
        try {
            // Modified when building was switched on or off, or when a stored UberJar differs from
            // one generated from the fields; with building off and nothing stored, field text is
            // ignored.
            return (projectUberJar == null && BooleanUtils.isTrue(buildUberJarField.getValue()))
                    || (projectUberJar != null && BooleanUtils.isFalse(buildUberJarField.getValue()))
                    || (projectUberJar != null && !projectUberJar.equals(generateUberJar()));
        } catch (NumberFormatException e) {
            // Port text that does not parse cannot match a stored port.
            return true;
        }
    }

    private class BuildUberJarChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            boolean buildUberJar = (boolean) event.getProperty().getValue();
            updateEnabledFields(buildUberJar);
            if (buildUberJar) {
                // Turning building on resets single-JAR mode to on; if it was off, its listener
                // then hides the core and portal ports.
                singleUberJarField.setValue(true);
            }
        }
    }

    private void updateEnabledFields(boolean buildUberJar) {
        singleUberJarField.setEnabled(buildUberJar);
        appPropertiesLayout.setEnabled(buildUberJar);
        logbackConfigLayout.setEnabled(buildUberJar);
        coreContextLayout.setEnabled(buildUberJar);
        corePortField.setEnabled(buildUberJar);
        webPortField.setEnabled(buildUberJar);
        portalPortField.setEnabled(buildUberJar);

        // When building is turned on with no core context chosen, the default file is filled in if
        // it exists, since that field is marked required.
        if (buildUberJar && StringUtils.isBlank(coreContextLayout.getValue()) && coreContextLayout.isDefaultFileExists()) {
            coreContextLayout.setDefaultPath();
        }
    }

    private void setPortsVisible(boolean visible) {
        // Only core and portal ports are toggled; the web port stays visible in both modes.
        corePortLab.setVisible(visible);
        corePortField.setVisible(visible);
        portalPortLab.setVisible(visible);
        portalPortField.setVisible(visible);
    }
}
