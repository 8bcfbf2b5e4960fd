/*
 * Wraps a JGit commit with a label and an integer date, and orders items by that date in
 * descending order.
 */
package com.telsaria.studio.common.model;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Represents a single commit; items are ordered newest first.
 */
public class CommitItem implements Comparable {

    private final String label;
    private final int date;
    private final RevCommit ref;

    public CommitItem(String label, int date, RevCommit ref) {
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

    /**
     * Negating the ascending comparison of the boxed dates reverses the order: dates 200 and 100
     * compare as 1, which becomes -1, so the later item sorts first. A null argument returns 1.
     */
    public int compareByDate(CommitItem item) {
        if (item == null)
            return 1;

        return ObjectUtils.compare(getDate(), item.getDate()) * -1;
    }

    @Override
    public int compareTo(Object object) {
        return compareByDate((CommitItem) object);
    }
}
