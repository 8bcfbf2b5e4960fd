/*
 * A dialog that asks for add-on coordinates in group:artifact:version form, prefilled from an
 * edited project or from clipboard text of that shape. On Install it checks the format and rejects
 * groups already used by other add-ons. It then searches the project repositories, unless Gradle
 * works offline, and optionally the local Maven repository for the version. On success it fills
 * baseProject, which callers read with getBaseProject, together with isUseMavenLocal, after the
 * dialog closes.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.maven.RemoteMavenRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.application.ex.ClipboardUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.panel.ComponentPanelBuilder;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallAddonManuallyDialog extends CubaDialogWrapper {

    private final StudioProject studioProject;

    private final RemoteMavenRepository remoteMavenRepository;

    private JTextField coordinatesField;
    @Nullable
    private JBCheckBox useLocalMavenRepo;

    /**
     * Holds the groups of the other add-ons; the edited project's own group is left out so that
     * project can be saved unchanged.
     */
    private final Set<String> existingArtifactGroups;
    private final BaseProject baseProject;

    /**
     * Controls whether the local Maven repository is searched; the checkbox changes it, and the
     * caller reads it back.
     */
    private boolean mavenLocal;

    public InstallAddonManuallyDialog(Project project,
                                      Collection<BaseProject> baseProjects,
                                      boolean mavenLocal) {
        this(project, baseProjects, null, mavenLocal);
    }

    public InstallAddonManuallyDialog(Project project,
                                      Collection<BaseProject> baseProjects,
                                      @Nullable BaseProject editedProject,
                                      boolean mavenLocal) {
        super(project);
        setTitle(PmResourceBundle.message("OtherComponentsLayout.gavDialog.title"));
        myOKAction.putValue(Action.NAME, "Install");

        studioProject = StudioProject.getInstance(project);
        // Set before init, because createCenterPanel reads it to decide whether to show the
        // checkbox.
        this.mavenLocal = mavenLocal;

        // init builds the center panel, which creates coordinatesField; the text field is used
        // below, so this call must come first.
        init();

        remoteMavenRepository = RemoteMavenRepository.getInstance();

        existingArtifactGroups = baseProjects.stream()
                .map(BaseProject::getArtifactGroup)
                .filter(artifactGroup -> editedProject == null || !artifactGroup.equals(editedProject.getArtifactGroup()))
                .collect(Collectors.toSet());

        // Receives coordinates only through a successful OK.
        baseProject = new BaseProject(project);

        if (editedProject != null) {
            coordinatesField.setText(editedProject.getPresentationGav());
        } else {
            setCoordinatesFromClipboard();
        }
    }

    /**
     * Clipboard text is taken only if it looks like full coordinates, so unrelated text never
     * lands in the field.
     */
    private void setCoordinatesFromClipboard() {
        String clipboardStr = ClipboardUtil.getTextInClipboard();
        if (clipboardStr != null && isCoordinates(clipboardStr)) {
            coordinatesField.setText(clipboardStr);
        }
    }

    /**
     * Example: a:b:1.0 gives three nonblank parts and passes; a: :1.0 fails on the blank part;
     * a:b:c:d gives four parts and fails.
     */
    private static boolean isCoordinates(@NotNull String text) {
        String[] split = text.split(":");
        return split.length == 3
                && Arrays.stream(split).allMatch(StringUtils::isNotBlank);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JBPanel(new MigLayout(new LC().insets("0px")));

        panel.add(new JLabel("Coordinates:"));
        panel.add(coordinatesField = new JBTextField(), new CC().wrap().minWidth("400px").wrap().growX());
        coordinatesField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // Any edit clears the error left by a previous OK attempt.
                setCoordinatesInputError(null);
            }
        });

        JLabel comment = ComponentPanelBuilder.createCommentComponent(
                PmResourceBundle.message("DownloadDescriptorDialog.gavDescr"),
                true);
        panel.add(new JBLabel());
        panel.add(comment, "wrap, growx");

        // When local search is already on, the checkbox is not built and stays null.
        if (!mavenLocal) {
            useLocalMavenRepo = new JBCheckBox("Use local Maven repo");
            useLocalMavenRepo.setSelected(false);
            useLocalMavenRepo.addChangeListener(e -> mavenLocal = useLocalMavenRepo.isSelected());
            panel.add(new JBLabel());
            panel.add(useLocalMavenRepo, "wrap");
        }

        return panel;
    }

    /**
     * Returns true as soon as one repository lists the exact version. The local repository is
     * inserted first so it is tried before the others. In offline mode it is the only one tried,
     * and with neither source the result is false. An IOException moves on to the next repository,
     * while any other checked exception is wrapped in a RuntimeException.
     */
    private boolean findArtifact(String artifactGroup, String artifactId, String version) {
        List<Repository> repositories = new ArrayList<>();
        if (!Studio.isGradleOfflineWork(project)) {
            repositories.addAll(studioProject.getRepositories());
        }
        if (mavenLocal) {
            // Builds a file URL to the .m2/repository folder under the user's home directory.
            String mavenLocalUrl = "file:///" + StudioFiles.toUnix(Paths.get(System.getProperty("user.home"), ".m2", "repository"));
            repositories.add(0, new Repository(mavenLocalUrl, "", ""));
        }
        for (Repository repository : repositories) {
            try {
                List<String> versions = remoteMavenRepository.getArtifactVersions(repository, artifactGroup, artifactId, false);
                if (versions.contains(version)) {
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
        // Clears the last error before each new check.
        setCoordinatesInputError(null);

        String coordinates = coordinatesField.getText().trim();

        // Splitter keeps empty parts, so a::1.0 passes this count and goes on with an empty
        // artifact id.
        List<String> split = Splitter.on(':').splitToList(coordinates);
        if (split.size() != 3) {
            setCoordinatesInputError("Invalid coordinates format");
            return;
        }

        String artifactGroup = split.get(0);
        String artifactId = split.get(1);
        // Takes the last dotted segment of the group: com.example.addon gives addon, and a group
        // without a dot gives the whole group, since lastIndexOf returns -1.
        String name = artifactGroup.substring(artifactGroup.lastIndexOf('.') + 1);
        String version = split.get(2);

        if (existingArtifactGroups.contains(artifactGroup)) {
            setCoordinatesInputError(PmResourceBundle.message("ComponentBaseProjectsLayout.artifactGroupAlreadyAdded"));
            return;
        }

        // The repository lookup runs synchronously within the OK handling.
        if (!findArtifact(artifactGroup, artifactId, version)) {
            setCoordinatesInputError("Unknown add-on coordinates");
            return;
        }

        setBaseProjectValues(artifactGroup, name, version, coordinates);

        // Closes the dialog only after baseProject has been filled.
        super.doOKAction();
    }

    /**
     * Blank input is not flagged here, while any space is reported against the field, including a
     * leading or trailing one that OK would trim.
     */
    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String value = coordinatesField.getText();
        if (StringUtils.isBlank(value)) {
            return null;
        }

        if (value.contains(" ")) {
            return new ValidationInfo("Coordinates should not contain spaces", coordinatesField);
        }

        return null;
    }

    /**
     * Shows the message against the coordinates field; passing null clears it.
     */
    final void setCoordinatesInputError(@Nullable String text) {
        setErrorText(text, coordinatesField);
    }

    private void setBaseProjectValues(String artifactGroup, String name, String version, String gav) {
        baseProject.setName(name);
        baseProject.setArtifactGroup(artifactGroup);
        baseProject.setVersion(version);
        baseProject.setPresentationGav(gav);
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
