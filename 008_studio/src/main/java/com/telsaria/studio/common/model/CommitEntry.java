/*
 * Holds a commit's label, integer date and JGit commit, and orders entries so the largest date
 * comes first.
 */
package com.telsaria.studio.common.model;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jgit.revwalk.RevCommit;

public class CommitEntry implements Comparable{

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

    public int compareByDate(CommitEntry other) {
        if (other == null)
            return 1;
        else
            return ObjectUtils.compare(getDate(), other.getDate()) * -1;
    }

    @Override
    public int compareTo(Object o) {
        return compareByDate((CommitEntry) o);
    }
}
