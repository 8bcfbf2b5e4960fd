/*
 * Runs ANTLR's table-driven prediction for decision 48 of ConditionParser, choosing between the
 * two alternatives of conditional_factor that getDescription shows. The constructor loads each
 * table from static arrays on the parser. When the library's predict loop reaches a special state,
 * it calls specialStateTransition, which evaluates the parser's syntactic predicate and returns
 * the next state.
 */
package com.telsaria.studio.ui.common.condition.parser;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.DFA;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.TokenStream;

class ConditionFactorDfa extends DFA {
    final ConditionParser parser;
    public ConditionFactorDfa(ConditionParser parser, BaseRecognizer recognizer) {
        this.parser = parser;
        this.recognizer = recognizer;
        decisionNumber = 48;
        eot = ConditionParser.DFA48_eot;
        eof = ConditionParser.DFA48_eof;
        this.min = ConditionParser.DFA48_min;
        max = ConditionParser.DFA48_max;
        accept = ConditionParser.DFA48_accept;
        special = ConditionParser.DFA48_special;
        transition = ConditionParser.DFA48_transition;
    }
    @Override
    public String getDescription() {
        return "227:1: conditional_factor : ( ( 'NOT' )? simple_cond_expression -> ^( T_SIMPLE_CONDITION[] ( 'NOT' )? simple_cond_expression ) | '(' conditional_expression ')' );";
    }
    @Override
    public int specialStateTransition(int s, IntStream _input) throws NoViableAltException {
        TokenStream input = (TokenStream)_input;
        // _s keeps the entry state, because s is overwritten and the error below must report where
        // prediction failed.
        int _s = s;
        switch ( s ) {
            case 0 : 
                int LA48_1 = input.LA(1);
                int index48_1 = input.index();
                // evaluate the syntactic predicate from the marked position, then restore it
                input.rewind();
                // -1 means no target yet; a matching predicate picks state 1, otherwise state 33.
                s = -1;
                if ( (parser.conditionalFactorSynpred()) ) {s = 1;}
                else if ( (true) ) {s = 33;}
                // Restores the saved position so the predicate's lookahead consumes no input.
                input.seek(index48_1);
                if ( s>=0 ) return s;
                break;
        }
        // While backtracking, failure is signalled through state.failed and -1 rather than an
        // exception, so the enclosing speculative parse can try another path.
        if (parser.state.backtracking>0) {parser.state.failed=true; return -1;}
        NoViableAltException nvae =
            new NoViableAltException(getDescription(), 48, _s, input);
        error(nvae);
        throw nvae;
    }
}
