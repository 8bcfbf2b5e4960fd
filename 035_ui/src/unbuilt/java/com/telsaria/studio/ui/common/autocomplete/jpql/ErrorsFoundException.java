/*
 * Unchecked exception that carries a list of ErrorRec entries; toString prints one entry per line.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql;

import java.util.ArrayList;
import java.util.List;

public class ErrorsFoundException extends RuntimeException {

    private List<ErrorRec> errorRecs;

    /**
     * Leaves errorRecs null, so getErrorRecs returns null and toString lists no records.
     */
    public ErrorsFoundException() {
    }

    public ErrorsFoundException(String message, List<ErrorRec> errorRecs) {
        super(message);
        // A copy is kept, so later changes to the caller's list don't show here; a null list
        // throws NullPointerException.
        this.errorRecs = new ArrayList<>(errorRecs);
    }

    public List<ErrorRec> getErrorRecs() {
        return errorRecs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (errorRecs != null) {
            for (ErrorRec rec : errorRecs) {
                sb.append(rec).append("\n");
            }
        }
        return sb.toString();
    }
}
