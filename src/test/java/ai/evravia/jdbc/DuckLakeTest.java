/*
 * Drives the openDuckLake job end to end through Wire. It creates a lake directory and fills its
 * catalog from an ordinary DuckDB session. It then reopens that catalog read-only, by file path
 * and by persistent secret, both in a single session and in a shared multiplex session. Each
 * session call starts a fresh loop, so only the catalog on disk and the persistent secret carry
 * state between steps. The secret is dropped in a finally block because it outlives the temporary
 * directory.
 */
package ai.evravia.jdbc;

import static ai.evravia.jdbc.JobsTest.error;
import static ai.evravia.jdbc.JobsTest.ok;
import static ai.evravia.jdbc.Wire.DUCKDB;
import static ai.evravia.jdbc.Wire.openRequest;
import static ai.evravia.jdbc.Wire.queryRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The openDuckLake job; it needs DuckDB's ducklake extension (see README). */
@Timeout(120)
class DuckLakeTest {
    /**
     * Builds the nine-field request: job name, DuckDB driver class, in-memory URL, two empty
     * fields, the read-only flag as "true" or "false", the source mode ("create", "file" or
     * "secret"), its path or secret name, and a trailing empty field.
     */
    static String[] duckLake(boolean readOnly, String source, String target) {
        return new String[] {"openDuckLake", DUCKDB, "jdbc:duckdb:", "", "", Boolean.toString(readOnly), source, target, ""};
    }

    /** Opens a new single session, sends the requests and returns the last reply. */
    static Wire.Reply session(String[]... requests) throws Exception {
        try (Wire wire = new Wire(false)) {
            for (int index = 0; index < requests.length - 1; index++) ok(wire.call(requests[index]));
            return wire.call(requests[requests.length - 1]);
        }
    }

    @Test
    void openDuckLake(@TempDir Path directory) throws Exception {
        Path lake = directory.resolve("lake");
        Path catalog = lake.resolve("catalog.ducklake");
        assertEquals(List.of(List.of("DuckDB v1.4.4", "\"")), ok(session(duckLake(false, "create", lake.toString()))).rows());
        assertTrue(Files.isRegularFile(catalog));
        assertEquals("The DuckLake directory already exists. If the directory contains catalog.ducklake, try opening it."
                + " Otherwise choose a new directory.", error(session(duckLake(false, "create", lake.toString()))));

        // The process id keeps concurrent runs on one host from sharing a persistent secret, and
        // the name sticks to letters, digits and underscores as the secret source demands.
        String secret = "evravia_test_" + ProcessHandle.current().pid();
        ok(session(openRequest(DUCKDB, "jdbc:duckdb:", false),
                queryRequest("ATTACH 'ducklake:" + catalog + "' AS filling"),
                queryRequest("CREATE TABLE filling.fruit(id INTEGER, name VARCHAR)"),
                queryRequest("INSERT INTO filling.fruit VALUES (1, 'apple'), (2, 'pear')"),
                queryRequest("CREATE PERSISTENT SECRET " + secret + " (TYPE ducklake, METADATA_PATH '" + catalog + "')")));
        try {
            try (Wire wire = new Wire(false)) {
                ok(wire.call(duckLake(true, "file", catalog.toString())));
                // The lake's tables are listed under schema main and answer unqualified names, so
                // the attached catalog is the session's default.
                assertEquals(List.of("fruit"), ok(wire.call("tables", "main")).column(0));
                assertEquals(List.of("id", "name"), ok(wire.call("columns", "main", "fruit")).column(0));
                assertEquals(List.of("apple", "pear"), ok(wire.call(queryRequest("SELECT name FROM fruit ORDER BY id"))).column(0));
                assertTrue(error(wire.call(queryRequest("INSERT INTO fruit VALUES (3, 'fig')"))).contains("read-only"));
            }
            assertEquals(List.of(List.of("2")),
                    ok(session(duckLake(true, "secret", secret), queryRequest("SELECT count(*) FROM fruit"))).rows());
            // A hyphen fails the name check before any lookup; the next name is well formed but
            // unknown.
            assertEquals("Enter an existing DuckLake secret name using letters, digits or underscores.",
                    error(session(duckLake(true, "secret", "no-such"))));
            assertEquals("The named DuckLake secret was not found on the database host.",
                    error(session(duckLake(true, "secret", "no_such_secret"))));
        } finally {
            ok(session(openRequest(DUCKDB, "jdbc:duckdb:", false), queryRequest("DROP PERSISTENT SECRET " + secret)));
        }

        try (Wire wire = new Wire(true)) {
            ok(wire.call(duckLake(true, "file", catalog.toString())));
            // A bare open on another session shares what session 0 opened, here the lake.
            ok(wire.on(4, "open"));
            assertEquals(List.of("apple", "pear"), ok(wire.on(4, queryRequest("SELECT name FROM fruit ORDER BY id"))).column(0));
        }
    }

    @Test
    void openDuckLakeChecksPathsAndModeFirst(@TempDir Path directory) throws Exception {
        assertEquals("DuckLake requires an absolute local path on the database host.",
                error(session(duckLake(true, "file", "lake/catalog.ducklake"))));
        assertEquals("The DuckLake catalog file does not exist on the database host.",
                error(session(duckLake(true, "file", directory.resolve("catalog.ducklake").toString()))));
        assertEquals("Existing DuckLake catalogs must be opened read-only, and creation uses a separate session.",
                error(session(duckLake(true, "create", directory.resolve("new").toString()))));
    }
}
