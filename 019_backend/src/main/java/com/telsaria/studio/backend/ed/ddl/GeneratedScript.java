/*
 * Bundles the text of a generated DDL script with the constraint scripts that belong to it and an
 * optional drop script. Each constructor keeps only constraints whose code is not blank, and
 * getAllConstraints joins what was kept.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ConstraintScript;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GeneratedScript {
    private String code;
    /**
     * The constructors add only constraints with non-blank code. getConstraints hands out this
     * list itself, so callers see and share the same instance.
     */
    private List<ConstraintScript> constraints;
    /**
     * Stays null unless setDropScript is called, because no constructor sets it.
     */
    private String dropScript;

    public GeneratedScript(String code) {
        this.code = code;
        this.constraints = new ArrayList<>(0);
    }

    /**
     * The constraint must be non-null because its code is read here. A blank constraint leaves the
     * list empty.
     */
    public GeneratedScript(String script, ConstraintScript constraint) {
        this.code = script;
        this.constraints = new ArrayList<>(1);
        if (!StringUtils.isBlank(constraint.getCode())) {
            constraints.add(constraint);
        }
    }

    public GeneratedScript(String code, List<ConstraintScript> constraints) {
        this.code = code;
        this.constraints = new ArrayList<>(constraints.size());
        for (ConstraintScript constraint : constraints) {
            if (!StringUtils.isBlank(constraint.getCode())) {
                this.constraints.add(constraint);
            }
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<ConstraintScript> getConstraints() {
        return constraints;
    }

    /**
     * Appends each kept constraint's code in list order with no separator between them, so any
     * statement terminator must already be part of each code. With no constraints the result has
     * no characters.
     */
    public String getAllConstraints() {
        StringBuilder constraintScript = new StringBuilder();
        for (ConstraintScript constraint : constraints) {
            constraintScript.append(constraint.getCode());
        }
        return constraintScript.toString();
    }

    public String getDropScript() {
        return dropScript;
    }

    public void setDropScript(String dropScript) {
        this.dropScript = dropScript;
    }
}
