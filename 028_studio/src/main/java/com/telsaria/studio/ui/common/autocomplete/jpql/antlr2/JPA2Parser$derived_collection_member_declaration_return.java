/*
 * Carries the tree built for derived_collection_member_declaration; the parser fills tree and
 * getTree returns it.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr2;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPA2Parser$derived_collection_member_declaration_return extends ParserRuleReturnScope {
	Object tree;
	@Override
	public Object getTree() { return tree; }
};
