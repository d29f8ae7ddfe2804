/*
 * Collects one JDBC reply in memory while limiting how many large replies exist at once. A buffer
 * grows freely up to PERMIT_THRESHOLD bytes; growing beyond it requires the single permit of the
 * shared semaphore, held until reset or close. Encoders obtain a stream through writer and call
 * beforeEncoding with each value's length, so an oversized value fails fast when another reply
 * holds the permit, while small writes wait for it.
 */
package ai.evravia.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Semaphore;

/** Buffers a reply of up to 16 MiB in memory; replies over 64 KiB need a permit from the shared budget. */
final class ReplyBuffer extends ByteArrayOutputStream {
    private static final int MAX_BUFFER = EvraViaJdbc.LIMIT;
    private static final int PERMIT_THRESHOLD = 1 << 16;
    private static final String BUDGET_ERROR =
            "JDBC result exceeds the concurrent reply budget. Select fewer or smaller values.";

    static DataOutputStream writer(ByteArrayOutputStream stream) {
        // The Writer wrapper lets beforeEncoding recognise streams backed by a ReplyBuffer; plain
        // streams get no budget checks.
        return stream instanceof ReplyBuffer buffer ? new Writer(buffer) : new DataOutputStream(stream);
    }

    static void beforeEncoding(DataOutputStream stream, int length) {
        if (stream instanceof Writer writer) {
            // Waits only when the value itself is at most 64 KiB. Example: at 60000 bytes, a
            // 10000-byte value blocks for the permit, while a 100000-byte value throws the budget
            // error if the permit is taken.
            writer.buffer.reserve((long) writer.buffer.count + length, length <= PERMIT_THRESHOLD);
        }
    }

    private static final class Writer extends DataOutputStream {
        final ReplyBuffer buffer;

        Writer(ReplyBuffer buffer) {
            super(buffer);
            this.buffer = buffer;
        }
    }

    private final Semaphore budget;
    private boolean reserved;

    ReplyBuffer(Semaphore budget) {
        this.budget = budget;
    }

    private void reserve(long size, boolean wait) {
        // Nothing to do when the permit is already held or the total still fits under the
        // threshold.
        if (reserved || size <= PERMIT_THRESHOLD) {
            return;
        }

        try {
            if (wait) {
                budget.acquire();
            } else if (!budget.tryAcquire()) {
                throw new UncheckedIOException(new IOException(BUDGET_ERROR));
            }
            reserved = true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // failure of the reply.
            Thread.currentThread().interrupt();
            throw new UncheckedIOException(new IOException("JDBC reply interrupted", e));
        }
    }

    private void grow(int extra) {
        // Written as a subtraction so count + extra cannot overflow int before the limit check.
        if (extra > MAX_BUFFER - count) {
            throw new UncheckedIOException(new IOException("JDBC result exceeds " + (MAX_BUFFER >> 20) + " MiB"));
        }

        int required = count + extra;
        reserve(required, true);

        if (required > buf.length) {
            // Without the permit the size is capped at the threshold, which reserve guarantees is
            // at least required. Example: a 40000-byte buffer needing 50000 grows to min(65536,
            // 80000) = 65536.
            int limit = reserved ? MAX_BUFFER : PERMIT_THRESHOLD;
            buf = Arrays.copyOf(buf, Math.min(limit, Math.max(required, buf.length * 2)));
        }
    }

    @Override public synchronized void write(int b) {
        grow(1);
        buf[count++] = (byte) b;
    }

    @Override public synchronized void write(byte[] bytes, int offset, int len) {
        // Rejects a bad range before any permit is taken or the buffer grows.
        Objects.checkFromIndexSize(offset, len, bytes.length);
        grow(len);
        System.arraycopy(bytes, offset, buf, count, len);
        count += len;
    }

    @Override public synchronized void reset() {
        super.reset();
        if (reserved) {
            // Do not retain a large in-memory reply after its reservation is released.
            buf = new byte[32];
            reserved = false;
            // Releasing here lets the next large reply proceed; close delegates to reset so
            // try-with-resources frees the permit.
            budget.release();
        }
    }

    @Override public void close() {
        reset();
    }
}
