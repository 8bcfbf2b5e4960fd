/*
 * Keeps a private Git history of a project in its .studio/local_history directory, separate from
 * any .git the project has, with the project directory as the work tree. Each public operation
 * opens a new Repository through openRepository, wraps it and a Git in try-with-resources, and
 * closes both before it returns. Snapshots are made by commitChanges and listed as CommitEntry
 * objects by listRevisions. Those lists are then passed back into revertTo, diffWorkingTree and
 * diffAgainstParent, which sort them with CommitEntry's own ordering. hasChanges is the shared
 * test for whether the index or work tree differs from HEAD.
 */
package com.telsaria.studio.backend.history;

import com.telsaria.studio.common.model.CommitEntry;
import com.telsaria.studio.common.model.Project;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

public class LocalHistoryService {

    /**
     * Lower-cased by revertTo to build the label of the commit that saves pending edits before a
     * revert.
     */
    public static final String REVERT_PREFIX = "Revert ";

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
    }

    @Nullable
    public RevCommit commitChanges(Project project, String message, boolean force) throws IOException, GitAPIException {
        Repository repo = openRepository(project);
        if (repo == null) {
            return null;
        }

        try (repo; Git git = new Git(repo)) {
            ObjectId head = repo.resolve(Constants.HEAD);
            if (force || head == null || hasChanges(git)) {
                // setUpdate(false) stages new and modified files from the whole work tree,
                // including untracked ones.
                git.add()
                        .addFilepattern(".")
                        .setUpdate(false)
                        .call();
                return git.commit()
                        .setMessage(message)
                        .call();
            }
        } catch (JGitInternalException e) {
            if (e.getCause() instanceof LockFailedException) {
                File lockFilePath = repo.getDirectory();
                throw new IOException("Operation cannot be executed. Check the file " + new File(lockFilePath, "index.lock") + ". Delete it if exists.", e);
            } else {
                throw e;
            }
        }
        return null;
    }

    public void stage(Project project, String addFilePattern) throws IOException, GitAPIException {
        Repository repo = openRepository(project);
        if (repo == null) {
            return;
        }

        try (repo; Git git = new Git(repo)) {
            git.add()
                    .addFilepattern(addFilePattern)
                    .call();
        }
    }

    /**
     * Removes matching paths from the index only (cached), leaving the files on disk.
     */
    public void unstage(Project project, String filePattern) throws IOException, GitAPIException {
        Repository repo = openRepository(project);
        if (repo == null) {
            return;
        }

        try (repo; Git git = new Git(repo)) {
            git.rm()
                    .addFilepattern(filePattern)
                    .setCached(true)
                    .call();
        }

    }

    /**
     * Creates the repository with the project directory as work tree and .studio/local_history as
     * git dir. The returned Git holds the repository open, so the caller must close it.
     */
    public Git initRepository(Project project) throws GitAPIException {
        File projectDir = new File(project.getPath());
        return Git.init()
                .setDirectory(projectDir)
                .setGitDir(new File(projectDir, ".studio/local_history"))
                .call();
    }

    @Nullable
    public Repository openRepository(Project project) throws IOException, GitAPIException {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();

        File dotGit = new File(project.getPath(), ".studio/local_history");
        if (!dotGit.exists()) {
            initRepository(project).close();
        }

        return builder.setGitDir(dotGit)
                .setWorkTree(new File(project.getPath()))
                .readEnvironment()
                .build();
    }

    /**
     * Walks commits reachable from every ref, in the log's default order. Each commit becomes a
     * CommitEntry holding its full message, its commit time in seconds since the epoch, and the
     * commit itself.
     */
    public List<CommitEntry> listRevisions(Project project) throws IOException, GitAPIException {
        Repository repo = openRepository(project);
        if (repo == null) {
            return Collections.emptyList();
        }

        try (repo; Git git = new Git(repo)) {
            Iterable<RevCommit> log = git.log()
                    .all()
                    .call();

            List<CommitEntry> revisions = new ArrayList<>();
            for (RevCommit rev : log) {
                CommitEntry commitEntry = new CommitEntry(rev.getFullMessage(), rev.getCommitTime(), rev);
                revisions.add(commitEntry);
            }

            return revisions;
        }
    }

    /**
     * Reverts, one by one, every revision that comes before committerRevision in sorted order,
     * stopping when its id is reached; the target itself is not reverted. If committerRevision is
     * not in the list, every entry is included.
     */
    public void revertTo(Project project, CommitEntry committerRevision, List<CommitEntry> allRevisions) throws IOException, GitAPIException {
        Repository repo = openRepository(project);
        if (repo == null) {
            return;
        }

        try (repo; Git git = new Git(repo)) {
            RevertCommand revertCommand = git.revert();

            // Pending edits are committed first, and that commit is included ahead of the others,
            // so the revert also undoes them instead of failing on a dirty tree.
            if (hasChanges(git)) {
                // first commit uncommitted changes
                RevCommit uncommittedRevision = commitChanges(project, "Before " + REVERT_PREFIX.toLowerCase() + "to: " + committerRevision.getLabel(), true);
                if (uncommittedRevision != null) {
                    revertCommand.include(uncommittedRevision);
                } else {
                    throw new RuntimeException("Field to commit");
                }
            }

            Collections.sort(allRevisions);
            for (CommitEntry rev : allRevisions) {
                if (Objects.equals(committerRevision.getRef().getId(), rev.getRef().getId())) {
                    break;
                }

                revertCommand.include(rev.getRef());
            }

            // Produces the revert commits for all included revisions in a single call.
            revertCommand.call();
        }
    }

    public boolean hasUncommittedChanges(Project project) throws IOException, GitAPIException {
        Repository repo = openRepository(project);
        if (repo == null) {
            return false;
        }

        try (repo; Git git = new Git(repo)) {
            return hasChanges(git);
        }
    }

    /**
     * Only added, changed, modified and removed entries count, so a tree whose only differences
     * are untracked files or files missing from disk reports no changes.
     */
    public boolean hasChanges(Git git) throws GitAPIException {
        Status status = git.status().call();
        return !status.getAdded().isEmpty()
                || !status.getChanged().isEmpty()
                || !status.getModified().isEmpty()
                || !status.getRemoved().isEmpty();
    }

    @Nullable
    public String diffWorkingTree(@Nullable CommitEntry selected, Project project, List<CommitEntry> allRevisions) throws IOException, GitAPIException {
        Repository repo = openRepository(project);
        if (repo == null || allRevisions.isEmpty()) {
            // The repository must be closed by hand here because the try-with-resources below has
            // not been entered yet.
            if (repo != null) {
                repo.close();
            }
            return null;
        }

        Collections.sort(allRevisions);

        if (selected == null) {
            selected = allRevisions.get(allRevisions.size() - 1);
        }

        try (repo; ObjectReader reader = repo.newObjectReader()) {
            CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
            oldTreeParser.reset(reader, selected.getRef().getTree().getId());

            try (Git git = new Git(repo)) {
                List<DiffEntry> diffs = git.diff()
                        .setOldTree(oldTreeParser)
                        .call();

                return formatDiff(repo, diffs);
            }
        }
    }

    /**
     * Renders the entries as text into a byte buffer through PlainDiffFormatter and decodes the
     * buffer as UTF-8 once the formatter is closed.
     */
    protected String formatDiff(Repository repo, List<DiffEntry> diffs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DiffFormatter formatter = new PlainDiffFormatter(out)) {
            formatter.setRepository(repo);

            formatter.format(diffs);
        }

        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Nullable
    public String diffAgainstParent(CommitEntry selected, Project project, List<CommitEntry> allRevisions) throws IOException, GitAPIException {
        Repository repo = openRepository(project);
        if (repo == null) {
            return null;
        }

        Collections.sort(allRevisions);

        RevCommit refNew = selected.getRef();
        RevCommit refOld = null;

        int selIndex = allRevisions.indexOf(selected);
        if (selIndex >= 0 && selIndex + 1 < allRevisions.size()) {
            refOld = allRevisions.get(selIndex + 1).getRef();
        }

        if (refOld == null) {
            repo.close();
            return null;
        }

        try (repo; ObjectReader reader = repo.newObjectReader()) {
            CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
            oldTreeParser.reset(reader, refOld.getTree().getId());

            CanonicalTreeParser newTreeParser = new CanonicalTreeParser();
            newTreeParser.reset(reader, refNew.getTree().getId());

            try (Git git = new Git(repo)) {
                List<DiffEntry> diffs = git.diff()
                        .setNewTree(newTreeParser)
                        .setOldTree(oldTreeParser)
                        .call();

                return formatDiff(repo, diffs);
            }
        }
    }
}
