/*
 * Keeps the relational store involved in a failed connection alongside the underlying cause so
 * that handlers can name the store in their messages.
 */
package com.telsaria.studio.backend.exceptions

import com.telsaria.studio.common.model.RdbmsStore

class CubaDbmsConnectionException : DbmsConnectionException {

    val rdbmsStore: RdbmsStore

    constructor(rdbmsStore: RdbmsStore, exception: DbmsConnectionException) : super(exception.cause) {
        this.rdbmsStore = rdbmsStore
    }

    constructor(rdbmsStore: RdbmsStore, throwable: Throwable?) : super(throwable) {
        this.rdbmsStore = rdbmsStore
    }

}
