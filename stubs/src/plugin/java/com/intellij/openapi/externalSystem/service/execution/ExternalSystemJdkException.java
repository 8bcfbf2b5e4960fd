// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkException
// (not in kotlin-compiler): a JDK that is named but cannot be used.
package com.intellij.openapi.externalSystem.service.execution;

public class ExternalSystemJdkException extends RuntimeException {
    public ExternalSystemJdkException(String message) {
        super(message);
    }
}
