/*
 * Builds the sample selection layout: an info label, a table listing the samples by name, and a
 * bottom bar with a hidden path row and an Open button that starts disabled. Table selection, the
 * path button and the Open button are handled by listener classes that receive this window.
 * openSample reads the project's repositories, loads the project with ProjectLoader and passes the
 * result to the project list view on the UI thread. Its fields are package-private so
 * SampleDownloadTask can reach the app, messages, downloader, project reader and list view.
 */
package com.telsaria.studio.ui.pm.sample;

import com.telsaria.studio.backend.pm.ProjectLoader;
import com.telsaria.studio.backend.pm.ProjectReader;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.UserPreferences;
import com.telsaria.studio.common.model.ProjectInfo;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.SampleProject;
import com.telsaria.studio.ui.app.App;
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleProjectWindow extends VerticalLayout {
    /**
     * Shared width for the samples table and the path row.
     */
    private static final String PANEL_WIDTH = "300px";
    private ProjectLoader projectLoader;

    Messages messages;
    final App app;
    final ProjectReader projectReader;

    Table samplesTable;
    BeanItemContainer<SampleProject> samplesContainer;

    HorizontalLayout infoLayout;
    TextField pathField;
    AbstractLayout pathRow;
    Button okButton;

    final SampleProjectDownloader downloader;
    final UserPreferences pathResolver;
    final ProjectListView listView;
    /**
     * The constructor replaces this empty list with the caller's list, and the table container is
     * built from that list.
     */
    private List<SampleProject> samples = new ArrayList<>();

    private Logger log = LoggerFactory.getLogger(getClass());

    public SampleProjectWindow(App app, ProjectListView listView, List<SampleProject> samples) {
        this.app = app;
        this.projectReader = app.getBean(ProjectReader.class);
        this.listView = listView;
        this.messages = app.getBean(Messages.class);
        this.projectLoader = app.getBean(ProjectLoader.class);
        this.downloader = app.getBean(SampleProjectDownloader.class);
        this.pathResolver = app.getBean(UserPreferences.class);
        this.samples = samples;

        setSizeFull();
        setSpacing(true);
        setStyleName("sample-layout");

        // Called last because building the layout needs messages and pathResolver, which are set
        // above.
        initLayout();
    }

    /**
     * buildInfoSection creates samplesTable and createBottomBar creates okButton and pathField, so
     * both must exist before the first sample is selected.
     */
    private void initLayout() {
        buildInfoSection();
        createBottomBar();
        // With an empty list nothing is selected and okButton stays disabled.
        if (!samples.isEmpty()) {
            if (samplesTable.getValue() == null) {
                // setValue on the immediate table fires the value change listener added in
                // createSamplesTable; the first sample is the default.
                samplesTable.setValue(samples.get(0));
                samplesTable.focus();
            }
        }
    }

    private void buildInfoSection() {
        Label infoLabel = new Label(messages.getMessage("SampleProjectWindow.infoLabel"));
        infoLabel.setContentMode(ContentMode.HTML);
        addComponent(infoLabel);

        infoLayout = new HorizontalLayout();
        infoLayout.setStyleName("info-content");
        infoLayout.setSizeFull();

        addComponent(infoLayout);
        // Expand ratio 1 gives infoLayout all the height left after the label and the bottom bar.
        setExpandRatio(infoLayout, 1f);

        createSamplesTable();

        infoLayout.addComponent(samplesTable);
    }

    /**
     * The table is stored in samplesTable as well as returned; buildInfoSection reads the field.
     */
    private Table createSamplesTable() {
        samplesTable = new Table();
        com.telsaria.studio.ui.common.ComponentIds.assign(samplesTable, "SAMPLE_PROJECT_WINDOW_SAMPLES_TABLE");
        samplesTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        samplesTable.setWidth(PANEL_WIDTH);
        samplesTable.setHeight(100, Sizeable.Unit.PERCENTAGE);
        samplesTable.setStyleName("project-table");
        samplesTable.addStyleName("sample-project-table");
        samplesTable.setSortEnabled(false);
        samplesTable.setSelectable(true);
        samplesTable.setMultiSelect(false);
        samplesTable.setImmediate(true);
        // With null selection disallowed, clicking the selected row does not clear the selection.
        samplesTable.setNullSelectionAllowed(false);

        // BeanItemContainer uses each SampleProject bean as its own item id, so selecting a bean
        // object selects its row.
        samplesContainer = new BeanItemContainer<>(SampleProject.class, samples);
        samplesTable.setContainerDataSource(samplesContainer);
        samplesTable.setVisibleColumns("name");

        samplesTable.removeGeneratedColumn("name");
        // The generated column reuses the id "name", so the only visible column shows
        // SampleNameColumnGenerator output.
        samplesTable.addGeneratedColumn("name", new SampleNameColumnGenerator(this));

        samplesTable.addValueChangeListener(new SampleSelectionListener(this));

        return samplesTable;
    }

    /**
     * The row starts invisible and is filled with the projects directory from user preferences.
     */
    private AbstractLayout createPathRow() {
        Label pathLabel = new Label(messages.getMessage("SampleProjectWindow.path"));
        pathLabel.setSizeUndefined();

        pathField = new TextField();
        com.telsaria.studio.ui.common.ComponentIds.assign(pathField, "SAMPLE_PROJECT_WINDOW_PATH_FIELD");
        pathField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        pathField.setValue(pathResolver.getProjectsDir().toString());
        pathField.setImmediate(true);

        Button selectPathBtn = new StudioButton(FontAwesome.ELLIPSIS_H);
        selectPathBtn.addClickListener(new PathButtonListener(this));

        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidth(PANEL_WIDTH);
        layout.setVisible(false);

        layout.addComponent(pathLabel);
        layout.setComponentAlignment(pathLabel, Alignment.MIDDLE_LEFT);
        layout.addComponent(pathField);
        layout.setExpandRatio(pathField, 1.0f);
        layout.addComponent(selectPathBtn);
        layout.setComponentAlignment(selectPathBtn, Alignment.MIDDLE_LEFT);

        return layout;
    }

    public String getPath() {
        // String.valueOf turns a null field value into the text "null".
        return String.valueOf(pathField.getValue());
    }

    /**
     * Builds a full-size panel showing the sample's readme as HTML, with a wrong-version notice in
     * front of it when the sample is not valid.
     */
    final VerticalLayout createSampleDescription(SampleProject sampleProject) {
        VerticalLayout drawerLayout = new VerticalLayout();
        drawerLayout.setSpacing(true);
        drawerLayout.setSizeFull();

        String promt = "";
        if (!sampleProject.isValid()) {
            // The notice is formatted with the sample's platform version and a download address; a
            // valid sample gets an empty prefix, so only the readme shows.
            promt += messages.formatMessage("SampleProjectWindow.wrongVersionLabel",
                    new Object[]{sampleProject.getPlatformVersion(),
                    "https://platform.example/download"});
        }
        Label additionalInfo = new Label();
        additionalInfo.setContentMode(ContentMode.HTML);
        additionalInfo.setValue(promt + sampleProject.getReadmeContent());

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("additional-info");
        panel.setSizeFull();
        ((VerticalLayout) panel.getComponentContainer()).setMargin(new MarginInfo(false, true, false, true));
        panel.addComponent(additionalInfo);

        drawerLayout.addComponent(panel);
        drawerLayout.setExpandRatio(panel, 1);

        return drawerLayout;
    }

    private void createBottomBar() {
        HorizontalLayout bottomPanel = new HorizontalLayout();
        bottomPanel.setMargin(true);
        bottomPanel.setStyleName("bottom-layout");
        bottomPanel.setWidth("100%");
        bottomPanel.setHeight(50, Sizeable.Unit.PIXELS);
        bottomPanel.setSpacing(true);

        pathRow = createPathRow();
        // 400px overrides the 300px PANEL_WIDTH set inside createPathRow.
        pathRow.setWidth(400, Sizeable.Unit.PIXELS);
        bottomPanel.addComponent(pathRow);
        bottomPanel.setComponentAlignment(pathRow, Alignment.MIDDLE_LEFT);

        okButton = new StudioButton("Open");
        com.telsaria.studio.ui.common.ComponentIds.assign(okButton, "SAMPLE_PROJECT_WINDOW_OK_BTN");
        okButton.setEnabled(false);
        okButton.addClickListener(new OpenButtonListener(this));

        bottomPanel.addComponent(okButton);
        bottomPanel.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        addComponent(bottomPanel);
    }

    /**
     * Called from SampleDownloadTask on its background thread; the repositories read here are
     * passed to the loader as the used addons.
     */
    void openSample(Path sampleDir, File projectFile, String componentName) {
        Collection<Repository> unknownAddons;
        try {
            unknownAddons = projectReader.getRepositories(projectFile, true);
            showProject(sampleDir, componentName, unknownAddons);
        } catch (com.telsaria.studio.common.exception.ProjectReadException | com.telsaria.studio.common.exception.ProjectFormatException e) {
            // Read and format failures are shown on the UI thread, and the project is then not
            // loaded.
            app.accessSynchronously(() -> app.showError(e.getMessage()));
        }
    }

    private void showProject(Path sampleDir, String componentName, Collection<Repository> usedAddons) {
        // Loading runs on the calling thread; only opening the project in the list view is done
        // through synchronous UI access.
        final ProjectInfo projectInfo = projectLoader.load(sampleDir.toFile(), componentName, usedAddons);
        app.accessSynchronously(() -> listView.openProject(projectInfo));
    }
}
