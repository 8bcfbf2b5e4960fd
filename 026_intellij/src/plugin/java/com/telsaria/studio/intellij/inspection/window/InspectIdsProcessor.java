/*
 * Collects the id values of XML tags as a PsiElementProcessor walks them and reports each repeat
 * of an already seen id as an error on that id attribute. The set of seen ids lives in the
 * processor and is never cleared, so every execute call on one instance compares against all ids
 * recorded before.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

class InspectIdsProcessor implements PsiElementProcessor {
    private Set<String> ids;
    private ProblemsHolder holder;

    /**
     * Tags with these names are skipped entirely, so their ids are neither recorded nor compared.
     */
    private final Set<String> BANNED_TAGS = new HashSet<>(Arrays.asList("column", "field", "action"));

    public InspectIdsProcessor(ProblemsHolder holder) {
        this.holder = holder;
        ids = new HashSet<>();
    }

    @Override
    public boolean execute(@NotNull PsiElement element) {
        if (!(element instanceof XmlTag)) {
            return true;
        }
        XmlTag tag = (XmlTag) element;
        String name = tag.getName();
        if (BANNED_TAGS.contains(name)) {
            return true;//do nothing for these tags
        }
        String id = tag.getAttributeValue("id");
        XmlAttribute idAttribute = tag.getAttribute("id");
        if (idAttribute == null) {
            return true;
        }
        // A tag with an id attribute but an empty value is skipped, so several empty ids never
        // count as duplicates.
        if (id == null || StringUtils.isEmpty(id)) {
            return true;
        }
        // The first occurrence is recorded and each later one is flagged; e.g. ids a, b, a report
        // only the third tag.
        if (ids.contains(id)) {
            String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.duplicateId", id);
            holder.registerProblem(idAttribute,
                    message,
                    ProblemHighlightType.GENERIC_ERROR);
        } else {
            ids.add(id);
        }
        // Every branch returns true, so the walk is never stopped early.
        return true;
    }
}
