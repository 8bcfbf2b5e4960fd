/*
 * Edits a project's WAR build settings in a Vaadin form and writes them back to the project model.
 * The constructor builds every field, and initComponents then loads them from the project's
 * WarBuild, or fills defaults when there is none. Listeners on the build, context-XML and
 * single-WAR checkboxes keep the dependent editors enabled and required in step with those boxes.
 * Through the DeploymentDesignPanel methods, validate checks the fields, isModified compares the
 * form with the stored WarBuild, and commit either replaces the project's WarBuild with one
 * rebuilt from the form or clears it.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuild;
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
import java.util.ArrayList;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.annotations.Nullable;
import org.w3c.dom.Element;

public class WarDeploymentPropertiesPanel extends StudioPanel implements DeploymentDesignPanel {

    /**
     * App home value shown when the project has no WarBuild yet.
     */
    public static final String DEFAULT_APP_HOME = "../app_home";

    private final Project project;

    private final Messages msg;

    private final App app;

    private final ProjectWriter projectWriter;

    private final DataStoreManager dataStoreManager;

    /**
     * Editor for the single-WAR web.xml; its enabled and required state follows the single-WAR
     * box.
     */
    private WebContextLayout webContextLayout;

    private CheckBox buildWarField;

    private AppPropertiesLayout appPropertiesLayout;

    private CheckBox includeJdbcDriverField;

    private CheckBox includeContextXmlField;

    private CheckBox singleWarField;

    private TextField appHomeField;

    private CoreContextLayout coreContextLayout;

    /**
     * Created, enabled and read back even on platforms where it is not added to the panel.
     */
    private LogbackConfigLayout logbackConfigLayout;

    private AstGenerator astGenerator;

    public WarDeploymentPropertiesPanel(Project project, Messages msg, App app, AstGenerator astGenerator,
                                        ProjectWriter projectWriter, DataStoreManager dataStoreManager) {
        this.project = project;
        this.msg = msg;
        this.app = app;
        this.astGenerator = astGenerator;
        this.projectWriter = projectWriter;
        this.dataStoreManager = dataStoreManager;

        setSizeFull();

        VerticalLayout panelContent = new VerticalLayout();
        // The content column has a fixed width of 600 pixels, while the panel itself fills its
        // parent.
        panelContent.setWidth(600, Sizeable.Unit.PIXELS);
        panelContent.setMargin(new MarginInfo(true, false, false, true));
        panelContent.setSpacing(true);
        setContent(panelContent);

        // createComponents must run first, because initComponents sets values and listeners act on
        // the fields it creates.
        createComponents(panelContent);
        initComponents();
    }

    /**
     * Loads form state from the project's WarBuild. With no build, setting the build box to false
     * may fire no change event because the box already starts unticked, so updateEnabledFields is
     * called directly. With a build, ticking the box fires BuildWarChangeListener while the
     * single-WAR and context boxes still hold their defaults, so the later explicit enable and
     * required calls set the dependent editors correctly.
     */
    private void initComponents() {
        WarBuild warBuild = project.getWarBuild();
        if (warBuild == null) {
            buildWarField.setValue(false);
            appHomeField.setValue(DEFAULT_APP_HOME);
            updateEnabledFields(false);
            // Default application properties for a new WAR build, held as a map-literal string by
            // AppPropertiesLayout.
            appPropertiesLayout.setValue("['cuba.automaticDatabaseUpdate' : true]");

            webContextLayout.setRequired(false);
            webContextLayout.setEnabled(false);
        } else {
            buildWarField.setValue(true);
            appHomeField.setValue(warBuild.getAppHome());
            includeJdbcDriverField.setValue(warBuild.isIncludeJdbcDriver());
            includeContextXmlField.setValue(warBuild.isIncludeContextXml());
            coreContextLayout.setEnabled(warBuild.isIncludeContextXml());
            coreContextLayout.setValue(warBuild.getCoreContextXml());
            // The stored single-WAR flag is treated as false when it is null.
            boolean singleWar = BooleanUtils.isTrue(warBuild.isSingleWar());
            singleWarField.setValue(singleWar);

            webContextLayout.setValue(warBuild.getWebXml());
            webContextLayout.setRequired(singleWar);
            webContextLayout.setEnabled(singleWar);

            appPropertiesLayout.setValue(warBuild.getAppProperties());

            logbackConfigLayout.setValue(warBuild.getLogbackConfigFile());
        }

        // Runs in both branches, so the logback editor always has the app home field.
        logbackConfigLayout.setAppHomeField(appHomeField);
    }

    /**
     * Builds the fields in display order and wires the listeners that link them. The single-WAR
     * listener refers to webContextLayout, which is created later; this works because listeners
     * run only on value changes, which happen after construction.
     */
    private void createComponents(VerticalLayout panelContent) {
        buildWarField = new CheckBox(msg.get("WarDeploymentPropertiesPanel.buildWar"));
        buildWarField.setImmediate(true);
        buildWarField.addValueChangeListener(new BuildWarChangeListener());
        panelContent.addComponent(buildWarField);

        HorizontalLayout appHomeLayout = new HorizontalLayout();
        appHomeLayout.setWidth("100%");
        appHomeLayout.setSpacing(true);

        Label appHomeLab = new Label(msg.get("CloudDeploymentPropertiesPage.appHomeDir"));
        appHomeLab.setWidthUndefined();
        appHomeLayout.addComponent(appHomeLab);
        appHomeLayout.setComponentAlignment(appHomeLab, Alignment.MIDDLE_LEFT);

        appHomeField = new TextField();
        appHomeField.setWidth("100%");
        appHomeField.setImmediate(true);
        appHomeField.setRequired(true);
        // The required-field message is built from the label's text.
        appHomeField.setRequiredError(msg.format("CloudDeploymentPropertiesPage.formatRequiredError", appHomeLab.getValue()));
        // Shows a null app home as empty text instead of the default "null" text.
        appHomeField.setNullRepresentation("");
        appHomeLayout.addComponent(appHomeField);
        appHomeLayout.setExpandRatio(appHomeField, 1);

        panelContent.addComponent(appHomeLayout);

        includeJdbcDriverField = new CheckBox(msg.get("CloudDeploymentPropertiesPage.includeJdbcDriver"));
        includeJdbcDriverField.setImmediate(true);
        panelContent.addComponent(includeJdbcDriverField);

        includeContextXmlField = new CheckBox(msg.get("WarDeploymentPropertiesPanel.includeContextXml"));
        includeContextXmlField.setImmediate(true);
        panelContent.addComponent(includeContextXmlField);

        coreContextLayout = new CoreContextLayout(msg, app, project, CoreContextLayout.Type.WAR);

        // Before use, the core context XML text is parsed, passed to
        // DataStoreManager.updateContextXml with an empty list and the project writer, and printed
        // back as XML for the project.
        coreContextLayout.setSourcePostProcessor(s -> {
            Element rootEl = StudioXml.parse(s).getDocumentElement();

            dataStoreManager.updateContextXml(rootEl, new ArrayList<>(), projectWriter);

            return StudioXml.print(rootEl, project);
        });
        panelContent.addComponent(coreContextLayout);

        // The intersection cast makes the lambda Serializable, as Vaadin components and their
        // listeners are serialized with the session.
        includeContextXmlField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Boolean currValue = includeContextXmlField.getValue();
            coreContextLayout.setEnabled(currValue);
        });

        singleWarField = new CheckBox(msg.get("WarDeploymentPropertiesPanel.singleWar"));
        singleWarField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            boolean value = (boolean) event.getProperty().getValue();
            webContextLayout.setRequired(value);
            webContextLayout.setEnabled(value);
        });
        singleWarField.setImmediate(true);
        panelContent.addComponent(singleWarField);

        webContextLayout = new WebContextLayout(msg, app, project);
        webContextLayout.setRequiredError(msg.format("fieldRequiredMsg", msg.get("CloudDeploymentPropertiesPage.webXml")));
        panelContent.addComponent(webContextLayout);

        logbackConfigLayout = new LogbackConfigLayout("war-logback.xml", app, project, msg);
        // The logback editor is shown only for platform 6.8 and newer.
        if (BaseProjectVersions.platform_6_8_plus(project.getBaseProjectsGroup())) {
            panelContent.addComponent(logbackConfigLayout);
        }

        appPropertiesLayout = new AppPropertiesLayout(msg, astGenerator);
        panelContent.addComponent(appPropertiesLayout);
    }

    /**
     * With the build box ticked, the project gets a new WarBuild built from the form, keeping the
     * stored HSQL-in-process flag; otherwise its WarBuild is removed.
     */
    @Override
    public void commit() {
        if (BooleanUtils.isTrue(buildWarField.getValue())) {
            WarBuild projectWarBuild = project.getWarBuild();
            project.setWarBuild(generateWarBuild(projectWarBuild));
        } else {
            project.setWarBuild(null);
        }
    }

    /**
     * Builds a fresh WarBuild from the form. Only the HSQL-in-process flag is copied from the
     * stored build, because no field edits it. Blank core-context and logback values become null,
     * and the web.xml and core context are dropped when their boxes are off, so editors that are
     * disabled or empty leave no text in the result.
     */
    private WarBuild generateWarBuild(@Nullable WarBuild projectWarBuild) {
        WarBuild warBuild = new WarBuild();
        if (projectWarBuild != null)
            warBuild.setHsqlInProcess(projectWarBuild.isHsqlInProcess());
        warBuild.setAppHome(appHomeField.getValue());
        warBuild.setIncludeJdbcDriver(includeJdbcDriverField.getValue());
        Boolean includeContextXml = includeContextXmlField.getValue();
        warBuild.setIncludeContextXml(includeContextXml);
        // For example, with the box off the result is null even if the editor holds text; with the
        // box on and only spaces in the editor, it is also null.
        warBuild.setCoreContextXml(includeContextXml ? StringUtils.defaultIfBlank(coreContextLayout.getValue(), null) : null);

        boolean isSingleWar = BooleanUtils.isTrue(singleWarField.getValue());
        warBuild.setSingleWar(isSingleWar);
        warBuild.setWebXml(isSingleWar ? webContextLayout.getValue() : null);

        warBuild.setAppProperties(appPropertiesLayout.getValue());
        warBuild.setLogbackConfigFile(StringUtils.defaultIfBlank(logbackConfigLayout.getValue(), null));
        return warBuild;
    }

    /**
     * With the build box off, nothing is checked and true is returned. Otherwise the editors are
     * validated in turn and checking stops at the first InvalidValueException, whose message, or a
     * generic one when it is empty, is shown before false is returned.
     */
    @Override
    public boolean validate() {
        if (!BooleanUtils.isTrue(buildWarField.getValue())) {
            return true;
        }

        try {
            webContextLayout.validate();
            appPropertiesLayout.validate();
            appHomeField.validate();
            coreContextLayout.validate();
            return true;
        } catch (Validator.InvalidValueException e) {
            String message = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : msg.get("CloudDeploymentPropertiesPage.validation.error");
            app.showWrapNotification(message);
        }
        return false;
    }

    /**
     * True when the build box disagrees with whether a WarBuild exists, or when a stored WarBuild
     * differs from one rebuilt from the form according to WarBuild.equals. With no stored build
     * and the box off, the result is false whatever the other fields hold.
     */
    @Override
    public boolean isModified() {
        WarBuild projectWarBuild = project.getWarBuild();

        return (projectWarBuild == null && BooleanUtils.isTrue(buildWarField.getValue()))
                || (projectWarBuild != null && BooleanUtils.isFalse(buildWarField.getValue()))
                || (projectWarBuild != null && !projectWarBuild.equals(generateWarBuild(projectWarBuild))) ;
    }

    /**
     * Carries build-box changes to the dependent fields.
     */
    private class BuildWarChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            boolean buildWar = (boolean) event.getProperty().getValue();
            updateEnabledFields(buildWar);
        }
    }

    /**
     * Enables or disables all WAR fields. The web.xml and core-context editors also need their own
     * boxes ticked: for example, buildWar true with single-WAR unticked leaves web.xml disabled
     * and not required.
     */
    private void updateEnabledFields(boolean buildWar) {
        includeJdbcDriverField.setEnabled(buildWar);
        includeContextXmlField.setEnabled(buildWar);
        singleWarField.setEnabled(buildWar);
        boolean singleWar = BooleanUtils.isTrue(singleWarField.getValue());
        webContextLayout.setEnabled(buildWar && singleWar);
        webContextLayout.setRequired(buildWar && singleWar);
        appPropertiesLayout.setEnabled(buildWar);
        appHomeField.setEnabled(buildWar);
        boolean includeTomcatContextXml = BooleanUtils.isTrue(includeContextXmlField.getValue());
        coreContextLayout.setEnabled(buildWar && includeTomcatContextXml);

        logbackConfigLayout.setEnabled(buildWar);
    }

    /**
     * Lets callers outside the panel switch the WAR fields as if the build box had changed.
     */
    public void setFieldsEnabled(boolean enabled) {
        updateEnabledFields(enabled);
    }
}
