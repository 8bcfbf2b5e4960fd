/*
 * Editor that asks for a group:artifact:version coordinate, either typed into a text field or
 * filled in by picking another registered project. Picking a project runs
 * ArtifactSelectionListener. It calls findArtifactName and findGroupAndVersion to read that
 * project's descriptor XML and build.gradle, then writes the joined value through setGavFromParts.
 * On commit the field is validated and split into three parts, then handed to the
 * GavSubmitHandler, whose answer decides whether the dialog closes.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.pm.ProjectComponentService;
import com.telsaria.studio.backend.pm.BuildScriptUtil;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.explorer.TrimValueChangeListener;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GavInputDialog extends AbstractEditor {
    /**
     * Package-visible so that ArtifactSelectionListener can look up error texts through the
     * dialog.
     */
    Messages messages;

    private ProjectComponentService componentService;
    /**
     * populateComponents leaves this project out of the combo box, so a project cannot pick
     * itself.
     */
    private final Project currentComponent;
    /**
     * Stays null until setCommitHandler is called, and while it is null, commit never closes the
     * dialog.
     */
    private GavSubmitHandler commitHandler;

    private VerticalLayout contentLayout;

    private AstGenerator gavParser;

    private ComboBox componentBox;
    private TextField gavField;

    public GavInputDialog(App app, Messages messages) {
        super(app, "");
        this.messages = messages;
        componentService = app.getBean(ProjectComponentService.class);
        gavParser = app.getBean(AstGenerator.class);
        currentComponent = app.getBean(Project.class);

        setCaption(messages.getMessage("OtherComponentsLayout.gavDialog.title"));

        setWidth("550px");
        setHeight("300px");
        setResizable(false);

        // buildComponents adds to contentLayout, which is assigned only in initContentLayout, so
        // that method must already have run by this point.
        buildComponents();
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout footerLayout) {
        this.contentLayout = new VerticalLayout();
        this.contentLayout.setSpacing(true);
        this.contentLayout.setSizeFull();

        layout.addComponent(this.contentLayout);
        layout.setExpandRatio(this.contentLayout, 1.0f);
        layout.setSpacing(false);

        super.initContentLayout(layout, footerLayout);
    }

    private void buildComponents() {
        gavField = new TextField(messages.getMessage("DownloadDescriptorDialog.gavDescr"));
        gavField.setCaptionAsHtml(true);
        gavField.setInputPrompt(messages.getMessage("DownloadDescriptorDialog.gavFieldPrompt"));
        gavField.setImmediate(true);
        gavField.setWidth("100%");
        // Makes validate() in commit reject an empty field with the required-error text.
        gavField.setRequired(true);
        gavField.setRequiredError(messages.getMessage("DownloadDescriptorDialog.gavIsRequired"));
        gavField.addValueChangeListener(new TrimValueChangeListener());
        contentLayout.addComponent(gavField);

        Label registeredComponentLabel = new Label();
        registeredComponentLabel.setWidth("100%");
        registeredComponentLabel.setValue(messages.getMessage("DownloadDescriptorDialog.registeredProjectDescr"));
        contentLayout.addComponent(registeredComponentLabel);

        componentBox = new ComboBox();
        componentBox.setCaptionAsHtml(true);
        componentBox.setImmediate(true);
        componentBox.setWidth("100%");
        componentBox.addValueChangeListener(new ArtifactSelectionListener(this));
        populateComponents(componentBox);
        contentLayout.addComponent(componentBox);
    }

    /**
     * Returns the name of the first artifact in document order whose name is non-blank and whose
     * ext is not zip, ignoring case. Only artifacts directly under a module with a non-blank name
     * are checked. It returns null when the descriptor file is missing or nothing matches. For
     * example, a module with artifacts core (ext zip) and core-api (ext jar) yields core-api.
     */
    @Nullable
    String findArtifactName(Project project) {
        Path appComponentXml = project.getPaths().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentXml)) {
            return null;
        }

        Document document = StudioXml.readDocument(appComponentXml);
        for (Element module : DomUtil.getChildren(document.getDocumentElement(), "module")) {
            if (StringUtils.isBlank(module.getAttribute("name"))) {
                continue;
            }

            for (Element artifact : DomUtil.getChildren(module, "artifact")) {
                String artifactName = artifact.getAttribute("name");
                if ("zip".equalsIgnoreCase(artifact.getAttribute("ext"))) {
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
     * Reads group and version from the artifact block of build.gradle and returns null if the file
     * is missing or either value is blank. isSnapshot goes through Boolean.parseBoolean, so only a
     * case-insensitive true appends the suffix. For example, group org.example, version 1.4 and
     * isSnapshot true give (org.example, 1.4-SNAPSHOT).
     */
    @Nullable
    final Pair<String, String> findGroupAndVersion(Project project) {
        if (!Files.exists(project.getPaths().getBuildGradle())) {
            return null;
        }

        String buildGradleData = StudioFiles.readString(project.getPaths().getBuildGradle());

        AstNode root = gavParser.parse(buildGradleData, "build.gradle", ScriptLanguage.GROOVY);

        String groupId = BuildScriptUtil.findPropertyValue(root, "artifact", "group");
        if (StringUtils.isBlank(groupId)) {
            return null;
        }

        String artifactVersion = BuildScriptUtil.findPropertyValue(root, "artifact", "version");
        if (StringUtils.isBlank(artifactVersion)) {
            return null;
        }

        boolean snapshot = Boolean.parseBoolean(BuildScriptUtil.findPropertyValue(root, "artifact", "isSnapshot"));
        if (snapshot) {
            artifactVersion += "-SNAPSHOT";
        }

        return new Pair<>(groupId, artifactVersion);
    }

    /**
     * Joins the parts without checking them, so empty parts give "::", which still splits into
     * three parts in commit.
     */
    public void setGavFromParts(String groupId, String artifactName, String artifactVersion) {
        gavField.setValue(groupId + ":" + artifactName + ":" + artifactVersion);
    }

    public void setGav(String gavValue) {
        gavField.setValue(gavValue);
    }

    public String getGav() {
        return gavField.getValue();
    }

    /**
     * Lists every project from the service except the current one and any without a descriptor
     * file. Each caption is the project name, with the path appended when another listed project
     * has the same name. For example, two projects named core become core (path A) and core (path
     * B).
     */
    private void populateComponents(ComboBox box) {
        List<Project> all = componentService.getProjects().stream()
                .filter(component -> {
                    if (Objects.equals(currentComponent, component)) {
                        return false;
                    }

                    Path path = component.getPaths().getAppComponentDescriptorPath();
                    return Files.exists(path);
                })
                .collect(Collectors.toList());

        for (Project component : all) {
            box.addItem(component);

            String caption = component.getName();
            if (all.stream().anyMatch(other -> !Objects.equals(component, other)
                    && Objects.equals(component.getName(), other.getName()))
            ) {
                caption += " (" + component.getPath() + ")";
            }
            box.setItemCaption(component, caption);
        }
    }

    /**
     * Checks the required constraint first and then splits on every colon, keeping empty pieces.
     * Exactly three pieces are accepted, so a:b and a:b:c:d are both rejected with the value
     * shown.
     */
    @Override
    protected void commit() {
        try {
            gavField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showError(e.getMessage());
            return;
        }

        String gav = gavField.getValue();
        List<String> gavParts = Splitter.on(':').splitToList(gav);
        if (gavParts.size() != 3) {
            app.showError(messages.format("DownloadDescriptorDialog.incorrectGavValue", new Object[]{gav}));
            return;
        }

        // The dialog closes only when a handler is set and returns true, and a false answer leaves
        // it open for correction.
        if (commitHandler != null && commitHandler.commit(gavParts.get(0), gavParts.get(1), gavParts.get(2))) {
            close();
        }
    }

    public void setCommitHandler(GavSubmitHandler commitHandler) {
        this.commitHandler = commitHandler;
    }

    /**
     * Sends focus to the project combo box rather than the text field.
     */
    @Override
    public void focus() {
        componentBox.focus();
    }
}
