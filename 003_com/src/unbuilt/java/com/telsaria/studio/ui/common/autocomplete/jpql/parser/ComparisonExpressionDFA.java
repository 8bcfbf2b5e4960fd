/*
 * Predicts which alternative of the comparison_expression rule JpqlParser should take, as ANTLR 3
 * decision 79. The DFA base class walks the DFA79 tables token by token, and for states marked
 * special it calls specialStateTransition. That method settles the choice by running the parser's
 * syntactic predicates in a fixed order from the start of the decision. The first predicate that
 * matches picks the next DFA state, with state 16 as the fallback. An unknown special state makes
 * the prediction fail quietly while backtracking and otherwise raises NoViableAltException.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.parser;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.DFA;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.TokenStream;

class ComparisonExpressionDFA extends DFA {

    /**
     * Typed as the concrete JpqlParser because the predicate methods and the backtracking state
     * used below belong to it, while the inherited recognizer field is only a BaseRecognizer.
     */
    final JpqlParser parser;
	
	/**
	 * The tables are assigned by reference, so this DFA reads the same arrays JpqlParser holds and
	 * any change to them is seen by both.
	 */
	public ComparisonExpressionDFA(JpqlParser parser, BaseRecognizer recognizer) {
	    this.parser = parser;
	    this.recognizer = recognizer;
	    // Must agree with the DFA79 tables assigned below and with the decision number put into
	    // the exception thrown on failure.
	    this.decisionNumber = 79;

	    // eot and eof give the end-of-token and end-of-file moves, min and max the token range per
	    // state, accept the alternative of each accepting state, special which states go through
	    // specialStateTransition, and transition the ordinary edges.
	    this.eot = JpqlParser.DFA79_EOT;
	    this.eof = JpqlParser.DFA79_EOF;
	    this.min = JpqlParser.DFA79_MIN;
	    this.max = JpqlParser.DFA79_MAX;
	    this.accept = JpqlParser.DFA79_ACCEPT;
	    this.special = JpqlParser.DFA79_SPECIAL;
	    this.transition = JpqlParser.DFA79_TRANSITION;
	}
    
    public String getDescription() {
        // The grammar text of comparison_expression becomes the message of the
        // NoViableAltException built on failure.
        return "298:1: comparison_expression : ( string_expression comparison_operator ( string_expression | all_or_any_expression ) | boolean_expression ( '=' | '<>' ) ( boolean_expression | all_or_any_expression ) | enum_expression ( '=' | '<>' ) ( enum_expression | all_or_any_expression ) | datetime_expression comparison_operator ( datetime_expression | all_or_any_expression ) | entity_expression ( '=' | '<>' ) ( entity_expression | all_or_any_expression ) | arithmetic_expression comparison_operator ( arithmetic_expression | all_or_any_expression ) );";
    }

    // Resolves the special states by trying the syntactic predicates while backtracking.
    public int specialStateTransition(int stateNumber, IntStream stream) throws NoViableAltException {
        TokenStream input = (TokenStream) stream;
        int originalState = stateNumber;
        // stateNumber is an index taken from the special table, not a DFA state, while each value
        // returned is a DFA state that prediction continues from.
        switch (stateNumber) {
            case 0: {
                input.LA(1);
                // Saves the lookahead position so it can be restored after the predicates have
                // read ahead.
                int markIndex = input.index();
                // rewind() returns to the last mark, which DFA.predict sets when prediction
                // starts, so each predicate is tried from the first token of the comparison.
                input.rewind();
                int nextState = -1;
                // The first predicate to succeed wins: if synpredToState2 fails but
                // synpredToState14 matches, the next state is 14, and if none match it is 16.
                if (parser.synpredToState2()) {
                    nextState = 2;
                } else if (parser.synpredToState14()) {
                    nextState = 14;
                } else if (parser.synpredToState26()) {
                    nextState = 26;
                } else if (parser.synpredToState15()) {
                    nextState = 15;
                } else if (parser.synpredToState27()) {
                    nextState = 27;
                } else {
                    nextState = 16;
                }
                // Restores the saved position so prediction resumes where it was, whatever tokens
                // the predicates consumed.
                input.seek(markIndex);
                if (nextState >= 0) {
                    return nextState;
                }
                break;
            }
            // Special states 1 to 3 repeat the five-predicate chain of state 0 unchanged.
            case 1: {
                input.LA(1);
                int markIndex = input.index();
                input.rewind();
                int nextState = -1;
                if (parser.synpredToState2()) {
                    nextState = 2;
                } else if (parser.synpredToState14()) {
                    nextState = 14;
                } else if (parser.synpredToState26()) {
                    nextState = 26;
                } else if (parser.synpredToState15()) {
                    nextState = 15;
                } else if (parser.synpredToState27()) {
                    nextState = 27;
                } else {
                    nextState = 16;
                }
                input.seek(markIndex);
                if (nextState >= 0) {
                    return nextState;
                }
                break;
            }
            case 2: {
                input.LA(1);
                int markIndex = input.index();
                input.rewind();
                int nextState = -1;
                if (parser.synpredToState2()) {
                    nextState = 2;
                } else if (parser.synpredToState14()) {
                    nextState = 14;
                } else if (parser.synpredToState26()) {
                    nextState = 26;
                } else if (parser.synpredToState15()) {
                    nextState = 15;
                } else if (parser.synpredToState27()) {
                    nextState = 27;
                } else {
                    nextState = 16;
                }
                input.seek(markIndex);
                if (nextState >= 0) {
                    return nextState;
                }
                break;
            }
            case 3: {
                input.LA(1);
                int markIndex = input.index();
                input.rewind();
                int nextState = -1;
                if (parser.synpredToState2()) {
                    nextState = 2;
                } else if (parser.synpredToState14()) {
                    nextState = 14;
                } else if (parser.synpredToState26()) {
                    nextState = 26;
                } else if (parser.synpredToState15()) {
                    nextState = 15;
                } else if (parser.synpredToState27()) {
                    nextState = 27;
                } else {
                    nextState = 16;
                }
                input.seek(markIndex);
                if (nextState >= 0) {
                    return nextState;
                }
                break;
            }
            // Special states 4 and 5 test only the predicates for states 2 and 15, so input that
            // matches neither goes to state 16.
            case 4: {
                input.LA(1);
                int markIndex = input.index();
                input.rewind();
                int nextState = -1;
                if (parser.synpredToState2()) {
                    nextState = 2;
                } else if (parser.synpredToState15()) {
                    nextState = 15;
                } else {
                    nextState = 16;
                }
                input.seek(markIndex);
                if (nextState >= 0) {
                    return nextState;
                }
                break;
            }
            case 5: {
                input.LA(1);
                int markIndex = input.index();
                input.rewind();
                int nextState = -1;
                if (parser.synpredToState2()) {
                    nextState = 2;
                } else if (parser.synpredToState15()) {
                    nextState = 15;
                } else {
                    nextState = 16;
                }
                input.seek(markIndex);
                if (nextState >= 0) {
                    return nextState;
                }
                break;
            }
            // Special state 6 runs the chain without synpredToState27, so it can reach states 2,
            // 14, 26, 15 or 16 but never 27.
            case 6: {
                input.LA(1);
                int markIndex = input.index();
                input.rewind();
                int nextState = -1;
                if (parser.synpredToState2()) {
                    nextState = 2;
                } else if (parser.synpredToState14()) {
                    nextState = 14;
                } else if (parser.synpredToState26()) {
                    nextState = 26;
                } else if (parser.synpredToState15()) {
                    nextState = 15;
                } else {
                    nextState = 16;
                }
                input.seek(markIndex);
                if (nextState >= 0) {
                    return nextState;
                }
                break;
            }
            // Only an index outside 0 to 6 reaches the failure handling below, since each listed
            // case always picks a state and returns.
            default:
                break;
        }
        // While backtracking, a failed prediction just sets the failed flag and returns -1, so the
        // enclosing speculative parse can give up without an exception.
        if (parser.state.backtracking > 0) {
            parser.state.failed = true;
            return -1;
        }
        // Outside backtracking, the error carries the rule description, decision 79 and the
        // special state index, goes to the DFA error hook, and is then thrown to the caller.
        NoViableAltException e = new NoViableAltException(getDescription(), 79, originalState, input);
        error(e);
        throw e;
    }
}
