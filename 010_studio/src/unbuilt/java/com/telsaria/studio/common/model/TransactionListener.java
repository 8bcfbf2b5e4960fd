/*
 * SourceElement that marks a class as an after-complete listener, a before-commit transaction
 * listener, or both, through two flags. copyFrom copies every inherited field plus the flags.
 * Equality and hashing cover the flags and all inherited fields except language.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class TransactionListener extends SourceElement {

    public static final String TRANSACTION_LISTENERS_KEY = "transactionListeners";
    public static final String AFTER_COMPLETE_KEY = "afterCompleteTransactionListener";
    public static final String BEFORE_COMMIT_KEY = "beforeCommitTransactionListener";
    /**
     * Volatile like the inherited fields; there is no combined atomic update of the two flags.
     */
    private volatile boolean afterCompleteTransactionListener;
    private volatile boolean beforeCommitTransactionListener;

    public boolean isAfterCompleteTransactionListener() {
        return afterCompleteTransactionListener;
    }

    public void setAfterCompleteTransactionListener(boolean afterCompleteTransactionListener) {
        this.afterCompleteTransactionListener = afterCompleteTransactionListener;
    }

    public boolean isBeforeCommitTransactionListener() {
        return beforeCommitTransactionListener;
    }

    public void setBeforeCommitTransactionListener(boolean beforeCommitTransactionListener) {
        this.beforeCommitTransactionListener = beforeCommitTransactionListener;
    }

    /**
     * Copies field by field and returns this for chaining. Language is read through getLanguage,
     * so a source with no language gives this copy an explicit JAVA.
     */
    public TransactionListener copyFrom(TransactionListener other) {
        setClassName(other.getClassName());
        setPackageName(other.getPackageName());
        setAfterCompleteTransactionListener(other.isAfterCompleteTransactionListener());
        setBeforeCommitTransactionListener(other.isBeforeCommitTransactionListener());
        setBeanName(other.getBeanName());
        setSource(other.getSource());
        setModule(other.getModule());
        setReference(other.getReference());
        setLanguage(other.getLanguage());
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransactionListener that = (TransactionListener) o;
        // Requires an exact class match. Language is not compared, so listeners that differ only
        // in language are equal.
        return afterCompleteTransactionListener == that.afterCompleteTransactionListener &&
                beforeCommitTransactionListener == that.beforeCommitTransactionListener &&
                Objects.equals(className, that.className) &&
                Objects.equals(packageName, that.packageName) &&
                Objects.equals(reference, that.reference) &&
                Objects.equals(beanName, that.beanName) &&
                Objects.equals(source, that.source) &&
                Objects.equals(module, that.module);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares; the different order does not affect
        // consistency with equals.
        return Objects.hash(className, packageName, afterCompleteTransactionListener,
                beforeCommitTransactionListener, reference, beanName, source, module);
    }
}
