/*
 * Builds the sample picker: a sample list, an info panel for the selected sample, and a bottom bar
 * with a target path row and an open button. Listeners in the same package read and write this
 * layout's package-visible fields. downloadSample unpacks a sample archive into the chosen folder,
 * and openWithNamespace checks its repository. openWithRepository then imports the project and
 * opens it through the project selection screen.
 */
package com.telsaria.studio.ui.sample;

import com.telsaria.studio.backend.project.ProjectImporter;
import com.telsaria.studio.backend.project.ProjectRepository;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.SampleProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleProjectLayout extends VerticalLayout {
  /**
   * Width shared by the sample list and the path row.
   */
  private static final String LIST_WIDTH = "300px";

  private ProjectImporter projectService;
  Messages messages;

  final App app;

  Table sampleTable;

  HorizontalLayout infoContent;

  BeanItemContainer<SampleProject> sampleContainer;

  private final GithubSampleLoader loader;
  Button okButton;
  TextField pathField;
  final ProjectRepository repositoryService;
  final AppSettings workspaceLocator;
  private List<SampleProject> samples = new ArrayList<>();
  private Logger log = LoggerFactory.getLogger(getClass());
  AbstractLayout pathLayout;
  final ProjectSelectionScreen parentWindow;

  public SampleProjectLayout(App app, ProjectSelectionScreen parentWindow, List<SampleProject> samples) {
    this.app = app;
    repositoryService = app.getBean(ProjectRepository.class);
    this.parentWindow = parentWindow;
    messages = app.getBean(Messages.class);
    projectService = app.getBean(ProjectImporter.class);
    loader = app.getBean(GithubSampleLoader.class);
    workspaceLocator = app.getBean(AppSettings.class);
    this.samples = samples;

    setSizeFull();
    setSpacing(true);
    setStyleName("sample-layout");
    initLayout();
  }

  private void initLayout() {
    buildInfoPanel();
    buildBottomBar();

    // The first sample is preselected so the info panel and path row appear without a click; an
    // empty list skips this.
    if (!samples.isEmpty() && sampleTable.getValue() == null) {
      sampleTable.setValue(samples.get(0));
      sampleTable.focus();
    }
  }

  private void buildInfoPanel() {
    Label infoLabel = new Label(messages.getMessage("SampleProjectWindow.infoLabel"));
    infoLabel.setContentMode(ContentMode.HTML);
    addComponent(infoLabel);

    infoContent = new HorizontalLayout();
    infoContent.setStyleName("info-content");
    infoContent.setSizeFull();
    addComponent(infoContent);
    setExpandRatio(infoContent, 1);

    // buildSampleTable sets the sampleTable field as a side effect, and the next line relies on
    // that.
    buildSampleTable();
    infoContent.addComponent(sampleTable);
  }

  private Table buildSampleTable() {
    sampleTable = new Table();
    DebugIdHelper.setDebugId(sampleTable, "SAMPLE_PROJECT_WINDOW_SAMPLES_TABLE");
    sampleTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
    sampleTable.setWidth(LIST_WIDTH);
    sampleTable.setHeight(100, Unit.PERCENTAGE);
    sampleTable.setStyleName("project-table");
    sampleTable.addStyleName("sample-project-table");
    sampleTable.setSortEnabled(false);
    sampleTable.setSelectable(true);
    sampleTable.setMultiSelect(false);
    sampleTable.setImmediate(true);
    // Null selection is disallowed, so once a row is chosen the user cannot clear the selection by
    // clicking it again.
    sampleTable.setNullSelectionAllowed(false);

    // In a BeanItemContainer each SampleProject bean is its own item id, which lets the column
    // generator cast the id directly.
    sampleContainer = new BeanItemContainer<>(SampleProject.class, samples);
    sampleTable.setContainerDataSource(sampleContainer);
    sampleTable.setVisibleColumns("name");

    // The bean property column named name is replaced by a generated column with the same id, so
    // the visible column shows the rendered label instead of the raw property.
    sampleTable.removeGeneratedColumn("name");
    sampleTable.addGeneratedColumn("name", new SampleNameColumnGenerator(this));
    sampleTable.addValueChangeListener(new SampleSelectionListener(this));
    return sampleTable;
  }

  private AbstractLayout buildPathRow() {
    Label pathLabel = new Label(messages.getMessage("SampleProjectWindow.path"));
    pathLabel.setSizeUndefined();

    pathField = new TextField();
    DebugIdHelper.setDebugId(pathField, "SAMPLE_PROJECT_WINDOW_PATH_FIELD");
    pathField.setWidth(100, Unit.PERCENTAGE);
    // The field starts at the workspace root and is replaced by a per-sample path once a row is
    // selected.
    pathField.setValue(workspaceLocator.getWorkspace().toString());
    pathField.setImmediate(true);

    Button selectDirButton = new StudioButton(FontAwesome.ELLIPSIS_H);

    selectDirButton.addClickListener(new SelectDirectoryClickListener(this));

    HorizontalLayout layout = new HorizontalLayout();
    layout.setSpacing(true);
    layout.setWidth(LIST_WIDTH);
    // The row stays hidden until the selection listener shows it for a selected sample.
    layout.setVisible(false);

    layout.addComponent(pathLabel);
    layout.setComponentAlignment(pathLabel, Alignment.MIDDLE_LEFT);
    layout.addComponent(pathField);
    layout.setExpandRatio(pathField, 1);
    layout.addComponent(selectDirButton);
    layout.setComponentAlignment(selectDirButton, Alignment.MIDDLE_LEFT);


    return layout;
  }

  public String getSelectedPath() {
    // String.valueOf returns the text null if the field value is null.
    return String.valueOf(pathField.getValue());
  }

  final VerticalLayout buildSampleInfo(SampleProject sampleProject) {
    VerticalLayout infoLayout = new VerticalLayout();
    infoLayout.setSpacing(true);
    infoLayout.setSizeFull();

    String text = "";
    // For a sample that fails its validity check, a warning with its platform version and a
    // download link is placed before the README.
    if (!sampleProject.isValid()) {
      text += messages.getMessage("SampleProjectWindow.wrongVersionLabel",
          new Object[] {sampleProject.getPlatformVersion(), "https://www.studio-vendor.example/download"});
    }

    Label htmlLabel = new Label();
    htmlLabel.setContentMode(ContentMode.HTML);
    htmlLabel.setValue(text + sampleProject.getReadmeContent());

    StudioPanel infoPanel = new StudioPanel();
    infoPanel.setStyleName("additional-info");
    infoPanel.setSizeFull();
    ((VerticalLayout) infoPanel.getComponentContainer()).setMargin(new MarginInfo(false, true, false, true));
    infoPanel.addComponent(htmlLabel);
    infoLayout.addComponent(infoPanel);
    infoLayout.setExpandRatio(infoPanel, 1);

    return infoLayout;
  }

  private void buildBottomBar() {
    HorizontalLayout bottomLayout = new HorizontalLayout();
    bottomLayout.setMargin(true);
    bottomLayout.setStyleName("bottom-layout");
    bottomLayout.setWidth("100%");
    bottomLayout.setHeight(50, Unit.PIXELS);
    bottomLayout.setSpacing(true);

    pathLayout = buildPathRow();
    pathLayout.setWidth(400, Unit.PIXELS);
    bottomLayout.addComponent(pathLayout);
    bottomLayout.setComponentAlignment(pathLayout, Alignment.MIDDLE_LEFT);

    okButton = new StudioButton("Open");
    DebugIdHelper.setDebugId(okButton, "SAMPLE_PROJECT_WINDOW_OK_BTN");

    // The open button starts disabled and is enabled by the selection listener for a valid sample.
    okButton.setEnabled(false);
    okButton.addClickListener(new OkButtonClickListener(this));
    bottomLayout.addComponent(okButton);
    bottomLayout.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

    addComponent(bottomLayout);
  }

  @SneakyThrows
  final Path downloadSample(SampleProject sampleProject, Path selectedDir) {
    // The archive is written to a fresh temporary directory and unpacked into the chosen folder;
    // the temporary directory is removed even if the download or unzip fails.
    Path tempDirectory = FileUtils2.createTempDirectory();
    try {
      Path masterZipFile = tempDirectory.resolve("master.zip");

      Files.write(masterZipFile, loader.downloadBytes(sampleProject.getMasterZipUrl()));
      FileUtils2.unzip(masterZipFile, selectedDir);
    } finally {
      FileUtils2.deleteQuietly(tempDirectory);
    }
    // the archive holds a single top-level folder; move its contents up into the target
    File file = selectedDir.toFile();
    File[] files = file.listFiles();
    // The target folder must hold exactly one entry after unpacking, or IllegalArgumentException
    // is thrown, so a folder that already held files fails here. For example, unpacking into
    // /work/demo yields /work/demo/demo-master; its contents are copied into /work/demo and that
    // subfolder is then deleted.
    if (files == null || files.length != 1)
      throw new IllegalArgumentException();
    else {
      FileUtils.copyDirectory(files[0], file);
      FileUtils2.deleteDirectory(files[0].toPath());
      return selectedDir;
    }
  }

  void openWithNamespace(Path path, File projectDir, String namespace) {
    // When no repository can be read from the project folder, only a tray notification is shown
    // and nothing is imported.
    Repository repository = repositoryService.readRepository(projectDir);
    if (repository == null) {
      app.accessSynchronously(() -> app.showTrayNotification(messages.getMessage("Repository.cubaRepositoryNotFound")));
    } else {
      openWithRepository(path, namespace, repository);
    }

  }

  private void openWithRepository(Path sampleRoot, String namespace, Repository repository) {
    Project projectDescriptor = projectService.importProject(sampleRoot.toFile(), namespace, repository);

    // Importing happens on the calling thread; only opening the project is handed over through
    // accessSynchronously.
    app.accessSynchronously(new SampleOpenTask(this, projectDescriptor));
  }
}
