/*
 * Predicts decision 41 of JPA2Parser, choosing among the three alternatives of
 * aggregate_expression quoted in getDescription. The DFA base class walks the transition tables
 * bound in the constructor and calls specialStateTransition when a state can only be resolved by a
 * syntactic predicate; that method returns the next state or ends in a no-viable-alternative
 * error.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr2;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.DFA;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.TokenStream;

public class JPA2Parser$DFA41 extends DFA {


    /**
     * Binds the shared static tables held by JPA2Parser; decision number 41 is also reported in
     * any NoViableAltException.
     */
    public JPA2Parser$DFA41(JPA2Parser outer, BaseRecognizer recognizer) {
        this.parser = outer;
        this.recognizer = recognizer;
        this.decisionNumber = 41;
        this.eot = JPA2Parser.DFA41_eot;
        this.eof = JPA2Parser.DFA41_eof;
        this.min = JPA2Parser.DFA41_min;
        this.max = JPA2Parser.DFA41_max;
        this.accept = JPA2Parser.DFA41_accept;
        this.special = JPA2Parser.DFA41_special;
        this.transition = JPA2Parser.DFA41_transition;
    }
    public String getDescription() {
        return "183:1: aggregate_expression : ( aggregate_expression_function_name '(' ( DISTINCT )? arithmetic_expression ')' -> ^( T_AGGREGATE_EXPR[] aggregate_expression_function_name '(' ( 'DISTINCT' )? arithmetic_expression ')' ) | 'COUNT' '(' ( DISTINCT )? count_argument ')' -> ^( T_AGGREGATE_EXPR[] 'COUNT' '(' ( 'DISTINCT' )? count_argument ')' ) | function_invocation );";
    }
    /**
     * Only state 0 is special: it saves the stream index, rewinds to the last mark, tries
     * synpred53 (next state 2) and then synpred55 (next state 7), and seeks back so predicate
     * lookahead leaves the stream where it was.
     */
    public int specialStateTransition(int s, IntStream _input) throws NoViableAltException {
        TokenStream input = (TokenStream)_input;
        int _s = s;
        switch ( s ) {
                case 0 : 
                    int LA41_0 = input.LA(1);

                     
                    int index41_0 = input.index();
                    input.rewind();

                    // If neither predicate matches, s stays -1 and the break falls through to the
                    // error path below.
                    s = -1;
                    if ( (parser.synpred53_JPA2()) ) {s = 2;}

                    else if ( (parser.synpred55_JPA2()) ) {s = 7;}

                     
                    input.seek(index41_0);

                    if ( s>=0 ) return s;
                    break;
        }
        // While backtracking, a dead end only marks the attempt failed and returns -1, so the
        // enclosing predicate fails quietly instead of throwing.
        if (parser.state.backtracking>0) {parser.state.failed=true; return -1;}
        NoViableAltException nvae =
            new NoViableAltException(getDescription(), 41, _s, input);
        error(nvae);
        throw nvae;
    }

  /**
   * Outer parser whose predicates and backtracking state this DFA consults.
   */
  final JPA2Parser parser;

}
