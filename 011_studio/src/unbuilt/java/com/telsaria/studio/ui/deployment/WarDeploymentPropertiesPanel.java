/*
 * Edits a project's WAR build settings and writes them back to the project as a WarBuild. The
 * constructor builds the controls and then fills them from the stored WarBuild, or from defaults
 * when there is none. Three checkboxes drive the other controls: build WAR gates everything,
 * include context XML enables the core context editor, and single WAR both enables the web.xml
 * editor and makes it required. createWarBuild turns the fields into a new WarBuild for save and
 * isModified, copying over the in-process HSQL flag, which no control edits.
 */
package com.telsaria.studio.ui.deployment;

import com.telsaria.studio.backend.scripting.GroovyEvaluator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuild;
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
import org.eclipse.jgit.annotations.Nullable;

public class WarDeploymentPropertiesPanel extends StudioPanel implements DeploymentPropertiesPanel {

    private final Project project;
    private final Messages messages;
    private final App app;
    private WebXmlPanel webXmlPanel;
    private CheckBox buildWarCheckBox;
    private AppPropertiesEditor appProperties;
    private CheckBox includeJdbcDriverCheckBox;
    private CheckBox includeContextXmlCheckBox;
    private CheckBox singleWarCheckBox;
    private TextField appHomeField;
    private CoreContextXmlLayout coreContextXmlPanel;
    private GroovyEvaluator configContext;

    public WarDeploymentPropertiesPanel(Project project, Messages messages, App app, GroovyEvaluator configContext) {
        this.project = project;
        this.messages = messages;
        this.app = app;
        this.configContext = configContext;

        setSizeFull();

        VerticalLayout layout = new VerticalLayout();
        layout.setWidth(600, Unit.PIXELS);
        layout.setMargin(new MarginInfo(true, false, false, true));
        layout.setSpacing(true);

        setContent(layout);

        // Components must exist before loadFromProject fills them.
        createComponents(layout);
        loadFromProject();
    }

    private void loadFromProject() {
        WarBuild warBuild = project.getWarBuild();

        // With no stored WarBuild, the panel shows defaults: app home "app_home" and a starter app
        // properties map. These defaults are saved only if the user switches the build on.
        if (warBuild == null) {
            buildWarCheckBox.setValue(false);
            appHomeField.setValue("app_home");
            setControlsEnabled(false);

            appProperties.setValue("['cuba.automaticDatabaseUpdate' : true]");
            webXmlPanel.setRequiredState(false);
            webXmlPanel.setEnabled(false);
            return;
        }

        // Switching this to true fires the build listener, which enables the controls using the
        // checkbox states at this moment; the lines below then set each dependent control
        // explicitly from the stored values.
        buildWarCheckBox.setValue(true);
        appHomeField.setValue(warBuild.getAppHome());
        includeJdbcDriverCheckBox.setValue(warBuild.isIncludeJdbcDriver());
        includeContextXmlCheckBox.setValue(warBuild.isIncludeContextXml());
        coreContextXmlPanel.setEnabled(warBuild.isIncludeContextXml());
        coreContextXmlPanel.setValue(warBuild.getCoreContextXml());
        // The stored flag may be null; isTrue maps null to false, so such a build loads as a
        // non-single WAR.
        boolean singleWar = BooleanUtils.isTrue(warBuild.isSingleWar());
        singleWarCheckBox.setValue(singleWar);
        webXmlPanel.setValue(warBuild.getWebXml());
        webXmlPanel.setRequiredState(singleWar);
        webXmlPanel.setEnabled(singleWar);
        appProperties.setValue(warBuild.getAppProperties());
    }

    private void createComponents(VerticalLayout layout) {

        buildWarCheckBox = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.buildWar"));
        buildWarCheckBox.setImmediate(true);
        buildWarCheckBox.addValueChangeListener(event -> {
            boolean enabled = (boolean) event.getProperty().getValue();
            setControlsEnabled(enabled);
        });
        layout.addComponent(buildWarCheckBox);

        HorizontalLayout appHomeLayout = new HorizontalLayout();
        appHomeLayout.setWidth("100%");
        appHomeLayout.setSpacing(true);
        Label label = new Label(messages.getMessage("CloudDeploymentPropertiesPage.appHomeDir"));
        label.setWidthUndefined();
        appHomeLayout.addComponent(label);
        appHomeLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        appHomeField = new TextField();
        appHomeField.setWidth("100%");
        appHomeField.setImmediate(true);
        // Required, so appHomeField.validate in validate throws with the formatted required error
        // when the field is empty; the null representation shows a null app home as empty text.
        appHomeField.setRequired(true);
        appHomeField.setRequiredError(messages.format("CloudDeploymentPropertiesPage.formatRequiredError",
                new Object[]{messages.getMessage("CloudDeploymentPropertiesPage.appHomeDir")}));
        appHomeField.setNullRepresentation("");
        appHomeLayout.addComponent(appHomeField);
        appHomeLayout.setExpandRatio(appHomeField, 1f);
        layout.addComponent(appHomeLayout);

        includeJdbcDriverCheckBox = new CheckBox(messages.getMessage("CloudDeploymentPropertiesPage.includeJdbcDriver"));
        includeJdbcDriverCheckBox.setImmediate(true);
        layout.addComponent(includeJdbcDriverCheckBox);

        includeContextXmlCheckBox = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.includeContextXml"));
        includeContextXmlCheckBox.setImmediate(true);
        layout.addComponent(includeContextXmlCheckBox);

        coreContextXmlPanel = new CoreContextXmlLayout(messages, app, project, DeploymentType.WAR);
        layout.addComponent(coreContextXmlPanel);

        // Registered only after coreContextXmlPanel is assigned, because the listener enables or
        // disables that panel.
        includeContextXmlCheckBox.addValueChangeListener(event -> {
            boolean enabled = (boolean) includeContextXmlCheckBox.getValue();
            coreContextXmlPanel.setEnabled(enabled);
        });


        singleWarCheckBox = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.singleWar"));
        // The lambda reads webXmlPanel only when it runs; nothing changes this checkbox before
        // webXmlPanel is assigned below, so the field is set by the time the listener fires.
        singleWarCheckBox.addValueChangeListener(event -> {
            boolean singleWar = (boolean) event.getProperty().getValue();
            webXmlPanel.setRequiredState(singleWar);
            webXmlPanel.setEnabled(singleWar);
        });
        singleWarCheckBox.setImmediate(true);
        layout.addComponent(singleWarCheckBox);

        webXmlPanel = new WebXmlPanel(messages, app, project);
        webXmlPanel.setRequiredMessage(messages.format("fieldRequiredMsg",
                new Object[]{messages.getMessage("CloudDeploymentPropertiesPage.webXml")}));
        layout.addComponent(webXmlPanel);

        appProperties = new AppPropertiesEditor(messages, configContext);
        layout.addComponent(appProperties);
    }

    @Override
    public void save() {
        // A null checkbox value counts as unchecked, so the project's WarBuild is cleared.
        if (BooleanUtils.isTrue(buildWarCheckBox.getValue())) {
            // The previous WarBuild is passed in only so that createWarBuild can carry over fields
            // that this panel does not edit.
            WarBuild oldWarBuild = project.getWarBuild();
            project.setWarBuild(createWarBuild(oldWarBuild));
        } else
            project.setWarBuild(null);
    }

    /**
     * Unchecked options drop their content. For example, with include context XML off, the core
     * context XML is null whatever text the editor holds; with single WAR off, web.xml is null.
     * Blank context XML text also becomes null.
     */
    private WarBuild createWarBuild(@Nullable WarBuild oldWarBuild) {
        WarBuild warBuild = new WarBuild();
        if (oldWarBuild != null) {
            warBuild.setHsqlInProcess(oldWarBuild.isHsqlInProcess());
        }
        warBuild.setAppHome(appHomeField.getValue());
        warBuild.setIncludeJdbcDriver(includeJdbcDriverCheckBox.getValue());
        Boolean includeContextXml = includeContextXmlCheckBox.getValue();

        warBuild.setIncludeContextXml(includeContextXml);
        warBuild.setCoreContextXml(includeContextXml ? StringUtils.defaultIfBlank(coreContextXmlPanel.getValue(), null) : null);
        boolean singleWar = BooleanUtils.isTrue(singleWarCheckBox.getValue());
        warBuild.setSingleWar(singleWar);
        warBuild.setWebXml(singleWar ? webXmlPanel.getValue() : null);
        warBuild.setAppProperties(appProperties.getValue());
        return warBuild;
    }

    @Override
    public boolean validate() {
        // With the WAR build off, no field is checked, so invalid leftovers never block saving.
        if (!BooleanUtils.isTrue(buildWarCheckBox.getValue())) {
            return true;
        }
        // The validators run in order and the first failure stops the rest; the exception message,
        // or a generic one when it is empty, is shown as a tray notification.
        try {
            webXmlPanel.validateValue();
            appProperties.validate();
            appHomeField.validate();
            coreContextXmlPanel.validateValue();

            return true;
        } catch (Validator.InvalidValueException e) {
            String errorMessage = StringUtils.isNotEmpty(e.getMessage())
                    ? e.getMessage()
                    : messages.getMessage("CloudDeploymentPropertiesPage.validation.error");

            app.showTrayNotification(errorMessage);
            return false;
        }
    }

    @Override
    public boolean isModified() {
        WarBuild warBuild = project.getWarBuild();
        // Passing the stored WarBuild copies its in-process HSQL flag into the comparison copy, so
        // that flag alone never counts as a change.
        return (warBuild == null && BooleanUtils.isTrue((Boolean) buildWarCheckBox.getValue()))
                || (warBuild != null && BooleanUtils.isFalse((Boolean) buildWarCheckBox.getValue()))
                || (warBuild != null && !warBuild.equals(createWarBuild(warBuild)));
    }

    /**
     * Dependent editors are enabled only when both the build gate and their own checkbox are on;
     * for example, enabled=true with single WAR off leaves web.xml disabled and not required.
     * Checkbox values are kept while disabled, so enabling again restores the earlier state.
     */
    private void setControlsEnabled(boolean enabled) {
        includeJdbcDriverCheckBox.setEnabled(enabled);
        includeContextXmlCheckBox.setEnabled(enabled);
        singleWarCheckBox.setEnabled(enabled);
        boolean singleWar = BooleanUtils.isTrue((Boolean) singleWarCheckBox.getValue());
        webXmlPanel.setEnabled(enabled && singleWar);
        webXmlPanel.setRequiredState(enabled && singleWar);
        appProperties.setEnabled(enabled);
        appHomeField.setEnabled(enabled);
        boolean includeContextXml = BooleanUtils.isTrue((Boolean) includeContextXmlCheckBox.getValue());
        coreContextXmlPanel.setEnabled(enabled && includeContextXml);
    }
}
