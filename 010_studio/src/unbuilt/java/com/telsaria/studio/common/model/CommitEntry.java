/*
 * Wraps a git commit with a label and an integer date, and orders entries newest first.
 */
package com.telsaria.studio.common.model;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jgit.revwalk.RevCommit;

public class CommitEntry implements Comparable {

    private final String label;
    private final int date;
    private final RevCommit ref;

    public CommitEntry(String label, int date, RevCommit ref) {
        this.label = label;
        this.date = date;
        this.ref = ref;
    }

    public String getLabel() {
        return label;
    }

    public int getDate() {
        return date;
    }

    public RevCommit getRef() {
        return ref;
    }

    public int compareByDate(CommitEntry e) {
        if (e == null) return 1;
        // The comparison is negated so larger dates sort first: with dates 200 and 100, the entry
        // dated 200 comes ahead. Any entry compares greater than null.
        return ObjectUtils.compare(getDate(), e.getDate()) * -1;
    }

    @Override
    public int compareTo(Object o) {
        return compareByDate((CommitEntry) o);
    }
}
