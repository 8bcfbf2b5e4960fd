/*
 * Describes a transaction listener: the name, package, bean, source, module, reference and
 * language fields come from AbstractListener, and two flags are added here. copyFrom overwrites
 * all of those fields from another instance. equals and hashCode use the same set of fields as
 * each other, and language is not in that set.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

/**
 * Data class for transaction listener
 */
public class TransactionListener extends AbstractListener {

    public static final String TRANSACTION_LISTENERS = "transactionListeners";
    public static final String AFTER_COMPLETE_TRANSACTION_LISTENER = "afterCompleteTransactionListener";
    public static final String BEFORE_COMMIT_TRANSACTION_LISTENER = "beforeCommitTransactionListener";

    /**
     * volatile, so a value written by one thread is seen by the next read in any other thread; the
     * two flags are still read and written separately.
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
     * Copies each field from other into this instance and returns this for chaining; a null
     * argument throws NullPointerException on the first getter call.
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
        if (this == o)
            return true;
        // Compares exact runtime classes, so an instance of a subclass never equals a plain
        // TransactionListener, in either direction.
        if (o == null || getClass() != o.getClass())
            return false;
        TransactionListener that = (TransactionListener) o;
        // language is not compared, so two listeners that differ only in language are equal.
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
        // Hashes exactly the fields that equals compares, so any two equal listeners get the same
        // hash.
        return Objects.hash(className, packageName, afterCompleteTransactionListener, beforeCommitTransactionListener,
                reference, beanName, source, module);
    }
}
