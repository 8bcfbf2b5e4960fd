/*
 * Holds a rule's result tree beside the inherited start and stop tokens.
 */
package com.telsaria.studio.ui.common.condition.parser;

import org.antlr.runtime.ParserRuleReturnScope;

public class ArgumentListResult extends ParserRuleReturnScope {
    Object tree;

    public Object getTree() { return tree; }
}
