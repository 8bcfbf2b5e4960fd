/*
 * Turns the value of an "@include" entry in a properties file into file references, one for each
 * properties file found for each pack listed in that value. The provider works only when the
 * element sits directly under a Property whose key is "@include". It splits the value into pack
 * entries with their positions and asks SearchHelper for properties files matching the current
 * file's name in each pack. Each match is wrapped in a FileReference whose range covers that
 * pack's text.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.backend.util.message.MessagePackEntry;
import com.telsaria.studio.intellij.reference.FileReference;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.Property;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IncludeMessagesPackReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        PsiReference[] references = PsiReference.EMPTY_ARRAY;

        if (element.getParent() != null && element.getParent() instanceof Property) {
            Property property = (Property) element.getParent();

            // Any other key gets no references, even though the element is inside a property.
            if (!"@include".equals(property.getKey())) {
                return references;
            }

            PropertiesFile propertiesFile = (PropertiesFile) property.getContainingFile();
            String packs = property.getValue();
            // A null or empty value has no packs to split, so nothing is searched.
            if (packs == null || packs.length() == 0) {
                return references;
            }

            SearchHelper searchHelper = SearchHelper.getInstance(element.getProject());
            List<PsiReference> refs = new ArrayList<>();
            for (MessagePackEntry e : CubaMessages.splitEntries(packs)) {
                // The range starts at the entry's recorded position and spans the pack name; for
                // example, a pack of 7 characters at position 4 covers offsets 4 to 11.
                TextRange textRange = TextRange.from(e.pos, e.pack.length());

                // One pack can match several files, and each match becomes its own reference, all
                // sharing the same range; a pack with no match adds nothing.
                List<PropertiesFile> files = searchHelper.findFiles(propertiesFile.getContainingFile(), propertiesFile.getName(), e.pack, PropertiesFile.class);

                for (PropertiesFile file : files) {
                    FileReference ref = new FileReference((PsiFile) file, element, textRange);
                    refs.add(ref);
                }
            }

            // If no pack produced a match, the shared empty array is returned rather than a new
            // zero-length one.
            return refs.isEmpty() ? PsiReference.EMPTY_ARRAY : refs.toArray(new PsiReference[refs.size()]);
        }
        return references;
    }

}
