/*
 * Presenter contract: attach a view, activate a sid, request a trial.
 */
package com.telsaria.studio.intellij.ui.se.ui

interface TrialPresenter {

    fun attachView(view: TrialView)

    fun activateSid(sid: String)

    fun requestTrial()
}
