/*
 * Destination for output: a raw byte stream plus separate info and error text.
 */
package com.telsaria.studio.common;

import java.io.OutputStream;

public interface OutputSink {

    OutputStream getOutputStream();

    void writeInfo(String text);

    void writeError(String text);
}
