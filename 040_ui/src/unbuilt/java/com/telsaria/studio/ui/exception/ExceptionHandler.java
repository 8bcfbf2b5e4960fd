/*
 * Contract for one handler: handle returns true when it has dealt with the error, which stops the
 * chain.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.support.ErrorInfo;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.ui.app.App;

import javax.annotation.Nullable;

public interface ExceptionHandler {
    boolean handle(ErrorInfo errorInfo, App app, @Nullable ConnectionContext connectionContext);
}
