// Stand-in for IntelliJ's com.intellij.psi.search.SearchRequestCollector (IDE platform, not in
// kotlin-compiler): the word searches that a references searcher asks for; ReferencesSearch runs them
// after the searchers (the references at the word's occurrences that point to the target).
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestCollector {

    /** One requested word search. */
    public static final class WordRequest {
        public final String word;
        public final SearchScope scope;
        public final boolean caseSensitively;
        public final PsiElement target;

        WordRequest(String word, SearchScope scope, boolean caseSensitively, PsiElement target) {
            this.word = word;
            this.scope = scope;
            this.caseSensitively = caseSensitively;
            this.target = target;
        }
    }

    private final List<WordRequest> requests = new ArrayList<>();

    public void searchWord(String word, SearchScope searchScope, boolean caseSensitively, PsiElement searchTarget) {
        synchronized (requests) {
            requests.add(new WordRequest(word, searchScope, caseSensitively, searchTarget));
        }
    }

    /** The requests made so far, which it then forgets. */
    public List<WordRequest> takeRequests() {
        synchronized (requests) {
            List<WordRequest> taken = new ArrayList<>(requests);
            requests.clear();
            return taken;
        }
    }
}
