// Stand-in for IntelliJ's com.intellij.openapi.application.Result (IDE platform, not in
// kotlin-compiler): the holder that WriteCommandAction.execute() hands to the subclass's run(...),
// which may put its outcome in it.
package com.intellij.openapi.application;

public class Result<T> {
    protected T myResult;

    public final void setResult(T result) {
        myResult = result;
    }
}
