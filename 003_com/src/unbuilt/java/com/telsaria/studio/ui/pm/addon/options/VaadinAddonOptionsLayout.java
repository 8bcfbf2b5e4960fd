/*
 * Builds and applies the options form for adding a Vaadin add-on to a project. buildLayout puts a
 * required dependency text area and an inherited widget set field in a bordered panel, then
 * appends a component class name row to the shared options grid. validate rejects an empty
 * dependency before the superclass checks run. apply turns the dependency text into Maven
 * coordinates, adds it to the web module, publishes change and widget set events on the event bus,
 * and imports the class when the inherited checkbox is ticked.
 */
package com.telsaria.studio.ui.pm.addon.options;

import com.telsaria.studio.common.events.ProjectChangedEvent2;
import com.telsaria.studio.common.events.ModuleChangeEvent;
import com.telsaria.studio.common.events.InheritedWidgetSetEvent;
import com.telsaria.studio.common.model.Dependency;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.WebModule;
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

public class VaadinAddonOptionsLayout extends AbstractAddonOptionsLayout {
    protected TextField inheritedWidgetSet;
    protected TextArea mavenDependency;
    protected TextField vaadinComponentFQN;

    public VaadinAddonOptionsLayout(Project project, App app) {
        super(project, app);
    }

    @Override
    protected void buildLayout() {
        setSpacing(true);

        VerticalLayout panel = new VerticalLayout();
        panel.setMargin(true);
        panel.setSpacing(true);
        panel.setStyleName("border-panel");

        GridLayout l = new GridLayout(2, 2);
        l.setWidth("100%");
        l.setSpacing(true);
        l.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
        l.setColumnExpandRatio(1, 1);

        Label label = new Label(messages.getMessage("VaadinAddonOptionsLayout.mavenDependency"));
        label.setWidthUndefined();
        l.addComponent(label, 0, 0);

        mavenDependency = new TextArea();
        mavenDependency.setWidth("100%");
        mavenDependency.setRows(5);
        mavenDependency.setRequired(true);
        mavenDependency.setRequiredError("Fill the field");
        l.addComponent(mavenDependency, 1, 0);

        label = new Label(messages.getMessage("VaadinAddonOptionsLayout.inheritedWidgetSet"));
        label.setWidthUndefined();
        l.addComponent(label, 0, 1);

        inheritedWidgetSet = new TextField();
        inheritedWidgetSet.setWidth("100%");
        l.addComponent(inheritedWidgetSet, 1, 1);

        panel.addComponent(l);
        addComponent(panel);

        addComponent(createCommonOptionsLayout());

        // append a row to the common options grid
        int row = optionsGrid.getRows();
        // The row index comes from the grid's row count before it grows: with 3 rows, row is 3,
        // the grid becomes 4 rows, and the new label and field fill columns 0 and 1 of the last
        // row.
        optionsGrid.setRows(row + 1);

        label = new Label(messages.getMessage("VaadinAddonOptionsLayout.vaadinComponentFQN"));
        optionsGrid.addComponent(label, 0, row);

        vaadinComponentFQN = new TextField();
        vaadinComponentFQN.setWidth("300px");
        optionsGrid.addComponent(vaadinComponentFQN, 1, row);
    }

    @Override
    public void apply() {
        // Text already shaped as group:artifact:version is used as it is; anything else is read as
        // a pasted Maven dependency XML snippet, and extractTag throws if a tag is missing.
        String dependencyCoordinates = isMavenCoordinates(mavenDependency.getValue())
                ? mavenDependency.getValue() : buildCoordinates(mavenDependency.getValue());
        Module m = project.getModule(WebModule.class);

        // The event is built before the dependency is added and detectChanges runs after it, so
        // the check spans the addition; both events are published only when it reports a change.
        ModuleChangeEvent e = new ModuleChangeEvent(m, this);
        Dependency dependency = new Dependency("compile", dependencyCoordinates);
        m.getMavenDependencies().add(dependency);
        e.detectChanges();

        if (e.hasChanges()) {
            eventBus.publish(e);
            eventBus.publish(new ProjectChangedEvent2());
        }

        // The widget set event is sent for any non-blank input, whether or not the dependency
        // changed anything.
        String widgetset = inheritedWidgetSet.getValue();
        if (StringUtils.isNotBlank(widgetset)) {
            eventBus.publish(new InheritedWidgetSetEvent(widgetset));
        }

        boolean importClass = (boolean) importCheckBox.getValue();
        if (importClass) {
            importClass();
        }
    }

    /**
     * Joins the first groupId, artifactId and version values with colons, e.g.
     * <groupId>org.x</groupId><artifactId>y</artifactId><version>1.0</version> gives
     * "org.x:y:1.0".
     */
    protected String buildCoordinates(String value) {
        String groupId = extractTag(value, "groupId");
        String artifactId = extractTag(value, "artifactId");
        String version = extractTag(value, "version");
        return groupId + ":" + artifactId + ":" + version;
    }

    /**
     * The whole string must be three colon-separated parts made of word characters, dots and
     * hyphens, so "a:b:c" matches while "a:b:c:jar" or a value with spaces or line breaks does
     * not.
     */
    protected boolean isMavenCoordinates(String maybeCoordinates) {
        return Pattern.compile("[\\w\\.-]*:[\\w\\.-]*:[\\w\\.-]*")
                .matcher(maybeCoordinates).matches();
    }

    protected String extractTag(String maybeXml, String tagName) {
        // The reluctant group stops at the first closing tag, and "." does not match line breaks,
        // so a value split across lines is not found; a missing tag throws a RuntimeException
        // naming the tag and the input.
        Pattern tagNameRegexp = Pattern.compile("<" + tagName + ">(.+?)</" + tagName + ">");
        Matcher matcher = tagNameRegexp.matcher(maybeXml);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new RuntimeException("Cannot find a value for tag '" + tagName + "' in string '" + maybeXml + "'");
        }
    }

    @Override
    protected Map<String, Object> getParameters() {
        Map<String, Object> parameters = super.getParameters();
        parameters.put("vaadinComponentFQN", vaadinComponentFQN.getValue());
        return parameters;
    }

    @Override
    public boolean validate() {
        // An empty dependency shows a message and returns false here, so the superclass checks
        // never run.
        if (mavenDependency.isEmpty()) {
            app.showMessage(messages.getMessage("VaadinAddonOptionsLayout.fillMavenDependency"));
            return false;
        }
        return super.validate();
    }

}
