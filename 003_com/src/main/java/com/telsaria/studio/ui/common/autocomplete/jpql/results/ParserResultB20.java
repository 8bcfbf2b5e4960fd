/*
 * Holds one parser rule's result tree; getTree returns the field, which is null until assigned.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.results;

import org.antlr.runtime.ParserRuleReturnScope;

public class ParserResultB20 extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
        return tree;
    }
}
