/*
 * A JPQL tree node that, when the query text is rebuilt, appends its own token text with a space
 * on each side and returns itself.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.tree;

import com.telsaria.studio.ui.common.autocomplete.jpql.ErrorRec;
import com.telsaria.studio.ui.common.autocomplete.jpql.QueryBuilder;

import java.util.List;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;

public class UpdateSetNode extends BaseCustomNode {

    public UpdateSetNode(Token t) {
        super(t);
    }

    @Override
    public CommonTree treeToQueryPre(QueryBuilder builder, List<ErrorRec> errorRecs) {
        builder.appendString(" ");
        builder.appendString(getText());
        builder.appendString(" ");

        return this;
    }
}
