package com.telsaria.studio.intellij.codeinsight.events;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNewExpression;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;

import java.util.function.Predicate;

/*
    Predicate to filter event classes' usages to those as an event: where the event is created and where
    a receiver method takes it
 */
public class EventClassFilter implements Predicate<Usage> {
    private final ReceiverFilter receiverFilter = new ReceiverFilter();

    @Override
    public boolean test(Usage usage) {
        PsiElement element = ((UsageInfo2UsageAdapter) usage).getElement();
        return element != null && element.getParent() instanceof PsiNewExpression || receiverFilter.test(usage);
    }
}
