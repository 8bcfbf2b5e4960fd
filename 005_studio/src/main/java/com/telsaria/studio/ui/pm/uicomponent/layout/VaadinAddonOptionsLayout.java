/*
 * Builds the options panel for adding a Vaadin add-on: a required dependency text area, an
 * optional inherited widget set field, and the parent's GUI integration section extended by one
 * row for the component's fully qualified class name. generateComponent normalizes the dependency
 * to group:artifact:version form and adds it with "compile" scope to the web module. It then posts
 * the module and dependency change events only if the module reports changes. A non-blank widget
 * set name is announced with its own event, and GUI integration files are generated only when the
 * checkbox is ticked.
 */
package com.telsaria.studio.ui.pm.uicomponent.layout;

import com.telsaria.studio.common.events.MavenDependencyChangeEvent;
import com.telsaria.studio.common.events.ModuleChangeEvent;
import com.telsaria.studio.common.events.VaadinAddonAddedEvent;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * UI component generation page if Vaadin addon option is selected
 */
public class VaadinAddonOptionsLayout extends ComponentOptionsLayout {

    protected TextField inheritedWidgetSetTextField;
    protected TextArea mavenDependencyTextField;
    /**
     * Placed in the integration grid rather than the main grid; its value goes into the GUI
     * integration binding map as typed, with no check.
     */
    protected TextField vaadinComponentFqn;

    public VaadinAddonOptionsLayout(Project project, App app) {
        super(project, app);
    }

    @Override
    protected void createUI() {
        setSpacing(true);

        VerticalLayout gridPanel = new VerticalLayout();
        gridPanel.setMargin(true);
        gridPanel.setSpacing(true);
        gridPanel.setStyleName("border-panel");

        GridLayout grid = new GridLayout(2, 2);
        grid.setWidth("100%");
        grid.setSpacing(true);
        grid.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
        // Column 1 takes all spare width, so the fields fill the row while labels keep their
        // natural width.
        grid.setColumnExpandRatio(1, 1);

        Label mavenDependencyLabel = new Label(msg.get("VaadinAddonOptionsLayout.mavenDependency"));
        mavenDependencyLabel.setWidthUndefined();
        grid.addComponent(mavenDependencyLabel, 0, 0);

        mavenDependencyTextField = new TextArea();
        mavenDependencyTextField.setWidth("100%");
        mavenDependencyTextField.setRows(5);
        mavenDependencyTextField.setRequired(true);
        mavenDependencyTextField.setRequiredError("Fill the field");
        grid.addComponent(mavenDependencyTextField, 1, 0);

        Label inheritedWidgetSetLabel = new Label(msg.get("VaadinAddonOptionsLayout.inheritedWidgetSet"));
        inheritedWidgetSetLabel.setWidthUndefined();
        grid.addComponent(inheritedWidgetSetLabel, 0, 1);
        inheritedWidgetSetTextField = new TextField();
        inheritedWidgetSetTextField.setWidth("100%");
        grid.addComponent(inheritedWidgetSetTextField, 1, 1);

        gridPanel.addComponent(grid);

        addComponent(gridPanel);

        addComponent(createIntegrateGuiLayout());

        // Appends one row after those built by the parent; the row count is raised first because
        // GridLayout rejects components placed outside its current rows.
        int rowNumber = integrateGuiGrid.getRows();
        integrateGuiGrid.setRows(rowNumber + 1);
        integrateGuiGrid.addComponent(new Label(msg.get("VaadinAddonOptionsLayout.vaadinComponentFQN")), 0, rowNumber);
        vaadinComponentFqn = new TextField();
        vaadinComponentFqn.setWidth("300px");
        integrateGuiGrid.addComponent(vaadinComponentFqn, 1, rowNumber);
    }

    @Override
    public void generateComponent() {
        // Example: "org.foo:bar:1.0" matches and is used unchanged, while
        // "<groupId>org.foo</groupId><artifactId>bar</artifactId><version>1.0</version>" is
        // converted to the same string.
        String dependencyGradleStyle = isDependencyGradleStyle(mavenDependencyTextField.getValue()) ?
                mavenDependencyTextField.getValue() :
                convertDependencyToGradleStyle(mavenDependencyTextField.getValue());

        Module webModule = project.getModule(Module.Web.class);
        // The event is built before the dependency is added and collectChanges runs after it;
        // hasChanges then decides whether either event is posted.
        ModuleChangeEvent moduleChangeEvent = new ModuleChangeEvent(webModule, this);
        webModule.getMavenDependencies().add(new MavenDependency("compile", dependencyGradleStyle));
        moduleChangeEvent.collectChanges();
        if (moduleChangeEvent.hasChanges()) {
            eventEngine.post(moduleChangeEvent);
            eventEngine.post(new MavenDependencyChangeEvent());
        }

        String widgetSetName = inheritedWidgetSetTextField.getValue();
        if (StringUtils.isNotBlank(widgetSetName)) {
            eventEngine.post(new VaadinAddonAddedEvent(widgetSetName));
        }

        if (integrateGuiCheckBox.getValue()) {
            generateGuiIntegrationFiles();
        }
    }

    /**
     * Each of the three tags must be present, since getTagValue throws when one is missing; a
     * snippet without a version therefore fails the whole generation.
     */
    protected String convertDependencyToGradleStyle(String dependencyMavenStyle) {
        String groupId = getTagValue(dependencyMavenStyle, "groupId");
        String artifactId = getTagValue(dependencyMavenStyle, "artifactId");
        String version = getTagValue(dependencyMavenStyle, "version");
        return groupId + ":" + artifactId + ":" + version;
    }

    protected boolean isDependencyGradleStyle(String dependency) {
        // matches() needs the whole string to be exactly three colon-separated parts of word
        // characters, dots and hyphens, so surrounding whitespace or a fourth part fails here and
        // falls through to XML parsing.
        return Pattern.compile("[\\w\\.-]*:[\\w\\.-]*:[\\w\\.-]*").matcher(dependency).matches();
    }

    protected String getTagValue(String xml, String tagName) {
        // The non-greedy group takes the first occurrence up to the nearest closing tag; "." does
        // not match line breaks, so a value split across lines is not found.
        Pattern pattern = Pattern.compile("<" + tagName + ">(.+?)</" + tagName + ">");
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new RuntimeException("Cannot find a value for tag '" + tagName + "' in string '" + xml + "'");
    }

    @Override
    protected Map<String, Object> getGuiIntegrationBindingMap() {
        Map<String, Object> map = super.getGuiIntegrationBindingMap();
        String vaadinComponentFQN = vaadinComponentFqn.getValue();
        map.put("vaadinComponentFQN", vaadinComponentFQN);
        return map;
    }

    @Override
    public boolean validate() {
        // An empty dependency stops validation here, before the parent's checks run.
        if (mavenDependencyTextField.isEmpty()) {
            app.showWrapNotification(msg.get("VaadinAddonOptionsLayout.fillMavenDependency"));
            return false;
        }

        return super.validate();
    }
}
