package com.telsaria.studio.backend.ed.ddl;

import java.util.regex.Pattern;

/**
 * The two kinds of named objects in a generated constraints script: its text is the SQL keyword
 * that precedes the name ("add constraint FK_X ...", "create [unique] index IDX_X ..."), and
 * pattern captures the name in group 1.
 */
enum ConstraintDef {
    CONSTRAINT("constraint"),
    INDEX("index");

    final Pattern pattern;
    private final String keyword;

    ConstraintDef(String keyword) {
        this.keyword = keyword;
        this.pattern = Pattern.compile("\\s" + keyword + "\\s+([^\\s(]+)");
    }

    @Override
    public String toString() {
        return keyword;
    }
}
