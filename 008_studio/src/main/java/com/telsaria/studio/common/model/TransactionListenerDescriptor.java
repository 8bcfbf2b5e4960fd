/*
 * Extends AbstractListener with two flags that mark a listener as after-complete or before-commit;
 * both flags are independent and may be true together. copyFrom fills this object from another
 * descriptor. equals and hashCode compare the flags together with the inherited class, package,
 * reference, bean, source and module fields. The constants give the names for the listener
 * collection and the two flags.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class TransactionListenerDescriptor extends AbstractListener {

    public static final String TRANSACTION_LISTENERS = "transactionListeners";
    public static final String AFTER_COMPLETE_TRANSACTION_LISTENER = "afterCompleteTransactionListener";
    public static final String BEFORE_COMMIT_TRANSACTION_LISTENER = "beforeCommitTransactionListener";

    /**
     * volatile makes a write from one thread visible to later reads in other threads. It gives no
     * atomicity across the two flags.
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
     * Copies the inherited fields and both flags into this object and returns this so calls can be
     * chained. language is copied here but is not part of equals or hashCode, so two descriptors
     * that differ only in language compare equal.
     */
    public TransactionListenerDescriptor copyFrom(TransactionListenerDescriptor another) {
        setClassName(another.getClassName());
        setPackageName(another.getPackageName());
        setAfterCompleteTransactionListener(another.isAfterCompleteTransactionListener());
        setBeforeCommitTransactionListener(another.isBeforeCommitTransactionListener());
        setBeanName(another.getBeanName());
        setSource(another.getSource());
        setModule(another.getModule());
        setReference(another.getReference());
        setLanguage(another.getLanguage());
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps a subclass instance from equalling
        // a base instance.
        if (o == null || getClass() != o.getClass()) return false;
        TransactionListenerDescriptor that = (TransactionListenerDescriptor) o;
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
        // Hashes the same eight fields that equals compares, so equal descriptors always produce
        // equal hashes.
        return Objects.hash(className, packageName, afterCompleteTransactionListener, beforeCommitTransactionListener,
                reference, beanName, source, module);
    }
}
