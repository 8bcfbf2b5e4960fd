/*
 * Holds the open Repository for a project's ordinary .git directory and reopens it on reload,
 * closing any previous instance first. The repository is null when there is no .git or opening
 * fails; such failures are posted to the project event bus instead of thrown. Callers check
 * hasRepository, and getCurrentBranch relies on that same null check.
 */
package com.telsaria.studio.backend.git;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.WarningMessage;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitRepositoryHolder {
    private Project project;
    private ProjectEventBus eventBus;

    private Repository repository;

    public GitRepositoryHolder(Project project, ProjectEventBus eventBus) {
        this.project = project;
        this.eventBus = eventBus;
        reload();
    }

    public void reload() {
        if (repository != null) {
            repository.close();
        }
        this.repository = openRepository();
    }

    /**
     * Returns an empty string, never null, when there is no repository or reading the branch
     * fails. In that case an error notification and a warning naming the git directory are posted.
     */
    public String getCurrentBranch() {
        String branch = null;
        if (hasRepository()) {
            try {
                branch = repository.getBranch();
            } catch (IOException e) {
                eventBus.post(new ErrorNotification(this, e, false, true, false, true));
                eventBus.post(new WarningMessage("Can't get current branch for Git repository: "
                        + repository.getDirectory().toString()));
            }
        }
        return Strings.nullToEmpty(branch);
    }

    public boolean hasRepository() {
        return repository != null;
    }

    @Nullable
    private Repository openRepository() {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();

        File dotGit = new File(project.getPath(), ".git");
        if (!dotGit.exists()) {
            return null;
        }

        try {
            return builder.setGitDir(dotGit)
                    .setWorkTree(new File(project.getPath()))
                    .readEnvironment()
                    .build();
        } catch (IOException e) {
            eventBus.post(new ErrorNotification(this, e, false, true, false, true));
            eventBus.post(new WarningMessage("Can't access Git repository: " + dotGit.toString()));
            return null;
        }
    }
}
