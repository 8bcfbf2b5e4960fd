// Part of the Groovy language written for the host (the Groovy plug-in's parser is not in kotlin-compiler):
// builds a build script's tree (GroovyElementTypes) from GroovyLexer's tokens. It knows what build scripts
// hold: statements separated by line breaks or ';', def declarations, assignments, method calls with and
// without parentheses (command style), closures (with parameters), named arguments, references with dots,
// string, GString and number literals, lists and maps, new, index, unary, binary and conditional
// expressions, and if statements. Anything else is kept, as error elements, in the tree.
package org.jetbrains.plugins.groovy.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes;
import org.jetbrains.plugins.groovy.lang.psi.GroovyElementTypes;

import java.util.Map;

import static org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes.*;

public class GroovyParser implements PsiParser {
    /** The binary operators by precedence (higher binds tighter). */
    private static final Map<String, Integer> PRECEDENCE = Map.ofEntries(
            Map.entry("||", 1), Map.entry("&&", 2), Map.entry("|", 3), Map.entry("^", 4), Map.entry("&", 5),
            Map.entry("==", 6), Map.entry("!=", 6), Map.entry("<=>", 6), Map.entry("=~", 6), Map.entry("==~", 6),
            Map.entry("<", 7), Map.entry(">", 7), Map.entry("<=", 7), Map.entry(">=", 7),
            Map.entry("<<", 8), Map.entry(">>", 8), Map.entry(">>>", 8), Map.entry("..", 8), Map.entry("..<", 8),
            Map.entry("+", 9), Map.entry("-", 9), Map.entry("*", 10), Map.entry("/", 10), Map.entry("%", 10),
            Map.entry("**", 11));
    private static final TokenSet LITERALS = TokenSet.create(STRING, NUMBER, KW_TRUE, KW_FALSE, KW_NULL);
    /** What may stand as a named argument's label (before ':'). */
    private static final TokenSet LABELS = TokenSet.create(IDENTIFIER, STRING, GSTRING, NUMBER, KW_DEF, KW_NEW,
            KW_IF, KW_ELSE, KW_TRUE, KW_FALSE, KW_NULL);
    /** What may start a command argument (after a name, on its line). */
    private static final TokenSet COMMAND_ARGUMENT_STARTS = TokenSet.create(IDENTIFIER, STRING, GSTRING, NUMBER,
            KW_TRUE, KW_FALSE, KW_NULL, KW_NEW, NOT);

    @Override
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        PsiBuilder.Marker file = builder.mark();
        new Parse(builder).statements(false);
        file.done(root);
        return builder.getTreeBuilt();
    }

    private static final class Parse {
        private final PsiBuilder builder;

        Parse(PsiBuilder builder) {
            this.builder = builder;
        }

        private IElementType token() {
            return builder.getTokenType();
        }

        /** Skips line breaks where they do not end anything (inside brackets, after an operator). */
        private void skipLineBreaks() {
            while (token() == GroovyElementTypes.NL) {
                builder.advanceLexer();
            }
        }

        /** Whether the next token after the line breaks at the position is of the type. */
        private boolean afterLineBreaks(IElementType type) {
            int i = 0;
            while (builder.lookAhead(i) == GroovyElementTypes.NL) {
                i++;
            }
            return builder.lookAhead(i) == type;
        }

        private void expect(IElementType type, String message) {
            if (token() == type) {
                builder.advanceLexer();
            } else {
                builder.error(message);
            }
        }

        /** The statements up to the end of the text, or in a block up to its '}'. */
        void statements(boolean inBlock) {
            while (true) {
                IElementType type = token();
                if (type == null || inBlock && type == RBRACE) {
                    return;
                }
                if (type == SEMI || type == GroovyElementTypes.NL) {
                    builder.advanceLexer();
                    continue;
                }
                statement();
                // a statement ends at a line break, ';', the block's end or the text's end
                if (!atStatementEnd(inBlock)) {
                    PsiBuilder.Marker rest = builder.mark();
                    while (!atStatementEnd(inBlock)) {
                        skipBalanced();
                    }
                    rest.error("Unexpected tokens");
                }
            }
        }

        private boolean atStatementEnd(boolean inBlock) {
            IElementType type = token();
            return type == null || type == SEMI || type == GroovyElementTypes.NL || inBlock && type == RBRACE;
        }

        /** One token, or a bracketed group of tokens with all it holds. */
        private void skipBalanced() {
            IElementType open = token();
            IElementType close = open == LPAREN ? RPAREN : open == LBRACK ? RBRACK : open == LBRACE ? RBRACE : null;
            builder.advanceLexer();
            if (close == null) {
                return;
            }
            while (token() != null && token() != close) {
                skipBalanced();
            }
            if (token() == close) {
                builder.advanceLexer();
            }
        }

        private void statement() {
            IElementType type = token();
            // Only `def` opens a declaration here. A typed one such as `String x = 1` goes to
            // expression() instead, which makes it a command call of `String` whose one argument
            // is the assignment `x = 1`. Groovy reads the same text as declaring a variable x.
            if (type == KW_DEF) {
                declaration();
            } else if (type == KW_IF) {
                ifStatement();
            } else {
                PsiBuilder.Marker expression = expression();
                if (expression == null) {
                    PsiBuilder.Marker error = builder.mark();
                    skipBalanced();
                    error.error("Statement expected");
                }
            }
        }

        /** def name = value, ... */
        private void declaration() {
            PsiBuilder.Marker declaration = builder.mark();
            PsiBuilder.Marker modifiers = builder.mark();
            builder.advanceLexer();
            modifiers.done(GroovyElementTypes.MODIFIERS);
            do {
                if (token() == COMMA) {
                    builder.advanceLexer();
                    skipLineBreaks();
                }
                if (token() != IDENTIFIER) {
                    builder.error("Identifier expected");
                    break;
                }
                PsiBuilder.Marker variable = builder.mark();
                builder.advanceLexer();
                if (token() == ASSIGN) {
                    builder.advanceLexer();
                    skipLineBreaks();
                    if (expression() == null) {
                        builder.error("Expression expected");
                    }
                }
                variable.done(GroovyElementTypes.VARIABLE);
            } while (token() == COMMA);
            declaration.done(GroovyElementTypes.VARIABLE_DEFINITION);
        }

        /** if (condition) branch [else branch] */
        private void ifStatement() {
            PsiBuilder.Marker statement = builder.mark();
            builder.advanceLexer();
            expect(LPAREN, "'(' expected");
            skipLineBreaks();
            if (expression() == null) {
                builder.error("Expression expected");
            }
            skipLineBreaks();
            expect(RPAREN, "')' expected");
            skipLineBreaks();
            branch();
            if (afterLineBreaks(KW_ELSE)) {
                skipLineBreaks();
                builder.advanceLexer();
                skipLineBreaks();
                if (token() == KW_IF) {
                    ifStatement();
                } else {
                    branch();
                }
            }
            statement.done(GroovyElementTypes.IF_STATEMENT);
        }

        private void branch() {
            if (token() == LBRACE) {
                PsiBuilder.Marker block = builder.mark();
                builder.advanceLexer();
                statements(true);
                expect(RBRACE, "'}' expected");
                block.done(GroovyElementTypes.OPEN_BLOCK);
            } else if (token() != null) {
                statement();
            }
        }

        /**
         * An expression statement's expression: an assignment, or an expression, which a name followed on
         * its line by arguments makes a call without parentheses. The done marker, or null when no
         * expression starts here.
         */
        private PsiBuilder.Marker expression() {
            PsiBuilder.Marker left = conditional();
            if (left == null) {
                return null;
            }
            if (token() == ASSIGN) {
                PsiBuilder.Marker assignment = left.precede();
                builder.advanceLexer();
                skipLineBreaks();
                if (expression() == null) {
                    builder.error("Expression expected");
                }
                assignment.done(GroovyElementTypes.ASSIGNMENT_EXPRESSION);
                return assignment;
            }
            // Each command argument is parsed by expression() again, so an argument that is a name
            // followed on its line by more arguments is itself a command call. `a b c d` thus
            // becomes a(b(c(d))), whereas Groovy reads such a command chain as a(b).c(d).
            if (builder.getLatestDoneMarker() != null
                    && builder.getLatestDoneMarker().getTokenType() == GroovyElementTypes.REFERENCE_EXPRESSION
                    && COMMAND_ARGUMENT_STARTS.contains(token())) {
                PsiBuilder.Marker call = left.precede();
                PsiBuilder.Marker arguments = builder.mark();
                do {
                    if (token() == COMMA) {
                        builder.advanceLexer();
                        skipLineBreaks();
                    }
                    argument();
                } while (token() == COMMA);
                arguments.done(GroovyElementTypes.COMMAND_ARGUMENTS);
                call.done(GroovyElementTypes.APPLICATION_STATEMENT);
                return call;
            }
            return left;
        }

        /** c ? a : b, a ?: b, or a binary expression. */
        private PsiBuilder.Marker conditional() {
            PsiBuilder.Marker condition = binary(0);
            if (condition == null) {
                return null;
            }
            if (token() == QUESTION) {
                PsiBuilder.Marker conditional = condition.precede();
                builder.advanceLexer();
                skipLineBreaks();
                if (conditional() == null) {
                    builder.error("Expression expected");
                }
                skipLineBreaks();
                expect(COLON, "':' expected");
                skipLineBreaks();
                if (conditional() == null) {
                    builder.error("Expression expected");
                }
                conditional.done(GroovyElementTypes.CONDITIONAL_EXPRESSION);
                return conditional;
            }
            if (token() == ELVIS) {
                PsiBuilder.Marker elvis = condition.precede();
                builder.advanceLexer();
                skipLineBreaks();
                if (conditional() == null) {
                    builder.error("Expression expected");
                }
                elvis.done(GroovyElementTypes.CONDITIONAL_EXPRESSION);
                return elvis;
            }
            return condition;
        }

        /** Binary operators of at least the precedence, left to right (an operator ends a line, not starts one). */
        private PsiBuilder.Marker binary(int minPrecedence) {
            PsiBuilder.Marker left = unary();
            while (left != null && token() == OPERATOR) {
                String operator = builder.getTokenText();
                Integer precedence = PRECEDENCE.get(operator);
                if (precedence == null || precedence < minPrecedence) {
                    break;
                }
                PsiBuilder.Marker expression = left.precede();
                builder.advanceLexer();
                skipLineBreaks();
                if (binary(precedence + 1) == null) {
                    builder.error("Expression expected");
                }
                expression.done(operator.equals("<<") || operator.equals(">>") || operator.equals(">>>")
                        ? GroovyElementTypes.SHIFT_EXPRESSION : GroovyElementTypes.BINARY_EXPRESSION);
                left = expression;
            }
            return left;
        }

        private PsiBuilder.Marker unary() {
            IElementType type = token();
            if (type == NOT || type == OPERATOR && ("-".equals(builder.getTokenText()) || "+".equals(builder.getTokenText())
                    || "~".equals(builder.getTokenText()))) {
                PsiBuilder.Marker unary = builder.mark();
                builder.advanceLexer();
                if (unary() == null) {
                    builder.error("Expression expected");
                }
                unary.done(GroovyElementTypes.UNARY_EXPRESSION);
                return unary;
            }
            return postfix();
        }

        /** A primary expression with what follows it: '.name', '(arguments)', trailing closures, '[index]'. */
        private PsiBuilder.Marker postfix() {
            PsiBuilder.Marker expression = primary();
            IElementType kind = builder.getLatestDoneMarker() == null ? null : builder.getLatestDoneMarker().getTokenType();
            while (expression != null) {
                IElementType type = token();
                PsiBuilder.Marker next;
                if (type == DOT || type == GroovyElementTypes.NL && afterLineBreaks(DOT)) {
                    // a qualified name may go on on the next line
                    next = expression.precede();
                    skipLineBreaks();
                    builder.advanceLexer();
                    if (LABELS.contains(token())) {
                        builder.advanceLexer();
                    } else {
                        builder.error("Identifier expected");
                    }
                    next.done(GroovyElementTypes.REFERENCE_EXPRESSION);
                } else if (type == LPAREN || type == LBRACE && kind == GroovyElementTypes.REFERENCE_EXPRESSION) {
                    next = expression.precede();
                    if (type == LPAREN) {
                        arguments(LPAREN, RPAREN, GroovyElementTypes.ARGUMENT_LIST);
                    } else {
                        builder.mark().done(GroovyElementTypes.ARGUMENT_LIST);
                    }
                    while (token() == LBRACE) {
                        closure();
                    }
                    next.done(GroovyElementTypes.METHOD_CALL_EXPRESSION);
                } else if (type == LBRACK) {
                    next = expression.precede();
                    arguments(LBRACK, RBRACK, GroovyElementTypes.ARGUMENT_LIST);
                    next.done(GroovyElementTypes.INDEX_PROPERTY);
                } else {
                    break;
                }
                expression = next;
                kind = builder.getLatestDoneMarker().getTokenType();
            }
            return expression;
        }

        private PsiBuilder.Marker primary() {
            IElementType type = token();
            PsiBuilder.Marker primary;
            if (type == IDENTIFIER) {
                primary = builder.mark();
                builder.advanceLexer();
                primary.done(GroovyElementTypes.REFERENCE_EXPRESSION);
            } else if (LITERALS.contains(type)) {
                primary = builder.mark();
                builder.advanceLexer();
                primary.done(GroovyElementTypes.LITERAL);
            } else if (type == GSTRING) {
                primary = builder.mark();
                boolean injected = hasInjection(builder.getTokenText());
                builder.advanceLexer();
                primary.done(injected ? GroovyElementTypes.GSTRING : GroovyElementTypes.LITERAL);
            } else if (type == LPAREN) {
                primary = builder.mark();
                builder.advanceLexer();
                skipLineBreaks();
                if (expression() == null) {
                    builder.error("Expression expected");
                }
                skipLineBreaks();
                expect(RPAREN, "')' expected");
                primary.done(GroovyElementTypes.PARENTHESIZED_EXPRESSION);
            } else if (type == LBRACK) {
                primary = builder.mark();
                if (builder.lookAhead(1) == COLON && builder.lookAhead(2) == RBRACK) {
                    // the empty map [:]
                    builder.advanceLexer();
                    builder.advanceLexer();
                    builder.advanceLexer();
                } else {
                    entries(RBRACK);
                }
                primary.done(GroovyElementTypes.LIST_OR_MAP);
            } else if (type == LBRACE) {
                primary = closure();
            } else if (type == KW_NEW) {
                primary = builder.mark();
                builder.advanceLexer();
                if (token() == IDENTIFIER) {
                    PsiBuilder.Marker name = builder.mark();
                    builder.advanceLexer();
                    name.done(GroovyElementTypes.REFERENCE_EXPRESSION);
                    while (token() == DOT && builder.lookAhead(1) == IDENTIFIER) {
                        name = name.precede();
                        builder.advanceLexer();
                        builder.advanceLexer();
                        name.done(GroovyElementTypes.REFERENCE_EXPRESSION);
                    }
                } else {
                    builder.error("Class name expected");
                }
                if (token() == LPAREN) {
                    arguments(LPAREN, RPAREN, GroovyElementTypes.ARGUMENT_LIST);
                }
                primary.done(GroovyElementTypes.NEW_EXPRESSION);
            } else {
                return null;
            }
            return primary;
        }

        private static boolean hasInjection(String text) {
            for (int i = 0; i + 1 < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\') {
                    i++;
                } else if (c == '$' && (text.charAt(i + 1) == '{' || Character.isJavaIdentifierStart(text.charAt(i + 1)))) {
                    return true;
                }
            }
            return false;
        }

        /** The bracketed arguments from the opening token at the position to the closing one, as an element of the type. */
        private void arguments(IElementType open, IElementType close, IElementType element) {
            PsiBuilder.Marker arguments = builder.mark();
            entries(close);
            arguments.done(element);
        }

        /** From the opening bracket at the position: arguments separated by commas, then the closing bracket. */
        private void entries(IElementType close) {
            builder.advanceLexer();
            skipLineBreaks();
            while (token() != null && token() != close) {
                if (!argument()) {
                    PsiBuilder.Marker error = builder.mark();
                    if (token() != RBRACE && token() != RPAREN && token() != RBRACK) {
                        skipBalanced();
                    }
                    error.error("Argument expected");
                    if (token() == RBRACE || token() == RPAREN || token() == RBRACK) {
                        break;
                    }
                }
                skipLineBreaks();
                if (token() == COMMA) {
                    builder.advanceLexer();
                    skipLineBreaks();
                } else if (token() != close) {
                    break;
                }
            }
            expect(close, "'" + (close == RPAREN ? ")" : "]") + "' expected");
        }

        /** A named argument (label: value) or an expression; false when neither starts here. */
        private boolean argument() {
            if (LABELS.contains(token()) && builder.lookAhead(1) == COLON) {
                PsiBuilder.Marker named = builder.mark();
                PsiBuilder.Marker label = builder.mark();
                builder.advanceLexer();
                label.done(GroovyElementTypes.ARGUMENT_LABEL);
                builder.advanceLexer();
                skipLineBreaks();
                if (expression() == null) {
                    builder.error("Expression expected");
                }
                named.done(GroovyElementTypes.NAMED_ARGUMENT);
                return true;
            }
            return expression() != null;
        }

        /** { [parameters ->] statements } */
        private PsiBuilder.Marker closure() {
            PsiBuilder.Marker closure = builder.mark();
            builder.advanceLexer();
            boolean withParameters = hasParameters();
            if (withParameters) {
                skipLineBreaks();
            }
            PsiBuilder.Marker parameters = builder.mark();
            if (withParameters) {
                while (token() == IDENTIFIER) {
                    PsiBuilder.Marker parameter = builder.mark();
                    builder.advanceLexer();
                    if (token() == IDENTIFIER) {
                        // a typed parameter: its type, then its name
                        builder.advanceLexer();
                    }
                    parameter.done(GroovyElementTypes.PARAMETER);
                    if (token() != COMMA) {
                        break;
                    }
                    builder.advanceLexer();
                }
                parameters.done(GroovyElementTypes.PARAMETERS_LIST);
                expect(ARROW, "'->' expected");
            } else {
                // none: the empty list stands right after '{'
                parameters.setCustomEdgeTokenBinders((tokens, atStreamEdge, getter) -> 0, (tokens, atStreamEdge, getter) -> 0);
                parameters.done(GroovyElementTypes.PARAMETERS_LIST);
            }
            statements(true);
            expect(RBRACE, "'}' expected");
            closure.done(GroovyElementTypes.CLOSABLE_BLOCK);
            return closure;
        }

        /** Whether the closure opened before the position starts with parameters: [type] name, ... -> */
        private boolean hasParameters() {
            token();
            int i = 0;
            while (builder.lookAhead(i) == GroovyElementTypes.NL) {
                i++;
            }
            if (builder.lookAhead(i) == ARROW) {
                return true;
            }
            while (builder.lookAhead(i) == IDENTIFIER) {
                i++;
                if (builder.lookAhead(i) == IDENTIFIER) {
                    i++;
                }
                if (builder.lookAhead(i) == ARROW) {
                    return true;
                }
                if (builder.lookAhead(i) != COMMA) {
                    return false;
                }
                i++;
            }
            return false;
        }
    }
}
