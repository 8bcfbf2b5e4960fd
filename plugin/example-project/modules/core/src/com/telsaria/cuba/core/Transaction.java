/*
 * Transaction contract with two operations, commit and end, called by Importer.
 */
package com.telsaria.cuba.core;

public interface Transaction {
    void commit();

    void end();
}
