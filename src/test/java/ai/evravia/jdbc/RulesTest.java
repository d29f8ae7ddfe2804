/*
 * Unit tests that call the static helpers directly: field reading, the 16 MiB reply ceiling, the
 * shared budget for large reply buffers, the DuckDB read-only option check, and how TableDdl names
 * metadata failures. Requests are built as byte streams and metadata as a Proxy, so no session or
 * driver is needed.
 */
package ai.evravia.jdbc;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The limits and error rules that the jobs rest on. */
class RulesTest {
    /** Field lengths as a request carries them, each followed by that many bytes of 'x'. */
    static DataInputStream fields(int... lengths) {
        // ByteBuffer writes lengths big-endian, as DataInputStream.readInt reads them. A negative
        // length gets no bytes, so a request can declare one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int length : lengths) {
            bytes.writeBytes(ByteBuffer.allocate(4).putInt(length).array());
            byte[] field = new byte[Math.max(length, 0)];
            Arrays.fill(field, (byte) 'x');
            bytes.writeBytes(field);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Fails the test if the call returns; otherwise hands back the message of whatever it threw.
     */
    static String failure(Executable call) {
        return assertThrows(Exception.class, call).getMessage();
    }

    @Test
    void readFieldsLimitsCountAndLengths() throws Exception {
        // The second argument is the field count, where 0 and 8193 are refused; the third is the
        // bytes the request has already used.
        assertEquals(List.of("xx", ""), EvraViaJdbc.readFields(fields(2, 0), 2, 12));
        assertEquals("Invalid JDBC field count", failure(() -> EvraViaJdbc.readFields(fields(), 0, 12)));
        assertEquals("Invalid JDBC field count", failure(() -> EvraViaJdbc.readFields(fields(), 8193, 12)));
        assertEquals("Invalid JDBC request length", failure(() -> EvraViaJdbc.readFields(fields(-1), 1, 12)));
        // With 12 bytes used, a first field may take 16,777,200 bytes and no more.
        assertEquals(EvraViaJdbc.LIMIT - 16,
                EvraViaJdbc.readFields(fields(EvraViaJdbc.LIMIT - 16), 1, 12).get(0).length());
        assertEquals("Invalid JDBC request length",
                failure(() -> EvraViaJdbc.readFields(fields(EvraViaJdbc.LIMIT - 15), 1, 12)));
        // The second field's 4-byte length counts too.
        assertEquals("Invalid JDBC request length",
                failure(() -> EvraViaJdbc.readFields(fields(10, EvraViaJdbc.LIMIT - 12 - 4 - 10 - 3), 2, 12)));
        // A stream that ends inside a field.
        assertThrows(EOFException.class, () -> EvraViaJdbc.readFields(
                new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 5, 'x'})), 1, 12));
    }

    @Test
    void textKeepsTheReplyUnder16MiB() throws Exception {
        // The null stream discards bytes while DataOutputStream.size still counts them, so the
        // total nears LIMIT without using memory.
        DataOutputStream out = new DataOutputStream(OutputStream.nullOutputStream());
        out.write(new byte[EvraViaJdbc.LIMIT - 100]);
        // 100 bytes are left: 4 for the length, 10 for the end frame, 86 for the value.
        String message = "JDBC result exceeds 16 MiB; select fewer or smaller values";
        assertEquals(message, failure(() -> EvraViaJdbc.text(out, "x".repeat(87))));
        // 44 chars fit by count but take 88 bytes in UTF-8.
        assertEquals(message, failure(() -> EvraViaJdbc.text(out, "é".repeat(44))));
        EvraViaJdbc.text(out, "x".repeat(86));
        // The end's 10 bytes are the false that stops the rows, the more flag and the 8-byte
        // update count, as Wire.read reads them.
        EvraViaJdbc.end(out, false, -1);
        assertEquals(EvraViaJdbc.LIMIT, out.size());
    }

    @Test
    void replyBuffersShareOneBudgetForLargeReplies() throws Exception {
        // Both buffers share one permit; writing 65,537 bytes, one past 64 KiB, takes it.
        Semaphore budget = new Semaphore(1);
        try (ReplyBuffer first = new ReplyBuffer(budget); ReplyBuffer second = new ReplyBuffer(budget)) {
            DataOutputStream large = ReplyBuffer.writer(first);
            large.write(new byte[(1 << 16) + 1]);
            assertEquals(0, budget.availablePermits());
            // A small reply needs no permit, but a value over 64 KiB fails at once while one is taken.
            DataOutputStream other = ReplyBuffer.writer(second);
            other.write(new byte[1000]);
            // The refusal comes at once rather than waiting, with the message wrapped in
            // UncheckedIOException.
            UncheckedIOException refused = assertThrows(UncheckedIOException.class,
                    () -> ReplyBuffer.beforeEncoding(other, (1 << 16) + 1));
            assertEquals("JDBC result exceeds the concurrent reply budget. Select fewer or smaller values.",
                    refused.getCause().getMessage());
            // reset returns the permit so the second buffer can take it, and closing both leaves
            // it free.
            first.reset();
            assertEquals(1, budget.availablePermits());
            ReplyBuffer.beforeEncoding(other, (1 << 16) + 1);
            assertEquals(0, budget.availablePermits());
        }
        assertEquals(1, budget.availablePermits());
    }

    @Test
    void duckDbOptionsMustAgreeWithReadOnly() {
        // Names and values are trimmed and compared ignoring case, and unrelated options pass.
        // Read_Only and On agree, while automatic and false conflict.
        assertDoesNotThrow(() -> EvraViaJdbc.checkDuckDbReadOnly(" ACCESS_MODE ", " Read_Only "));
        assertDoesNotThrow(() -> EvraViaJdbc.checkDuckDbReadOnly("duckdb.read_only", "On"));
        assertDoesNotThrow(() -> EvraViaJdbc.checkDuckDbReadOnly("threads", "4"));
        String message = "A DuckDB connection option conflicts with Read-only. Check access_mode and duckdb.read_only.";
        assertEquals(message, failure(() -> EvraViaJdbc.checkDuckDbReadOnly("access_mode", "automatic")));
        assertEquals(message, failure(() -> EvraViaJdbc.checkDuckDbReadOnly("DuckDB.Read_Only", "false")));
    }

    /** Metadata whose table lookup fails with the given throwable. */
    static DatabaseMetaData failingTables(Throwable failure) {
        return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
                new Class<?>[] {DatabaseMetaData.class}, (proxy, method, arguments) -> {
                    if (method.getName().equals("getSearchStringEscape")) return "\\";
                    throw failure;
                });
    }

    static SQLException ddlFailure(Throwable failure) {
        return assertThrows(SQLException.class, () -> TableDdl.render(failingTables(failure), null, "S", "T"));
    }

    @Test
    void tableDdlNamesFeaturePermissionAndOtherFailures() {
        // SQLState 0A000 or SQLFeatureNotSupportedException yields the feature message and keeps
        // the state. The state's bracket is left out when there is none. AbstractMethodError
        // becomes SQLFeatureNotSupportedException.
        SQLException feature = ddlFailure(new SQLException("nope", "0A000"));
        assertEquals("The JDBC driver does not support reading table identity (SQLState 0A000): nope", feature.getMessage());
        assertEquals("0A000", feature.getSQLState());
        assertTrue(ddlFailure(new SQLFeatureNotSupportedException("x")).getMessage()
                .startsWith("The JDBC driver does not support reading table identity: "));
        assertTrue(ddlFailure(new AbstractMethodError()) instanceof SQLFeatureNotSupportedException);
        assertEquals("Permission denied while reading table identity (SQLState 28000): denied",
                ddlFailure(new SQLException("denied", "28000")).getMessage());
        assertEquals("Permission denied while reading table identity (SQLState 42501): denied",
                ddlFailure(new SQLException("denied", "42501")).getMessage());
        // Any other state gets the generic message, with the simple class name used when the
        // message is null, and vendor code 17 is kept.
        SQLException generic = ddlFailure(new SQLException(null, "HY000", 17));
        assertEquals("JDBC metadata query failed while reading table identity (SQLState HY000): SQLException",
                generic.getMessage());
        assertEquals(17, generic.getErrorCode());
    }
}
