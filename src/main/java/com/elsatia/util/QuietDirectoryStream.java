package com.elsatia.util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * A directory listing that never throws checked exceptions: it wraps a {@link DirectoryStream}
 * (or nothing, for a directory that could not be opened), maps each entry, and logs I/O failures
 * while iterating or closing instead of throwing them. Like a directory stream it can be iterated
 * once and must be closed.
 *
 * @param <T> the element type
 */
public final class QuietDirectoryStream<T> implements Iterable<T>, Closeable {

    private final DirectoryStream<Path> _stream;
    private final Function<Path, T> _mapper;
    private final Logger _logger;

    QuietDirectoryStream(DirectoryStream<Path> stream, Function<Path, T> mapper, Logger logger) {
        _stream = stream;
        _mapper = mapper;
        _logger = logger;
    }

    @Override
    public Iterator<T> iterator() {
        if (_stream == null) {
            return Collections.emptyIterator();
        }
        final Iterator<Path> paths = _stream.iterator();
        return new Iterator<T>() {
            private boolean _failed;

            @Override
            public boolean hasNext() {
                if (_failed) {
                    return false;
                }
                try {
                    return paths.hasNext();
                } catch (DirectoryIteratorException e) {
                    _failed = true;
                    LogUtil.warnDebug(_logger, "Error reading directory entries", e.getCause());
                    return false;
                }
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return _mapper.apply(paths.next());
            }
        };
    }

    /**
     * Closes the underlying directory stream; a failure is logged, not thrown.
     */
    @Override
    public void close() {
        if (_stream == null) {
            return;
        }
        try {
            _stream.close();
        } catch (IOException e) {
            LogUtil.warnDebug(_logger, "Error closing directory stream", e);
        }
    }
}
