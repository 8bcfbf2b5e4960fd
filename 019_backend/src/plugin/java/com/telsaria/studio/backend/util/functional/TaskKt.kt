/*
 * Names a task whose input is already a supplier of Either.
 */
package com.telsaria.studio.backend.util.functional

typealias Task<Left, Right> = TaskBase<Left, Right, () -> Either<Left, Right>>
