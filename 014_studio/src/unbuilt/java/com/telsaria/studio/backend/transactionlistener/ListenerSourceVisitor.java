/*
 * Fills a TransactionListener from a parsed source tree as the AstVisitor walks it. It records the
 * package name and the name of a class whose parent token is at level 0. It takes the bean name
 * from a ManagedBean or Component annotation and notes which of the two listener interfaces that
 * class implements. The class token is remembered so that implements clauses belonging to other
 * types are ignored.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.parser.AstVisitor;
import com.telsaria.studio.backend.parser.JavaToken;
import com.telsaria.studio.backend.parser.TokenFilter;
import com.telsaria.studio.backend.parser.VisitPhase;
import com.telsaria.studio.backend.parser.util.JavaNameResolver;
import com.telsaria.studio.backend.parser.util.SourcePrinter;
import com.telsaria.studio.common.model.TransactionListener;

import java.util.List;

public class ListenerSourceVisitor extends AstVisitor
{
    private JavaToken currentType;
    private TransactionListener listener;

    public ListenerSourceVisitor(TransactionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void visitClassDef(JavaToken token, VisitPhase visit)
    {
        // Work is done on the opening visit only, so annotations are not processed twice.
        if (visit == VisitPhase.CLOSING_VISIT)
            return;
        if (JavaNameResolver.isClass(token) && token.getParent().getLevel() == 0) {
            currentType = token;
            listener.setClassName(JavaNameResolver.getName(token));

            for (JavaToken an : JavaNameResolver.getAnnotations(token)) {
                processAnnotation(an);
            }
        }
    }

    @Override
    public void visitPackageDef(JavaToken token, VisitPhase visit)
    {
        StringBuilder sb = new StringBuilder();
        JavaToken nameToken = JavaNameResolver.getChild(token, 1);
        JavaNameResolver.print(nameToken, new SourcePrinter(sb));
        listener.setPackageName(sb.toString());
    }

    @Override
    public void visitImplementsClause(JavaToken token, VisitPhase visit)
    {
        if (visit == VisitPhase.CLOSING_VISIT)
            return;
        // Only the implements clause whose parent is the remembered class counts; any other is
        // skipped.
        if (token.getParent() != currentType) {
            return;
        }

        // Both flags are reset first, so an interface removed from the source reads as false after
        // the next analysis.
        listener.setAfterCompleteTransactionListener(false);
        listener.setBeforeCommitTransactionListener(false);

        List<JavaToken> list = token.findChildren(TokenFilter.byType(58));
        for (JavaToken type : list) {
            switch (type.getText()) {
                case "AfterCompleteTransactionListener":
                    listener.setAfterCompleteTransactionListener(true);
                    break;
                case "BeforeCommitTransactionListener":
                    listener.setBeforeCommitTransactionListener(true);
                    break;
            }
        }
    }

    private void processAnnotation(JavaToken an)
    {
        String name = JavaNameResolver.getName(an);
        // When the annotation has no simple name, the full name is used so the switch still gets a
        // value.
        if (Strings.isNullOrEmpty(name)) {
            name = JavaNameResolver.getFullName(an);
        }

        switch (name) {
            case TransactionListenerEditor.MANAGED_BEAN_ANNOTATION:
            case TransactionListenerEditor.COMPONENT_ANNOTATION:
                JavaToken elementValue = JavaNameResolver.getAnnotationValue(an);
                // An annotation without a value leaves the bean name as it was, and
                // analyzeListener clears it to null beforehand.
                if (elementValue != JavaToken.NONE) {
                    listener.setBeanName(JavaNameResolver.unquote(elementValue.getText()));
                }
                break;
        }
    }
}
