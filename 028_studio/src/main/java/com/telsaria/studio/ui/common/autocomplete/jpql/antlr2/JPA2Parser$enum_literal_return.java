/*
 * Carries the enum_literal tree; getTree returns whatever the parser assigned in this package.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr2;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPA2Parser$enum_literal_return extends ParserRuleReturnScope {
	Object tree;
	@Override
	public Object getTree() { return tree; }
};
