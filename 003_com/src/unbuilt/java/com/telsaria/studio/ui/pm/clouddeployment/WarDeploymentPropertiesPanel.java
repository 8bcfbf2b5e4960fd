/*
 * Backs the WAR build settings page of a project. The constructor builds the widgets, then fills
 * them from the project's WarBuildSettings, or from defaults when there is none. Value-change
 * listeners keep each child's enabled state tied to its controlling checkboxes. apply writes a
 * fresh WarBuildSettings, or null, back to the project. isValid and isModified read the same
 * widgets, and isModified rebuilds settings with createWarBuild to compare them against the stored
 * ones.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.ast.GroovyAstParser;
import com.telsaria.studio.backend.ed.XmlProcessor;
import com.telsaria.studio.backend.pm.GradleEditor;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuildSettings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WarDeploymentPropertiesPanel extends StudioPanel implements SavablePanel {

    private final Project project;
    private final Messages messages;
    private final App app;
    private final GradleEditor deploymentHelper;
    private final XmlProcessor xmlProcessor;

    private WebXmlPropertiesPanel webXmlPanel;
    private CheckBox buildWarCheckBox;
    private AppPropertiesEditor appPropertiesField;
    private CheckBox includeJdbcCheckBox;
    private CheckBox includeContextXmlCheckBox;
    private CheckBox singleWarCheckBox;
    private TextField appHomeField;
    private CoreContextLayout coreContextLayout;
    private LogbackXmlPanel logbackConfigEditor;
    private GroovyAstParser appPropertiesSource;

    public WarDeploymentPropertiesPanel(final Project project,
                                        Messages messages,
                                        App app,
                                        GroovyAstParser appPropertiesSource,
                                        GradleEditor deploymentHelper,
                                        XmlProcessor xmlProcessor) {
        this.project = project;
        this.messages = messages;
        this.app = app;
        this.appPropertiesSource = appPropertiesSource;
        this.deploymentHelper = deploymentHelper;
        this.xmlProcessor = xmlProcessor;

        setSizeFull();

        VerticalLayout layout = new VerticalLayout();
        layout.setWidth(600, Unit.PIXELS);
        layout.setMargin(new MarginInfo(true, false, false, true));
        layout.setSpacing(true);
        setContent(layout);

        // Components must exist before populateFields runs, because it calls methods on every
        // field without null checks.
        createComponents(layout);

        populateFields();
    }

    /**
     * Copies stored settings into the widgets; with no WAR build it shows defaults and leaves the
     * editing fields disabled.
     */
    private void populateFields() {
        WarBuildSettings warBuild = project.getWarBuild();
        if (warBuild == null) {
            buildWarCheckBox.setValue(false);
            appHomeField.setValue("app_home");
            setFieldsEnabled(false);

            appPropertiesField.setValue("['cuba.automaticDatabaseUpdate' : true]");

            webXmlPanel.setRequired(false);
            webXmlPanel.setEnabled(false);
        } else {
            buildWarCheckBox.setValue(true);

            appHomeField.setValue(warBuild.getAppHome());
            includeJdbcCheckBox.setValue(warBuild.isIncludeJdbcDriver());
            includeContextXmlCheckBox.setValue(warBuild.isIncludeContextXml());
            coreContextLayout.setEnabled(warBuild.isIncludeContextXml());
            coreContextLayout.setValue(warBuild.getCoreContextXml());
            // isTrue maps a null flag to false, so older settings without the single-WAR value
            // load as unchecked.
            boolean singleWar = BooleanUtils.isTrue(warBuild.isSingleWar());
            singleWarCheckBox.setValue(singleWar);
            webXmlPanel.setValue(warBuild.getWebXml());
            // Required and enabled follow the single-WAR flag, matching what the single-WAR
            // listener does on user changes.
            webXmlPanel.setRequired(singleWar);
            webXmlPanel.setEnabled(singleWar);
            appPropertiesField.setValue(warBuild.getAppProperties());
            logbackConfigEditor.setValue(warBuild.getLogbackConfigFile());
        }
    }

    /**
     * Adds widgets to the layout top to bottom and wires their listeners. Every field assigned
     * here is read later by populateFields, setFieldsEnabled, createWarBuild and isValid.
     */
    private void createComponents(VerticalLayout layout) {
        buildWarCheckBox = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.buildWar"));
        buildWarCheckBox.setImmediate(true);
        buildWarCheckBox.addValueChangeListener(new BuildWarChangeListener(this));
        layout.addComponent(buildWarCheckBox);

        {
            HorizontalLayout hbox = new HorizontalLayout();
            hbox.setWidth("100%");
            hbox.setSpacing(true);

            Label directoryLab = new Label(messages.getMessage("CloudDeploymentPropertiesPage.appHomeDir"));
            directoryLab.setWidthUndefined();
            hbox.addComponent(directoryLab);
            hbox.setComponentAlignment(directoryLab, Alignment.MIDDLE_LEFT);

            appHomeField = new TextField();
            appHomeField.setWidth("100%");
            appHomeField.setImmediate(true);
            appHomeField.setRequired(true);
            // The required error names the field by reusing the label's displayed text.
            appHomeField.setRequiredError(messages.formatMessage("CloudDeploymentPropertiesPage.formatRequiredError", directoryLab.getValue()));
            appHomeField.setNullRepresentation("");
            hbox.addComponent(appHomeField);
            hbox.setExpandRatio(appHomeField, 1);

            layout.addComponent(hbox);
        }

        // JDBC Driver
        includeJdbcCheckBox = new CheckBox(messages.getMessage("CloudDeploymentPropertiesPage.includeJdbcDriver"));
        includeJdbcCheckBox.setImmediate(true);
        layout.addComponent(includeJdbcCheckBox);

        // Context xml
        includeContextXmlCheckBox = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.includeContextXml"));
        includeContextXmlCheckBox.setImmediate(true);
        layout.addComponent(includeContextXmlCheckBox);
        coreContextLayout = new CoreContextLayout(messages, app, project, CoreContextLayout.Type.WAR);
        // The context XML is parsed, its root element is passed through xmlProcessor with an empty
        // list and the Gradle helper, and the root is formatted back to text for the project.
        coreContextLayout.setContextProcessor(input -> {
            Document doc = XmlUtils.parseXml(input);
            Element root = doc.getDocumentElement();
            xmlProcessor.process(root, new ArrayList<>(), deploymentHelper);
            return XmlUtils.formatXml(root, project);
        });
        layout.addComponent(coreContextLayout);

        // The intersection cast makes the lambda Serializable as well as a listener.
        includeContextXmlCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Boolean value = includeContextXmlCheckBox.getValue();
            // Only the context checkbox is consulted here, so this enables the context layout even
            // while the build-WAR box is off.
            coreContextLayout.setEnabled(value);
        });

        // Single war
        singleWarCheckBox = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.singleWar"));
        singleWarCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable)
                event -> {
                    // Unboxing fails with a NullPointerException if the new value is null.
                    boolean booleanValue = (Boolean) event.getProperty().getValue();
                    webXmlPanel.setRequired(booleanValue);
                    webXmlPanel.setEnabled(booleanValue);
                });
        singleWarCheckBox.setImmediate(true);
        layout.addComponent(singleWarCheckBox);

        // add web.xml panel for single-war
        webXmlPanel = new WebXmlPropertiesPanel(messages, app, project);
        webXmlPanel.setRequiredError(messages.formatMessage("fieldRequiredMsg", messages.getMessage("CloudDeploymentPropertiesPage.webXml")));
        layout.addComponent(webXmlPanel);

        // add logback.xml panel
        logbackConfigEditor = new LogbackXmlPanel("war-logback.xml", app, project, messages);
        if (ProjectGroups.isLogbackConfigSupported(project.getBaseProjectsGroup())) {
            layout.addComponent(logbackConfigEditor);
        }

        // add app.properties panel
        appPropertiesField = new AppPropertiesEditor(messages, appPropertiesSource);
        layout.addComponent(appPropertiesField);
    }

    @Override
    public void apply() {
        if (BooleanUtils.isTrue(buildWarCheckBox.getValue())) {
            WarBuildSettings warBuild = project.getWarBuild();
            project.setWarBuild(createWarBuild(warBuild));
        } else {
            project.setWarBuild(null);
        }
    }

    /**
     * Builds a new settings object from the widgets. The panel has no field for the HSQL
     * in-process flag, so that flag is copied from the previous settings and apply does not drop
     * it.
     */
    private WarBuildSettings createWarBuild(@Nullable WarBuildSettings previous) {
        WarBuildSettings warBuild = new WarBuildSettings();
        if (previous != null) {
            warBuild.setHsqlInProcess(previous.isHsqlInProcess());
        }
        warBuild.setAppHome(appHomeField.getValue());
        warBuild.setIncludeJdbcDriver(includeJdbcCheckBox.getValue());
        Boolean includeContextXml = includeContextXmlCheckBox.getValue();
        warBuild.setIncludeContextXml(includeContextXml);
        // Context XML is kept only when included and non-blank: a value of spaces, or an unchecked
        // box, is stored as null.
        warBuild.setCoreContextXml(includeContextXml ? StringUtils.defaultIfBlank(coreContextLayout.getValue(), null) : null);
        boolean singleWar = BooleanUtils.isTrue(singleWarCheckBox.getValue());
        warBuild.setSingleWar(singleWar);
        // web.xml content is stored only for single-WAR builds and is null otherwise.
        warBuild.setWebXml(singleWar ? webXmlPanel.getValue() : null);
        warBuild.setAppProperties((String) appPropertiesField.getValue());
        // A blank logback value is saved as null rather than an empty string.
        warBuild.setLogbackConfigFile(StringUtils.defaultIfBlank(logbackConfigEditor.getValue(), null));
        return warBuild;
    }

    @Override
    public boolean isValid() {
        if (BooleanUtils.isTrue(buildWarCheckBox.getValue())) {
            try {
                webXmlPanel.validate();
                appPropertiesField.validate();
                appHomeField.validate();
                coreContextLayout.validate();
            } catch (Validator.InvalidValueException e) {
                String errorMsg = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage()
                        : messages.getMessage("CloudDeploymentPropertiesPage.validation.error");
                app.showMessage(errorMsg);
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isModified() {
        WarBuildSettings warBuild = project.getWarBuild();

        // This relies on WarBuildSettings.equals comparing field values; the HSQL flag is copied
        // from warBuild itself, so it never counts as a difference.
        return (warBuild == null && BooleanUtils.isTrue(buildWarCheckBox.getValue()))
                || (warBuild != null && BooleanUtils.isFalse(buildWarCheckBox.getValue()))
                || (warBuild != null && !warBuild.equals(createWarBuild(warBuild)));
    }

    /**
     * Enables or disables everything under the build-WAR box. Dependents are enabled only when
     * both this flag and their own checkbox are on. For example, enabled=true with single-WAR
     * unchecked leaves web.xml disabled and not required.
     */
    void setFieldsEnabled(boolean enabled) {
        includeJdbcCheckBox.setEnabled(enabled);
        includeContextXmlCheckBox.setEnabled(enabled);
        singleWarCheckBox.setEnabled(enabled);
        boolean singleWarChecked = BooleanUtils.isTrue(singleWarCheckBox.getValue());
        webXmlPanel.setEnabled(enabled && singleWarChecked);
        webXmlPanel.setRequired(enabled && singleWarChecked);
        appPropertiesField.setEnabled(enabled);
        appHomeField.setEnabled(enabled);

        boolean contextXmlChecked = BooleanUtils.isTrue(includeContextXmlCheckBox.getValue());
        coreContextLayout.setEnabled(enabled && contextXmlChecked);

        logbackConfigEditor.setEnabled(enabled);
    }
}
