package com.telsaria.studio.backend.ed.ddl;

import java.util.regex.Pattern;

/**
 * The two kinds of named objects in an init constraints script: constraints ("add constraint
 * NAME ...") and indexes ("create [unique] index NAME on ..."). toString gives the keyword as it
 * stands in the script; pattern captures the name that follows the keyword in group 1.
 */
public enum ConstraintDef {
    CONSTRAINT("constraint"),
    INDEX("index");

    private final String keyword;
    public final Pattern pattern;

    ConstraintDef(String keyword) {
        this.keyword = keyword;
        this.pattern = Pattern.compile("\\s" + keyword + "\\s+([^\\s(]+)");
    }

    @Override
    public String toString() {
        return keyword;
    }
}
