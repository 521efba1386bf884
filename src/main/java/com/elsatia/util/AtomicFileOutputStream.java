package com.elsatia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * An output stream that writes to a temporary file next to its target and only replaces the
 * target when {@link #closeComplete()} is called. A plain {@link #close()} discards the temporary
 * file and leaves the target untouched, so readers never see a partially written file.
 */
public class AtomicFileOutputStream extends OutputStream {

    private final File _target;
    private final File _tempFile;
    private final FileOutputStream _out;
    private boolean _closed;

    /**
     * Opens a stream whose content will replace {@code target} on {@link #closeComplete()}.
     *
     * @param target the file to write
     * @param createParentDirs whether the target's parent directory is created when missing
     * @throws IOException if the parent directory or the temporary file cannot be created
     */
    public AtomicFileOutputStream(File target, boolean createParentDirs) throws IOException {
        _target = target.getAbsoluteFile();
        File dir = _target.getParentFile();
        if (createParentDirs) {
            FileUtil.ensureDir(dir);
        }
        _tempFile = File.createTempFile("." + _target.getName() + ".", ".tmp", dir);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(_tempFile);
        } finally {
            if (out == null) {
                FileUtil.deleteQuietly(_tempFile);
            }
        }
        _out = out;
    }

    @Override
    public void write(int b) throws IOException {
        _out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        _out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        _out.flush();
    }

    /**
     * Closes the stream and moves the written content onto the target file. Does nothing when the
     * stream has already been closed.
     *
     * @throws IOException if the content cannot be synced or moved; the target is then unchanged
     */
    public void closeComplete() throws IOException {
        if (_closed) {
            return;
        }
        _closed = true;
        boolean moved = false;
        try {
            try {
                _out.flush();
                _out.getFD().sync();
            } finally {
                _out.close();
            }
            try {
                Files.move(_tempFile.toPath(), _target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(_tempFile.toPath(), _target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            moved = true;
        } finally {
            if (!moved) {
                FileUtil.deleteQuietly(_tempFile);
            }
        }
    }

    /**
     * Closes the stream without committing: the temporary file is deleted and the target is left as
     * it was. Does nothing after {@link #closeComplete()}.
     */
    @Override
    public void close() throws IOException {
        if (_closed) {
            return;
        }
        _closed = true;
        try {
            _out.close();
        } finally {
            FileUtil.deleteQuietly(_tempFile);
        }
    }
}
