// Stand-in for the WebRTC library (org.webrtc): one end of a data channel; the bytes given to send reach the other
// end's observer in order, a few ms later, and the sender's bufferedAmount drains as they are delivered.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    /** Delivery latency of every message, in ms. */
    static final long LATENCY_MS = 5;

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private static final class Message {
        final byte[] bytes;
        final boolean binary;

        Message(byte[] bytes, boolean binary) {
            this.bytes = bytes;
            this.binary = binary;
        }
    }

    final String label;
    /** Runs this end's observer callbacks, one at a time, in order. */
    private final ScheduledExecutorService events;
    private final AtomicLong bufferedAmount = new AtomicLong();
    /** Messages sent by the other end, not yet handed to this end's observer. Guarded by this. */
    private final ArrayDeque<Message> inbox = new ArrayDeque<>();
    private State state = State.CONNECTING;
    private Observer observer;
    private DataChannel peer;

    DataChannel(String label) {
        this.label = label;
        this.events = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "webrtc-channel-" + label);
            t.setDaemon(true);
            return t;
        });
    }

    /** Joins two ends; the one made by createDataChannel opens now, the other on registerObserver. */
    static void link(DataChannel local, DataChannel remote) {
        Observer o;
        synchronized (remote) {
            remote.peer = local;
        }
        synchronized (local) {
            local.peer = remote;
            if (local.state != State.CONNECTING) return;
            local.state = State.OPEN;
            o = local.observer;
        }
        Logging.log("data channel " + local.label + " open");
        if (o != null) local.post(o::onStateChange, 0);
    }

    public void registerObserver(Observer observer) {
        int held;
        boolean opened = false;
        synchronized (this) {
            this.observer = observer;
            if (state == State.CONNECTING && peer != null) {
                state = State.OPEN;
                opened = true;
            }
            held = inbox.size();
        }
        if (opened) {
            Logging.log("data channel " + label + " open");
            post(observer::onStateChange, 0);
        }
        for (int i = 0; i < held; i++) post(this::deliverOne, 0);
    }

    public synchronized State state() {
        return state;
    }

    public long bufferedAmount() {
        return bufferedAmount.get();
    }

    public boolean send(Buffer buffer) {
        DataChannel to;
        synchronized (this) {
            if (state != State.OPEN) return false;
            to = peer;
        }
        byte[] copy = new byte[buffer.data.remaining()];
        buffer.data.get(copy);
        bufferedAmount.addAndGet(copy.length);
        synchronized (to) {
            if (to.state == State.CLOSED) return true;
            to.inbox.add(new Message(copy, buffer.binary));
        }
        to.post(to::deliverOne, LATENCY_MS);
        return true;
    }

    public void close() {
        DataChannel other;
        synchronized (this) {
            other = peer;
        }
        closeEnd();
        if (other != null) other.closeEnd();
    }

    private void closeEnd() {
        Observer o;
        synchronized (this) {
            if (state == State.CLOSED) return;
            state = State.CLOSED;
            inbox.clear();
            o = observer;
        }
        Logging.log("data channel " + label + " closed");
        if (o != null) post(o::onStateChange, 0);
        events.shutdown();
    }

    /** Hands the oldest message to this end's observer, then tells the sender its buffer drained. */
    private void deliverOne() {
        Message m;
        Observer o;
        DataChannel from;
        synchronized (this) {
            if (observer == null || state != State.OPEN) return;
            m = inbox.poll();
            o = observer;
            from = peer;
        }
        if (m == null) return;
        try {
            o.onMessage(new Buffer(ByteBuffer.wrap(m.bytes), m.binary));
        } finally {
            from.drained(m.bytes.length);
        }
    }

    private void drained(int length) {
        long previous = bufferedAmount.getAndAdd(-length);
        Observer o;
        synchronized (this) {
            o = observer;
        }
        if (o != null) post(() -> o.onBufferedAmountChange(previous), 0);
    }

    private void post(Runnable task, long delayMs) {
        try {
            events.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // this end is closed: nothing more reaches its observer
        }
    }
}
