/*
 * Holds one parser rule's result tree; getTree returns the field, which is null until assigned.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.parser;

import org.antlr.runtime.ParserRuleReturnScope;

public class ParserResultA05 extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
        return tree;
    }
}
