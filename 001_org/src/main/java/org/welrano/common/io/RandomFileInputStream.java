/*
 * Wraps a read-only RandomAccessFile as an InputStream, so reading, skipping and the available
 * count all act on the file pointer. mark stores that pointer and reset seeks back to it, so no
 * readlimit applies.
 */
package org.welrano.common.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An InputStream over a file that supports mark and reset at any distance, as Java Sound's file
 * readers need.
 */
public class RandomFileInputStream extends InputStream {

    private final RandomAccessFile file;
    private long markPosition = 0;

    public RandomFileInputStream(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        long position = file.getFilePointer();
        // The target is clamped between the current position and the file length, so a negative n
        // skips nothing and a skip past the end stops there; e.g. at 90 of 100, skip(30) seeks to
        // 100 and returns 10.
        long target = Math.max(position, Math.min(file.length(), position + n));
        file.seek(target);
        return target - position;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            markPosition = file.getFilePointer();
        } catch (IOException ex) {
            // mark cannot declare IOException, so a failure reading the pointer is rethrown
            // unchecked.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        file.seek(markPosition);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
