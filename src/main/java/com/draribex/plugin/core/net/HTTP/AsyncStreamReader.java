package com.draribex.plugin.core.net.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a stream on its own thread and hands chunks over through an unbounded queue. This lets
 * next() poll with a timeout instead of blocking inside read().
 */
public class AsyncStreamReader {
    public final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final AtomicBoolean failed = new AtomicBoolean(false);
    public Exception error;
    public Thread thread;

    /**
     * Each chunk is a new array of exactly the bytes read, at most maxSize, because tmpBuffer is
     * reused by the next read. The thread always closes the stream when it ends, whether at end of
     * stream, on error or once interrupted by close().
     */
    public AsyncStreamReader(InputStream is, final int maxSize) {
        thread = new Thread(() -> {
            try {
                byte[] tmpBuffer = new byte[maxSize];
                int read;
                while (!Thread.currentThread().isInterrupted() && (read = is.read(tmpBuffer)) != -1) {
                    byte[] chunk = new byte[read];
                    System.arraycopy(tmpBuffer, 0, chunk, 0, read);
                    queue.offer(chunk);
                }
            } catch (Exception e) {
                error = e;
                failed.set(true);
            } finally {
                finished.set(true);
                try { is.close(); } catch (IOException ignored) {}
            }
        });

        thread.start();
    }

    /**
     * Interrupts the reader thread, which stops after its current read. Whether a read() already
     * blocked returns depends on the stream.
     */
    public void close() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    // Retourne null si plus rien à lire
    public byte[] next() throws InterruptedException, IOException {
        if (failed.get()) {
            throw new IOException("Erreur lors de la lecture du stream", error);
        }
        while (true) {
            // A 200 ms timeout means the finished flag is rechecked at least that often while the
            // queue is empty.
            byte[] val = queue.poll(200, TimeUnit.MILLISECONDS);
            if (val != null) {
                return val;
            }
            // The reader may queue its last chunk or fail after the poll timed out, so both are
            // checked again once it has finished.
            if (finished.get()) {
                if (failed.get()) {
                    throw new IOException("Erreur lors de la lecture du stream", error);
                }
                return queue.poll(); // null: plus rien
            }
        }
    }

    public boolean isFinished() {
        return finished.get() && queue.isEmpty();
    }
}
