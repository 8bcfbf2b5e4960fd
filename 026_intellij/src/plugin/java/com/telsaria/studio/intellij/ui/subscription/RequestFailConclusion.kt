/*
 * Reduces a list of repository executions to a single RequestFail by delegating to the
 * concludeRequestFail extension, packaged as a function object.
 */
package com.telsaria.studio.intellij.ui.subscription

import com.telsaria.studio.backend.ls.api.RequestFail
import com.telsaria.studio.backend.ls.api.repo.LsRepo
import com.telsaria.studio.backend.ls.api.concludeRequestFail
import com.telsaria.studio.backend.util.functional.Execution

internal object RequestFailConclusion : (List<Execution<LsRepo, Exception>>) -> RequestFail {

    override fun invoke(it: List<Execution<LsRepo, Exception>>): RequestFail = it.concludeRequestFail()
}
