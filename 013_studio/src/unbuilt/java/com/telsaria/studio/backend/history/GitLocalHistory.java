/*
 * Keeps a private Git repository for each project in .studio/local_history inside the project
 * folder, with the project folder itself as the work tree, and uses JGit to snapshot, list, diff
 * and revert the project's files. The repository-facing methods call openRepository first, which
 * creates the repository on first use, and then close it through try-with-resources. Snapshots
 * come from commitAll. getRevisions turns the commit log into CommitItem values, and revertTo,
 * diffWithWorkingTree and diffWithPrevious take that list back, sort it with CommitItem's own
 * ordering and find neighbours by position. Diffs are rendered as UTF-8 text by
 * PlainDiffFormatter.
 */
package com.telsaria.studio.backend.history;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.CommitItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import org.eclipse.jgit.errors.LockFailedException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

public class GitLocalHistory {


    public static final String REVERT_PREFIX = "Revert ";

    /**
     * Used only to rewrite the project's .gitignore in ensureIgnored.
     */
    private final ProjectFileManager fileService;

    public GitLocalHistory(ProjectFileManager fileService) {
        this.fileService = fileService;
    }

    @PostConstruct
    public void init() {

    }

    @PreDestroy
    public void destroy() {

    }

    /**
     * Returns null when there is nothing to commit; otherwise stages everything under the work
     * tree and commits it with the given message.
     */
    @Nullable
    public RevCommit commitAll(Project project, String msg, boolean revert) throws IOException, GitAPIException {
        Repository repository = openRepository(project);
        if (repository == null) {
            return null;
        }
        try (repository; Git git = new Git(repository)) {
            ObjectId head = repository.resolve(Constants.HEAD);
            // The skip applies only when HEAD exists, so an empty repository always gets a first
            // commit. With revert set, a commit is made even with no changes. Untracked files
            // alone do not count as changes here, because hasChanges ignores them.
            if (!revert && head != null && !hasChanges(git)) {
                return null;
            }
            // With update turned off, the "." pattern also stages files that are not yet tracked.
            git.add().addFilepattern(".").setUpdate(false).call();
            return git.commit().setMessage(msg).call();
        } catch (JGitInternalException e) {
            // A held index lock is turned into an IOException that names the index.lock path, so
            // the user can remove a stale lock.
            if (e.getCause() instanceof LockFailedException) {
                File directory = repository.getDirectory();
                throw new IOException("Operation cannot be executed. Check the file " + new File(directory, "index.lock") + ". Delete it if exists.", e);
            } else {
                throw e;
            }
        }
    }

    public void addFile(Project project, String filePattern) throws IOException, GitAPIException {
        Repository repository = openRepository(project);
        if (repository == null)
            return;
        try (repository; Git git = new Git(repository)) {
            git.add().addFilepattern(filePattern).call();
        }
    }

    /**
     * The cached flag removes matching paths from the index only; the files stay on disk.
     */
    public void unstageFile(Project project, String filePattern) throws IOException, GitAPIException {
        Repository repository = openRepository(project);
        if (repository == null)
            return;
        try (repository; Git git = new Git(repository)) {
            git.rm()
                    .addFilepattern(filePattern)
                    .setCached(true)
                    .call();
        }
    }

    /**
     * Init repository and store .git in .studio/local_history directory
     */
    public Git initRepository(Project project) throws GitAPIException {
        // The work tree is the project folder, while the Git metadata lives in the nested
        // .studio/local_history folder rather than in .git.
        File repositoryDir = new File(project.getPath());
        return Git.init()
                .setDirectory(repositoryDir)
                .setGitDir(new File(repositoryDir, ".studio/local_history"))
                .call();
    }

    @Nullable
    public Repository openRepository(Project project) throws IOException, GitAPIException {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        File gitDir = new File(project.getPath(), ".studio/local_history");
        // The repository is created only when its folder is missing, so the .gitignore check also
        // runs only at that moment.
        if (!gitDir.exists()) {
            ensureIgnored(project);
            initRepository(project).close();
        }
        return builder.setGitDir(gitDir)
                .setWorkTree(new File(project.getPath()))
                .readEnvironment() // scan environment GIT_* variables
                .build();
    }

    /**
     * Returns false and creates nothing when the project has no .gitignore. Otherwise it appends a
     * ".studio" line unless some line, once trimmed, equals it exactly. For example, " .studio "
     * counts as present, but ".studio/" does not. The lines are rejoined with "\n", so the
     * rewritten file has no trailing newline.
     */
    private boolean ensureIgnored(Project project) throws IOException {
        Path gitignore = Paths.get(project.getPath(), ".gitignore");
        if (!Files.exists(gitignore))
            return false;

        List<String> lines = new ArrayList<>(FileUtils2.readLines(gitignore));
        for (String line : lines) {
            if (line.trim().equals(".studio"))
                return true;
        }

        lines.add(".studio");
        String join = Joiner.on("\n").join(lines);
        fileService.writeFile(gitignore, join);

        return true;
    }

    /**
     * all() walks commits reachable from every ref. Each commit becomes a CommitItem holding its
     * full message, its commit time in seconds and the commit itself.
     */
    public List<CommitItem> getRevisions(Project project) throws IOException, GitAPIException {
        Repository repository = openRepository(project);
        if (repository == null)
            return Collections.emptyList();

        try (repository; Git git = new Git(repository)) {
            Iterable<RevCommit> logs = git.log()
                    .all()
                    .call();
            List<CommitItem> result = new ArrayList<>();
            for (RevCommit rev : logs) {
                CommitItem commitItem = new CommitItem(rev.getFullMessage(), rev.getCommitTime(), rev);
                result.add(commitItem);
            }
            return result;
        }
    }

    /**
     * Builds a single revert covering every revision that comes before the target in sorted order;
     * the target itself is kept. For example, with sorted [A, B, C] and target C, A and B are
     * reverted. If the target is not in the list, every listed revision is included.
     */
    public void revertTo(Project project, CommitItem revertTo, List<CommitItem> allRevisions) throws GitAPIException, IOException {
        Repository repository = openRepository(project);
        if (repository == null)
            return;

        try(repository; Git git = new Git(repository)) {
            RevertCommand command = git.revert();
            // Uncommitted edits are first saved as a commit, with revert set so commitAll cannot
            // skip it. That commit is then added to the revert, so those edits are undone along
            // with the older revisions. commitAll opens its own Repository instance on the same
            // folder.
            if (hasChanges(git)) {
                String message = "Before revert to: " + revertTo.getLabel();
                RevCommit savingWorkTreeCommit = commitAll(project, message, true);
                if (savingWorkTreeCommit == null) {
                    throw new RuntimeException("Field to commit");
                }
                command.include(savingWorkTreeCommit);
            }
            Collections.sort(allRevisions);
            for (CommitItem revision : allRevisions) {
                if (Objects.equals(revertTo.getRef().getId(), revision.getRef().getId()))
                    break;
                command.include(revision.getRef());
            }
            command.call();

        }
    }

    public boolean hasUncommittedChanges(Project project) throws IOException, GitAPIException {
        Repository repository = openRepository(project);
        if (repository == null)
            return false;
        try(repository; Git git = new Git(repository)) {
            return hasChanges(git);
        }
    }

    /**
     * Counts staged additions and changes, modified tracked files and staged removals. Untracked
     * files and files missing from disk are not counted.
     */
    public boolean hasChanges(Git git) throws GitAPIException {
        Status status = git.status().call();
        return !status.getAdded().isEmpty()
                || !status.getChanged().isEmpty()
                || !status.getModified().isEmpty()
                || !status.getRemoved().isEmpty();
    }

    /**
     * Compares a revision's tree with the current files on disk. A null item means the last
     * element of the sorted list. Returns null for an empty list.
     */
    @Nullable
    public String diffWithWorkingTree(@Nullable CommitItem item, Project project, List<CommitItem> allRevisions) throws IOException, GitAPIException {
        Repository repository = openRepository(project);
        if (repository == null)
            return null;
        if (allRevisions.isEmpty()) {
            // This early return happens before the try-with-resources block, so the repository has
            // to be closed here by hand.
            repository.close();
            return null;
        }
        Collections.sort(allRevisions);
        if (item == null) {
            item = allRevisions.get(allRevisions.size() - 1);
        }

        try (repository; ObjectReader reader = repository.newObjectReader()) {

            CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
            oldTreeIter.reset(reader, item.getRef().getTree().getId());

            try (Git git = new Git(repository)) {
                // Call the Diff between working directory and oldTree
                List<DiffEntry> diffs = git.diff().setOldTree(oldTreeIter).call();
                return formatDiff(repository, diffs);
            }
        }
    }

    /**
     * The formatter needs the repository to read blob contents. Its output has no "diff --git" or
     * index lines and no a/ or b/ path prefixes.
     */
    protected String formatDiff(Repository repository, List<DiffEntry> diffs) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PlainDiffFormatter formatter = new PlainDiffFormatter(baos);
        formatter.setRepository(repository);
        formatter.format(diffs);
        return baos.toString("UTF-8");
    }


    /**
     * Compares the item's tree with that of the revision just after it in the sorted list.
     */
    @Nullable
    public String diffWithPrevious(CommitItem item, Project project, List<CommitItem> allRevisions) throws IOException, GitAPIException {
        Repository repository = openRepository(project);
        if (repository == null)
            return null;

        Collections.sort(allRevisions);
        RevCommit ref = item.getRef();

        //search previous revision
        CommitItem previousRevision = null;
        int pos = allRevisions.indexOf(item);
        // For example, with sorted [R3, R2, R1], item R2 at position 1 yields R1 at position 2.
        // Item R1 at position 2 yields nothing, because 3 is not less than 3. An item that indexOf
        // cannot find gives -1 and also yields nothing.
        if (pos >= 0 && pos + 1 < allRevisions.size()) {
            previousRevision = allRevisions.get(pos + 1);
        }

        if (previousRevision == null) {
            repository.close();
            return null;
        }
        RevCommit previousItem = previousRevision.getRef();

        try (repository; ObjectReader reader = repository.newObjectReader()) {
            CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
            oldTreeIter.reset(reader, previousItem.getTree().getId());

            CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
            newTreeIter.reset(reader, ref.getTree().getId());

            try (Git git = new Git(repository)) {
                // Call the Diff between the previous revision's tree and this revision's tree
                List<DiffEntry> diffs = git.diff()
                        .setNewTree(newTreeIter)
                        .setOldTree(oldTreeIter)
                        .call();
                return formatDiff(repository, diffs);
            }
        }
    }


}
