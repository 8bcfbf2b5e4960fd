package com.telsaria.studio.intellij.ui.appcomponents

/**
 * The purpose of this class is to describe the result of the operation.
 * Possible values of this class:
 * `Complete` - the operation completed successfully;
 * `Failed` - the operation could not be performed;
 * `Cancelled` - the operation was cancelled.
 */
sealed class OperationResult {
  object Complete : OperationResult()
  /**
   * Failed lets a caller try another source. Cancelled ends the flow just like Complete.
   */
  object Failed : OperationResult()
  object Cancelled : OperationResult()
}
