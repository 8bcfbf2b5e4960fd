/*
 * Dialog that lets the user pick a base project in one of two modes and hands the result to a
 * ProjectSelectionHandler. In coordinates mode the user types group:name:version text, or picks
 * another workspace project from a combo whose listener derives that text through findArtifactName
 * and findGroupAndVersion. In trial mode a filesystem tree of directories and .zip files feeds the
 * selected path into a text field, and OK is enabled only for a regular file. On commit the text
 * becomes ProjectCoordinates or is resolved by BaseProjectsRepo, and errors are shown in the app.
 * The window closes only when the handler accepts the result, and the trialSelected flag, shared
 * with the listener classes, decides which path each step takes.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ast.ScriptAst;
import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.BuildScriptValues;
import com.telsaria.studio.backend.pm.ProjectCoordinates;
import com.telsaria.studio.backend.pm.ProjectInfoRepo;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.TextFiles;
import com.telsaria.studio.common.UserPreferences;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.exception.InvalidProjectException;
import com.telsaria.studio.common.model.ProjectInfo;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.BaseWindow;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.ValueChangeListener;
import com.telsaria.studio.ui.util.FileTreeUtils;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.FilesystemContainer;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Window that selects a base project either by its GAV coordinates or as a trial add-on file.
 */
public class BaseProjectSelectionWindow extends BaseWindow {
    /**
     * These strings are both the displayed option captions and the item ids, and the mode listener
     * compares the selected value against TRIAL_ADD_ON_OPTION.
     */
    private static final String CUSTOM_COMPONENT_OPTION = "Custom component";
    private static final String TRIAL_ADD_ON_OPTION = "Trial add-on version";

    /**
     * Package-private, like preferences, trialPathField, nothingSelected and trialSelected,
     * because the separate listener classes in this package read them.
     */
    Messages messages;
    private ProjectInfoRepo projectInfoRepo;
    /**
     * Fixed at construction; fillProjectCombo leaves this project out of the combo.
     */
    private final ProjectInfo currentProject;

    private ProjectSelectionHandler handler;

    private ScriptParser scriptParser;

    UserPreferences preferences;
    private BaseProjectsRepo baseProjectsRepo;

    private VerticalLayout coordinatesLayout;
    private ComboBox projectCombo;
    private TextField coordinatesField;
    private OptionGroup typeOptionGroup;

    private VerticalLayout trialLayout;
    TextField trialPathField;
    private Tree fileTree;

    String nothingSelected;
    /**
     * True while the trial option is selected; when the option group is hidden it cannot change,
     * so only coordinates mode is reachable.
     */
    boolean trialSelected;
    private boolean showTypeOptions;

    public BaseProjectSelectionWindow(App app, Messages messages, boolean showTypeOptions) {
        super(app, "");
        this.messages = messages;
        this.showTypeOptions = showTypeOptions;

        projectInfoRepo = app.getBean(ProjectInfoRepo.class);
        scriptParser = app.getBean(ScriptParser.class);

        currentProject = app.getBean(ProjectInfo.class);
        preferences = app.getBean(UserPreferences.class);
        baseProjectsRepo = app.getBean(BaseProjectsRepo.class);

        setCaption(messages.getMessage("OtherComponentsLayout.gavDialog.title"));
        setWidth("550px");
        setHeight(showTypeOptions ? "550px" : "300px");
        setResizable(false);

        // Both builders add to the layouts and option group created in initContentLayout, so that
        // method must already have run or they fail with a null pointer; the trial part also
        // registers on okBtn.
        buildCoordinatesPart();
        buildTrialPart();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout contentTopPlace) {
        typeOptionGroup = new OptionGroup();
        typeOptionGroup.addItems(CUSTOM_COMPONENT_OPTION, TRIAL_ADD_ON_OPTION);
        // Coordinates mode is the default, matching the initial false of trialSelected and the
        // hidden trial layout.
        typeOptionGroup.setValue(CUSTOM_COMPONENT_OPTION);
        typeOptionGroup.setStyleName("horizontal");
        contentLayout.addComponent(typeOptionGroup);

        coordinatesLayout = new VerticalLayout();
        coordinatesLayout.setSpacing(true);
        coordinatesLayout.setWidth(100f, Unit.PERCENTAGE);
        coordinatesLayout.setHeight(-1f, Unit.PIXELS);
        contentLayout.addComponent(coordinatesLayout);
        contentLayout.setExpandRatio(coordinatesLayout, 1.0f);

        trialLayout = new VerticalLayout();
        trialLayout.setVisible(false);
        trialLayout.setSpacing(true);
        contentLayout.addComponent(trialLayout);
        contentLayout.setExpandRatio(trialLayout, 1.0f);

        // The intersection cast makes the lambda serializable as well as a listener. It is added
        // after the initial setValue, so it first fires on a later change, by which time
        // buildTrialPart has created fileTree; OK is then recomputed, staying disabled in trial
        // mode while a directory is selected.
        typeOptionGroup.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            trialSelected = TRIAL_ADD_ON_OPTION.equals(e.getProperty().getValue());
            coordinatesLayout.setVisible(!trialSelected);
            trialLayout.setVisible(trialSelected);
            Object value = fileTree.getValue();
            boolean fileSelected = value instanceof File && ((File) value).isFile();
            okBtn.setEnabled(!trialSelected || fileSelected);
        });

        super.initContentLayout(contentLayout, contentTopPlace);
    }

    private void buildCoordinatesPart() {
        // The group is always added to the layout but stays hidden when showTypeOptions is false.
        typeOptionGroup.setVisible(showTypeOptions);

        coordinatesField = new TextField(messages.getMessage("DownloadDescriptorDialog.gavDescr"));
        coordinatesField.setCaptionAsHtml(true);
        coordinatesField.setInputPrompt(messages.getMessage("DownloadDescriptorDialog.gavFieldPrompt"));
        coordinatesField.setImmediate(true);
        coordinatesField.setWidth("100%");
        // Being required makes validate() in applySelection throw with the required-error message
        // when the field is empty.
        coordinatesField.setRequired(true);
        coordinatesField.setRequiredError(messages.getMessage("DownloadDescriptorDialog.gavIsRequired"));
        coordinatesField.addValueChangeListener(new ValueChangeListener());
        coordinatesLayout.addComponent(coordinatesField);

        Label hlabel = new Label();
        hlabel.setWidth("100%");
        hlabel.setValue(messages.getMessage("DownloadDescriptorDialog.registeredProjectDescr"));
        coordinatesLayout.addComponent(hlabel);

        projectCombo = new ComboBox();
        projectCombo.setCaptionAsHtml(true);
        projectCombo.setImmediate(true);
        projectCombo.setWidth("100%");
        projectCombo.addValueChangeListener(new ProjectComboValueChangeListener(this));
        fillProjectCombo(projectCombo);
        coordinatesLayout.addComponent(projectCombo);
    }

    private void buildTrialPart() {
        // Kept in a field so the tree listener can show the same placeholder when the selection is
        // cleared.
        nothingSelected = messages.getMessage("WorkspaceBrowseWindow.nothingSelected");

        Label infoLabel = new Label(messages.getMessage("DownloadDescriptorDialog.trialAddOnLab"));
        trialLayout.addComponent(infoLabel);

        trialPathField = new TextField();
        trialPathField.setValue(nothingSelected);
        // A null field value is displayed as the placeholder text too.
        trialPathField.setNullRepresentation(nothingSelected);
        trialPathField.setWidth(100f, Unit.PERCENTAGE);
        trialLayout.addComponent(trialPathField);

        fileTree = new ProjectFileTree(this);
        fileTree.setWidth(100f, Unit.PERCENTAGE);
        fileTree.setStyleName("tree-filesystem");
        fileTree.setImmediate(true);
        fileTree.addValueChangeListener(new FileTreeValueChangeListener(this));
        StudioPanel projectTreePanel = new StudioPanel();
        projectTreePanel.setStyleName("projects");
        projectTreePanel.setHeight("320px");
        projectTreePanel.addComponent(fileTree);
        trialLayout.addComponent(projectTreePanel);

        // This extra listener only stores the chosen file's parent directory as the default path
        // used by initTrialSelection next time; it does nothing in coordinates mode.
        okBtn.addClickListener(new SaveTrialPathClickListener(this));

        initTrialSelection();
    }

    private void initTrialSelection() {
        trialPathField.setValue(nothingSelected);
        fillFileTree();

        // With nothing selected after filling, the tree is expanded to the preferred default
        // directory and that directory is selected, which through FileTreeValueChangeListener puts
        // its path into trialPathField while OK stays disabled in trial mode.
        if (fileTree.getValue() == null) {
            Path defaultPath = preferences.getDefaultPath();
            File defaultDirectory = defaultPath.toFile();
            FileTreeUtils.expandToFile(fileTree, defaultDirectory);
            fileTree.setValue(defaultDirectory);
        }
    }

    private void fillFileTree() {
        // Every filesystem root becomes a top-level node: the first goes to the container
        // constructor and the rest are added with addRoot, e.g. C:\ and D:\ on a machine with two
        // drives.
        List<File> roots = Arrays.asList(File.listRoots());
        // Without any root the tree gets no data source and stays empty.
        if (roots.isEmpty()) {
            return;
        }

        FilesystemContainer container = new ProjectFileContainer(this, roots.get(0));
        // Only directories and names ending in .zip are listed; the match is case-sensitive, so
        // ADDON.ZIP is hidden.
        container.setFilter((dir, name) -> new File(dir, name).isDirectory() || name.endsWith(".zip"));

        if (roots.size() > 1) {
            for (File root : roots.subList(1,roots.size())) {
                container.addRoot(root);
            }
        }

        fileTree.setContainerDataSource(container);
    }

    @Nullable
    String findArtifactName(ProjectInfo selectedProject) {
        Path appCompFilePath = selectedProject.getProjectFiles().getAppComponentDescriptorPath();
        if (!Files.exists(appCompFilePath)) {
            return null;
        }

        Document appCompDocument = XmlUtils.parse(appCompFilePath);
        List<Element> modulesElements = DomUtil.getChildren(appCompDocument.getDocumentElement(), "module");
        for (Element moduleElement : modulesElements) {
            if (StringUtils.isBlank(moduleElement.getAttribute("name"))) {
                continue;
            }
            List<Element> moduleElements = DomUtil.getChildren(moduleElement, "artifact");
            for (Element artifactElement : moduleElements) {
                String artifactName = artifactElement.getAttribute("name");
                String extension = artifactElement.getAttribute("ext");

                if (!"zip".equalsIgnoreCase(extension) && StringUtils.isNotBlank(artifactName)) {
                    return artifactName;
                }
            }
        }

        return null;
    }

    @Nullable
    final Pair<String, String> findGroupAndVersion(ProjectInfo selectedProject) {
        if (!Files.exists(selectedProject.getProjectFiles().getBuildGradle())) {
            return null;
        }

        String buildScriptValue = TextFiles.readText(selectedProject.getProjectFiles().getBuildGradle());
        ScriptAst ast = scriptParser.parse(buildScriptValue, "build.gradle", ScriptLanguage.GROOVY);
        String artifactGroup = BuildScriptValues.getValue(ast, "artifact", "group");
        if (StringUtils.isBlank(artifactGroup)) {
            return null;
        }
        String artifactVersion = BuildScriptValues.getValue(ast, "artifact", "version");
        if (StringUtils.isBlank(artifactVersion)) {
            return null;
        }
        String isSnapshot = BuildScriptValues.getValue(ast, "artifact", "isSnapshot");

        if (Boolean.parseBoolean(isSnapshot)) {
            artifactVersion = artifactVersion + "-SNAPSHOT";
        }

        return new Pair<>(artifactGroup, artifactVersion);
    }

    public void setCoordinates(String artifactGroup, String artifactName, String artifactVersion) {
        // Joins in the group:name:version order that applySelection splits on.
        String gavCoordinates = artifactGroup + ":" + artifactName + ":" + artifactVersion;
        coordinatesField.setValue(gavCoordinates);
    }

    public void setCoordinatesValue(String value) {
        coordinatesField.setValue(value);
    }

    public String getCoordinatesValue() {
        return (String) coordinatesField.getValue();
    }

    private void fillProjectCombo(ComboBox target) {
        // Lists every known project except the one open in this window and those without an app
        // component descriptor file.
        List<ProjectInfo> projects = projectInfoRepo.getAllProjects().stream()
                .filter(projectInfo -> {
                    if (Objects.equals(currentProject, projectInfo)) {
                        return false;
                    }
                    Path appCompFilePath = projectInfo.getProjectFiles().getAppComponentDescriptorPath();
                    return Files.exists(appCompFilePath);
                }).collect(Collectors.toList());

        for (ProjectInfo project : projects) {
            target.addItem(project);

            String caption = project.getName();

            // Equal names are told apart by appending the path, e.g. two projects named shop at
            // /a/shop and /b/shop become shop (/a/shop) and shop (/b/shop); a unique name stays
            // bare. Each entry scans the whole list, so the cost grows with the square of the
            // project count.
            boolean nameConflict = projects.stream()
                    .anyMatch(p -> !Objects.equals(project, p) && Objects.equals(project.getName(), p.getName()));

            if (nameConflict) {
                caption = caption + " (" + project.getPath() + ")";
            }
            target.setItemCaption(project, caption);
        }
    }

    @Override
    protected void commit() {
        // In trial mode the user must first confirm the file-repository message; cancelling leaves
        // the window open with nothing applied.
        if (trialSelected) {
            app.showConfirmation(messages.getMessage("DownloadDescriptorDialog.fileRepository"),
                    messages.getMessage(Messages.Common.CONTINUE),
                    messages.getMessage(Messages.Common.CANCEL),
                    result -> {
                        if (result) {
                            applySelection();
                        }
                    });
        } else {
            applySelection();
        }
    }

    /**
     * Builds the result for the current mode and passes it to the handler. Validation and project
     * errors are shown and end the call with the window open; it also stays open when no handler
     * is set or the handler returns false.
     */
    private void applySelection() {
        Object selectionResult;

        try {
            if (trialSelected) {
                String basePath = (String) trialPathField.getValue();
                // The raw field text is passed on as is; an InvalidProjectException from the
                // repository is reported by the catch below.
                selectionResult = baseProjectsRepo.findBaseProject(basePath);
            } else {
                coordinatesField.validate();

                String value = (String) coordinatesField.getValue();
                // Splitter splits on every colon and keeps empty pieces, so com.acme:addon:1.0
                // gives three parts, while com.acme:addon gives two and a:b:c:d gives four, both
                // rejected.
                List<String> gavPack = Splitter.on(':').splitToList(value);
                if (gavPack.size() != 3) {
                    throw new Validator.InvalidValueException(messages.getMessage("DownloadDescriptorDialog.incorrectGavValue", value));
                }
                selectionResult = new ProjectCoordinates(gavPack.get(0), gavPack.get(1), gavPack.get(2));
            }
        } catch (Validator.InvalidValueException | InvalidProjectException e) {
            app.showError(e.getMessage());
            return;
        }

        if (handler != null && handler.commit(selectionResult)) {
            close();
        }
    }

    public void setHandler(ProjectSelectionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void focus() {
        // Initial focus goes to the project combo rather than the coordinates field.
        projectCombo.focus();
    }
}
