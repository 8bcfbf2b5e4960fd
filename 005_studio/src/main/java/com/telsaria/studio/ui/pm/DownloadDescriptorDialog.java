/*
 * Lets the user pick a base component for the current project, either by typing or deriving a
 * group:artifact:version coordinate, or (when allowed) by choosing a local .zip trial add-on from
 * a filesystem tree. Picking a registered project fills the coordinate from that project's app
 * component descriptor and build.gradle. The option group switches between the two modes, and the
 * shared zipMode flag decides which input commit reads and when the OK button is enabled. On OK
 * the chosen value is turned into a commit context and handed to the CommitListener, which decides
 * whether the dialog closes.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.RegisteredProjects;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.exceptions.AddonArchiveProcessingException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.TrimListener;
import com.telsaria.studio.ui.util.TreeHelper;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.FilesystemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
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
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DownloadDescriptorDialog extends AbstractEditor {

    /**
     * Both strings are the item ids and the visible captions of the mode option group, and the
     * mode listener compares against ZIP to set zipMode.
     */
    private static final String CUSTOM = "Custom component";
    private static final String ZIP = "Trial add-on version";

    private Messages msg;

    private RegisteredProjects registeredProjects;

    private final Project project;

    private CommitListener commitListener;

    private AstGenerator astGenerator;

    private Config config;
    private BaseProjectsRepo baseProjectsRepo;

    private VerticalLayout form;
    private ComboBox projectsField;
    private TextField gavField;
    private OptionGroup optionGroup;

    private VerticalLayout zipLayout;

    private TextField selectedField;
    private Tree tree;

    private String nothingSelectedMsg;

    /**
     * True while the ZIP option is selected; commit, doCommit, both listeners and the OK-button
     * rules all branch on it.
     */
    private boolean zipMode;

    private boolean zipModeAllowed;

    /**
     * initUi and initZipLayout add to optionGroup, form and zipLayout, so initContentLayout must
     * already have built those before they run. initUi must also run before initZipLayout, because
     * reset triggers tree listeners that write to selectedField and okBtn.
     */
    public DownloadDescriptorDialog(App app, Messages msg, boolean zipModeAllowed) {
        super(app, "");
        this.msg = msg;
        this.zipModeAllowed = zipModeAllowed;

        registeredProjects = app.getBean(RegisteredProjects.class);
        astGenerator = app.getBean(AstGenerator.class);
        project = app.getBean(Project.class);
        config = app.getBean(Config.class);
        baseProjectsRepo = app.getBean(BaseProjectsRepo.class);

        setCaption(msg.get("OtherComponentsLayout.gavDialog.title"));
        setWidth("550px");
        // The taller size leaves room for the 320px file tree panel that is shown only in zip
        // mode.
        setHeight(zipModeAllowed ? "550px" : "300px");
        setResizable(false);

        initUi();
        initZipLayout();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        optionGroup = new OptionGroup();
        optionGroup.addItems(CUSTOM, ZIP);
        optionGroup.setValue(CUSTOM);
        optionGroup.setStyleName("horizontal");
        contentLayout.addComponent(optionGroup);

        form = new VerticalLayout();
        form.setSpacing(true);
        form.setWidth("100%");
        form.setHeight(-1, Sizeable.UNITS_PIXELS);
        contentLayout.addComponent(form);
        contentLayout.setExpandRatio(form, 1f);

        zipLayout = new VerticalLayout();
        zipLayout.setVisible(false);
        zipLayout.setSpacing(true);
        contentLayout.addComponent(zipLayout);
        contentLayout.setExpandRatio(zipLayout, 1);


        // The listener reads tree, which initZipLayout creates later, so it relies on no mode
        // change happening before construction ends. In custom mode OK is always enabled; in zip
        // mode it is enabled only when the selected tree item is an existing regular file, not a
        // directory.
        optionGroup.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            zipMode = ZIP.equals(event.getProperty().getValue());
            form.setVisible(!zipMode);
            zipLayout.setVisible(zipMode);

            Object treeValue = tree.getValue();
            boolean isFile = treeValue instanceof File && ((File) treeValue).isFile();

            okBtn.setEnabled(!zipMode || isFile);
        });

        super.initContentLayout(contentLayout, bottomLayout);
    }

    private void initUi() {
        // Without zip mode the option group is hidden and stays on CUSTOM, so the dialog only
        // offers the coordinate form.
        optionGroup.setVisible(zipModeAllowed);

        gavField = new TextField(msg.get("DownloadDescriptorDialog.gavDescr"));
        gavField.setCaptionAsHtml(true);
        gavField.setInputPrompt(msg.get("DownloadDescriptorDialog.gavFieldPrompt"));
        gavField.setImmediate(true);
        gavField.setWidth("100%");
        gavField.setRequired(true);
        gavField.setRequiredError(msg.get("DownloadDescriptorDialog.gavIsRequired"));
        // TrimListener is added so the coordinate value is trimmed; doCommit then splits that
        // value on ':'.
        gavField.addValueChangeListener(new TrimListener());
        form.addComponent(gavField);

        Label projectsLabel = new Label();
        projectsLabel.setWidth("100%");
        projectsLabel.setValue(msg.get("DownloadDescriptorDialog.registeredProjectDescr"));
        form.addComponent(projectsLabel);

        projectsField = new ComboBox();
        projectsField.setCaptionAsHtml(true);
        projectsField.setImmediate(true);
        projectsField.setWidth("100%");
        projectsField.addValueChangeListener(new ProjectChangeListener());
        fillProjects(projectsField);
        form.addComponent(projectsField);
    }

    private void initZipLayout() {
        nothingSelectedMsg = msg.get("WorkspaceBrowseWindow.nothingSelected");

        Label trialLab = new Label(msg.get("DownloadDescriptorDialog.trialAddOnLab"));
        zipLayout.addComponent(trialLab);

        selectedField = new TextField();
        selectedField.setValue(nothingSelectedMsg);
        // The null representation makes a cleared field show the same placeholder text as an
        // explicit reset.
        selectedField.setNullRepresentation(nothingSelectedMsg);
        selectedField.setWidth(100, Sizeable.UNITS_PERCENTAGE);
        zipLayout.addComponent(selectedField);

        tree = new Tree() {
            @Override
            public String getItemCaption(Object itemId) {
                if (itemId instanceof File) {
                    String fileName = ((File) itemId).getName();
                    // Filesystem roots such as "C:\" or "/" have an empty name, so their full path
                    // is shown instead; any non-File item id gets an empty caption.
                    return StringUtils.isNotBlank(fileName) ? fileName : itemId.toString();
                } else {
                    return "";
                }
            }
        };
        tree.setWidth(100, Sizeable.UNITS_PERCENTAGE);
        tree.setStyleName("tree-filesystem");

        tree.setImmediate(true);
        tree.addValueChangeListener(new TreeChangeListener());

        StudioPanel treePanel = new StudioPanel();
        treePanel.setStyleName("projects");
        treePanel.setHeight("320px");
        treePanel.addComponent(tree);
        zipLayout.addComponent(treePanel);

        // This listener is added alongside whatever handler the base editor puts on okBtn; it only
        // stores the workspace location in zip mode.
        okBtn.addClickListener(new SaveWorkspaceClickListener());

        reset();
    }

    /**
     * Rebuilds the tree and, if nothing is selected, preselects the configured workspace directory
     * and expands its ancestors. Setting the tree value fires TreeChangeListener, which updates
     * selectedField and the OK button.
     */
    private void reset() {
        selectedField.setValue(nothingSelectedMsg);

        refreshTree();

        Object selected = tree.getValue();

        if (selected == null) {
            Path workspace = config.getWorkspacePath();

            TreeHelper.expandItemsRecursivelyUp(tree, workspace.toFile());
            tree.setValue(workspace.toFile());
        }
    }

    /**
     * With no filesystem roots the method returns early and the tree keeps no data source, so
     * reset then selects an item that is not in it.
     */
    private void refreshTree() {
        List<File> localRoots = Arrays.asList(File.listRoots());
        if (localRoots.isEmpty())
            return;

        // Children are counted after the filter, so empty directories and .zip files show as
        // leaves without an expand arrow.
        FilesystemContainer filesystemContainer = new FilesystemContainer(localRoots.get(0)) {
            @Override
            public boolean areChildrenAllowed(Object itemId) {
                return !getChildren(itemId).isEmpty();
            }
        };
        // The test is case-sensitive: "addon.zip" is listed, but "ADDON.ZIP" and any other
        // non-directory file are hidden.
        filesystemContainer.setFilter((dir, name) -> {
            File file = new File(dir, name);
            return file.isDirectory()
                    || name.endsWith(".zip");
        });

        // The container is built on the first root, so every further root (for example other drive
        // letters) is added here to make it a top-level tree node.
        if (localRoots.size() > 1) {
            for (File file : localRoots.subList(1, localRoots.size())) {
                filesystemContainer.addRoot(file);
            }
        }

        tree.setContainerDataSource(filesystemContainer);
    }

    /**
     * Returns the first non-blank artifact name, in document order, of a named module that is not
     * a zip artifact. For example, a module with artifacts (name="app-web", ext="zip") and
     * (name="app-global", ext="jar") gives "app-global". Returns null when the descriptor file is
     * missing or no artifact matches.
     */
    @Nullable
    private String getGlobalArtifactName(Project project) {
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath)) {
            return null;
        }

        Document doc = StudioXml.parse(appComponentDescriptorPath);
        Element rootElem = doc.getDocumentElement();
        for (Element moduleElem : DomUtil.getChildren(rootElem, "module")) {
            String moduleName = moduleElem.getAttribute("name");
            if (StringUtils.isBlank(moduleName)) {
                continue;
            }

            for (Element artifactElem : DomUtil.getChildren(moduleElem, "artifact")) {
                String currModuleArtifactName = artifactElem.getAttribute("name");
                // DOM getAttribute returns an empty string for a missing attribute, so an artifact
                // without ext counts as non-zip.
                String extValue = artifactElem.getAttribute("ext");

                if (!"zip".equalsIgnoreCase(extValue) && StringUtils.isNotBlank(currModuleArtifactName)) {
                    return currModuleArtifactName;
                }
            }
        }
        return null;
    }

    /**
     * Reads artifact.group, artifact.version and artifact.isSnapshot from the project's
     * build.gradle, parsed as a Groovy AST. If either group or version is blank, or the file is
     * missing, it returns null. Example: group "com.acme", version "1.2", isSnapshot "true" gives
     * ("com.acme", "1.2-SNAPSHOT").
     */
    @Nullable
    private Pair<String, String> getArtifactGroupAndVersion(Project project) {
        Path buildGradlePath = project.files().getBuildGradle();
        if (!Files.exists(buildGradlePath)) {
            return null;
        }

        String contents = StudioFiles.readString(project.files().getBuildGradle());
        AstNode rootNode = astGenerator.getRootNode(contents,
                "build.gradle", SourceType.GROOVY);

        String artifactGroup = ProjectParseHelper.getConfigurationParamValue(rootNode, "artifact", "group");
        if (StringUtils.isBlank(artifactGroup)) {
            return null;
        }

        String version = ProjectParseHelper.getConfigurationParamValue(rootNode, "artifact", "version");
        if (StringUtils.isBlank(version)) {
            return null;
        }

        String isSnapshot = ProjectParseHelper.getConfigurationParamValue(rootNode, "artifact", "isSnapshot");
        // Boolean.parseBoolean is false for null or any text other than "true" (case ignored), so
        // a missing isSnapshot leaves the version unchanged.
        if (Boolean.parseBoolean(isSnapshot)) {
            version = version + "-SNAPSHOT";
        }

        return new Pair<>(artifactGroup, version);
    }

    /**
     * Joins the three parts with ':' in the order given; three empty strings give "::".
     */
    public void initGavFields(String groupArtifact, String groupName, String version) {
        gavField.setValue(groupArtifact + ":" + groupName + ":" + version);
    }

    public void setGavValue(String gavValue) {
        gavField.setValue(gavValue);
    }

    public String getGavValue() {
        return gavField.getValue();
    }

    /**
     * Lists every registered project except the one open in the studio, but only if it has an app
     * component descriptor, since getGlobalArtifactName needs it. When two listed projects share a
     * name, each caption gets its path appended, for example "core (/work/core)" and "core
     * (/tmp/core)".
     */
    private void fillProjects(ComboBox projectsField) {
        List<Project> filteredProjects = registeredProjects.getProjects().stream()
                .filter(currProject -> {
                    if (Objects.equals(this.project, currProject)) {
                        return false;
                    }

                    Path appComponentDescriptorPath = currProject.files().getAppComponentDescriptorPath();
                    return Files.exists(appComponentDescriptorPath);
                })
                .collect(Collectors.toList());

        for (Project project : filteredProjects) {
            projectsField.addItem(project);

            String itemCaption = project.getName();

            boolean containsSameName = filteredProjects.stream()
                    .anyMatch(currProject -> !Objects.equals(project, currProject)
                            && Objects.equals(project.getName(), currProject.getName()));
            if (containsSameName) {
                itemCaption = itemCaption + " (" + project.getPath() + ")";
            }

            projectsField.setItemCaption(project, itemCaption);
        }
    }

    /**
     * Zip mode asks for confirmation first and commits only when the user confirms; custom mode
     * commits at once.
     */
    @Override
    protected void commit() {
        if (zipMode) {
            app.showConfirmDialog(msg.get("DownloadDescriptorDialog.fileRepository"),
                    msg.get(Messages.Common.CONTINUE), msg.get(Messages.Common.CANCEL), confirmed -> {
                        if (confirmed) {
                            doCommit();
                        }
                    });
        } else {
            doCommit();
        }
    }

    /**
     * Builds the commit context: the result of processTrialArchive for the selected path in zip
     * mode, or an AppComponentInfo built from the three coordinate parts otherwise. Validation or
     * archive errors are shown as a notification and the dialog stays open. It closes only when a
     * listener is set and returns true.
     */
    private void doCommit() {
        Object commitContext;
        try {
            if (zipMode) {
                // This is the text field value: a file path set by TreeChangeListener, or the
                // nothing-selected placeholder.
                String zipFileName = selectedField.getValue();
                commitContext = baseProjectsRepo.processTrialArchive(zipFileName);
            } else {
                gavField.validate();

                String gavValue = gavField.getValue();

                // Splitter keeps empty parts, so "g:a" (2 parts) and "g:a:v:x" (4 parts) are
                // rejected, while "::" passes as three empty strings.
                List<String> gav = Splitter.on(':').splitToList(gavValue);
                if (gav.size() != 3) {
                    throw new Validator.InvalidValueException(msg.format("DownloadDescriptorDialog.incorrectGavValue",
                            gavValue));
                }
                commitContext = new BaseProjectsRepo.AppComponentInfo(gav.get(0), gav.get(1), gav.get(2));
            }
        } catch (Validator.InvalidValueException | AddonArchiveProcessingException e) {
            app.showWrapNotification(e.getMessage());
            return;
        }

        if (commitListener != null && commitListener.commit(commitContext)) {
            close();
        }
    }

    public void setCommitListener(CommitListener commitListener) {
        this.commitListener = commitListener;
    }

    /**
     * Initial focus goes to the registered-projects combo box even though the coordinate field
     * comes first in the form.
     */
    @Override
    public void focus() {
        projectsField.focus();
    }

    /**
     * Fills the coordinate field from the chosen registered project as group:artifactName:version.
     * Clearing the selection empties it, and a parse failure shows a notification and leaves the
     * previous value in place.
     */
    private class ProjectChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            Project selectedProject = (Project) event.getProperty().getValue();
            if (selectedProject == null) {
                initGavFields("", "", "");
                return;
            }

            String globalArtifactName = getGlobalArtifactName(selectedProject);
            if (StringUtils.isBlank(globalArtifactName)) {
                app.showWrapNotification(msg.get("DownloadDescriptorDialog.failedParseArtifactName"));
                return;
            }

            Pair<String, String> artifactGroupAndVersion = getArtifactGroupAndVersion(selectedProject);
            if (artifactGroupAndVersion == null) {
                app.showWrapNotification(msg.get("DownloadDescriptorDialog.failedParseArtifactGroupAndVersion"));
                return;
            }

            initGavFields(artifactGroupAndVersion.first, globalArtifactName, artifactGroupAndVersion.second);
        }
    }

    /**
     * In zip mode OK is enabled only for a regular file, which, given the tree filter, is a .zip.
     * In custom mode the tree selection never disables OK.
     */
    private class TreeChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            File file = (File) event.getProperty().getValue();

            if (file == null) {
                selectedField.setValue(nothingSelectedMsg);
                okBtn.setEnabled(!zipMode);
            } else {
                selectedField.setValue(file.toString());

                okBtn.setEnabled(file.isFile() || !zipMode);
            }
        }
    }

    /**
     * Remembers the parent directory of the selected archive as the workspace path and saves the
     * config, so reset preselects that directory next time. It does nothing outside zip mode, and
     * nothing when the value has no parent directory.
     */
    private class SaveWorkspaceClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            if (!zipMode) {
                return;
            }

            Path path = Paths.get(String.valueOf(selectedField.getValue()));

            if (path.getParent() != null) {
                config.setWorkspacePath(path.getParent().toString());
                config.save();
            }
        }
    }

    /**
     * The context is either a BaseProjectsRepo.AppComponentInfo in custom mode or whatever
     * processTrialArchive returned in zip mode.
     */
    public interface CommitListener {
        /**
         * @return true if editor should be closed
         */
        boolean commit(Object context);
    }
}
