/*
 * Modal form that gathers an app component id, an artifact name and a version and hands them to a
 * CoordinatesCommitHandler. The constructor looks up the project importer, the Groovy evaluator
 * and the current project, then calls buildForm. buildForm fills the grid that initContentLayout
 * creates, so that layout must exist before buildForm runs. The project combo box lists other
 * registered projects, and its change listener gets this dialog so it can use
 * readGradleCoordinates and setValues to prefill the fields. commit validates the three fields and
 * closes the window only when the callback accepts them.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.backend.script.GradleSettings;
import com.telsaria.studio.backend.script.GroovyEvaluator;
import com.telsaria.studio.backend.project.ProjectImporter;
import com.telsaria.studio.backend.project.ScriptValues;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.datamodel.FieldChangeListener;
import com.vaadin.data.Validator;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class ComponentCoordinatesDialog extends AbstractEditWindow {
    /**
     * Message source for every caption, info text and required-field error in the form.
     */
    Messages context;

    private ProjectImporter projectRepository;
    private final Project currentProject;

    /**
     * Stays null until setCallback is called; until then commit validates the fields but never
     * closes the window.
     */
    private CoordinatesCommitHandler submitCallback;

    private TextField appComponentIdField;
    private TextField versionField;
    private FormGridLayout form;
    private TextField artifactNameField;
    /**
     * Parses build.gradle scripts as Groovy in readGradleCoordinates.
     */
    private GroovyEvaluator scriptParser;
    private ComboBox projectBox;

    public ComponentCoordinatesDialog(App app, Messages context) {
        super(app, "");
        this.context = context;
        projectRepository = app.getBean(ProjectImporter.class);
        scriptParser = app.getBean(GroovyEvaluator.class);
        currentProject = app.getBean(Project.class);

        setCaption(context.getMessage("OtherComponentsLayout.gavDialog.title"));
        setWidth("550px");
        setHeight("310px");
        setResizable(false);

        buildForm();
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout buttonsLayout) {
        form = new FormGridLayout();
        layout.addComponent(form);
        layout.setExpandRatio(form, 1);

        super.initContentLayout(layout, buttonsLayout);
    }

    private void buildForm() {
        Label infoLabel = new Label(context.getMessage("OtherComponentsLayout.gavDialog.infoLab"));
        infoLabel.setWidth("100%");
        form.addComponentInRow(infoLabel);

        projectBox = new ComboBox();
        projectBox.setCaption(context.getMessage("DownloadDescriptorDialog.registeredProject"));
        projectBox.setImmediate(true);
        projectBox.setWidth("100%");
        projectBox.addValueChangeListener(new RegisteredProjectChangeListener(this));
        populateProjectBox(projectBox);
        form.addField(projectBox);

        Label separator = new Label(" ");
        separator.setWidth("100%");
        separator.setStyleName("descriptor-separator-lab");
        form.addComponentInRow(separator);

        appComponentIdField = new TextField();
        appComponentIdField.addValueChangeListener(new FieldChangeListener());
        appComponentIdField.setCaption(context.getMessage("DownloadDescriptorDialog.appComponentId"));
        appComponentIdField.setImmediate(true);
        appComponentIdField.setWidth("100%");
        // Because the field is required, validate() in commit throws with this required error when
        // the field is left empty; the same holds for the two fields below.
        appComponentIdField.setRequired(true);
        appComponentIdField.setRequiredError(context.getMessage("DownloadDescriptorDialog.appComponentIdIsRequired"));
        form.addField(appComponentIdField);

        artifactNameField = new TextField();
        artifactNameField.addValueChangeListener(new FieldChangeListener());
        artifactNameField.setCaption(context.getMessage("DownloadDescriptorDialog.artifactName"));
        artifactNameField.setImmediate(true);
        artifactNameField.setWidth("100%");
        artifactNameField.setRequired(true);
        artifactNameField.setRequiredError(context.getMessage("DownloadDescriptorDialog.artifactNameIsRequired"));
        form.addField(artifactNameField);

        versionField = new TextField();
        versionField.addValueChangeListener(new FieldChangeListener());
        versionField.setCaption(context.getMessage("DownloadDescriptorDialog.version"));
        versionField.setImmediate(true);
        versionField.setWidth("100%");
        versionField.setRequired(true);
        versionField.setRequiredError(context.getMessage("DownloadDescriptorDialog.versionIsRequired"));
        form.addField(versionField);
    }

    /**
     * Scans the module elements of the app component descriptor and returns the first artifact
     * name that qualifies, or null when the file is missing or nothing qualifies. Modules with a
     * blank name are skipped, and so are artifacts whose ext is "zip" in any letter case. A
     * missing ext attribute reads as an empty string and so is not taken as zip. Example: a module
     * "core" holding artifact (name "web", ext "zip") and then (name "web", ext "jar") yields
     * "web" from the second.
     */
    @Nullable
    private String findArtifactName(Project from) {
        Path appComponentDescriptorPath = from.getPaths().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath)) {
            return null;
        }

        // The descriptor is parsed again on each call, so changes to the file are seen the next
        // time.
        Element rootElement = XmlParser.parse(appComponentDescriptorPath).getDocumentElement();
        List<Element> moduleElements = DomUtil.getChildren(rootElement, "module");
        for (Element moduleElement : moduleElements) {
            String moduleName = moduleElement.getAttribute("name");
            if (StringUtils.isBlank(moduleName)) {
                continue;
            }

            List<Element> artifactElements = DomUtil.getChildren(moduleElement, "artifact");
            for (Element artifactElement : artifactElements) {
                String artifactName = artifactElement.getAttribute("name");
                if ("zip".equalsIgnoreCase(artifactElement.getAttribute("ext"))) {
                    continue;
                }
                if (StringUtils.isNotBlank(artifactName)) {
                    return artifactName;
                }
            }
        }

        return null;
    }

    /**
     * Reads group and version from the artifact block of the project's build.gradle, and returns
     * null if the file is missing or either value is blank. "-SNAPSHOT" is appended only when
     * isSnapshot parses as true: the text "true" in any letter case counts, while any other text
     * or a missing value counts as false. Example: group "com.acme", version "1.2" and isSnapshot
     * "true" give ("com.acme", "1.2-SNAPSHOT").
     */
    @Nullable
    final Pair<String, String> readGradleCoordinates(Project from) {
        if (!Files.exists(from.getPaths().getBuildGradle())) {
            return null;
        }

        String script = FileUtils2.readToString(from.getPaths().getBuildGradle());
        GradleSettings buildGradle = scriptParser.parse(script, "build.gradle", ScriptLanguage.GROOVY);

        String artifactGroup = ScriptValues.getPropertyValue(buildGradle, "artifact", "group");
        if (StringUtils.isBlank(artifactGroup)) {
            return null;
        }

        String artifactVersion = ScriptValues.getPropertyValue(buildGradle, "artifact", "version");
        if (StringUtils.isBlank(artifactVersion)) {
            return null;
        }

        if (Boolean.parseBoolean(ScriptValues.getPropertyValue(buildGradle, "artifact", "isSnapshot"))) {
            artifactVersion += "-SNAPSHOT";
        }

        return new Pair<>(artifactGroup, artifactVersion);
    }

    /**
     * Fills the three text fields in one step, and each setValue fires that field's
     * FieldChangeListener.
     */
    final void setValues(String appComponentId, String artifactName, String artifactVersion) {
        appComponentIdField.setValue(appComponentId);
        artifactNameField.setValue(artifactName);
        versionField.setValue(artifactVersion);
    }

    /**
     * Offers every known project except the one open now and any whose app component descriptor
     * file does not exist, so each listed project has a descriptor to read.
     */
    private void populateProjectBox(ComboBox projectBox) {
        final List<Project> allProjects = projectRepository.getProjects()
                .stream()
                .filter(it -> {
                    if (Objects.equals(currentProject, it)) {
                        return false;
                    }
                    return Files.exists(it.getPaths().getAppComponentDescriptorPath());
                }).collect(Collectors.toList());

        for (Project project : allProjects) {
            projectBox.addItem(project);
            String caption = project.getName();
            // projects sharing a name are told apart by their path
            boolean hasDubName = allProjects.stream()
                    .anyMatch(it -> !Objects.equals(project, it) && Objects.equals(project.getName(), it.getName()));
            if (hasDubName) {
                caption += " (" + project.getPath() + ")";
            }
            projectBox.setItemCaption(project, caption);
        }
    }

    /**
     * Validates the id, the name and the version in that order. The first failure's message is
     * shown as a tray notification and the window stays open.
     */
    @Override
    protected void commit() {
        try {
            appComponentIdField.validate();
            artifactNameField.validate();
            versionField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotification(e.getMessage());
            return;
        }

        // The window closes only when a callback is set and its commit returns true, so the
        // handler can reject the values and keep the user in the dialog.
        if (submitCallback != null && submitCallback.commit(appComponentIdField.getValue(),
                artifactNameField.getValue(), versionField.getValue())) {
            close();
        }
    }

    public void setCallback(CoordinatesCommitHandler callback) {
        this.submitCallback = callback;
    }

    /**
     * Initial focus goes to the project box, since picking a project can fill the remaining
     * fields.
     */
    @Override
    public void focus() {
        projectBox.focus();
    }
}
