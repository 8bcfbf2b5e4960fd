/*
 * create supplies a Transaction; wrong commits and ends it inside a try with an empty finally,
 * then prints done.
 */
package com.demo;

import com.telsaria.cuba.core.Transaction;

public class Importer {
    Transaction create() {
        return null;
    }

    void wrong() {
        Transaction tx = create();
        try {
            tx.commit();
            tx.end();
        } finally {
        }
        System.out.println("done");
    }
}
