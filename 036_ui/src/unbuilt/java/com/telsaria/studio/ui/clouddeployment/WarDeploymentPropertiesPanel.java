/*
 * Edits a project's WAR build settings in a Vaadin panel and writes them back to the project
 * model. The constructor builds every widget first and only then fills them from the stored
 * WarBuild, because loading uses each field. The build-WAR checkbox gates the other inputs through
 * setFieldsEnabled, while the context-XML and single-WAR checkboxes each switch their own
 * sub-layout on or off. validate, save and isModified all read the live widget values; save
 * replaces the stored WarBuild with a fresh one from buildWarBuild, or sets it to null when the
 * build box is unchecked.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.backend.properties.AppPropertiesStore;
import com.telsaria.studio.common.Messages;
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

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.annotations.Nullable;

public class WarDeploymentPropertiesPanel extends StudioPanel implements DeploymentPanel {

    private final Project project;
    private final Messages messages;
    private final App app;
    private WebContextLayout webContext;
    private CheckBox buildWarCheck;
    private AppPropertiesEditor appProperties;
    private CheckBox jdbcDriverCheck;
    private CheckBox contextXmlCheck;
    private CheckBox singleWarCheck;
    private TextField appHomeField;
    private CoreContextLayout coreContext;
    private AppPropertiesStore propertiesStore;

    public WarDeploymentPropertiesPanel(Project project, Messages messages, App app, AppPropertiesStore propertiesStore) {
        this.project = project;
        this.messages = messages;
        this.app = app;
        this.propertiesStore = propertiesStore;

        setSizeFull();

        VerticalLayout layout = new VerticalLayout();
        layout.setWidth(600, Sizeable.Unit.PIXELS);
        layout.setMargin(new MarginInfo(true, false, false, true));
        layout.setSpacing(true);

        setContent(layout);

        // Must come before loadFromWarBuild, which uses every field that createComponents assigns.
        createComponents(layout);
        loadFromWarBuild();
    }

    private void loadFromWarBuild() {
        WarBuild warBuild = project.getWarBuild();
        // With no stored build, the fields show defaults while the build box stays off, so save
        // will still store null unless the user checks the box.
        if (warBuild == null) {
            buildWarCheck.setValue(false);
            appHomeField.setValue("app_home");
            // Called directly because setting false on a new checkbox that is already false raises
            // no value-change event, so the listener would not disable the fields.
            setFieldsEnabled(false);
            appProperties.setValue("['cuba.automaticDatabaseUpdate' : true]");
            webContext.setRequired(false);
            webContext.setEnabled(false);
        } else {
            // This change from false fires the listener, whose setFieldsEnabled(true) reads the
            // still-unchecked context-XML and single-WAR boxes and disables both sub-layouts; the
            // lines below then set them again from the stored values.
            buildWarCheck.setValue(true);

            appHomeField.setValue(warBuild.getAppHome());
            jdbcDriverCheck.setValue(warBuild.isIncludeJdbcDriver());
            contextXmlCheck.setValue(warBuild.isIncludeContextXml());
            coreContext.setEnabled(warBuild.isIncludeContextXml());
            coreContext.setContextXml(warBuild.getCoreContextXml());
            // The stored flag may be null; isTrue maps null to false.
            boolean isSingleWar = BooleanUtils.isTrue(warBuild.isSingleWar());
            singleWarCheck.setValue(isSingleWar);
            webContext.setWebXml(warBuild.getWebXml());
            webContext.setRequired(isSingleWar);
            webContext.setEnabled(isSingleWar);

            appProperties.setValue(warBuild.getAppProperties());
        }
    }


    private void createComponents(VerticalLayout layout) {
        buildWarCheck = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.buildWar"));
        buildWarCheck.setImmediate(true);
        // The listener only runs on a real value change, so the initial state is applied by
        // loadFromWarBuild instead.
        buildWarCheck.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                setFieldsEnabled(BooleanUtils.isTrue((Boolean) event.getProperty().getValue()));
            }
        });
        layout.addComponent(buildWarCheck);

        HorizontalLayout appHomeLayout = new HorizontalLayout();
        appHomeLayout.setWidth("100%");
        appHomeLayout.setSpacing(true);

        Label appHomeLabel = new Label(messages.getMessage("CloudDeploymentPropertiesPage.appHomeDir"));
        appHomeLabel.setWidthUndefined();
        appHomeLayout.addComponent(appHomeLabel);
        appHomeLayout.setComponentAlignment(appHomeLabel, Alignment.MIDDLE_LEFT);

        appHomeField = new TextField();
        appHomeField.setWidth("100%");
        appHomeField.setImmediate(true);
        // The required check is enforced only when validate runs, and validate skips it while the
        // build box is off.
        appHomeField.setRequired(true);
        appHomeField.setRequiredError(messages.formatMessage("CloudDeploymentPropertiesPage.formatRequiredError",
                appHomeLabel.getValue()));
        appHomeField.setNullRepresentation("");
        appHomeLayout.addComponent(appHomeField);
        appHomeLayout.setExpandRatio(appHomeField, 1);

        layout.addComponent(appHomeLayout);

        jdbcDriverCheck = new CheckBox(messages.getMessage("CloudDeploymentPropertiesPage.includeJdbcDriver"));
        jdbcDriverCheck.setImmediate(true);
        layout.addComponent(jdbcDriverCheck);

        contextXmlCheck = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.includeContextXml"));
        contextXmlCheck.setImmediate(true);
        layout.addComponent(contextXmlCheck);

        coreContext = new CoreContextLayout(messages, app, project, ContextType.WAR);
        layout.addComponent(coreContext);

        // Keeps the core context layout enabled exactly while its checkbox is checked.
        contextXmlCheck.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Boolean value = (Boolean) contextXmlCheck.getValue();
            coreContext.setEnabled(value);
        });

        singleWarCheck = new CheckBox(messages.getMessage("WarDeploymentPropertiesPanel.singleWar"));
        // The single-WAR box makes the web.xml path both editable and required, and both flags
        // move together.
        singleWarCheck.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            boolean isSingleWar = (boolean) event.getProperty().getValue();
            webContext.setRequired(isSingleWar);
            webContext.setEnabled(isSingleWar);
        });
        singleWarCheck.setImmediate(true);
        layout.addComponent(singleWarCheck);

        // Built after singleWarCheck's listener refers to it; that listener can only fire after
        // the constructor finishes loading.
        webContext = new WebContextLayout(messages, app, project);
        layout.addComponent(webContext);


        appProperties = new AppPropertiesEditor(messages, propertiesStore);
        layout.addComponent(appProperties);
    }

    @Override
    public void save() {
        if (BooleanUtils.isTrue((Boolean) buildWarCheck.getValue())) {
            WarBuild warBuild = project.getWarBuild();
            // The stored build is passed in so that its hsqlInProcess flag, which has no widget
            // here, survives the save.
            project.setWarBuild(buildWarBuild(warBuild));
        } else
            project.setWarBuild(null);
    }

    /**
     * Always returns a new object; only hsqlInProcess is taken from the given build, and every
     * other value comes from the widgets.
     */
    private WarBuild buildWarBuild(@Nullable WarBuild initialWarBuild) {
        WarBuild warBuild = new WarBuild();
        if (initialWarBuild != null)
            warBuild.setHsqlInProcess(initialWarBuild.isHsqlInProcess());
        warBuild.setAppHome((String) appHomeField.getValue());
        warBuild.setIncludeJdbcDriver((Boolean) jdbcDriverCheck.getValue());
        Boolean contextXmlChecked = (Boolean) contextXmlCheck.getValue();
        warBuild.setIncludeContextXml(contextXmlChecked);
        // A blank core context text is stored as null, and so is any text when the box is
        // unchecked; for example "  " becomes null.
        warBuild.setCoreContextXml(contextXmlChecked ? StringUtils.defaultIfBlank(coreContext.getContextXml(), null) : null);
        boolean isSingleWar = BooleanUtils.isTrue((Boolean) singleWarCheck.getValue());
        warBuild.setSingleWar(isSingleWar);
        // The web.xml path is kept only for a single WAR, so unchecking the box drops it from the
        // saved build.
        warBuild.setWebXml(isSingleWar ? webContext.getWebXml() : null);
        warBuild.setAppProperties((String) appProperties.getValue());
        return warBuild;
    }

    @Override
    public boolean validate() {
        // Nothing is validated while the build box is off, so a disabled form always passes.
        if (BooleanUtils.isTrue((Boolean) buildWarCheck.getValue())) {
            try {
                // The checks run in this order and the first failure stops the rest, so only one
                // notification is shown.
                webContext.validate();

                appProperties.validate();

                appHomeField.validate();

                coreContext.validateContextXml();
            } catch (Validator.InvalidValueException ex) {
                // Falls back to a generic message when the validator gave none.
                String message = StringUtils.isNotEmpty(ex.getMessage()) ?
                        ex.getMessage() : messages.getMessage("CloudDeploymentPropertiesPage.validation.error");
                app.showNotification(message);

                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isModified() {
        WarBuild warBuild = project.getWarBuild();
        // Modified when the box is checked but nothing is stored, when it is unchecked while a
        // build is stored, or when rebuilding from the fields gives a different build; stored null
        // with the box off counts as unmodified.
        return (warBuild == null && BooleanUtils.isTrue((Boolean) buildWarCheck.getValue()))
                || (warBuild != null && BooleanUtils.isFalse((Boolean) buildWarCheck.getValue()))
                || (warBuild != null && !warBuild.equals(rebuildForCompare(warBuild)));
    }

    /**
     * Rebuilds from the current fields. While neither the stored build nor the UI is a single WAR,
     * the stored flag and web.xml are kept, since they carry no user edit.
     */
    private WarBuild rebuildForCompare(WarBuild storedWarBuild) {
        WarBuild warBuild = buildWarBuild(storedWarBuild);
        // Example: stored singleWar is null and the box is unchecked; buildWarBuild gives false
        // with a null web.xml, so without restoring the stored values the builds could differ with
        // no user change.
        if (!BooleanUtils.isTrue((Boolean) singleWarCheck.getValue())
                && !BooleanUtils.isTrue(storedWarBuild.isSingleWar())) {
            warBuild.setSingleWar(storedWarBuild.isSingleWar());
            warBuild.setWebXml(storedWarBuild.getWebXml());
        }
        return warBuild;
    }

    /**
     * Each sub-layout is enabled only when the build box and its own checkbox are both on.
     */
    private void setFieldsEnabled(boolean isEnabled) {
        jdbcDriverCheck.setEnabled(isEnabled);
        contextXmlCheck.setEnabled(isEnabled);
        singleWarCheck.setEnabled(isEnabled);
        boolean isSingleWar = BooleanUtils.isTrue((Boolean) singleWarCheck.getValue());
        // Enabling webContext may also fill its field with the default single-WAR path.
        webContext.setEnabled(isEnabled && isSingleWar);
        webContext.setRequired(isEnabled && isSingleWar);
        appProperties.setEnabled(isEnabled);
        appHomeField.setEnabled(isEnabled);
        boolean isContextXml = BooleanUtils.isTrue((Boolean) contextXmlCheck.getValue());
        coreContext.setEnabled(isEnabled && isContextXml);
    }
}
