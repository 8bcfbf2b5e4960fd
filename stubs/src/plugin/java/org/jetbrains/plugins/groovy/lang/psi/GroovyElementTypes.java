// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.GroovyElementTypes (not
// in kotlin-compiler): the element type of a line terminator, which callers compare leaves with, and
// the composite element types that the host's Groovy parser builds, each with its PSI class.
package org.jetbrains.plugins.groovy.lang.psi;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.plugins.groovy.GroovyLanguage;
import org.jetbrains.plugins.groovy.lang.parser.GroovyElementType;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyPsiElementImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.auxiliary.GrListOrMapImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.GrVariableDeclarationImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.GrVariableImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments.GrArgumentLabelImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments.GrArgumentListImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments.GrCommandArgumentListImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments.GrNamedArgumentImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.blocks.GrClosableBlockImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrApplicationStatementImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrAssignmentExpressionImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrConditionalExprImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrExpressionImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrReferenceExpressionImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.arithmetic.GrShiftExpressionImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals.GrLiteralImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals.GrStringImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.path.GrMethodCallExpressionImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.params.GrParameterImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.params.GrParameterListImpl;

public interface GroovyElementTypes {

    IElementType NL = new IElementType("new line", GroovyLanguage.INSTANCE);

    /** A name, qualified or not: foo, ext.cubaVersion, project(':app-core').projectDir. */
    IElementType REFERENCE_EXPRESSION = new GroovyElementType("reference expression", GrReferenceExpressionImpl::new);
    /** A call with parentheses or a trailing closure: its invoked expression, argument list and closures. */
    IElementType METHOD_CALL_EXPRESSION = new GroovyElementType("method call", GrMethodCallExpressionImpl::new);
    /** A call without parentheses (command style): apply plugin: 'java', compile 'a:b:1'. */
    IElementType APPLICATION_STATEMENT = new GroovyElementType("call expression", GrApplicationStatementImpl::new);
    IElementType ARGUMENT_LIST = new GroovyElementType("arguments", GrArgumentListImpl::new);
    IElementType COMMAND_ARGUMENTS = new GroovyElementType("command arguments", GrCommandArgumentListImpl::new);
    IElementType NAMED_ARGUMENT = new GroovyElementType("named argument", GrNamedArgumentImpl::new);
    IElementType ARGUMENT_LABEL = new GroovyElementType("argument label", GrArgumentLabelImpl::new);
    IElementType CLOSABLE_BLOCK = new GroovyElementType("closable block", GrClosableBlockImpl::new);
    IElementType PARAMETERS_LIST = new GroovyElementType("parameters list", GrParameterListImpl::new);
    IElementType PARAMETER = new GroovyElementType("parameter", GrParameterImpl::new);
    IElementType LITERAL = new GroovyElementType("literal", GrLiteralImpl::new);
    /** A double-quoted string with injections. */
    IElementType GSTRING = new GroovyElementType("GString", GrStringImpl::new);
    IElementType ASSIGNMENT_EXPRESSION = new GroovyElementType("assignment expression", GrAssignmentExpressionImpl::new);
    IElementType LIST_OR_MAP = new GroovyElementType("list or map", GrListOrMapImpl::new);
    /** def name = value (a declaration statement), its modifiers and its variables. */
    IElementType VARIABLE_DEFINITION = new GroovyElementType("variable definitions", GrVariableDeclarationImpl::new);
    IElementType MODIFIERS = new GroovyElementType("modifiers", GroovyPsiElementImpl::new);
    IElementType VARIABLE = new GroovyElementType("variable", GrVariableImpl::new);
    IElementType SHIFT_EXPRESSION = new GroovyElementType("shift expression", GrShiftExpressionImpl::new);
    IElementType BINARY_EXPRESSION = new GroovyElementType("binary expression", GrExpressionImpl::new);
    IElementType UNARY_EXPRESSION = new GroovyElementType("unary expression", GrExpressionImpl::new);
    /** c ? a : b, and a ?: b. */
    IElementType CONDITIONAL_EXPRESSION = new GroovyElementType("conditional expression", GrConditionalExprImpl::new);
    IElementType PARENTHESIZED_EXPRESSION = new GroovyElementType("parenthesized expression", GrExpressionImpl::new);
    IElementType NEW_EXPRESSION = new GroovyElementType("new expression", GrExpressionImpl::new);
    IElementType INDEX_PROPERTY = new GroovyElementType("index property", GrExpressionImpl::new);
    IElementType IF_STATEMENT = new GroovyElementType("if statement", GroovyPsiElementImpl.Statement::new);
    /** The block of an if statement's branch (not a closure). */
    IElementType OPEN_BLOCK = new GroovyElementType("open block", GroovyPsiElementImpl::new);
}
