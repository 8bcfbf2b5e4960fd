/*
 * Result scope for fetch_join, carrying a tree object that callers read through getTree.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPAParser$fetch_join_return extends ParserRuleReturnScope
	
{
    Object tree;

    public Object getTree()
    {
        return tree;
    }
};
