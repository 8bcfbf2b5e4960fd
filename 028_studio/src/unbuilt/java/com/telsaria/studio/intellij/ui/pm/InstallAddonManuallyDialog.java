/*
 * Dialog that lets the user type add-on coordinates as group:name:version and accepts them only if
 * some repository actually holds that version. The dialog wrapper builds the panel during init(),
 * runs doValidate as a format and duplicate check, and then runs doOKAction, which asks each
 * project repository (plus the local Maven repository, when requested) for the artifact's
 * versions. On success it copies the parts into a BaseProject that callers read through
 * getBaseProject. On failure it remembers the rejected text, shows an error label and keeps
 * Install disabled until the field's text differs from that remembered value.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.maven.RemoteMavenRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallAddonManuallyDialog extends CubaDialogWrapper {
    private static final String DOCUMENTATION_LINK_TEMPLATE = "https://doc.cuba-platform.com/manual-%S/access_to_repo.html#custom_repositories";
    private static final String VERSION_LINK_TEMPLATE = "%d.%d";

    /**
     * Assigned before init() because createCenterPanel, which init() triggers, reads the platform
     * version from it to build the documentation link.
     */
    private StudioProject studioProject;
    private RemoteMavenRepository remoteMavenRepository;

    JTextField coordinatesField;
    /**
     * Groups already in use by the other add-ons; doValidate rejects coordinates whose group is in
     * this set.
     */
    private Set<String> existingArtifactGroups;
    private BaseProject baseProject;
    /**
     * When true, findArtifact also searches the user's local Maven repository, and searches it
     * first.
     */
    private boolean mavenLocal;
    private JComponent errorMessage;
    /**
     * Trimmed coordinates from the last failed lookup; stays null until the first failure, so the
     * text listener leaves the Install button alone before then.
     */
    @Nullable
    String lastErrorCoordinates;

    public InstallAddonManuallyDialog(Project project,
                                      Collection<BaseProject> baseProjects,
                                      boolean mavenLocal) {
        // Used when adding a new add-on, so no entry is excluded from the duplicate-group set.
        this(project, baseProjects, null, mavenLocal);
    }

    public InstallAddonManuallyDialog(Project project,
                                      Collection<BaseProject> baseProjects,
                                      @Nullable BaseProject editedProject,
                                      boolean mavenLocal) {
        super(project);

        setTitle(PmResourceBundle.message("OtherComponentsLayout.gavDialog.title"));
        myOKAction.putValue(Action.NAME, "Install");

        this.studioProject = StudioProject.getInstance(project);
        // init() builds the center panel and creates coordinatesField, so the field can only be
        // filled after this call.
        init();
        this.remoteMavenRepository = RemoteMavenRepository.getInstance();
        // The edited add-on's own group is left out so that saving it unchanged does not fail the
        // duplicate-group check.
        this.existingArtifactGroups = baseProjects.stream()
                .map(BaseProject::getArtifactGroup)
                .filter(s -> editedProject == null || !s.equals(editedProject.getArtifactGroup()))
                .collect(Collectors.toSet());
        this.baseProject = new BaseProject(project);
        this.mavenLocal = mavenLocal;
        if (editedProject != null) {
            this.coordinatesField.setText(editedProject.getPresentationGav());
        }
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JBPanel(new MigLayout());
        JBLabel formatDescr = new JBLabel(PmResourceBundle.message("DownloadDescriptorDialog.gavDescr"));
        formatDescr.setCopyable(true);
        panel.add(formatDescr, "span, growx");

        coordinatesField = new JBTextField();
        panel.add(coordinatesField, "span, width 100%");

        coordinatesField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // Only after a failed lookup: Install turns back on as soon as the text differs
                // from the rejected coordinates, and turns off again if the user types that exact
                // text back.
                if (lastErrorCoordinates != null) {
                    if (!lastErrorCoordinates.equals(coordinatesField.getText())) {
                        myOKAction.setEnabled(true);
                    } else {
                        myOKAction.setEnabled(false);
                    }
                }
            }
        });

        // A null link, when the platform version gives no documentation version, falls back to a
        // plain label with the same message and no hyperlink.
        String repoDocumentationLink = createRepoDocumentationLink();
        if (repoDocumentationLink != null) {
            errorMessage = createHyperlinkLabel(
                    "Unknown add-on coordinates. Probably ",
                    "Maven repository",
                    " setup is required",
                    repoDocumentationLink);
        } else {
            errorMessage = new JBLabel("Unknown add-on coordinates. Probably Maven repository setup is required.");
        }

        errorMessage.setForeground(DialogWrapper.ERROR_FOREGROUND_COLOR);
        errorMessage.setOpaque(false);

        // Hidden until a lookup fails; with hidemode 3 the hidden label takes up no space in the
        // layout.
        panel.add(errorMessage, "span, growx, growy, hidemode 3");
        errorMessage.setVisible(false);

        return panel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String coordinates = StringUtils.trim(coordinatesField.getText());
        if (Strings.isNullOrEmpty(coordinates)) {
            return new ValidationInfo(PmResourceBundle.message("DownloadDescriptorDialog.gavIsRequired"), coordinatesField);
        }

        // The text must split into exactly three non-empty parts: "a:b" gives two parts and "a::1"
        // has an empty one, so both are rejected.
        List<String> splitGav = Splitter.on(':').splitToList(coordinates);
        if (splitGav.size() != 3 || splitGav.stream().anyMatch(StringUtils::isEmpty)) {
            return new ValidationInfo(PmResourceBundle.message("DownloadDescriptorDialog.incorrectGavValue"), coordinatesField);
        }

        String artifactGroup = splitGav.get(0);
        // Groups of the platform's own base projects cannot be added as add-ons.
        if (CubaConstants.CUBA_BASE_PROJECT_ARTIFACTS.contains(artifactGroup)) {
            return new ValidationInfo(PmResourceBundle.message("ComponentBaseProjectsLayout.usedCubaDepends"), coordinatesField);
        }
        if (existingArtifactGroups.contains(artifactGroup)) {
            return new ValidationInfo(PmResourceBundle.message("ComponentBaseProjectsLayout.artifactGroupAlreadyAdded", artifactGroup),
                    coordinatesField);
        }
        return null;
    }

    private boolean findArtifact(String artifactGroup, String artifactName, String version) {
        // The list is copied so that inserting the local repository does not change the project's
        // own repository list.
        List<Repository> repositories = new ArrayList<>(studioProject.getRepositories());

        if (mavenLocal) {
            Path mavenLocalRepository = Paths.get(System.getProperty("user.home"), ".m2", "repository");
            String repositoryUrl = "file:///" + StudioFiles.toUnix(mavenLocalRepository);
            // Inserted at index 0 so the local repository is queried before every configured
            // remote one.
            repositories.add(0, new Repository(repositoryUrl, "", ""));
        }

        for (Repository repository : repositories) {
            try {
                // Returns true at the first repository whose version list contains the exact
                // version string; later repositories are not queried.
                if (remoteMavenRepository.getArtifactVersions(repository, artifactGroup, artifactName, false).contains(version)) {
                    return true;
                }
            } catch (IOException e) {
                // repository not reachable, try the next one
            }
        }

        return false;
    }

    @Override
    protected void doOKAction() {
        // Clears any earlier error so it shows again only if this lookup also fails.
        errorMessage.setVisible(false);
        String coordinates = coordinatesField.getText().trim();

        // Relies on doValidate having already passed, so the split has three non-empty parts and
        // the indexes below are in range.
        List<String> splitGav = Splitter.on(':').splitToList(coordinates);
        String artifactGroup = splitGav.get(0);
        String artifactName = splitGav.get(1);
        // The short name is the last dot-separated segment of the group, so "org.demo.reports"
        // gives "reports"; a group with no dot gives lastIndexOf -1, so the whole group is kept.
        String name = artifactGroup.substring(artifactGroup.lastIndexOf('.') + 1);
        String version = splitGav.get(2);

        if (findArtifact(artifactGroup, artifactName, version)) {
            setBaseProjectValues(artifactGroup, name, version, coordinates);
            super.doOKAction();
        } else {
            // The error state stays until the text changes, when the document listener turns
            // Install back on.
            lastErrorCoordinates = coordinates;
            errorMessage.setVisible(true);
            myOKAction.setEnabled(false);
        }
    }

    @NotNull
    private static HyperlinkLabel createHyperlinkLabel(@NotNull String beforeLinkText,
                                                       @NotNull String linkText,
                                                       @NotNull String afterLinkText,
                                                       @NotNull String target) {
        HyperlinkLabel label = new HyperlinkLabel();
        label.setHyperlinkText(beforeLinkText, linkText, afterLinkText);
        label.setHyperlinkTarget(target);
        return label;
    }

    @Nullable
    private String createRepoDocumentationLink() {
        return createRepoDocumentationLink(new PlatformVersion(studioProject.getPlatformVersion()));
    }

    @Nullable
    private static String createRepoDocumentationLink(PlatformVersion platformVersion) {
        // Only the first two dot-separated numbers are used: "6.4" gives major 6, minor 4, and
        // Math.max lifts the minor to 6, giving "6.6"; "7.2" gives "7.2". Any other major, or a
        // version with a single part such as "7", gives null.
        String version = platformVersion.getCleanVersion();
        String[] split = version.split("\\.");
        if (split.length > 1) {
            String major = split[0];
            String minor = split[1];

            try {
                int majorN = Integer.parseInt(major);
                int minorN = Integer.parseInt(minor);

                String docsVersion = null;

                if (majorN == 6) {
                    int docsMinorVersion = Math.max(minorN, 6);
                    docsVersion = String.format(VERSION_LINK_TEMPLATE, 6, docsMinorVersion);
                } else if (majorN == 7) {
                    docsVersion = String.format(VERSION_LINK_TEMPLATE, 7, minorN);
                }

                String link = null;
                if (docsVersion != null) {
                    link = String.format(DOCUMENTATION_LINK_TEMPLATE, docsVersion);
                }
                return link;
            } catch (NumberFormatException nfe) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fills the BaseProject created in the constructor; it is called only after a successful
     * lookup, just before the dialog closes with OK.
     */
    private void setBaseProjectValues(String artifactGroup, String name, String version, String coordinates) {
        baseProject.setName(name);
        baseProject.setArtifactGroup(artifactGroup);
        baseProject.setVersion(version);
        baseProject.setPresentationGav(coordinates);
    }

    /**
     * Holds the entered coordinates only after the dialog closed through a successful Install;
     * otherwise it is the BaseProject built in the constructor, which this dialog never filled in.
     */
    public BaseProject getBaseProject() {
        return baseProject;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return coordinatesField;
    }
}
