/*
 * Runs the session loop, or the multiplexing bridge, on its own thread and talks to it through two
 * in-memory pipes. send encodes request frames onto one, read decodes reply frames from the other,
 * and call and on pair one send with the next read. The constructor's flag decides whether frames
 * carry a session id, matching the loop it starts. Closing ends the request stream so the loop can
 * return, then waits for the thread.
 */
package ai.evravia.jdbc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helper: runs EvraViaJdbc.run, or MultiplexBridge.run with --multiplex, on a thread of its
 * own, and speaks request and reply frames to it over pipes, as the desktop client does.
 */
final class Wire implements AutoCloseable {
    static final String DUCKDB = EvraViaJdbc.DUCKDB_CLASS;
    static final String H2 = "org.h2.Driver";

    /** A decoded reply. An empty frame (a cancel's acknowledgement) has neither error nor columns. */
    record Reply(long id, String error, List<String> columns, List<List<String>> rows, boolean more, long update) {
        boolean ack() {
            return error == null && columns == null;
        }

        List<String> column(int index) {
            return rows.stream().map(row -> row.get(index)).toList();
        }
    }

    private final boolean multiplex;
    private final DataOutputStream requests;
    private final DataInputStream replies;
    private final Thread server;

    Wire(boolean multiplex) throws IOException {
        this.multiplex = multiplex;
        Pipe in = new Pipe();
        Pipe out = new Pipe();
        // Requests flow through pipe in to the server's input, and replies through pipe out back
        // here. Buffering holds bytes until a flush.
        requests = new DataOutputStream(new BufferedOutputStream(in.sink));
        replies = new DataInputStream(new BufferedInputStream(out));
        DataInputStream input = new DataInputStream(new BufferedInputStream(in));
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(out.sink));
        // The same calls as EvraViaJdbc.main.
        server = new Thread(() -> {
            try {
                if (multiplex) {
                    new MultiplexBridge(input, output).run();
                    return;
                }
                EvraViaJdbc jdbc = new EvraViaJdbc();
                try {
                    jdbc.run(input, output);
                } finally {
                    jdbc.close();
                }
            } catch (Exception error) {
                throw new RuntimeException(error);
            }
        }, "wire-server");
        server.start();
    }

    /** Sends one request frame; no fields is a cancel. The session id is left out without --multiplex. */
    void send(long id, int session, String... fields) throws IOException {
        // Frame: long id, the int session only in multiplex mode, int field count, then each field
        // as an int byte length and its UTF-8 bytes. The flush sends the frame whole.
        requests.writeLong(id);
        if (multiplex) requests.writeInt(session);
        requests.writeInt(fields.length);
        for (String field : fields) {
            byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
            requests.writeInt(bytes.length);
            requests.write(bytes);
        }
        requests.flush();
    }

    Reply read() throws IOException {
        // Reply: long id only in multiplex mode, int payload length, then the payload. An empty
        // payload is the acknowledgement, and a leading false means error text. Otherwise come a
        // column count, a name and type per column, rows each preceded by true, a false, the more
        // flag and the update count.
        long id = multiplex ? replies.readLong() : -1;
        byte[] payload = new byte[replies.readInt()];
        replies.readFully(payload);
        if (payload.length == 0) return new Reply(id, null, null, null, false, -1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        if (!in.readBoolean()) return new Reply(id, text(in), null, null, false, -1);
        List<String> columns = new ArrayList<>();
        for (int count = in.readInt(); count > 0; count--) {
            columns.add(text(in));
            text(in); // the column's type
        }
        List<List<String>> rows = new ArrayList<>();
        while (in.readBoolean()) {
            List<String> row = new ArrayList<>();
            for (int index = 0; index < columns.size(); index++) row.add(text(in));
            rows.add(row);
        }
        return new Reply(id, null, columns, rows, in.readBoolean(), in.readLong());
    }

    private static String text(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A negative length encodes SQL NULL, as the null default in JobsTest.columns shows.
        if (length < 0) return null;
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** One request on session 0 (or the only session) and its reply. */
    Reply call(String... fields) throws IOException {
        return on(0, fields);
    }

    Reply on(int session, String... fields) throws IOException {
        // Every call uses id 1 and takes the next frame without matching ids, so no other reply
        // may be pending.
        send(1, session, fields);
        return read();
    }

    /**
     * Fields after the read-only flag are name and value pairs, as access_mode, read_write.
     */
    static String[] openRequest(String driver, String url, boolean readOnly, String... properties) {
        List<String> fields = new ArrayList<>(List.of("open", driver, url, "", "", Boolean.toString(readOnly)));
        fields.addAll(List.of(properties));
        return fields.toArray(String[]::new);
    }

    static String[] queryRequest(String sql, String... more) {
        // Offset 0 and limit 100, so replies hold at most 100 rows; extra fields follow, as the
        // schema in JobsTest.query.
        List<String> fields = new ArrayList<>(List.of("query", sql, "0", "100"));
        fields.addAll(List.of(more));
        return fields.toArray(String[]::new);
    }

    /**
     * An in-memory pipe that any thread may write, and that, like standard output, ignores the
     * interrupt that ends a session's worker (a java.nio Pipe would close itself on it).
     */
    private static final class Pipe extends InputStream {
        private static final byte[] END = new byte[0];
        private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        private byte[] chunk = new byte[0];
        private int position;

        final OutputStream sink = new OutputStream() {
            @Override
            public void write(int value) {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                // Empty writes are dropped, so END is the only empty chunk ever queued and is told
                // apart by identity.
                if (length > 0) chunks.add(Arrays.copyOfRange(bytes, offset, offset + length));
            }

            @Override
            public void close() {
                chunks.add(END);
            }
        };

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (position == chunk.length) {
                // After END, chunk stays END at position 0, so every later read returns -1.
                if (chunk == END) return -1;
                try {
                    chunk = chunks.take();
                } catch (InterruptedException error) {
                    throw new InterruptedIOException();
                }
                position = 0;
                if (chunk == END) return -1;
            }
            // Reads may be short, at most the rest of one chunk; readFully loops over them.
            int count = Math.min(length, chunk.length - position);
            System.arraycopy(chunk, position, bytes, offset, count);
            position += count;
            return count;
        }
    }

    /** Ends the input, as the client does on exit, and waits for the loop to return. */
    @Override
    public void close() throws Exception {
        // Closing flushes the requests and queues END, so the loop sees end of input. join gives
        // up after 10 seconds without failing.
        requests.close();
        server.join(10_000);
    }
}
