/*
 * Unchecked exception that carries a ViewInfo for whoever catches it to read; it passes no message
 * or cause to RuntimeException.
 */
package com.telsaria.studio.backend.exceptions;

import com.telsaria.studio.backend.view.ViewInfo;

public class CyclicViewReferenceException extends RuntimeException {

    private final ViewInfo viewInfo;

    public CyclicViewReferenceException(ViewInfo viewInfo) {
        this.viewInfo = viewInfo;
    }

    public ViewInfo getViewInfo() {
        return viewInfo;
    }
}
