/*
 * Tracks the current Git branch of a project by opening the repository under the project's `.git`
 * folder. Construction opens the repository right away, `init` closes any open handle and reopens,
 * and `getGitBranch` reads the branch name from whatever handle is held. A missing `.git` folder
 * or a failed open leaves no repository, so `getGitBranch` returns an empty string. Open and read
 * failures are posted to the event engine as an exception event plus a console message rather than
 * thrown.
 */
package com.telsaria.studio.backend.git;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.ConsoleMessageEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitBranchWatcher  {

    private Project project;
    private EventEngine eventEngine;
    private Repository repository;

    public GitBranchWatcher(Project project, EventEngine eventEngine) {
        this.project = project;
        this.eventEngine = eventEngine;

        init();
    }

    /**
     * Can be called again to pick up a `.git` folder created or replaced after construction; the
     * old handle is closed first so it is not leaked.
     */
    public void init() {
        if (repository != null) {
            repository.close();
        }
        repository = getProjectRepository();
    }

    public String getGitBranch() {
        String branchName = null;
        if (hasRepository()) {
            try {
                // `getBranch` gives the short branch name, or a commit id when HEAD is detached.
                branchName = repository.getBranch();
            } catch (IOException e) {
                eventEngine.post(new ExceptionEvent(this, e, false, true, false, true));
                eventEngine.post(new ConsoleMessageEvent("Can't get current branch for Git repository: " + repository.getDirectory().toString()));
            }
        }
        // Both "no repository" and a failed read come back as "" rather than null.
        return Strings.nullToEmpty(branchName);
    }

    public boolean hasRepository() {
        return repository != null;
    }

    @Nullable
    private Repository getProjectRepository() {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        File gitDir = new File(project.getPath(), ".git");
        // No `.git` folder means the project is not a Git work tree, so no error is reported.
        if (!gitDir.exists()) {
            return null;
        } else {
            try {
                // The work tree is the project folder itself, and `readEnvironment` lets Git
                // environment variables adjust the setup.
                return builder.setGitDir(gitDir).setWorkTree(new File(project.getPath())).readEnvironment().build();
            } catch (IOException e) {
                eventEngine.post(new ExceptionEvent(this, e, false, true, false, true));
                eventEngine.post(new ConsoleMessageEvent("Can't access Git repository: " + gitDir.toString()));
                return null;
            }
        }
    }

}
