/*
 * Keeps the tree produced by date_between_macro_expression; the parser assigns tree and getTree
 * returns it.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr2;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPA2Parser$date_between_macro_expression_return extends ParserRuleReturnScope {
	Object tree;
	@Override
	public Object getTree() { return tree; }
};
