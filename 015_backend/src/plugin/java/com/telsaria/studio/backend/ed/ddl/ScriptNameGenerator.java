/*
 * Builds a unique SQL update-script file name for one table change and records it in a shared
 * collection of names already taken. The caller constructs it with the table, the action and that
 * collection, may chain setScript, setScriptPrefix and setBaseScript, and then calls generate. The
 * prefix comes from the explicit value if one is set, otherwise from the constraint script's
 * action, otherwise from the table action. On a name clash the generator's own renaming is used,
 * and each result is added back to the collection so later calls see it.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.CaseFormat;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

class ScriptNameGenerator {

    final TableUpdatesGenerator generator;
    /**
     * When non-empty, this package-visible value replaces the action's own name in the file name.
     */
    String actionName;
    private String tableName;
    private DdlGenerator.ScriptAction action;
    private Collection<String> existingScripts;
    private DdlGenerator.ConstraintScript script;
    private String scriptPrefix;
    private boolean isBaseScript;

    public ScriptNameGenerator(TableUpdatesGenerator generator, String tableName, DdlGenerator.ScriptAction action, Collection existingScripts) {
        this.generator = generator;
        this.tableName = tableName;
        this.action = action;
        this.existingScripts = existingScripts;
    }

    public ScriptNameGenerator setScript(DdlGenerator.ConstraintScript script) {
        this.script = script;
        return this;
    }

    public ScriptNameGenerator setScriptPrefix(String scriptPrefix) {
        this.scriptPrefix = scriptPrefix;
        return this;
    }

    public ScriptNameGenerator setBaseScript(boolean isBaseScript) {
        this.isBaseScript = isBaseScript;
        return this;
    }

    public String generate() {
        String script_prefix;
        if (StringUtils.isNotBlank(scriptPrefix)) {
            script_prefix = scriptPrefix;
        } else if (script != null) {
            script_prefix = generator.getScriptPrefix(script.getAction(), true);
        } else {
            script_prefix = generator.getScriptPrefix(action, false);
        }

        String action_name = StringUtil.isNotEmpty(actionName) ? actionName : action.getName();

        String basePrefix = isBaseScript ? "001-" : "";
        // The table name is turned from lower underscore to upper camel case, so "sales_order"
        // ends the name as action name + "SalesOrder.sql". The "001-" mark goes first for a base
        // script.
        String newScript = basePrefix + AbstractDdlGenerator.getUpdateScriptDatePrefix(generator.project, generator.currentDate) + "-"
                + script_prefix + "-" + action_name
                + CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, tableName) + ".sql";
        if (existingScripts.contains(newScript)) {
            newScript = generator.generateScriptName(newScript, existingScripts);
        }

        existingScripts.add(newScript);
        return newScript;
    }
}
