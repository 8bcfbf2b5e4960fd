/*
 * Attaches a handler-method reference to attribute values inside "timer" tags of window
 * descriptors. It uses the first controller that WindowDescriptorService reports for the tag and
 * hands over the method name and its text range to OnTimerMethodReference. A leading "invoke:" is
 * removed from both the name and the range.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OnTimerReferenceProvider extends PsiReferenceProvider {

    /**
     * Accepted prefix that is stripped before the rest of the value is treated as a method name.
     */
    public static final String LEGACY_PREFIX = "invoke:";

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (!(element instanceof XmlAttributeValue)) {
            return PsiReference.EMPTY_ARRAY;
        }
        if (!CubaWindows.isWindowDescriptor(element)) {
            return PsiReference.EMPTY_ARRAY;
        }

        XmlAttributeValue value = (XmlAttributeValue) element;

        XmlTag timerTag = XmlHelper.getContainingTag(value);
        // Only attributes directly on a "timer" tag are handled; any other tag gets no reference.
        if (timerTag == null || !"timer".equals(timerTag.getName())) {
            return PsiReference.EMPTY_ARRAY;
        }

        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(timerTag.getProject());
        // When several controllers are found, only the first one is used for resolving, completion
        // and the quick fix.
        List<PsiClass> controllers = windowDescriptorService.getAllControllers(timerTag);

        if (controllers.isEmpty()) {
            return PsiReference.EMPTY_ARRAY;
        }

        String refMethodName = value.getValue();
        // The range covers the value text without its quotes.
        TextRange refRange = ElementManipulators.getValueTextRange(value);

        // For "invoke:onTick" the name becomes "onTick" and the range start moves forward by 7, so
        // highlighting and renaming cover only "onTick".
        if (refMethodName.startsWith(LEGACY_PREFIX)) {
            refMethodName = refMethodName.substring(LEGACY_PREFIX.length());
            refRange = new TextRange(refRange.getStartOffset() + LEGACY_PREFIX.length(), refRange.getEndOffset());
        }

        return new PsiReference[]{
                new OnTimerMethodReference(value, controllers.get(0), refMethodName, refRange)
        };
    }
}
