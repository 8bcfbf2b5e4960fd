/*
 * Builds the options panel for generating a JavaScript-backed UI component: one required field for
 * the server component class name, followed by the GUI integration section from the parent. On
 * generation, every file under the "pm/uiComponent/js" templates directory is walked by a Visitor
 * that receives a binding map derived from that class name. GUI integration files are generated
 * afterwards, and only when the integration checkbox is ticked. All name helpers strip a trailing
 * "ServerComponent" in any case, so the state class, connector file and package names share one
 * base.
 */
package com.telsaria.studio.ui.pm.uicomponent.layout;

import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * UI component generation page if JavaScript option is selected
 */
public class JsOptionsLayout extends ComponentOptionsLayout {

    /**
     * Created in createUI and read by both binding maps and validate, so createUI must have run
     * before any of them.
     */
    protected TextField vaadinComponentClassField;

    public JsOptionsLayout(Project project, App app) {
        super(project, app);
    }

    @Override
    protected void createUI() {
        setSpacing(true);

        VerticalLayout gridPanel = new VerticalLayout();
        gridPanel.setMargin(true);
        gridPanel.setStyleName("border-panel");

        GridLayout grid = new GridLayout(2, 1);
        grid.setSpacing(true);
        grid.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);

        Label vaadinComponentClassLbl = new Label(msg.get("JsComponentOptionsLayout.vaadinComponentClass"));
        grid.addComponent(vaadinComponentClassLbl, 0, 0);

        vaadinComponentClassField = new TextField();
        vaadinComponentClassField.setWidth("300px");
        vaadinComponentClassField.setRequired(true);
        vaadinComponentClassField.setRequiredError("Fill the field");
        // With this default the derived names are state "SampleState", connector
        // "sample-connector" and package "sample".
        vaadinComponentClassField.setValue("SampleServerComponent");
        grid.addComponent(vaadinComponentClassField, 1, 0);

        gridPanel.addComponent(grid);

        addComponent(gridPanel);

        addComponent(createIntegrateGuiLayout());
    }

    @Override
    public void generateComponent() {
        Path commonTemplatesPath = Studio.getTemplatesPath().resolve("pm/uiComponent/js");
        try {
            // The template walk runs before GUI integration, and an IOException from it is
            // rethrown unchecked, so integration files are not generated when the walk fails.
            Files.walkFileTree(commonTemplatesPath, new Visitor(commonTemplatesPath, getJsBindingMap()));
        } catch (IOException e) {
            throw new RuntimeException("Error when generating JavaScript component files for new UI component", e);
        }

        if (integrateGuiCheckBox.getValue()) {
            generateGuiIntegrationFiles();
        }
    }

    /**
     * Example: input "myServerComponent" is capitalized to "MyServerComponent", giving
     * stateClassName "MyState", connectorFileName "my-connector" and componentPackageName "my".
     * capitalize changes only the first character.
     */
    protected Map<String, Object> getJsBindingMap() {
        Map<String, Object> map = new HashMap<>();
        String componentClassName = StringUtils.capitalize(vaadinComponentClassField.getValue());
        map.put("componentClassName", componentClassName);
        map.put("stateClassName", getStateClassName(componentClassName));
        map.put("connectorFileName", getConnectorFileName(componentClassName));
        map.put("componentPackageName", getComponentPackageName(componentClassName));
        return map;
    }

    @Override
    protected Map<String, Object> getGuiIntegrationBindingMap() {
        Map<String, Object> map = super.getGuiIntegrationBindingMap();
        String vaadinComponentClassName = StringUtils.capitalize(vaadinComponentClassField.getValue());
        // Example: root package "com.example" and class "SampleServerComponent" give
        // "com.example.web.toolkit.ui.sample.SampleServerComponent"; the class keeps its suffix,
        // only the package segment drops it.
        String vaadinComponentFQN = project.getRootPackage() + ".web.toolkit.ui." +
                getComponentPackageName(vaadinComponentClassName) + "." + vaadinComponentClassName;
        map.put("vaadinComponentFQN", vaadinComponentFQN);
        return map;
    }

    @Override
    public boolean validate() {
        // Checked before the parent's rules, so an empty class name returns false with its own
        // notification and the parent checks are skipped.
        if (vaadinComponentClassField.isEmpty()) {
            app.showWrapNotification(msg.get("JsComponentOptionsLayout.fillVaadinComponentClassName"));
            return false;
        }

        return super.validate();
    }

    protected String getStateClassName(String componentClassName) {
        // A name without the suffix is kept whole, so "Widget" gives "WidgetState"; a name equal
        // to "ServerComponent" gives just "State".
        return StringUtils.removeEndIgnoreCase(componentClassName, "ServerComponent") + "State";
    }

    protected String getConnectorFileName(String componentClassName) {
        return StringUtils.removeEndIgnoreCase(componentClassName, "ServerComponent").toLowerCase() + "-connector";
    }

    protected String getComponentPackageName(String componentClassName) {
        // For a name equal to "ServerComponent" this yields an empty package name.
        return StringUtils.removeEndIgnoreCase(componentClassName, "ServerComponent").toLowerCase();
    }
}
