/*
 * Multiplexes many JDBC console sessions over one pair of data streams: run reads each frame
 * (request id, session id, field count) and either cancels a session's running work or hands the
 * fields to request. Each session owns an EvraViaJdbc, a single-thread worker that executes its
 * requests in order, and a separate cancel thread. Session 0 must be opened first; its raw
 * settings are published so later sessions can open, and DuckDB clients then share a duplicate of
 * its connection. Replies from every worker go through send, which serialises writes on the output
 * stream. A failure inside a worker stops everything and halts the JVM.
 */
package ai.evravia.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Runs independent console JDBC connections over one shared backchannel. */
final class MultiplexBridge {
    /**
     * Session id 0 is the service session whose open request carries the connection settings;
     * clients cannot close it, and other sessions may open only after its open succeeded.
     */
    private static final int SERVICE = 0;
    /**
     * Compared against live, which still holds retired sessions until their connection has
     * finished closing, so closing consoles count toward the limit.
     */
    private static final int MAX_CONNECTIONS = 32;
    /**
     * Byte size of the id, session id and field count read before each request's fields; it is
     * passed to readFields together with the count.
     */
    private static final int REQUEST_HEADER = Long.BYTES + Integer.BYTES + Integer.BYTES;
    /**
     * One shared deadline for waiting on all session workers at shutdown, not a per-session
     * timeout.
     */
    private static final long CLOSE_GRACE =
            TimeUnit.MILLISECONDS.toNanos(1500);
    /**
     * Parameters are the service open's fields without the command word; duckLake records whether
     * it was opened with openDuckLake.
     */
    private record Settings(List<String> parameters, boolean duckLake) {}

    private final DataInputStream input;
    private final DataOutputStream output;
    private final ConcurrentMap<Integer, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Unlike sessions, a session leaves this set only after its close task has run on its worker.
     */
    private final Set<Session> live = ConcurrentHashMap.newKeySet();
    // Only one reply at a time may grow beyond the small buffer size.
    private final Semaphore largeReplies = new Semaphore(1, true);
    /**
     * Written only by the service session's worker after its connection opened; request reads it
     * to decide whether client opens are allowed.
     */
    private volatile Settings settings;
    /**
     * Set once, by abort or by run's exit; after that send drops replies and request ignores
     * frames.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();

    MultiplexBridge(DataInputStream input, DataOutputStream output) {
        this.input = input;
        this.output = output;
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Everything a session does runs on worker, so its EvraViaJdbc is used by one thread at a
     * time; cancels go to canceller so they are not queued behind the statement they interrupt.
     */
    private static final class Session {
        final int id;
        final EvraViaJdbc jdbc = new EvraViaJdbc();
        final AtomicReference<EvraViaJdbc.Work> active = new AtomicReference<>();
        final ExecutorService worker = Executors.newSingleThreadExecutor(daemon("jdbc-session"));
        /**
         * One thread and a queue of one, with DiscardPolicy: a third pending cancel, or any cancel
         * after shutdown, is silently dropped instead of throwing.
         */
        final ExecutorService canceller = new ThreadPoolExecutor(
                1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
                daemon("jdbc-cancel"), new ThreadPoolExecutor.DiscardPolicy());

        Session(int id) {
            this.id = id;
        }

        void cancel(EvraViaJdbc.Work work) {
            // A null statement means nothing is executing right now, so no cancel task is
            // scheduled.
            Statement statement = work.requestCancel();
            if (statement != null) {
                canceller.execute(() -> EvraViaJdbc.Work.cancelStatement(statement));
            }
        }
    }

    private void send(long id, ByteArrayOutputStream stream) throws IOException {
        // Holding the output lock keeps each id and its reply together when several workers reply
        // at once.
        synchronized(output) {
            if(stopping.get()){
                return;
            }

            output.writeLong(id);
            EvraViaJdbc.send(output, stream);
        }
    }

    /**
     * Encodes a reply whose leading boolean is true for success; a null message yields an empty
     * successful result, any other message an error text.
     */
    private static ByteArrayOutputStream status(String message) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeBoolean(message == null);
        if(message == null){
            EvraViaJdbc.header(out);
            EvraViaJdbc.end(out,false,-1L);
        } else {
            EvraViaJdbc.text(out,message);
        }

        return stream;
    }

    private void retire(Session session) {
        // remove(id, session) fails when the session is already retired or the id now maps to a
        // newer session, so a repeated retire does nothing.
        if (session == null || !sessions.remove(session.id, session)) {
            return;
        }

        EvraViaJdbc.Work work = session.active.get();
        if(work != null){
            session.cancel(work);
        }

        // Queued behind any running work, so the connection is closed only after that work
        // returns; the session counts toward the limit until then.
        session.worker.execute(() -> {
            try {
                session.jdbc.close();
            } catch(SQLException | RuntimeException e){
                // Close failures are ignored; the session is being discarded.
            } finally {
                live.remove(session);
            }
        });

        // After shutdown the worker rejects new tasks, which request turns into a "closed" reply.
        session.worker.shutdown();
        session.canceller.shutdown();
    }

    /**
     * Opens a client session's connection: non-DuckDB drivers get a fresh connection from the
     * stored parameters, while DuckDB clients get a duplicate of the service connection.
     */
    private Connection connect(Settings settings) throws Exception {
        if(!settings.parameters().get(0).equals(EvraViaJdbc.DUCKDB_CLASS)){
            return EvraViaJdbc.connect(settings.parameters());
        }

        Session session = sessions.get(SERVICE);
        if(session == null){
            throw new SQLException("The DuckDB service connection is unavailable");
        }

        // Runs on the service worker so the service connection is not used by two threads at once;
        // get blocks the client's worker until the service worker is free.
        return session.worker.submit(() -> {
            Connection connection = session.jdbc.connection;
            Connection duplicate = (Connection) connection.getClass()
                    .getMethod("duplicate").invoke(connection);

            if(settings.duckLake()){
                try(Statement statement = duplicate.createStatement()){
                    statement.execute("USE " + EvraViaJdbc.DUCKLAKE_CATALOG);
                } catch (SQLException e){
                    try {
                        duplicate.close();
                    } catch (SQLException closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }
            }

            return duplicate;
        }).get();
    }

    /**
     * Synchronized so validating, registering and scheduling a session is atomic with respect to
     * other requests and to the snapshot in closeSessions.
     */
    private synchronized void request(long id, int sessionId, List<String> fields) throws IOException {
        if(stopping.get()){
            return;
        }

        String command = fields.get(0);
        Session session = sessions.get(sessionId);
        if(command.equals("close")){
            // Closing an unknown session id still replies with success, because retire ignores
            // null.
            if(sessionId == SERVICE || fields.size() != 1){
                send(id, status("Invalid JDBC console close request"));
            } else {
                retire(session);
                send(id, status(null));
            }
            return;
        }

        boolean openDuckLake = command.equals("openDuckLake");
        boolean opening = command.equals("open") || openDuckLake;
        Settings clientSettings = settings;

        if(opening){
            // The service open needs exactly 9 fields for openDuckLake, or an even count of at
            // least 6 for open; a client open must be a bare "open" sent after the service
            // settings exist.
            boolean valid = sessionId == SERVICE ?
                    openDuckLake ?
                            fields.size() == 9
                            : fields.size() >= 6 && fields.size() % 2 == 0
                    : !openDuckLake
                            && fields.size() == 1
                            && clientSettings != null;

            if(!valid || session != null){
                send(id, status("Invalid JDBC connection open request"));
                return;
            }

            if(live.size() >= MAX_CONNECTIONS){
                send(id, status("JDBC connection limit reached. Close a console or wait for its connection to finish closing, then try again."));
                return;
            }

            if(sessionId == SERVICE){
                clientSettings = new Settings(List.copyOf(fields.subList(1, fields.size())), // Raw settings omit the command word.
                                              openDuckLake);
            }

            // Registered before its open work runs, so a second open for the same id is rejected
            // as a duplicate.
            session = new Session(sessionId);
            sessions.put(sessionId, session);
            live.add(session);
        } else if(session == null){
            send(id, status("JDBC connection is closed"));
            return;
        }

        EvraViaJdbc.Work work = new EvraViaJdbc.Work(id);
        // Only one request per session may be in flight; the slot is cleared when the reply is
        // ready or scheduling fails.
        if(!session.active.compareAndSet(null, work)){
            send(id, status("The JDBC connection is already executing a request"));
            return;
        }

        try {
            schedule(session, work, fields, opening, clientSettings);
        } catch (RejectedExecutionException e){
            session.active.compareAndSet(work, null);
            send(id, status("JDBC connection is closed"));
        }
    }

    private void schedule(Session session, EvraViaJdbc.Work work, List<String> fields, boolean opening, Settings settings){
        session.worker.execute(() -> {
            // The buffer shares the large-reply permit; closing it after send releases the permit
            // only once the reply is written.
            try (ReplyBuffer store = new ReplyBuffer(largeReplies)) {
                ByteArrayOutputStream reply = session.jdbc.reply(work, fields,
                                                                 parameters -> session.id == SERVICE
                                                                         ? EvraViaJdbc.connect(parameters)
                                                                         : connect(settings),
                                                                 store);

                if(opening){
                    // A failed open leaves no connection, so the session is retired; a successful
                    // service open publishes its settings so client opens become valid.
                    if(session.jdbc.connection == null){retire(session);}
                    else if(session.id == SERVICE){ this.settings = settings; }
                }

                // Cleared before sending so a client that receives the reply can send its next
                // request right away.
                session.active.compareAndSet(work, null);
                send(work.id, reply);
            } catch (Throwable e){
                // Any failure here, including a failed write to the shared output, ends the whole
                // bridge.
                abort();
            }
        });
    }

    private void abort() {
        if(!stopping.compareAndSet(false, true)){
            return;
        }

        // Close the sessions and halt the JVM on a separate thread.
        Thread halt = new Thread(() -> {
            try {
                closeSessions();
            } finally {
                Runtime.getRuntime().halt(1);
            }
        }, "jdbc-broken-pipe");

        halt.setDaemon(false);
        halt.start();
    }

    private void closeSessions() {
        List<Session> snapshot;

        // Taking the request lock means no open is halfway through registering while the snapshot
        // is copied.
        synchronized(this){
            snapshot = List.copyOf(live);
        }

        for(Session session : snapshot){
            // Sessions already retired are no longer in sessions, so retire skips them, but they
            // are still awaited below.
            retire(session);
        }

        long deadline = System.nanoTime() + CLOSE_GRACE;
        for(Session session : snapshot){
            // Example: with 1500 ms granted and the first worker taking 1000 ms, the next waits at
            // most about 500 ms; once the deadline passes, the rest are not awaited.
            long timeout = deadline - System.nanoTime();

            if(timeout <= 0){
                break;
            }

            try {
                session.worker.awaitTermination(timeout, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e){
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Reads frames until end of input or stop; a frame's count of fields selects between a cancel
     * and a request.
     */
    void run() throws IOException {
        try {
            while(!stopping.get()){
                long id;

                try {
                    id = input.readLong();
                } catch (EOFException e){
                    return;
                }

                int sessionId = input.readInt();
                int count = input.readInt();

                // A zero count is a cancel: it applies only if the session's active work has the
                // same request id, so a late cancel cannot stop a newer request.
                if(count == 0){
                    Session session = sessions.get(sessionId);
                    EvraViaJdbc.Work work = session == null ?
                            null : session.active.get();

                    if(work != null && work.id == id){
                        session.cancel(work);
                    }

                    // The cancel frame is always acknowledged, whether or not anything was
                    // cancelled.
                    send(id, null);
                } else {
                    request(id, sessionId, EvraViaJdbc.readFields(input, count, REQUEST_HEADER));
                }
            }
        } finally {
            // The compareAndSet prevents closing sessions again when abort already started doing
            // so.
            if(stopping.compareAndSet(false,true)){
                closeSessions();
            }
        }
    }
}
