package com.telsaria.studio.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * Line reading on a RandomAccessFile. Unlike RandomAccessFile#readLine, lines are decoded as
 * UTF-8. A line ends at '\n', "\r\n" or the end of the file.
 */
public class RandomAccessUtils {

    private RandomAccessUtils() {
    }

    /**
     * Moves the file pointer past the next line end, e.g. to drop a partial line after a seek.
     */
    public static void skipFirstLine(RandomAccessFile file) throws IOException {
        int b;
        do {
            b = file.read();
        } while (b != -1 && b != '\n');
    }

    /**
     * Reads the line at the file pointer without its line end. Returns null at the end of the file.
     */
    @Nullable
    public static String readUtf8Line(RandomAccessFile file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b = file.read();
        if (b == -1) {
            return null;
        }
        while (b != -1 && b != '\n') {
            bytes.write(b);
            b = file.read();
        }
        byte[] line = bytes.toByteArray();
        int length = line.length;
        if (length > 0 && line[length - 1] == '\r') {
            length--;
        }
        return new String(line, 0, length, StandardCharsets.UTF_8);
    }
}
