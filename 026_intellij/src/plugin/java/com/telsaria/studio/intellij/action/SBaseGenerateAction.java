package com.telsaria.studio.intellij.action;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.generation.actions.BaseGenerateAction;

/**
 * Base of the studio's generate actions: each runs its handler over the class at the caret, and
 * subclasses narrow the classes it is offered for.
 */
public abstract class SBaseGenerateAction extends BaseGenerateAction {

    protected SBaseGenerateAction(CodeInsightActionHandler handler) {
        super(handler);
    }
}
