/*
 * Dialog that asks for an add-on's Maven coordinates as group:artifact:version, checks them and,
 * on success, fills a BaseProject that callers read through getBaseProject. The text field starts
 * with the coordinates of the add-on being edited, or else with clipboard text that looks like
 * coordinates. doValidate rejects malformed input, platform base artifacts and groups already
 * added. doOKAction then asks each project repository for the exact version, trying the local
 * Maven repository first when requested. If no repository lists that version, an error label
 * appears and Install stays disabled until the text is edited again.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.maven.RemoteMavenRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.pm.BaseProjectsRepoImpl;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.application.ex.ClipboardUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallAddonManuallyDialog extends CubaDialogWrapper {

    /**
     * %S formats its argument in upper case; the versions built below contain only digits and a
     * dot, so they pass through unchanged.
     */
    private static final String DOCUMENTATION_LINK_TEMPLATE = "https://doc.cuba-platform.com/manual-%S/access_to_repo.html#custom_repositories";
    /**
     * Produces major.minor; for example, 7 and 2 give "7.2".
     */
    private static final String VERSION_LINK_TEMPLATE = "%d.%d";

    private StudioProject studioProject;
    private RemoteMavenRepository remoteMavenRepository;
    JTextField coordinatesField;
    /**
     * Groups of the add-ons already in the project, minus the one being edited; doValidate rejects
     * any of these as a duplicate.
     */
    private Set<String> existingArtifactGroups;
    /**
     * Created for the project up front, but its name, group, version and presentation GAV are set
     * only by a successful doOKAction.
     */
    private BaseProject baseProject;
    /**
     * When true, findArtifact also searches the user's local Maven repository, ahead of the
     * project repositories.
     */
    private boolean mavenLocal;
    /**
     * Warning label shown after a failed lookup; any edit of the field hides it again.
     */
    private JComponent errorMessage;
    /**
     * Set to the trimmed text whose repository lookup last failed.
     */
    @Nullable
    String lastErrorCoordinates;

    public InstallAddonManuallyDialog(Project project,
                                      Collection<BaseProject> existingBaseProjects,
                                      boolean mavenLocal) {
        // Used when adding a new add-on: with no existing add-on given, the field is prefilled
        // from the clipboard instead.
        this(project, existingBaseProjects, null, mavenLocal);
    }

    public InstallAddonManuallyDialog(Project project,
                                      Collection<BaseProject> existingBaseProjects,
                                      @Nullable BaseProject existingBaseProject,
                                      boolean mavenLocal) {
        super(project);
        setTitle(PmResourceBundle.message("OtherComponentsLayout.gavDialog.title"));
        myOKAction.putValue(Action.NAME, "Install");
        studioProject = StudioProject.getInstance(project);
        // init() builds the center panel and so creates coordinatesField, which means the setText
        // calls below must run after it.
        init();
        remoteMavenRepository = new RemoteMavenRepository(null, BaseProjectsRepoImpl.gradleOfflineConfig());
        // Leaving out the edited add-on's own group lets it be saved again, for example with a new
        // version, without failing the duplicate check.
        existingArtifactGroups = existingBaseProjects.stream()
                .map(BaseProject::getArtifactGroup)
                .filter(group -> existingBaseProject == null || !group.equals(existingBaseProject.getArtifactGroup()))
                .collect(Collectors.toSet());
        baseProject = new BaseProject(project);
        this.mavenLocal = mavenLocal;
        if (existingBaseProject != null) {
            coordinatesField.setText(existingBaseProject.getPresentationGav());
        } else {
            setCoordinatesFromClipboard();
        }
    }

    private void setCoordinatesFromClipboard() {
        String textInClipboard = ClipboardUtil.getTextInClipboard();
        // Clipboard text is used only if it splits into exactly three non-blank parts, so ordinary
        // copied text is not put into the field.
        if (textInClipboard != null && isCoordinates(textInClipboard)) {
            coordinatesField.setText(textInClipboard);
        }
    }

    private static boolean isCoordinates(@NotNull String text) {
        // String.split drops trailing empty parts, so "a:b:" yields two parts and is rejected;
        // "a::c" fails the blank check instead.
        String[] parts = text.split(":");
        return parts.length == 3 && Arrays.stream(parts).allMatch(StringUtils::isNotBlank);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel contentPane = new JBPanel(new MigLayout());

        JBLabel gavLabel = new JBLabel(PmResourceBundle.message("DownloadDescriptorDialog.gavDescr"));
        gavLabel.setCopyable(true);

        contentPane.add(gavLabel, "span, growx");
        coordinatesField = new JBTextField();
        contentPane.add(coordinatesField, "span, width 100%");
        coordinatesField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onTextChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onTextChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onTextChanged();
            }

            // Any edit hides the previous lookup error and re-enables Install, which doOKAction
            // disables after a failed lookup.
            private void onTextChanged() {
                errorMessage.setVisible(false);
                myOKAction.setEnabled(true);
            }
        });

        // When the platform version gives no documentation link, a plain label with the same
        // wording is used instead.
        String repoDocLink = createRepoDocumentationLink();
        if (repoDocLink != null) {
            this.errorMessage = createHyperlinkLabel("Unknown add-on coordinates. Probably ",
                    "Maven repository",
                    " setup is required",
                    repoDocLink);
        } else {
            this.errorMessage = new JBLabel("Unknown add-on coordinates. Probably Maven repository setup is required.");
        }
        this.errorMessage.setForeground(DialogWrapper.ERROR_FOREGROUND_COLOR);
        this.errorMessage.setOpaque(false);
        // hidemode 3 keeps the hidden label from taking any space in the layout.
        contentPane.add(errorMessage, "span, growx, growy, hidemode 3");
        errorMessage.setVisible(false);
        return contentPane;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // The checks run in order, and only the first failure is shown next to the field;
        // returning null allows OK.
        String coordinates = StringUtils.trim(coordinatesField.getText());
        if (Strings.isNullOrEmpty(coordinates)) {
            return new ValidationInfo(PmResourceBundle.message("DownloadDescriptorDialog.gavIsRequired"), coordinatesField);
        }
        // Unlike String.split, Splitter keeps empty parts, so "g::1" has three parts and then
        // fails the emptiness check.
        List<String> gavParts = Splitter.on(':').splitToList(coordinates);
        if (gavParts.size() != 3 || gavParts.stream().anyMatch(StringUtils::isEmpty)) {
            return new ValidationInfo(PmResourceBundle.message("DownloadDescriptorDialog.incorrectGavValue"), coordinatesField);
        }
        String artifactGroup = gavParts.get(0);
        // Any group listed in CUBA_BASE_PROJECT_ARTIFACTS is refused outright, before the
        // duplicate check.
        if (CubaConstants.CUBA_BASE_PROJECT_ARTIFACTS.contains(artifactGroup)) {
            return new ValidationInfo(PmResourceBundle.message("ComponentBaseProjectsLayout.usedCubaDepends"), coordinatesField);
        }
        if (existingArtifactGroups.contains(artifactGroup)) {
            return new ValidationInfo(PmResourceBundle.message("ComponentBaseProjectsLayout.artifactGroupAlreadyAdded",
                    artifactGroup),
                    coordinatesField);
        }

        return null;
    }

    /**
     * Tries the repositories in list order and returns true as soon as one of them lists the exact
     * version.
     */
    private boolean findArtifact(String artifactGroup, String artifactName, String artifactVersion) {
        // Copied so that inserting the local repository changes only this list, not the project's
        // own.
        List<Repository> repositories = new ArrayList<>(studioProject.getRepositories());
        if (mavenLocal) {
            Path mavenLocalPath = Paths.get(System.getProperty("user.home"), ".m2", "repository");
            String localRepoUrl = "file:///" + StudioFiles.toUnix(mavenLocalPath);
            // Index 0 puts the local repository ahead of the remote ones; it gets an empty user
            // and password.
            repositories.add(0, new Repository(localRepoUrl, "", ""));
        }
        for (Repository repository : repositories) {
            try {
                Set<String> availableVersions = remoteMavenRepository.getArtifactVersions(new com.telsaria.studio.common.model.Repository(
                        repository.getUrl(), repository.getUser(), repository.getPassword()), artifactGroup, artifactName, true, true);
                if (availableVersions.contains(artifactVersion)) {
                    return true;
                }
            } catch (IOException ignored) {
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    @Override
    protected void doOKAction() {
        errorMessage.setVisible(false);
        // Assumes doValidate has already accepted the text, so it splits into exactly three
        // non-empty parts.
        String coordinates = coordinatesField.getText().trim();

        List<String> gavParts = Splitter.on(':').splitToList(coordinates);
        String artifactGroup = gavParts.get(0);
        String artifactId = gavParts.get(1);
        // The add-on name is taken from the last dot segment of the group, not from the artifact
        // id. For example, "org.demo.reports:reports-global:1.2" gives the name "reports", while
        // "reports-global" is used only for the lookup.
        String artifactName = artifactGroup.substring(artifactGroup.lastIndexOf('.') + 1);
        String artifactVersion = gavParts.get(2);

        if (findArtifact(artifactGroup, artifactId, artifactVersion)) {
            setBaseProjectValues(artifactGroup, artifactName, artifactVersion, coordinates);
            super.doOKAction();
        } else {
            // The dialog stays open, and Install stays disabled until the document listener sees
            // an edit.
            lastErrorCoordinates = coordinates;
            errorMessage.setVisible(true);
            myOKAction.setEnabled(false);
        }
    }

    /**
     * @param beforeLinkText text before link
     * @param linkText       link content text
     * @param afterLinkText  text after link
     * @param target         link
     * @return {@link HyperlinkLabel}
     */
    @NotNull
    private static HyperlinkLabel createHyperlinkLabel(@NotNull String beforeLinkText,
                                                       @NotNull String linkText,
                                                       @NotNull String afterLinkText,
                                                       @NotNull String target) {
        HyperlinkLabel hyperlinkLabel = new HyperlinkLabel();
        hyperlinkLabel.setHyperlinkText(beforeLinkText, linkText, afterLinkText);
        hyperlinkLabel.setHyperlinkTarget(target);
        return hyperlinkLabel;
    }

    @Nullable
    private String createRepoDocumentationLink() {
        PlatformVersion version = new PlatformVersion(studioProject.getPlatformVersion());
        return createRepoDocumentationLink(version);
    }

    @Nullable
    private static String createRepoDocumentationLink(PlatformVersion version) {
        // Only the first two dot-separated parts of the clean version are used; a single part
        // gives null.
        String[] parts = version.getCleanVersion().split("\\.");
        if (parts.length > 1) {
            String majorVersion = parts[0];
            String minorVersion = parts[1];
            try {
                int major = Integer.parseInt(majorVersion);
                int minor = Integer.parseInt(minorVersion);
                String resultVersion = null;
                if (major == 6) {
                    // Minor versions below 6 are raised to 6: 6.4 gives "6.6", while 6.9 stays
                    // "6.9".
                    resultVersion = String.format(VERSION_LINK_TEMPLATE, 6, Math.max(minor, 6));
                } else if (major == 7) {
                    resultVersion = String.format(VERSION_LINK_TEMPLATE, 7, minor);
                }
                // Any major version other than 6 or 7 leaves resultVersion null, so no link is
                // made.
                return resultVersion != null ? String.format(DOCUMENTATION_LINK_TEMPLATE, resultVersion) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private void setBaseProjectValues(String artifactGroup, String artifactName, String artifactVersion, String presentationGav) {
        // presentationGav keeps the whole trimmed text, which the constructor shows again when
        // this add-on is edited later.
        baseProject.setName(artifactName);
        baseProject.setArtifactGroup(artifactGroup);
        baseProject.setVersion(artifactVersion);
        baseProject.setPresentationGav(presentationGav);
    }

    public BaseProject getBaseProject() {
        return baseProject;
    }

    public boolean isUseMavenLocal() {
        return mavenLocal;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return coordinatesField;
    }
}
