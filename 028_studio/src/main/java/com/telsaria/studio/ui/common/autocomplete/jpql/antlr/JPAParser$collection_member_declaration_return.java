/*
 * Result scope for collection_member_declaration; the package sets its tree and getTree returns it
 * as Object.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPAParser$collection_member_declaration_return extends ParserRuleReturnScope
	
{
    Object tree;

    public Object getTree()
    {
        return tree;
    }
};
