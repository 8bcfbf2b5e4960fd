/*
 * Result scope for date_between_macro_expression; holds a package-settable tree object that
 * getTree hands back.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPAParser$date_between_macro_expression_return extends ParserRuleReturnScope
	
{
    Object tree;

    public Object getTree()
    {
        return tree;
    }
};
