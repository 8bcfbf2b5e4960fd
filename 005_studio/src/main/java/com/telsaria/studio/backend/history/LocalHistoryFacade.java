/*
 * Keeps a private per-project history in a second Git repository stored in
 * `.studio/local_history`, with the project folder as its work tree. Each public operation gets a
 * fresh repository through `getRepository`, which creates it on first use, and closes it with
 * try-with-resources when done. Snapshots are made by staging the whole tree and committing.
 * Revisions are listed from the log, compared as formatted diffs, and rolled back by reverting
 * commits. Callers pass in the revision lists they got from `getRevisions`; these are sorted in
 * place before use.
 */
package com.telsaria.studio.backend.history;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Revision;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RevertCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.LockFailedException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

public class LocalHistoryFacade {

    public static final String PREFIX_REVERT_MESSAGE = "Revert ";

    @PostConstruct
    public void start() {
    }

    @PreDestroy
    public void stop() {
    }

    @Nullable
    public RevCommit commit(Project project, String commitMsg, boolean force) throws IOException, GitAPIException {
        Repository repository = getRepository(project);
        if (repository == null) {
            return null;
        }

        try (repository; Git git = new Git(repository)) {
            ObjectId headId = repository.resolve("HEAD");
            if (!force) {
                if (headId != null && !hasChanges(git)) {
                    return null;
                }
            }
            git.add()
                    .addFilepattern(".")
                    .setUpdate(false)
                    .call();
            return git.commit()
                    .setMessage(commitMsg)
                    .call();

        } catch (JGitInternalException e) {
            Throwable cause = e.getCause();
            // A held `index.lock` shows up wrapped in `JGitInternalException`; it is rethrown as
            // an IOException naming the lock file so the user can remove it.
            if (cause instanceof LockFailedException) {
                File repoDir = repository.getDirectory();
                throw new IOException("Operation cannot be executed. Check the file " + new File(repoDir, "index.lock") + ". Delete it if exists.", e);
            }
            throw e;
        }
    }

    public void add(Project project, String filePattern) throws IOException, GitAPIException {
        Repository repository = getRepository(project);
        if (repository == null) {
            return;
        }

        try (repository; Git git = new Git(repository)) {
            git.add()
                    .addFilepattern(filePattern)
                    .call();
        }
    }

    public void remove(Project project, String filePattern) throws IOException, GitAPIException {
        Repository repository = getRepository(project);
        if (repository == null) {
            return;
        }

        try (repository; Git git = new Git(repository)) {
            git.rm()
                    .addFilepattern(filePattern)
                    .setCached(true)
                    .call();
        }
    }

    /**
     * The returned Git must be closed by the caller.
     */
    public Git initRepository(Project project) throws GitAPIException, IOException {
        File projectDir = new File(project.getPath());
        return Git.init()
                .setDirectory(projectDir)
                .setGitDir(new File(projectDir, ".studio/local_history"))
                .call();
    }

    @Nullable
    public Repository getRepository(Project project) throws IOException, GitAPIException {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        File gitDir = new File(project.getPath(), ".studio/local_history");
        // The history repository is created lazily on first access, so every caller gets a
        // repository.
        if (!gitDir.exists()) {
            Git git = initRepository(project);
            git.close();
        }
        return builder.setGitDir(gitDir)
                .setWorkTree(new File(project.getPath()))
                .readEnvironment()
                .build();
    }

    public List<Revision> getRevisions(Project project) throws IOException, GitAPIException {
        Repository repository = getRepository(project);
        if (repository == null) {
            return Collections.emptyList();
        }

        try (repository; Git git = new Git(repository)) {
            Iterable<RevCommit> logs = git.log()
                    .all()
                    .call();
            List<Revision> result = new ArrayList<>();
            for (RevCommit revCommit : logs) {
                // Commit time is in seconds since the epoch, as JGit returns it.
                result.add(new Revision(revCommit.getFullMessage(), revCommit.getCommitTime(), revCommit));
            }
            return result;
        }
    }

    public void revertRevision(Project project, Revision revision, List<Revision> allRevisions) throws IOException, GitAPIException {
        Repository repository = getRepository(project);
        if (repository == null) {
            return;
        }

        try (repository; Git git = new Git(repository)) {
            RevertCommand revertCommand = git.revert();

            // Uncommitted work is first saved as its own forced commit, and that commit is
            // reverted too, so it is undone but not lost.
            if (hasChanges(git)) {
                RevCommit beforeRevertCommit = commit(project, "Before revert to: " + revision.getLabel(), true);
                if (beforeRevertCommit != null) {
                    revertCommand.include(beforeRevertCommit);
                } else {
                    throw new RuntimeException("Field to commit");
                }
            }

            Collections.sort(allRevisions);
            // Walks the sorted list and includes each revision until the target is reached; the
            // target itself is not reverted. For example, with the sorted list [A, B, C] and
            // target C, A and B are reverted.
            for (Revision currPoint : allRevisions) {
                if (Objects.equals(revision.getRef().getId(), currPoint.getRef().getId())) {
                    break;
                }
                revertCommand.include(currPoint.getRef());
            }
            revertCommand.call();
        }
    }


    /**
     * Opens the project's history repository just to check its status, and closes it afterwards.
     */
    public boolean hasChanges(Project project) throws IOException, GitAPIException {
        Repository repository = getRepository(project);
        if (repository != null) {
            try (repository; Git git = new Git(repository)) {
                return hasChanges(git);
            }
        } else {
            return false;
        }
    }

    public boolean hasChanges(Git git) throws GitAPIException {
        Status status = git.status().call();
        // Only the added, changed, modified and removed sets count; untracked files alone report
        // no changes.
        return !status.getAdded().isEmpty()
                || !status.getChanged().isEmpty()
                || !status.getModified().isEmpty()
                || !status.getRemoved().isEmpty();
    }

    @Nullable
    public String getDiffWithFileTree(@Nullable Revision currentRevision, Project project, List<Revision> allLogs) throws IOException, GitAPIException {
        Repository repository = getRepository(project);
        if (repository == null) {
            return null;
        }
        if (allLogs.isEmpty()) {
            // Closed by hand here because the early return comes before the try-with-resources
            // block that would close it.
            repository.close();
            return null;
        }

        Collections.sort(allLogs);
        if (currentRevision == null) {
            currentRevision = allLogs.get(allLogs.size() - 1);
        }

        try (repository; ObjectReader reader = repository.newObjectReader()) {
            CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
            oldTreeIter.reset(reader, currentRevision.getRef().getTree().getId());

            try (Git git = new Git(repository)) {
                // With no new tree set, the JGit diff compares the old tree against the working
                // directory.
                List<DiffEntry> diffEntries = git.diff()
                        .setOldTree(oldTreeIter)
                        .call();
                return getDiff(repository, diffEntries);
            }
        }
    }

    /**
     * Formats the diff entries into one UTF-8 string using the trimmed-down header style of
     * `StudioDiffFormatter`.
     */
    protected String getDiff(Repository repository, List<DiffEntry> diff) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DiffFormatter formatter = new StudioDiffFormatter(output)) {
            formatter.setRepository(repository);
            formatter.format(diff);
        }
        return output.toString("UTF-8");
    }

    @Nullable
    public String getDiff(Revision revision, Project project, List<Revision> allLogs) throws IOException, GitAPIException {
        Repository repository = getRepository(project);
        if (repository == null) {
            return null;
        }

        Collections.sort(allLogs);
        RevCommit currentCommit = revision.getRef();
        // The entry right after the revision in sorted order is taken as its predecessor. A
        // revision not in the list, or at the end of it, has no predecessor and gives null.
        int index = allLogs.indexOf(revision);
        RevCommit oldCommit = null;
        if (index >= 0 && index + 1 < allLogs.size()) {
            oldCommit = allLogs.get(index + 1).getRef();
        }
        if (oldCommit == null) {
            repository.close();
            return null;
        }

        try (repository; ObjectReader reader = repository.newObjectReader()) {
            CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
            oldTreeIter.reset(reader, oldCommit.getTree().getId());

            CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
            newTreeIter.reset(reader, currentCommit.getTree().getId());

            try (Git git = new Git(repository)) {
                List<DiffEntry> diffEntries = git.diff()
                        .setNewTree(newTreeIter)
                        .setOldTree(oldTreeIter)
                        .call();
                return getDiff(repository, diffEntries);
            }
        }
    }

    /**
     * Prints diffs with no "a/" or "b/" path prefixes. It also drops the "diff --git" line and the
     * "index" line, so each file starts at its ---/+++ header.
     */
    private static class StudioDiffFormatter extends DiffFormatter {

        public StudioDiffFormatter(ByteArrayOutputStream output) {
            super(output);

            setNewPrefix("");
            setOldPrefix("");
        }

        @Override
        protected void formatIndexLine(OutputStream o, DiffEntry ent) throws IOException {
            //do nothing
        }

        @Override
        protected void formatGitDiffFirstHeaderLine(ByteArrayOutputStream o, DiffEntry.ChangeType type, String oldPath, String newPath) throws IOException {
            //do nothing
        }
    }
}
