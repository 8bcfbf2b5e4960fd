/*
 * Output target taking a raw stream, plain text lines or HTML lines.
 */
package com.telsaria.studio.common;

import java.io.OutputStream;

public interface Console {

    OutputStream getOutputStream();

    void println(String text);

    void printlnHtml(String html);
}
