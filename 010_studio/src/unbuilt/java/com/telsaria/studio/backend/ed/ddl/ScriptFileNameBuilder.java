/*
 * Builds an update-script .sql file name from a kind part, a date prefix, the action name and the
 * description, then records it in the shared collection of taken names. The setters return the
 * builder so they can be chained before build.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.CaseFormat;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator.ScriptAction;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

class ScriptFileNameBuilder {
    private String description;
    private ScriptAction action;
    private Collection<String> existingNames;
    private ConstraintScript target;
    private String label;
    private boolean numbered;
    final UpdateScriptsGenerator owner;

    public ScriptFileNameBuilder(UpdateScriptsGenerator owner, String description, ScriptAction action, Collection existingNames) {
        this.owner = owner;
        this.description = description;
        this.action = action;
        this.existingNames = existingNames;
    }

    public ScriptFileNameBuilder setTarget(ConstraintScript target) {
        this.target = target;
        return this;
    }

    public ScriptFileNameBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public ScriptFileNameBuilder setNumbered(boolean numbered) {
        this.numbered = numbered;
        return this;
    }

    public String build() {
        String kindPart;
        // Kind part precedence: an explicit label first, then the target script's action (flag
        // true), then the builder's own action (flag false).
        if (StringUtils.isNotBlank(this.label)) {
            kindPart = this.label;
        } else if (this.target != null) {
            kindPart = UpdateScriptsGenerator.getScriptKindName(this.owner, this.target.getAction(), true);
        } else {
            kindPart = UpdateScriptsGenerator.getScriptKindName(this.owner, this.action, false);
        }

        // Example: numbered with description "add_index" gives
        // "001-<date>-<kind>-<action>AddIndex.sql"; the action name and the camel-cased
        // description are joined with no separator.
        String fileName = (this.numbered ? "001-" : "") + AbstractDdlGenerator.getUpdateScriptDatePrefix(this.owner.project, this.owner.startDate) + "-" + kindPart + "-" + this.action.getName() + CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, this.description) + ".sql";
        if (this.existingNames.contains(fileName)) {
            // A name that is already taken is replaced by one from nextUniqueScriptName.
            fileName = this.owner.nextUniqueScriptName(fileName, this.existingNames);
        }

        // Recording the name makes a later build with the same parts get a different name, so
        // existingNames must accept additions.
        this.existingNames.add(fileName);
        return fileName;
    }
}
