// Stand-in for IntelliJ's com.intellij.psi.impl.cache.CacheManager (IDE platform, not in
// kotlin-compiler): the files that hold a word. Without the IDE's word index it reads the text of the
// files in the scope (under the project modules' content roots) and keeps those where the word stands
// as a whole identifier-like word; the context mask is not told apart.
package com.intellij.psi.impl.cache;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;

public class CacheManager {

    public static final class SERVICE {
        private SERVICE() {
        }

        public static CacheManager getInstance(Project project) {
            return new CacheManager(project);
        }
    }

    private final Project project;

    private CacheManager(Project project) {
        this.project = project;
    }

    public PsiFile[] getFilesWithWord(String word, short occurenceMask, GlobalSearchScope scope, boolean caseSensitively) {
        List<PsiFile> result = new ArrayList<>();
        PsiManager manager = PsiManager.getInstance(project);
        for (VirtualFile file : FilenameIndex.findFiles(project, scope, f -> !f.isDirectory() && !f.getFileType().isBinary())) {
            PsiFile psiFile = manager.findFile(file);
            if (psiFile != null && containsWord(psiFile.getText(), word, caseSensitively)) {
                result.add(psiFile);
            }
        }
        return result.toArray(PsiFile.EMPTY_ARRAY);
    }

    /** True when the word occurs with no letter, digit or '_' right before or after it. */
    public static boolean containsWord(CharSequence text, String word, boolean caseSensitively) {
        if (text == null || word == null || word.isEmpty()) {
            return false;
        }
        String haystack = caseSensitively ? text.toString() : text.toString().toLowerCase();
        String needle = caseSensitively ? word : word.toLowerCase();
        for (int i = haystack.indexOf(needle); i >= 0; i = haystack.indexOf(needle, i + 1)) {
            int end = i + needle.length();
            boolean startOk = i == 0 || !Character.isJavaIdentifierPart(haystack.charAt(i - 1));
            boolean endOk = end >= haystack.length() || !Character.isJavaIdentifierPart(haystack.charAt(end));
            if (startOk && endOk) {
                return true;
            }
        }
        return false;
    }
}
