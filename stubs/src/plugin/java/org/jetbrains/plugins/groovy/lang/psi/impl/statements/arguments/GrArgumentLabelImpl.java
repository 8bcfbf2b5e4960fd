// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments
// .GrArgumentLabelImpl (not in kotlin-compiler): the label of a named argument, a name or a quoted string.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentLabel;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyPsiElementImpl;
import org.jetbrains.plugins.groovy.lang.psi.util.GrStringUtil;

public class GrArgumentLabelImpl extends GroovyPsiElementImpl implements GrArgumentLabel {

    public GrArgumentLabelImpl(@NotNull ASTNode node) {
        super(node);
    }

    @Nullable
    @Override
    public String getName() {
        ASTNode token = getNode().getFirstChildNode();
        return GroovyTokenTypes.STRINGS.contains(token.getElementType())
                ? GrStringUtil.unescapeString(GrStringUtil.removeQuotes(token.getText())) : token.getText();
    }
}
