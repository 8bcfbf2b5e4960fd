/*
 * Holds the result of JavaExpressionUtil.getMethodCallInfo: the matched call, its argument list
 * and the zero-based position of the examined argument within that list.
 */
package com.telsaria.studio.intellij.util;

import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiMethodCallExpression;

public class MethodCallInfo {
  public final PsiMethodCallExpression methodCall;
  public final PsiExpressionList expressionList;
  public final int argumentPos;

  public MethodCallInfo(PsiMethodCallExpression call, PsiExpressionList expressionList, int pos) {
    this.methodCall = call;
    this.expressionList = expressionList;
    this.argumentPos = pos;
  }
}
