/*
 * Builds the sample-project picker: an HTML intro label, a single-select table of the given
 * samples that fills the remaining height, and a bottom bar holding a hidden path row and an Open
 * button. The constructor fetches its services from the app before buildLayout, since the builders
 * read messages and workspace. The table, button and path listeners all receive this window.
 * createProject, called from a background task, downloads a sample's archive, unpacks it into the
 * target folder, lifts the single root folder's content up and reads the result as a project.
 */
package com.telsaria.studio.ui.sample;

import com.telsaria.studio.backend.project.ProjectPropertyReader;
import com.telsaria.studio.backend.project.ProjectReader;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ProjectManager;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SampleProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentRegistry;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.pm.ProjectListView;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleProjectWindow extends VerticalLayout {
    private static final String TABLE_WIDTH = "300px";

    Messages messages;

    /**
     * Read by SampleDownloadTask through its owner to run work under the UI lock and to show
     * notifications.
     */
    final App app;

    Table samplesTable;

    HorizontalLayout infoLayout;

    BeanItemContainer<SampleProject> samplesContainer;

    Button openButton;

    TextField pathField;

    AbstractLayout pathLayout;

    /**
     * Replaced by the constructor's list; the container and the first selection both draw from it.
     */
    private List<SampleProject> samples = new ArrayList<>();

    private final SampleDownloader downloader;
    private ProjectReader projectReader;

    private Logger log = LoggerFactory.getLogger(getClass());

    private final ProjectPropertyReader propertyReader;

    final ProjectManager workspace;

    final ProjectListView wizard;

    /**
     * Services must be assigned before buildLayout runs: buildInfo reads messages and
     * buildPathField reads workspace for the default path.
     */
    public SampleProjectWindow(App app, ProjectListView wizard, List<SampleProject> samples) {
        this.app = app;
        this.propertyReader = app.getBean(ProjectPropertyReader.class);
        this.wizard = wizard;

        messages = app.getBean(Messages.class);
        projectReader = app.getBean(ProjectReader.class);
        downloader = app.getBean(SampleDownloader.class);
        workspace = app.getBean(ProjectManager.class);

        this.samples = samples;

        setSizeFull();
        setSpacing(true);
        setStyleName("sample-layout");

        buildLayout();
    }

    private void buildLayout() {
        buildInfo();
        buildButtons();

        // Runs after both builders, so every component exists before the table's value change
        // listener fires for this selection; with an empty list nothing is selected.
        if (!samples.isEmpty() && samplesTable.getValue() == null) {
            samplesTable.setValue(samples.get(0));

            samplesTable.focus();
        }
    }

    private void buildInfo() {
        Label infoLabel = new Label(messages.getMessage("SampleProjectWindow.infoLabel"));
        infoLabel.setContentMode(ContentMode.HTML);
        addComponent(infoLabel);

        infoLayout = new HorizontalLayout();
        infoLayout.setStyleName("info-content");
        infoLayout.setSizeFull();
        addComponent(infoLayout);
        setExpandRatio(infoLayout, 1f);

        buildTable();
        infoLayout.addComponent(samplesTable);
    }

    /**
     * Assigns the samplesTable field as well as returning it; buildInfo ignores the return value
     * and adds the field.
     */
    private Table buildTable() {
        samplesTable = new Table();
        ComponentRegistry.register(samplesTable, "SAMPLE_PROJECT_WINDOW_SAMPLES_TABLE");
        samplesTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        samplesTable.setWidth(TABLE_WIDTH);
        samplesTable.setHeight(100, Unit.PERCENTAGE);
        samplesTable.setStyleName("project-table");
        samplesTable.addStyleName("sample-project-table");
        samplesTable.setSortEnabled(false);
        samplesTable.setSelectable(true);
        samplesTable.setMultiSelect(false);
        samplesTable.setImmediate(true);
        // With null selection off, a user click cannot clear the choice once a sample is selected.
        samplesTable.setNullSelectionAllowed(false);

        // BeanItemContainer uses each bean as its item id, so setting the table value to a
        // SampleProject selects that row directly.
        samplesContainer = new BeanItemContainer<>(SampleProject.class, samples);
        samplesTable.setContainerDataSource(samplesContainer);

        samplesTable.setVisibleColumns("name");
        // On this new table there is no generated column yet, so the removal does nothing; the
        // generated column then renders the name in place of the raw bean property.
        samplesTable.removeGeneratedColumn("name");
        samplesTable.addGeneratedColumn("name", new SampleNameGenerator(this));

        samplesTable.addValueChangeListener(new SampleSelectionListener(this));

        return samplesTable;
    }

    private AbstractLayout buildPathField() {
        Label pathLabel = new Label(messages.getMessage("SampleProjectWindow.path"));
        pathLabel.setSizeUndefined();

        pathField = new TextField();
        ComponentRegistry.register(pathField, "SAMPLE_PROJECT_WINDOW_PATH_FIELD");
        pathField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Defaults to the workspace's projects folder; getPath reads whatever the field holds at
        // the time.
        pathField.setValue(workspace.getProjectsDir().toString());
        pathField.setImmediate(true);

        Button pathButton = new StudioButton(FontAwesome.ELLIPSIS_H);
        pathButton.addClickListener(new PathButtonListener(this));

        HorizontalLayout pathLayout = new HorizontalLayout();
        pathLayout.setSpacing(true);
        pathLayout.setWidth(TABLE_WIDTH);
        // The row starts hidden; nothing in this class shows it.
        pathLayout.setVisible(false);
        pathLayout.addComponent(pathLabel);
        pathLayout.setComponentAlignment(pathLabel, Alignment.MIDDLE_LEFT);
        pathLayout.addComponent(pathField);
        pathLayout.setExpandRatio(pathField, 1f);
        pathLayout.addComponent(pathButton);
        pathLayout.setComponentAlignment(pathButton, Alignment.MIDDLE_LEFT);

        return pathLayout;
    }

    public String getPath() {
        // A null field value comes back as the text "null", not as null.
        return String.valueOf(pathField.getValue());
    }

    /**
     * For a valid sample the label shows only the readme. An invalid one gets the version warning,
     * formatted with the sample's platform version and a download link, placed before the readme.
     * Both parts are rendered as HTML.
     */
    final VerticalLayout buildInfoPanel(SampleProject sample) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setSizeFull();

        String content = "";

        if (!sample.isValid()) {
            content += messages.formatMessage("SampleProjectWindow.wrongVersionLabel",
                    sample.getPlatformVersion(), "https://downloads.example/download");
        }

        Label label = new Label();
        label.setContentMode(ContentMode.HTML);
        label.setValue(content + sample.getReadmeContent());

        StudioPanel infoPanel = new StudioPanel();
        infoPanel.setStyleName("additional-info");
        infoPanel.setSizeFull();
        ((VerticalLayout) infoPanel.getComponentContainer()).setMargin(new MarginInfo(false, true, false, true));
        infoPanel.addComponent(label);
        layout.addComponent(infoPanel);
        layout.setExpandRatio(infoPanel, 1);

        return layout;
    }

    private void buildButtons() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setMargin(true);
        buttonsLayout.setStyleName("bottom-layout");
        buttonsLayout.setWidth("100%");
        buttonsLayout.setHeight(50, Sizeable.Unit.PIXELS);
        buttonsLayout.setSpacing(true);
        addComponent(buttonsLayout);

        pathLayout = buildPathField();
        // Overrides the TABLE_WIDTH set inside buildPathField, giving the row 400 pixels.
        pathLayout.setWidth(400, Sizeable.Unit.PIXELS);
        buttonsLayout.addComponent(pathLayout);
        buttonsLayout.setComponentAlignment(pathLayout, Alignment.MIDDLE_LEFT);

        openButton = new StudioButton("Open");
        ComponentRegistry.register(openButton, "SAMPLE_PROJECT_WINDOW_OK_BTN");
        // Starts disabled; this class never enables it.
        openButton.setEnabled(false);
        openButton.addClickListener(new OpenButtonListener(this));
        buttonsLayout.addComponent(openButton);
        buttonsLayout.setComponentAlignment(openButton, Alignment.MIDDLE_RIGHT);
    }

    /**
     * The temporary folder holding the downloaded zip is removed whether the download and unzip
     * succeed or fail. Throws IllegalArgumentException when the target folder cannot be listed or
     * does not hold exactly one entry after unpacking, so a target that already had other content
     * fails.
     */
    @SneakyThrows
    final Project createProject(SampleProject sample, Path path) throws IOException {
        Path temp = FileContents.createTempDir();
        try {
            Path zip = temp.resolve("master.zip");

            byte[] zipBytes = downloader.download(sample.getMasterZipUrl());

            Files.write(zip, zipBytes);

            FileContents.unzip(zip, path);
        } finally {
            FileContents.deleteRecursively(temp);
        }

        // the archive unpacks into a single root folder; its content is moved up to the target path
        File[] files = path.toFile().listFiles();
        if (files != null && files.length == 1) {
            // Example: unpacking gives /p/x/a.txt; the copy adds /p/a.txt, and deleting /p/x below
            // leaves only /p/a.txt.
            FileUtils.copyDirectory(files[0], path.toFile());

            FileContents.deleteDirectory(files[0].toPath());

            // The namespace property read from the flattened folder is passed on to readProject.
            String namespace = propertyReader.readProperty(path.toFile(), "namespace");

            return projectReader.readProject(path.toFile(), namespace);

        } else {
            throw new IllegalArgumentException();
        }
    }
}
