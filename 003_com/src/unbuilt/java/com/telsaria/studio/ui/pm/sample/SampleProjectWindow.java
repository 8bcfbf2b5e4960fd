/*
 * Sample picker panel: a welcome label, a table of samples beside the details of the selected one,
 * and a bottom bar with the target path row and the Open button. The constructor gets its services
 * from the app, then builds the info panel and the button bar and selects the first sample. The
 * row renderer and the selection, browse and open listeners all receive this window and read its
 * package-private fields directly. The download task calls registerSample, which reads the project
 * entries, creates the project and hands it to the selection screen on the UI thread.
 */
package com.telsaria.studio.ui.pm.sample;

import com.telsaria.studio.backend.pm.ProjectComponentService;
import com.telsaria.studio.backend.pm.ProjectMetadataReader;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.exception.ProjectAccessException;
import com.telsaria.studio.common.exception.ProjectLoadException;
import com.telsaria.studio.common.model.RepositoryInfo;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.FontAwesome;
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

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;

public class SampleProjectWindow extends VerticalLayout {

    /**
     * This width is shared by the table and, at first, by the path row; buildButtonBar later
     * widens the path row to 400 px.
     */
    private static final String tableWidth = "300px";

    private ProjectComponentService projectGenerator;

    Messages messages;

    final App app;

    Table sampleTable;
    HorizontalLayout contentLayout;
    BeanItemContainer<RepositoryInfo> sampleContainer;
    final GithubSampleLoader sampleLoader;
    Button openButton;
    TextField pathField;
    final ProjectMetadataReader metadataReader;
    final Config workspace;

    /**
     * This list is replaced by the constructor's list, which also backs the table container.
     */
    private List<RepositoryInfo> samples = new ArrayList<>();

    private Logger log = LoggerFactory.getLogger(getClass());

    AbstractLayout pathLayout;

    final ProjectSelectionScreen selectionScreen;

    /**
     * The services are fetched before initialize because the build methods read messages and
     * workspace.
     */
    public SampleProjectWindow(App app, ProjectSelectionScreen selectionScreen, List<RepositoryInfo> samples) {
        this.app = app;
        this.metadataReader = app.getBean(ProjectMetadataReader.class);
        this.selectionScreen = selectionScreen;
        messages = app.getBean(Messages.class);
        projectGenerator = app.getBean(ProjectComponentService.class);
        sampleLoader = app.getBean(GithubSampleLoader.class);
        workspace = app.getBean(Config.class);
        this.samples = samples;

        setSizeFull();
        setSpacing(true);
        setStyleName("sample-layout");

        initialize();
    }

    private void initialize() {
        buildInfoPanel();

        buildButtonBar();

        // The first sample is selected only after both the table and the button bar exist, so the
        // selection listener finds the path field, the path row and the Open button already built.
        // An empty list leaves nothing selected and Open disabled.
        if (!samples.isEmpty()) {
            if (sampleTable.getValue() == null) {
                sampleTable.setValue(samples.get(0));
                sampleTable.focus();
            }
        }
    }

    private void buildInfoPanel() {
        Label welcomeLabel = new Label(messages.getMessage("SampleProjectWindow.infoLabel"));
        welcomeLabel.setContentMode(ContentMode.HTML);
        addComponent(welcomeLabel);

        contentLayout = new HorizontalLayout();
        contentLayout.setStyleName("info-content");
        contentLayout.setSizeFull();

        addComponent(contentLayout);
        setExpandRatio(contentLayout, 1.0f);

        // buildSampleTable assigns the sampleTable field itself, so its return value is not needed
        // here.
        buildSampleTable();
        contentLayout.addComponent(sampleTable);
    }

    private Table buildSampleTable() {
        sampleTable = new Table();
        TestIds.setComponentId(sampleTable, "SAMPLE_PROJECT_WINDOW_SAMPLES_TABLE");
        sampleTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        sampleTable.setWidth(tableWidth);
        sampleTable.setHeight(100, Unit.PERCENTAGE);
        sampleTable.setStyleName("project-table");
        sampleTable.addStyleName("sample-project-table");
        sampleTable.setSortEnabled(false);
        sampleTable.setSelectable(true);
        sampleTable.setMultiSelect(false);
        sampleTable.setImmediate(true);
        // Because null selection is not allowed, clicking the selected row again keeps it selected
        // instead of clearing it.
        sampleTable.setNullSelectionAllowed(false);

        // The container uses each RepositoryInfo bean as its item id, which is why the listeners
        // treat the table value as a sample and look items up by it.
        sampleContainer = new BeanItemContainer<>(RepositoryInfo.class, samples);
        sampleTable.setContainerDataSource(sampleContainer);

        // Only the name column is shown, and its cell is replaced by the generated
        // name-and-description label. Any earlier generator for that id is removed first because
        // Table refuses to register two under one id.
        sampleTable.setVisibleColumns("name");
        sampleTable.removeGeneratedColumn("name");
        sampleTable.addGeneratedColumn("name", new SampleColumnGenerator(this));

        sampleTable.addValueChangeListener(new SampleSelectionListener(this));

        return sampleTable;
    }

    private AbstractLayout buildPathPanel() {
        Label pathLabel = new Label(messages.getMessage("SampleProjectWindow.path"));
        pathLabel.setSizeUndefined();

        pathField = new TextField();
        TestIds.setComponentId(pathField, "SAMPLE_PROJECT_WINDOW_PATH_FIELD");
        pathField.setWidth(100, Unit.PERCENTAGE);
        // The field starts at the workspace's default project folder; choosing a sample or a
        // folder later overwrites it.
        pathField.setValue(workspace.getDefaultProjectDir().toString());
        pathField.setImmediate(true);

        Button browsePathButton = new StudioButton(FontAwesome.ELLIPSIS_H);
        browsePathButton.addClickListener(new BrowsePathClickListener(this));

        HorizontalLayout pathLayout = new HorizontalLayout();
        pathLayout.setSpacing(true);
        pathLayout.setWidth(tableWidth);
        // The path row stays hidden until a sample is selected.
        pathLayout.setVisible(false);
        pathLayout.addComponent(pathLabel);
        pathLayout.setComponentAlignment(pathLabel, Alignment.MIDDLE_LEFT);
        pathLayout.addComponent(pathField);
        pathLayout.setExpandRatio(pathField, 1.0f);
        pathLayout.addComponent(browsePathButton);
        pathLayout.setComponentAlignment(browsePathButton, Alignment.MIDDLE_LEFT);
        return pathLayout;
    }

    public String getPath() {
        // String.valueOf yields "null" if the field holds no value.
        return String.valueOf(pathField.getValue());
    }

    final VerticalLayout buildSampleInfo(RepositoryInfo sample) {
        VerticalLayout sampleInfoLayout = new VerticalLayout();
        sampleInfoLayout.setSpacing(true);
        sampleInfoLayout.setSizeFull();

        String headerMessage = "";

        // An invalid sample gets a formatted warning with its platform version, placed in front of
        // the README HTML.
        if (!sample.isValid()) {
            headerMessage += messages.format("SampleProjectWindow.wrongVersionLabel", sample.getPlatformVersion(), "https://www.framework.example/download");
        }

        Label descriptionLabel = new Label();
        descriptionLabel.setContentMode(ContentMode.HTML);
        descriptionLabel.setValue(headerMessage + sanitizeReadme(sample));

        StudioPanel infoPanel = new StudioPanel();
        infoPanel.setStyleName("additional-info");
        infoPanel.setSizeFull();
        VerticalLayout panelContent = (VerticalLayout) infoPanel.getComponentContainer();
        // The panel content gets margins only on its left and right.
        panelContent.setMargin(new MarginInfo(false, true, false, true));

        infoPanel.addComponent(descriptionLabel);

        sampleInfoLayout.addComponent(infoPanel);
        sampleInfoLayout.setExpandRatio(infoPanel, 1.0f);
        return sampleInfoLayout;
    }

    private String sanitizeReadme(RepositoryInfo sample) {
        String readme = sample.getReadmeContent();
        // A sample whose README was never loaded shows no description.
        if (readme == null) {
            return "";
        }
        // The relaxed whitelist is extended with the link target attribute, so the heading link
        // can open a new tab, and with class on every element, so styling classes in the README
        // survive.
        Whitelist whitelist = Whitelist.relaxed()
                .addAttributes("a", "target")
                .addAttributes(":all", "class");
        // Relative links are resolved against the sample's page URL. With an empty base they
        // cannot be made absolute and are removed.
        String baseUri = sample.getHtmlUrl() != null ? sample.getHtmlUrl() : "";
        return Jsoup.clean(readme, baseUri, whitelist);
    }

    private void buildButtonBar() {
        final HorizontalLayout buttons = new HorizontalLayout();
        buttons.setMargin(true);
        buttons.setStyleName("bottom-layout");
        buttons.setWidth("100%");
        buttons.setHeight(50, Unit.PIXELS);
        buttons.setSpacing(true);

        pathLayout = buildPathPanel();
        pathLayout.setWidth(400, Unit.PIXELS);
        buttons.addComponent(pathLayout);
        buttons.setComponentAlignment(pathLayout, Alignment.MIDDLE_LEFT);

        openButton = new StudioButton("Open");
        TestIds.setComponentId(openButton, "SAMPLE_PROJECT_WINDOW_OK_BTN");
        // The button stays disabled until a valid sample is selected.
        openButton.setEnabled(false);
        openButton.addClickListener(new OpenSampleClickListener(this));

        buttons.addComponent(openButton);
        buttons.setComponentAlignment(openButton, Alignment.MIDDLE_RIGHT);

        addComponent(buttons);
    }

    /**
     * Reached from the download thread or from the editor's close listener. Access and load
     * failures become a notification posted on the UI thread, and no project is opened.
     */
    void registerSample(Path projectPath, File projectPathFile, String namespace) {
        try {
            Collection<Repository> projectEntries = metadataReader.readProjectEntries(projectPathFile, true);
            openProject(projectPath, namespace, projectEntries);
        } catch (ProjectAccessException | ProjectLoadException e) {
            app.accessSynchronously(() -> app.showNotification(e.getMessage()));
        }
    }

    private void openProject(Path projectPath, String namespace, Collection<Repository> unknownEntries) {
        // The project is built on the calling thread, and only the open step is posted to the UI
        // thread.
        Project project = projectGenerator.createProject(projectPath.toFile(), namespace, unknownEntries);
        app.accessSynchronously(() -> selectionScreen.tryOpenProject(project));
    }
}
