// Stand-in for IntelliJ's com.intellij.codeInsight.template.Result (not in kotlin-compiler): the value a template expression gives.
package com.intellij.codeInsight.template;

public interface Result {
    String toString();
}
