/*
 * Offers the options for a new GWT component: a server-side component class name plus the shared
 * GUI integration form. generateComponent renders the gwt template tree through the inherited
 * Visitor, using bindings derived from that class name. If integration is checked, it then writes
 * the integration files, with the component's fully qualified class bound as vaadinComponentFQN.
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

public class GwtOptionsLayout extends ComponentOptionsLayout {
    /**
     * Created in createUI, which the base constructor calls, so this field must not get a field
     * initializer.
     */
    protected TextField vaadinComponentClassField;

    public GwtOptionsLayout(Project project, App app) {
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

        Label vaadinComponentClassLbl = new Label(msg.get("GwtOptionsLayout.vaadinComponentClass"));
        grid.addComponent(vaadinComponentClassLbl, 0, 0);
        vaadinComponentClassField = new TextField();
        vaadinComponentClassField.setWidth(FIELD_WIDTH);
        vaadinComponentClassField.setRequired(true);
        vaadinComponentClassField.setRequiredError("Fill the field");
        vaadinComponentClassField.setValue("SampleServerComponent");
        grid.addComponent(vaadinComponentClassField, 1, 0);

        gridPanel.addComponent(grid);
        addComponent(gridPanel);

        addComponent(createIntegrateGuiLayout());
    }

    @Override
    public void generateComponent() {
        Path commonTemplatesPath = Studio.getTemplatesPath().resolve("pm/uiComponent/gwt");
        try {
            Files.walkFileTree(commonTemplatesPath, new ComponentOptionsLayout.Visitor(commonTemplatesPath, getGwtBindingMap()));
        } catch (IOException e) {
            throw new RuntimeException("Error when generating GWT component files for new UI component", e);
        }

        if ((boolean) integrateGuiCheckBox.getValue()) {
            generateGuiIntegrationFiles();
        }
    }

    /**
     * Binds three forms of the class name. For example, the input sampleServerComponent gives
     * vaadinCompClass SampleServerComponent, truncCompClass Sample and truncCompClassLc sample.
     */
    protected Map<String, Object> getGwtBindingMap() {
        Map<String, Object> map = new HashMap<>();

        String vaadinComponentClassName = StringUtils.capitalize(vaadinComponentClassField.getValue());
        map.put("vaadinCompClass", vaadinComponentClassName);
        String truncatedComponentClassName = getTruncatedComponentClassName(vaadinComponentClassName);
        map.put("truncCompClass", truncatedComponentClassName);
        map.put("truncCompClassLc", truncatedComponentClassName.toLowerCase());

        return map;
    }

    /**
     * With root package p and class SampleServerComponent, vaadinComponentFQN becomes
     * p.web.toolkit.ui.SampleServerComponent, which replaces the null set by the base class.
     */
    @Override
    protected Map<String, Object> getGuiIntegrationBindingMap() {
        Map<String, Object> map = super.getGuiIntegrationBindingMap();

        String vaadinComponentClassName = StringUtils.capitalize(vaadinComponentClassField.getValue());
        String vaadinComponentFQN = project.getRootPackage() + ".web.toolkit.ui." + vaadinComponentClassName;
        map.put("vaadinComponentFQN", vaadinComponentFQN);

        return map;
    }

    /**
     * The class name is checked before the integration fields, so an empty class name is the first
     * thing reported.
     */
    @Override
    public boolean validate() {
        if (vaadinComponentClassField.isEmpty()) {
            app.showWrapNotification(msg.get("GwtOptionsLayout.fillVaadinComponentClassName"));
            return false;
        }

        return super.validate();
    }

    /**
     * Removes a trailing ServerComponent in any letter case; a name without that suffix, such as
     * Widget, is returned unchanged.
     */
    protected String getTruncatedComponentClassName(String componentClassName) {
        return StringUtils.removeEndIgnoreCase(componentClassName, "ServerComponent");
    }
}
