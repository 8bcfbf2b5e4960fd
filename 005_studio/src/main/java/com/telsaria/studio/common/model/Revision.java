package com.telsaria.studio.common.model;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Wraps a labelled commit and its integer date so that revisions sort newest first.
 */
public class Revision implements Comparable<Revision>{

    private final String label;
    private final int date;
    private final RevCommit ref;

    public Revision(String label, int date, RevCommit ref) {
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

    @Override
    public int compareTo(Revision o) {
        if (o == null) {
            return 1;
        }
        // The date comparison is negated, so a date of 200 sorts before 100. A null argument
        // returns 1, so this revision compares greater than null.
        return ObjectUtils.compare(getDate(), o.getDate()) * -1;
    }
}
