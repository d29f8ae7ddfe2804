/*
 * Runs each job of the session loop against live H2, DuckDB and SQLite drivers and checks the
 * decoded replies. A class-wide H2 database is built once in its own session and survives it,
 * because DB_CLOSE_DELAY=-1 keeps an H2 in-memory database alive after its last connection closes.
 * The metadata tests read its tables. Every test opens its own Wire and sends an open request
 * before the job under test. The ok and error helpers, shared with DuckLakeTest, tell success,
 * failure and the empty cancel acknowledgement apart.
 */
package ai.evravia.jdbc;

import static ai.evravia.jdbc.Wire.DUCKDB;
import static ai.evravia.jdbc.Wire.H2;
import static ai.evravia.jdbc.Wire.openRequest;
import static ai.evravia.jdbc.Wire.queryRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.evravia.jdbc.Wire.Reply;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each through the real session loop. */
@Timeout(120)
class JobsTest {
    /** An H2 database kept for the whole class, with a table for each metadata job. */
    static final String SHOP = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
    /**
     * A cross join of 10^12 by 1000 rows that cannot finish within the timeout, so a cancel always
     * meets it running or not yet started.
     */
    static final String LONG_QUERY = "SELECT count(*) FROM range(1000000000000) a, range(1000) b";

    /**
     * PARENT gets a remark, a descending unique index and three rows, CHILD a cascading foreign
     * key to it, and CHEAP is a view, so the listing, column and DDL tests each have a case.
     */
    @BeforeAll
    static void shop() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(H2, SHOP, false)));
            for (String sql : List.of(
                    "CREATE SCHEMA STOCK",
                    "CREATE TABLE STOCK.ITEM(SKU INT)",
                    "CREATE TABLE PARENT(ID INT PRIMARY KEY, CODE VARCHAR(10) NOT NULL, PRICE NUMERIC(10, 2))",
                    "COMMENT ON TABLE PARENT IS 'parents'",
                    "CREATE UNIQUE INDEX PARENT_CODE ON PARENT(CODE DESC)",
                    "CREATE TABLE CHILD(ID INT PRIMARY KEY, PARENT_ID INT,"
                            + " CONSTRAINT CHILD_PARENT FOREIGN KEY (PARENT_ID) REFERENCES PARENT(ID) ON DELETE CASCADE)",
                    "CREATE VIEW CHEAP AS SELECT * FROM PARENT WHERE PRICE < 10",
                    "INSERT INTO PARENT VALUES (1, 'a', 1), (2, 'b', 2), (3, 'c', 3)"))
                ok(wire.call(queryRequest(sql)));
        }
    }

    /**
     * Since an empty frame has both error and columns null, passing both checks means columns is
     * non-null. Returns the reply for chaining.
     */
    static Reply ok(Reply reply) {
        assertNull(reply.error(), "error reply");
        assertFalse(reply.ack(), "empty frame");
        return reply;
    }

    /**
     * Not empty and with null columns, so the returned error is non-null.
     */
    static String error(Reply reply) {
        assertFalse(reply.ack(), "empty frame");
        assertNull(reply.columns(), "ok reply");
        return reply.error();
    }

    @Test
    void open(@TempDir Path directory) throws Exception {
        String file = "jdbc:duckdb:" + directory.resolve("shop.db");
        try (Wire wire = new Wire(false)) {
            // One row: the driver's version and its identifier quote string, a double quote for
            // DuckDB.
            Reply opened = ok(wire.call(openRequest(DUCKDB, file, false)));
            assertEquals(List.of("version", "quote"), opened.columns());
            assertEquals(List.of(List.of("DuckDB v1.4.4", "\"")), opened.rows());
            ok(wire.call(queryRequest("CREATE TABLE t(i INT)")));
        }
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(DUCKDB, file, true)));
            assertTrue(error(wire.call(queryRequest("INSERT INTO t VALUES (1)"))).contains("read-only"));
        }
        try (Wire wire = new Wire(false)) {
            assertTrue(ok(wire.call(openRequest(H2, SHOP, true))).rows().get(0).get(0).startsWith("H2 "));
            // Failed opens leave the session answering; each cause gets its own message.
            assertEquals("A DuckDB connection option conflicts with Read-only. Check access_mode and duckdb.read_only.",
                    error(wire.call(openRequest(DUCKDB, file, true, "access_mode", "read_write"))));
            assertEquals("JDBC class no.such.Driver was not found. Check the driver class and include its dependency JARs.",
                    error(wire.call(openRequest("no.such.Driver", "jdbc:none:", false))));
            assertEquals("The selected JDBC driver does not accept this URL",
                    error(wire.call(openRequest(H2, "jdbc:none:", false))));
        }
        try (Wire wire = new Wire(false)) {
            // SQLite has no schemas, so its namespaces are catalogs; H2's opened next are schemas.
            ok(wire.call(openRequest("org.sqlite.JDBC", "jdbc:sqlite::memory:", false)));
            ok(wire.call("namespace"));
            // A later open replaces the earlier connection, as the namespace answer shows.
            ok(wire.call(openRequest(H2, SHOP, false)));
            assertEquals(List.of(List.of("PUBLIC")), ok(wire.call("namespace")).rows());
        }
    }

    @Test
    void catalogs() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(DUCKDB, "jdbc:duckdb:", false)));
            // The flag is "1" only for memory, the database the URL opened.
            assertEquals(List.of(List.of("memory", "1"), List.of("system", "0"), List.of("temp", "0")),
                    ok(wire.call("catalogs")).rows());
        }
    }

    @Test
    void schemas() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(DUCKDB, "jdbc:duckdb:", false)));
            assertEquals(List.of("information_schema", "main", "pg_catalog"), ok(wire.call("schemas")).column(0));
            assertEquals(List.of("main"), ok(wire.call("schemas", "memory")).column(0));
        }
    }

    @Test
    void tables() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(H2, SHOP, false)));
            // Rows are name, type and remark, and only the first two are compared. Base tables
            // come first in name order, then the view. STOCK.ITEM is absent because only PUBLIC
            // was asked for.
            assertEquals(List.of(List.of("CHILD", "base table"), List.of("PARENT", "base table"), List.of("CHEAP", "view")),
                    ok(wire.call("tables", "PUBLIC")).rows().stream().map(row -> row.subList(0, 2)).toList());
            // The third field filters by catalog: SHOP matches and row 1 is PARENT with its
            // remark, while an unknown catalog yields no rows rather than an error.
            assertEquals("parents", ok(wire.call("tables", "PUBLIC", "SHOP")).rows().get(1).get(2));
            assertEquals(List.of(), ok(wire.call("tables", "PUBLIC", "ELSEWHERE")).rows());
        }
    }

    @Test
    void columns() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(H2, SHOP, false)));
            Reply columns = ok(wire.call("columns", "PUBLIC", "PARENT"));
            assertEquals(List.of("name", "type", "nullable", "default", "primary"), columns.columns());
            // Flags are "0" or "1", and a missing default is null, which List.of would reject,
            // hence Arrays.asList. PRICE is the third row.
            assertEquals(Arrays.asList("ID", "INTEGER", "0", null, "1"), columns.rows().get(0));
            assertEquals(Arrays.asList("CODE", "CHARACTER VARYING", "0", null, "0"), columns.rows().get(1));
            assertEquals(3, columns.rows().size());
        }
    }

    @Test
    void schemaColumns() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(H2, SHOP, false)));
            // Rows give table, column, type and nullable flag for every table of the schema; SKU
            // has no NOT NULL, so its flag is "1".
            assertEquals(List.of(List.of("ITEM", "SKU", "INTEGER", "1")),
                    ok(wire.call("schemaColumns", "STOCK")).rows().stream().map(row -> row.subList(0, 4)).toList());
        }
    }

    @Test
    void tableDdl() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(H2, SHOP, false)));
            String parent = ok(wire.call("tableDdl", "PUBLIC", "PARENT")).rows().get(0).get(0);
            // Names are quoted and schema-qualified, columns are indented four spaces, and the key
            // is a PRIMARY KEY clause. Each check passes the whole DDL as its failure message.
            assertTrue(parent.startsWith("CREATE TABLE \"PUBLIC\".\"PARENT\" (\n    \"ID\" INTEGER NOT NULL,\n"
                    + "    \"CODE\" CHARACTER VARYING(10) NOT NULL,\n    \"PRICE\" NUMERIC(10, 2),\n"), parent);
            assertTrue(parent.contains(" PRIMARY KEY (\"ID\")\n);\n"), parent);
            assertTrue(parent.contains("\nCREATE UNIQUE INDEX \"PARENT_CODE\" ON \"PUBLIC\".\"PARENT\" (\"CODE\" DESC);\n"), parent);
            String child = ok(wire.call("tableDdl", "PUBLIC", "CHILD")).rows().get(0).get(0);
            // The foreign key becomes a separate ALTER TABLE; ON UPDATE RESTRICT appears although
            // CHILD declared only ON DELETE.
            assertTrue(child.contains("\nALTER TABLE \"PUBLIC\".\"CHILD\" ADD CONSTRAINT \"CHILD_PARENT\" FOREIGN KEY (\"PARENT_ID\")"
                    + " REFERENCES \"PUBLIC\".\"PARENT\" (\"ID\") ON UPDATE RESTRICT ON DELETE CASCADE;\n"), child);
            assertEquals("JDBC metadata cannot reconstruct a VIEW definition", error(wire.call("tableDdl", "PUBLIC", "CHEAP")));
        }
    }

    @Test
    void namespaceAndValid() throws Exception {
        try (Wire wire = new Wire(false)) {
            // Before any open, valid answers "false" rather than an error.
            assertEquals(List.of(List.of("false")), ok(wire.call("valid")).rows());
            ok(wire.call(openRequest(DUCKDB, "jdbc:duckdb:", false)));
            assertEquals(List.of(List.of("true")), ok(wire.call("valid")).rows());
            assertEquals(List.of(List.of("main")), ok(wire.call("namespace")).rows());
        }
    }

    @Test
    void query() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(H2, SHOP, false)));
            // The fields after the SQL are offset and limit. Skipping 1 and taking 1 gives ID 2
            // with more true, since ID 3 remains. Offset 2 with limit 5 gives only ID 3 and more
            // false.
            Reply page = ok(wire.call("query", "SELECT ID FROM PARENT ORDER BY ID", "1", "1"));
            assertEquals(List.of(List.of("2")), page.rows());
            assertTrue(page.more());
            Reply last = ok(wire.call("query", "SELECT ID FROM PARENT ORDER BY ID", "2", "5"));
            assertEquals(List.of(List.of("3")), last.rows());
            assertFalse(last.more());
            // PRICE = PRICE changes nothing, yet the count is the 2 rows matched by ID < 3. A
            // statement without a result set has an empty column list.
            Reply update = ok(wire.call(queryRequest("UPDATE PARENT SET PRICE = PRICE WHERE ID < 3")));
            assertEquals(List.of(), update.columns());
            assertEquals(2, update.update());
            assertEquals(List.of(List.of("0xcafe")), ok(wire.call(queryRequest("SELECT X'CAFE'"))).rows());
            // The extra field sets the schema for this statement only: ITEM resolves in STOCK, and
            // the namespace afterwards is PUBLIC again.
            assertEquals(List.of("SKU"), ok(wire.call(queryRequest("SELECT * FROM ITEM", "STOCK"))).columns());
            assertEquals(List.of(List.of("PUBLIC")), ok(wire.call("namespace")).rows());
        }
    }

    @Test
    void page() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(DUCKDB, "jdbc:duckdb:", false)));
            Reply page = ok(wire.call("page", "SELECT * FROM range(10) r(i)", "3", "2"));
            assertEquals(List.of(List.of("3"), List.of("4")), page.rows());
            assertTrue(page.more());
            // Exactly count rows come back yet more is false, so more tells whether rows remain,
            // not whether the page was full.
            Reply last = ok(wire.call("page", "SELECT * FROM range(10) r(i)", "8", "2"));
            assertEquals(List.of(List.of("8"), List.of("9")), last.rows());
            assertFalse(last.more());
        }
    }

    /** Sends a long query as request 7, cancels it, and checks both frames and the next request. */
    static void cancel(Wire wire, int session) throws Exception {
        wire.send(7, session, queryRequest(LONG_QUERY));
        Thread.sleep(500);
        wire.send(7, session);
        Reply first = wire.read();
        Reply second = wire.read();
        // The acknowledgement and the error reply may come in either order; exactly one must be
        // the empty frame.
        Reply answer = first.ack() ? second : first;
        assertTrue((first.ack() ? first : second).ack());
        // DuckDB's interrupt, or the checkpoint's when the cancel came before the statement ran.
        assertTrue(error(answer).matches(".*(Interrupt|Cancelled).*"), answer.error());
        assertEquals(List.of(List.of("1")), ok(wire.on(session, queryRequest("SELECT 1"))).rows());
    }

    @Test
    void cancel() throws Exception {
        try (Wire wire = new Wire(false)) {
            ok(wire.call(openRequest(DUCKDB, "jdbc:duckdb:", false)));
            cancel(wire, 0);
        }
        try (Wire wire = new Wire(true)) {
            ok(wire.call(openRequest(DUCKDB, "jdbc:duckdb:", false)));
            ok(wire.on(3, "open"));
            cancel(wire, 3);
        }
    }

    @Test
    void multiplex() throws Exception {
        try (Wire wire = new Wire(true)) {
            // A bare open fails until session 0 has a connection; afterwards session 2 sees the
            // table session 0 created.
            assertEquals("Invalid JDBC connection open request", error(wire.on(2, "open")));
            ok(wire.call(openRequest(DUCKDB, "jdbc:duckdb:", false)));
            ok(wire.call(queryRequest("CREATE TABLE shared AS SELECT 7 AS v")));
            ok(wire.on(2, "open"));
            assertEquals(List.of(List.of("7")), ok(wire.on(2, queryRequest("SELECT v FROM shared"))).rows());
            // Closing session 2 answers an empty result and later requests there fail. The console
            // session refuses close, and session 0 keeps working.
            assertEquals(List.of(), ok(wire.on(2, "close")).columns());
            assertEquals("JDBC connection is closed", error(wire.on(2, queryRequest("SELECT 1"))));
            assertEquals("Invalid JDBC console close request", error(wire.call("close")));
            assertEquals(List.of(List.of("7")), ok(wire.call(queryRequest("SELECT v FROM shared"))).rows());
        }
    }
}
