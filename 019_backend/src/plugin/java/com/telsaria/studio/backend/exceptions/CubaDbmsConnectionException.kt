/*
 * Attaches the failing RdbmsStore to a connection error; the secondary constructor keeps only the
 * given exception's cause.
 */
package com.telsaria.studio.backend.exceptions

import com.telsaria.studio.backend.model.RdbmsStore

class CubaDbmsConnectionException(
        val rdbmsStore: RdbmsStore,
        throwable: Throwable?
) : DbmsConnectionException(throwable) {
    constructor(rdbmsStore: RdbmsStore, exception: DbmsConnectionException) : this(rdbmsStore, exception.cause)
}
