package com.telsaria.studio.backend.history;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;

/**
 * Produces diffs without a/ and b/ path prefixes, index lines or "diff --git" headers.
 */
class PlainDiffFormatter extends DiffFormatter {
    public PlainDiffFormatter(ByteArrayOutputStream ostream) {
        super(ostream);
        // Paths print as-is, e.g. "--- src/Foo.java" instead of "--- a/src/Foo.java".
        setNewPrefix("");
        setOldPrefix("");
    }


    @Override
    protected void formatIndexLine(OutputStream o, DiffEntry ent) {
        // index lines are left out of the output
    }

    @Override
    protected void formatGitDiffFirstHeaderLine(ByteArrayOutputStream o, DiffEntry.ChangeType type, String oldPath, String newPath) {
        // the "diff --git" header line is left out of the output
    }

}
