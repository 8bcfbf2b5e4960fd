/*
 * Shows a dialog where the user types a group:artifact:version coordinate for an extra application
 * component, checks it, and on OK fills a BaseProject with it. Validation runs from cheap text
 * checks to a repository lookup. The lookup walks the project's repositories, with the local Maven
 * repository put first when requested, and remembers coordinates that are known to be absent.
 * Callers read the result through getCustomAppComponent after the dialog closes with OK.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.maven.RemoteMavenRepository;
import com.telsaria.studio.backend.pm.BaseProjectsRepoImpl;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.StudioFiles;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nullable;

public class CustomAppComponentEditor extends DialogWrapper {

    private StudioProject studioProject;
    private RemoteMavenRepository remoteMavenRepository;

    private JTextField gavField;

    /**
     * Artifact groups already used by other components; doValidate rejects a coordinate whose
     * group is in this set.
     */
    private Set<String> existingArtifactGroups;

    private BaseProject customAppComponent;

    /**
     * When true, findArtifact also searches the user's local Maven repository, and searches it
     * before the project repositories.
     */
    private boolean mavenLocal;

    /**
     * Full coordinate strings that no repository listed during a complete lookup with no errors;
     * they fail at once without another network round.
     */
    private Set<String> missingArtifacts = new HashSet<>();

    public CustomAppComponentEditor(Project project, Collection<BaseProject> existingComponents,
                                    boolean mavenLocal) {
        this(project, existingComponents, null, mavenLocal);
    }

    /**
     * otherComponent, when given, is the component being edited: its coordinate prefills the field
     * and its group is left out of the duplicate check.
     */
    public CustomAppComponentEditor(Project project, Collection<BaseProject> existingComponents,
                                    @Nullable BaseProject otherComponent, boolean mavenLocal) {
        super(project);

        setTitle(PmResourceBundle.message("OtherComponentsLayout.gavDialog.title"));
        // init() builds the center panel, which creates gavField, so the field can be touched only
        // after this call; the setText below depends on it.
        init();

        this.studioProject = StudioProject.getInstance(project);
        // The web studio's remote reader (the plug-in has no repository service), offline under Gradle's offline work.
        this.remoteMavenRepository = new RemoteMavenRepository(null, BaseProjectsRepoImpl.gradleOfflineConfig());

        // Example: existing groups {a.b, c.d} while editing the c.d component leave {a.b}, so
        // saving c.d again under a new version is not reported as a duplicate.
        this.existingArtifactGroups = existingComponents.stream()
                .map(BaseProject::getArtifactGroup)
                .filter((ag) -> otherComponent == null || !ag.equals(otherComponent.getArtifactGroup()))
                .collect(Collectors.toSet());

        // Blank component that doOKAction fills in place; callers get this same instance.
        this.customAppComponent = new BaseProject(project);

        this.mavenLocal = mavenLocal;

        if (otherComponent != null) {
            gavField.setText(otherComponent.getPresentationGav());
        }
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JBPanel(new MigLayout("wrap 1"));

        JBLabel label = new JBLabel(PmResourceBundle.message("DownloadDescriptorDialog.gavDescr"));
        label.setCopyable(true);

        panel.add(label);

        gavField = new JTextField();
        gavField.setPreferredSize(new Dimension(400, -1));

        panel.add(gavField);

        return panel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        String gav = gavField.getText();

        if (Strings.isNullOrEmpty(gav)) {
            return new ValidationInfo(PmResourceBundle.message("DownloadDescriptorDialog.gavIsRequired"), gavField);
        }

        // Splitter keeps empty parts, so 'a.b:app:1.0' gives three items and passes, 'a.b:app'
        // gives two and fails, and 'a::1' still gives three with an empty artifact.
        List<String> gavList = Splitter.on(':').splitToList(gav);
        if (gavList.size() != 3) {
            return new ValidationInfo(PmResourceBundle.message("DownloadDescriptorDialog.incorrectGavValue"), gavField);
        }

        String artifactGroup = gavList.get(0);

        String artifact = gavList.get(1);
        String version = gavList.get(2);
        // Groups reserved for the platform's own base projects cannot be added as custom
        // components.
        if (CubaConstants.CUBA_BASE_PROJECT_ARTIFACTS.contains(artifactGroup)) {
            return new ValidationInfo(PmResourceBundle.message("ComponentBaseProjectsLayout.usedCubaDepends"), gavField);
        }

        if (existingArtifactGroups.contains(artifactGroup)) {
            return new ValidationInfo(PmResourceBundle.message("ComponentBaseProjectsLayout.artifactGroupAlreadyAdded",
                    artifactGroup), gavField);
        }

        // The repository lookup runs last because it is the only check that reads remote data.
        boolean artifactExists = findArtifact(gav, artifactGroup, artifact, version);
        if (!artifactExists) {
            return new ValidationInfo(PmResourceBundle.message("ComponentBaseProjectsLayout.artifactNotFound", gav), gavField);
        }

        return null;
    }

    /**
     * Returns true as soon as one repository lists the exact version string; repositories are
     * asked in list order.
     */
    private boolean findArtifact(String gav, String artifactGroup, String artifact, String version) {
        if (missingArtifacts.contains(gav)) {
            return false;
        }

        List<Repository> repositories = new ArrayList<>(studioProject.getRepositories());
        if (mavenLocal) {
            Path m2RepositoryPath = Paths.get(System.getProperty("user.home"), ".m2", "repository");

            String localRepoUrl = "file:///" + StudioFiles.toUnix(m2RepositoryPath);
            // Inserted at index 0 so the local copy is searched before any remote repository.
            repositories.add(0, new Repository(localRepoUrl, "", ""));
        }
        boolean lookupFailed = false;
        for (Repository repository : repositories) {
            try {
                // The web studio's reader takes its own Repository; milestones and snapshots are kept,
                // as the unfiltered lookup kept every version.
                Set<String> versions = remoteMavenRepository.getArtifactVersions(new com.telsaria.studio.common.model.Repository(
                        repository.getUrl(), repository.getUser(), repository.getPassword()), artifactGroup, artifact, true, true);
                if (versions.contains(version)) {
                    return true;
                }
            } catch (IOException e) {
                // the lookup is retried on the next validation
                lookupFailed = true;
            }
        }

        // Only a miss across all repositories, with no failed lookup, is cached. Hits are not cached.
        if (!lookupFailed) {
            missingArtifacts.add(gav);
        }

        return false;
    }

    @Override
    protected void doOKAction() {
        // The text is trimmed here; doValidate has already checked that it has three
        // colon-separated parts, so indexes 0 and 2 exist.
        String gav = gavField.getText().trim();
        List<String> gavList = Splitter.on(':').splitToList(gav);

        String artifactGroup = gavList.get(0);
        // The display name is the last dot-separated segment of the group: 'com.example.sales'
        // gives 'sales'. For a group with no dot, lastIndexOf returns -1, so substring(0) keeps
        // the whole group.
        String presentationName = artifactGroup.substring(artifactGroup.lastIndexOf('.') + 1);
        String version = gavList.get(2);

        customAppComponent.setName(presentationName);
        customAppComponent.setArtifactGroup(artifactGroup);
        customAppComponent.setVersion(version);
        // The artifact name is not stored separately; it remains only inside the presentation
        // coordinate.
        customAppComponent.setPresentationGav(gav);

        super.doOKAction();
    }

    /**
     * Holds the entered data only after OK; otherwise it is still the blank component from the
     * constructor.
     */
    public BaseProject getCustomAppComponent() {
        return customAppComponent;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // Focus starts in the coordinate field, so typing can begin at once.
        return gavField;
    }
}
