/*
 * Opens the JGit repository in a project's .git directory and reports its current branch. The
 * constructor and reloadRepository both run findRepository, which leaves the field null when there
 * is no .git entry or opening fails. getCurrentBranch checks that through isRepositoryAvailable
 * first. Failures go to the event hub as an ErrorEvent followed by a NamedHolder message and are
 * not thrown.
 */
package com.telsaria.studio.backend.git;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.NamedHolder;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitRepository {

    private Project project;
    private EventHub eventBus;
    /**
     * Null whenever no repository could be opened; each reload replaces it.
     */
    private Repository repository;

    public GitRepository(Project project, EventHub eventBus) {
        this.project = project;
        this.eventBus = eventBus;

        reloadRepository();
    }

    public void reloadRepository() {
        repository = findRepository();
    }

    public String getCurrentBranch() {
        String branch = null;
        if (isRepositoryAvailable()) {
            try {
                branch = repository.getBranch();
            } catch (IOException e) {
                eventBus.post(new ErrorEvent(this, e, false, true, false, true));
                eventBus.post(new NamedHolder("Can't get current branch for Git repository: " + repository.getDirectory().toString()));
            }
        }

        // Returns an empty string, never null, both when no repository is open and when reading
        // the branch threw.
        return Strings.nullToEmpty(branch);
    }

    public boolean isRepositoryAvailable() {
        return repository != null;
    }

    @Nullable
    private Repository findRepository() {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        File gitDir = new File(project.getPath(), ".git");
        if (!gitDir.exists()) {
            return null;
        }
        try {
            // readEnvironment lets the standard GIT_* environment variables adjust the builder,
            // and the work tree is set to the project folder itself.
            return builder.setGitDir(gitDir).setWorkTree(new File(project.getPath())).readEnvironment().build();
        } catch (IOException e) {
            eventBus.post(new ErrorEvent(this, e, false, true, false, true));
            eventBus.post(new NamedHolder("Can't access Git repository: " + gitDir.toString()));
            return null;
        }
    }
}
