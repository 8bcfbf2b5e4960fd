/*
 * Predicts decision 79 of JPAParser, choosing among the six comparison_expression alternatives
 * quoted in getDescription. The constructor points the base DFA at JPAParser's static DFA79
 * tables, which drive prediction. For states the tables mark special, specialStateTransition saves
 * the stream position, tries syntactic predicates in a fixed order, restores the position and
 * returns the first matching target. Values of s without a case end in failure.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.DFA;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.TokenStream;

class JPAParser$DFA79 extends DFA
	
{
	/**
	 * Typed owner reference, needed because the synpredN_JPA methods are on JPAParser, not on the
	 * BaseRecognizer type of recognizer.
	 */
	final JPAParser parser;

    public String getDescription()
    {
        return "298:1: comparison_expression : ( string_expression comparison_operator ( string_expression | all_or_any_expression ) | boolean_expression ( '=' | '<>' ) ( boolean_expression | all_or_any_expression ) | enum_expression ( '=' | '<>' ) ( enum_expression | all_or_any_expression ) | datetime_expression comparison_operator ( datetime_expression | all_or_any_expression ) | entity_expression ( '=' | '<>' ) ( entity_expression | all_or_any_expression ) | arithmetic_expression comparison_operator ( arithmetic_expression | all_or_any_expression ) );";
    }

    /**
     * Returns the next DFA state for special-state index s, or -1 when backtracking finds no case.
     */
    public int specialStateTransition(int s, IntStream _input)
    {
        TokenStream tokens = (TokenStream)_input;
        // Keeps the entry value because s is overwritten, and the exception must report the state
        // the decision entered with.
        int _s = s;
        switch(s){
        	case 0:
        		int LA79_0 = tokens.LA(1);
                // The saved index lets seek undo whatever the predicates consume; rewind first
                // returns the stream to its most recent mark.
                int index79_2 = tokens.index();
                tokens.rewind();
                s = -1;
                // The first predicate that succeeds wins, so order sets priority: if
                // synpred104_JPA fails and synpred107_JPA succeeds, s becomes 14 even when later
                // predicates would also succeed.
                if (parser.synpred104_JPA()) {
					s = 2;
				}

				else if (parser.synpred107_JPA()) {
					s = 14;
				}

				else if (parser.synpred110_JPA()) {
					s = 26;
				}

				else if (parser.synpred112_JPA()) {
					s = 15;
				}

				else if (parser.synpred115_JPA()) {
					s = 27;
				}

				else if (true) {
					s = 16;
				}
                tokens.seek(index79_2);
                if (s >= 0) {
					return s;
				}

                break;
        	case 1:
        		int LA79_1 = tokens.LA(1);
                int index79_1 = tokens.index();
                tokens.rewind();
                s = -1;
                if (parser.synpred104_JPA()) {
					s = 2;
				}

				else if (parser.synpred107_JPA()) {
					s = 14;
				}

				else if (parser.synpred110_JPA()) {
					s = 26;
				}

				else if (parser.synpred112_JPA()) {
					s = 15;
				}

				else if (parser.synpred115_JPA()) {
					s = 27;
				}

				else if (true) {
					s = 16;
				}
                tokens.seek(index79_1);
                if (s >= 0) {
					return s;
				}

                break;
        	case 2:
        		int LA79_2 = tokens.LA(1);
                int index79_0 = tokens.index();
                tokens.rewind();
                s = -1;
                if (parser.synpred104_JPA()) {
					s = 2;
				}

				else if (parser.synpred107_JPA()) {
					s = 14;
				}

				else if (parser.synpred110_JPA()) {
					s = 26;
				}

				else if (parser.synpred112_JPA()) {
					s = 15;
				}

				else if (parser.synpred115_JPA()) {
					s = 27;
				}

				else if (true) {
					s = 16;
				}
                tokens.seek(index79_0);
                if (s >= 0) {
					return s;
				}

                break;
        	case 3:
        		int LA79_3 = tokens.LA(1);
                int index79_3 = tokens.index();
                tokens.rewind();
                s = -1;
                if (parser.synpred104_JPA()) {
					s = 2;
				}

				else if (parser.synpred107_JPA()) {
					s = 14;
				}

				else if (parser.synpred110_JPA()) {
					s = 26;
				}

				else if (parser.synpred112_JPA()) {
					s = 15;
				}

				else if (parser.synpred115_JPA()) {
					s = 27;
				}

				else if (true) {
					s = 16;
				}
                tokens.seek(index79_3);
                if (s >= 0) {
					return s;
				}

                break;
        	// Only two predicates apply here: success of synpred104_JPA gives 2, otherwise
        	// synpred112_JPA gives 15, otherwise 16.
        	case 4:
        		int LA79_4 = tokens.LA(1);
                int index79_4 = tokens.index();
                tokens.rewind();
                s = -1;
                if (parser.synpred104_JPA()) {
					s = 2;
				}

				else if (parser.synpred112_JPA()) {
					s = 15;
				}

				else if (true) {
					s = 16;
				}
                tokens.seek(index79_4);
                if (s >= 0) {
					return s;
				}

                break;
        	case 5:
        		int LA79_5 = tokens.LA(1);
                int index79_5 = tokens.index();
                tokens.rewind();
                s = -1;
                if (parser.synpred104_JPA()) {
					s = 2;
				}

				else if (parser.synpred112_JPA()) {
					s = 15;
				}

				else if (true) {
					s = 16;
				}
                tokens.seek(index79_5);
                if (s >= 0) {
					return s;
				}

                break;
        	// Without synpred115_JPA, target 27 cannot be reached from this case.
        	case 6:
        		int LA79_6 = tokens.LA(1);
                int index79_6 = tokens.index();
                tokens.rewind();
                s = -1;
                if (parser.synpred104_JPA()) {
					s = 2;
				}

				else if (parser.synpred107_JPA()) {
					s = 14;
				}

				else if (parser.synpred110_JPA()) {
					s = 26;
				}

				else if (parser.synpred112_JPA()) {
					s = 15;
				}

				else if (true) {
					s = 16;
				}
                tokens.seek(index79_6);
                if (s >= 0) {
					return s;
				}
        		
	}
			// While a predicate is being evaluated, the failure is reported through state.failed
			// and -1, so the enclosing speculation fails without an exception.
			if (parser.state.backtracking > 0) {
				parser.state.failed = true;
				return -1;
			}
	        // Outside backtracking, the failure is passed to error and then thrown, carrying
	        // decision 79 and the entry state _s.
	        NoViableAltException nvae =
	            new NoViableAltException(getDescription(), 79, _s, tokens);
	        error(nvae);
	        throw nvae;
		}

	public JPAParser$DFA79(JPAParser parser2, BaseRecognizer recognizer ){
       this.parser = parser2;
       this.recognizer = recognizer;
       // This number must match the 79 that the exception above reports.
       this.decisionNumber = 79;
       this.eot = JPAParser.DFA79_eot;
       this.eof = JPAParser.DFA79_eof;
       this.min = JPAParser.DFA79_min;
       this.max = JPAParser.DFA79_max;
       this.accept = JPAParser.DFA79_accept;
       this.special = JPAParser.DFA79_special;
       this.transition = JPAParser.DFA79_transition;
	    }
}
