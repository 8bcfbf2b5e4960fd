/*
 * Edits a project's WAR build settings: check boxes for building a WAR, including the JDBC driver,
 * including context.xml and single-WAR mode, plus a web.xml path row and an app properties editor.
 * The constructor builds the components and then fills them from the project. The build-WAR box
 * drives setFieldsEnabled through BuildWarChangeListener, and the single-WAR box switches the
 * web.xml row on or off. As a ValidatedPart, the panel lets its caller check isValid and
 * isModified before save. save writes a newly built WarBuildSettings to the project, or null when
 * no WAR is to be built.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuildSettings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Property;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.annotations.Nullable;

public class WarDeploymentPropertiesPanel extends StudioPanel implements ValidatedPart {
    private final Project project;
    private final Messages messages;
    private final App app;

    private WebContextLayout webContextLayout;
    private CheckBox buildWarCheckBox;
    private AppPropertiesLayout appPropertiesPanel;
    private CheckBox includeJdbcDriverCheckBox;
    private CheckBox includeContextXmlCheckBox;
    private CheckBox singleWarCheckBox;

    public WarDeploymentPropertiesPanel(Project project, Messages messages, App app) {
        this.project = project;
        this.messages = messages;
        this.app = app;

        setSizeFull();

        final VerticalLayout layout = new VerticalLayout();
        layout.setWidth(600, Unit.PIXELS);
        layout.setMargin(new MarginInfo(true, false, false, true));
        layout.setSpacing(true);

        setContent(layout);

        // Components must exist before loadFromProject runs, because it sets values on every field
        // this call creates.
        createComponents(layout);

        loadFromProject();
    }

    private void loadFromProject() {
        WarBuildSettings warBuild = project.getWarBuild();

        // A project without WAR settings is shown as WAR building switched off, with one default
        // app property, cuba.automaticDatabaseUpdate set to true.
        if (warBuild == null) {
            buildWarCheckBox.setValue(false);
            // Called directly because the box may already hold false, and then no value change
            // reaches BuildWarChangeListener to disable the fields.
            setFieldsEnabled(false);

            Map<String, Object> appProperties = new LinkedHashMap<>();
            appProperties.put("cuba.automaticDatabaseUpdate", true);
            appPropertiesPanel.setProperties(appProperties);
            webContextLayout.setWebXmlRequired(false);
            webContextLayout.setEnabled(false);
        } else {
            // This fires BuildWarChangeListener, and setFieldsEnabled reads the single-WAR box
            // before the box is set below; the web context state is therefore set again once
            // singleWar is known.
            buildWarCheckBox.setValue(true);
            includeJdbcDriverCheckBox.setValue(warBuild.isIncludeJdbcDriver());
            includeContextXmlCheckBox.setValue(warBuild.isIncludeContextXml());
            // isSingleWar can yield null; BooleanUtils.isTrue treats null as false.
            boolean singleWar = BooleanUtils.isTrue(warBuild.isSingleWar());
            singleWarCheckBox.setValue(singleWar);
            webContextLayout.setWebXml(warBuild.getWebXml());
            // The web.xml path is required and editable only in single-WAR mode.
            webContextLayout.setWebXmlRequired(singleWar);
            webContextLayout.setEnabled(singleWar);
            appPropertiesPanel.setProperties(warBuild.getAppProperties());
        }
    }

    private void createComponents(VerticalLayout layout) {
        buildWarCheckBox = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.buildWar"));
        buildWarCheckBox.setImmediate(true);
        buildWarCheckBox.addValueChangeListener(new BuildWarChangeListener(this));
        layout.addComponent(buildWarCheckBox);

        includeJdbcDriverCheckBox = new CheckBox(messages.getMessage("CloudDeploymentPropertiesPage.includeJdbcDriver"));
        includeJdbcDriverCheckBox.setImmediate(true);
        layout.addComponent(includeJdbcDriverCheckBox);

        includeContextXmlCheckBox = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.includeContextXml"));
        includeContextXmlCheckBox.setImmediate(true);
        layout.addComponent(includeContextXmlCheckBox);

        singleWarCheckBox = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.singleWar"));
        // The intersection cast makes the lambda serializable, like the component that holds it.
        // The lambda reads webContextLayout only when it runs, which is after that field is
        // assigned below.
        singleWarCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            boolean singleWar = (boolean) e.getProperty().getValue();
            webContextLayout.setWebXmlRequired(singleWar);
            webContextLayout.setEnabled(singleWar);
        });
        singleWarCheckBox.setImmediate(true);
        layout.addComponent(singleWarCheckBox);

        webContextLayout = new WebContextLayout(messages, app, project);
        layout.addComponent(webContextLayout);

        appPropertiesPanel = new AppPropertiesLayout(messages);
        layout.addComponent(appPropertiesPanel);
    }

    @Override
    public void save() {
        // A null check box value counts as unchecked.
        if (BooleanUtils.isTrue(buildWarCheckBox.getValue())) {
            WarBuildSettings warBuild = project.getWarBuild();

            // The existing settings are passed along so that values with no field on this panel
            // carry over into the new object.
            warBuild = createWarBuild(warBuild);

            project.setWarBuild(warBuild);
        } else {
            project.setWarBuild(null);
        }
    }

    /**
     * Builds a new settings object from the current field values. appHome, coreContextXml and
     * hsqlInProcess are copied from warBuild when it is non-null and stay unset otherwise.
     */
    private WarBuildSettings createWarBuild(@Nullable WarBuildSettings warBuild) {
        WarBuildSettings war = new WarBuildSettings();

        if (warBuild != null) {
            war.setAppHome(warBuild.getAppHome());
            war.setCoreContextXml(warBuild.getCoreContextXml());
            war.setHsqlInProcess(warBuild.isHsqlInProcess());
        }

        war.setIncludeJdbcDriver(includeJdbcDriverCheckBox.getValue());
        war.setIncludeContextXml(includeContextXmlCheckBox.getValue());
        war.setSingleWar(singleWarCheckBox.getValue());
        war.setWebXml(webContextLayout.getWebXml());

        war.setAppProperties(appPropertiesPanel.getProperties());
        return war;
    }

    @Override
    public boolean isValid() {
        // With WAR building off there is nothing to check, so the panel is always valid.
        if (!BooleanUtils.isTrue(buildWarCheckBox.getValue())) {
            return true;
        }
        try {
            // Checks stop at the first InvalidValueException: the web.xml row is checked first,
            // then the app properties.
            webContextLayout.validate();
            appPropertiesPanel.validateProperties();
            return true;
        } catch (InvalidValueException e) {
            // A null or empty exception message is replaced by a generic validation error before
            // it is shown in the tray.
            String msg = StringUtils.isNotEmpty(e.getMessage()) ?
                    e.getMessage() :
                    messages.getMessage("CloudDeploymentPropertiesPage.validation.error");
            app.showTrayMessage(msg);
            return false;
        }
    }

    @Override
    public boolean isModified() {
        WarBuildSettings warBuild = project.getWarBuild();

        // Reports a change when the box was switched on with no saved settings, switched off with
        // saved settings, or when settings rebuilt from the fields do not equal the saved ones.
        // For example, saved settings with the JDBC driver excluded and the box now checked give
        // true through the third case.
        return ((warBuild == null) && BooleanUtils.isTrue(buildWarCheckBox.getValue())) ||
                ((warBuild != null) && BooleanUtils.isFalse(buildWarCheckBox.getValue())) ||
                (warBuild != null && !warBuild.equals(createWarBuild(warBuild)));
    }

    /**
     * Called by BuildWarChangeListener and by loadFromProject. The web.xml row follows both flags:
     * enabled true with single-WAR unchecked leaves the row disabled and not required.
     */
    void setFieldsEnabled(boolean enabled) {
        includeJdbcDriverCheckBox.setEnabled(enabled);
        includeContextXmlCheckBox.setEnabled(enabled);
        singleWarCheckBox.setEnabled(enabled);

        boolean singleWar = BooleanUtils.isTrue(singleWarCheckBox.getValue());
        webContextLayout.setEnabled(enabled && singleWar);
        webContextLayout.setWebXmlRequired(enabled && singleWar);

        appPropertiesPanel.setEnabled(enabled);
    }
}
