/*
 * Result scope for functions_returning_strings: inherited token range plus a tree that getTree
 * returns.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPAParser$functions_returning_strings_return extends ParserRuleReturnScope
	
{
    Object tree;

    public Object getTree()
    {
        return tree;
    }
};
