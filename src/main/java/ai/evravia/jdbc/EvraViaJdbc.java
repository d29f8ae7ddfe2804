/*
 * Runs a JDBC bridge process that reads framed requests from standard input, performs each one
 * against a single session connection, and writes framed binary replies to standard output. run
 * reads a request id and a field count. A count of zero cancels the active Work with that id; any
 * other count has its fields read and handed to one worker thread, which calls reply and then
 * send. reply writes a success flag and a result built from header, row and end (each string
 * through text), or on failure discards that output and writes a false flag and one message. The
 * connection, catalogs and namespaceKnown fields are session state shared by all operations, and
 * only one request may be in flight at a time.
 */
package ai.evravia.jdbc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class EvraViaJdbc {
    /**
     * Byte cap shared by both directions: text and execute keep a reply under it, and readFields
     * keeps a request's fields under it.
     */
    static final int LIMIT = 16 * 1024 * 1024;

    /**
     * Compared exactly in connect and openDuckLake to switch on the DuckDB-specific read-only and
     * DuckLake handling.
     */
    static final String DUCKDB_CLASS = "org.duckdb.DuckDBDriver";
    /**
     * connect matches any URL starting with this prefix, including URLs that name a file, while
     * openDuckLake requires exactly this value.
     */
    private static final String DUCKDB_MEMORY = "jdbc:duckdb:";

    /**
     * Alias given to the attached DuckLake database; the ATTACH, the USE and the read-only
     * verification query in openDuckLake all refer to it.
     */
    static final String DUCKLAKE_CATALOG = "evravia_lake";
    /**
     * Null until an open or a read-only DuckLake open succeeds; the metadata and query operations
     * assume it is set.
     */
    Connection connection;
    /**
     * True when discovery found no schemas, so the driver's catalogs serve as namespaces; only
     * meaningful once namespaceKnown is true.
     */
    boolean catalogs;
    /**
     * Cleared whenever open installs a new connection, so discoverNamespace reruns schemas(null)
     * against the new driver.
     */
    boolean namespaceKnown;

    /**
     * Raised when Driver.connect returns null, which JDBC drivers do for URLs they don't accept;
     * reply turns it into a fixed message.
     */
    private static final class UnsupportedUrl extends SQLException {}

    /**
     * Writes a four-byte length and the UTF-8 bytes, or -1 for null. available keeps 4 bytes for
     * this length plus the 10 bytes end writes (two booleans and a long), so any reply that passes
     * here can still be closed. The char-count test rejects early because UTF-8 never uses fewer
     * bytes than UTF-16 units; 3 bytes per unit is the largest UTF-8 cost, so a 1,000-char string
     * is reported to beforeEncoding as at most 3,004 bytes before getBytes allocates.
     */
    static void text(DataOutputStream out, String value) throws IOException {
        int available = LIMIT - out.size() - 4 - 2 - 8;
        if (available < 0 || value != null && value.length() > available) {
            throw new IOException("JDBC result exceeds 16 MiB; select fewer or smaller values");
        }
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        ReplyBuffer.beforeEncoding(out, 4 + 3 * value.length());
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > available) {
            throw new IOException("JDBC result exceeds 16 MiB; select fewer or smaller values");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Writes the column count, then each name with the type VARCHAR, since metadata replies carry
     * only text; with no columns it writes a count of 0, as execute does for update results.
     */
    static void header(DataOutputStream out, String... columns) throws IOException {
        out.writeInt(columns.length);
        for (String column : columns) {
            text(out, column);
            text(out, "VARCHAR");
        }
    }

    /**
     * Writes a true marker, then one text per value; callers must pass as many values as the
     * header declared, because nothing here checks it.
     */
    static void row(DataOutputStream out, String... values) throws IOException {
        out.writeBoolean(true);
        for (String value : values) {
            text(out, value);
        }
    }

    /**
     * A false marker closes the row list, followed by whether more rows exist and the update count
     * (-1 when the result is not an update).
     */
    static void end(DataOutputStream out, boolean hasMore, long update) throws IOException {
        out.writeBoolean(false);
        out.writeBoolean(hasMore);
        out.writeLong(update);
    }

    private static final class ReadOnlyUnavailable extends SQLException {
        ReadOnlyUnavailable(String message) {
            super(message);
        }
    }

    /**
     * Rejects a DuckDB option that contradicts read-only: access_mode with any value but
     * read_only, or duckdb.read_only that isn't true, 1, yes or on. Keys compare without case and
     * values are trimmed and lowercased, so access_mode=READ_ONLY passes, access_mode=automatic
     * throws and duckdb.read_only=0 throws. Other keys are ignored.
     */
    static void checkDuckDbReadOnly(String name, String value) throws ReadOnlyUnavailable {
        String key = name.trim();
        String state = value.trim().toLowerCase(Locale.ROOT);
        if (("access_mode".equalsIgnoreCase(key) && !"read_only".equals(state))
                || ("duckdb.read_only".equalsIgnoreCase(key) && !Set.of("true", "1", "yes", "on").contains(state)))
            throw new ReadOnlyUnavailable(
                    "A DuckDB connection option conflicts with Read-only. Check access_mode and duckdb.read_only.");
    }

    /**
     * parsed holds the driver class, URL, user, password and read-only flag, then alternating
     * property names and values from index 5. The driver is constructed directly through its
     * public no-argument constructor instead of going through DriverManager, and a missing class
     * surfaces as ClassNotFoundException for reply to report.
     */
    static Connection connect(List<String> parsed) throws Exception {
        String driver = parsed.get(0);
        String url = parsed.get(1);
        Driver installed = Class.forName(driver).asSubclass(Driver.class).getConstructor().newInstance();
        Properties properties = new Properties();
        for (int index = 5; index < parsed.size(); index += 2)
            properties.setProperty(parsed.get(index), parsed.get(index + 1));
        // Set after the pairs, so non-empty user and password fields replace any user or password
        // property.
        if (!parsed.get(2).isEmpty()) properties.setProperty("user", parsed.get(2));
        if (!parsed.get(3).isEmpty()) properties.setProperty("password", parsed.get(3));
        boolean readonly = Boolean.parseBoolean(parsed.get(4));
        // DuckDB gets read-only through its own option; every other driver is switched with
        // setReadOnly after connecting.
        boolean duckdbReadonly = readonly
                && driver.equals(DUCKDB_CLASS) && url.startsWith(DUCKDB_MEMORY);
        if (duckdbReadonly) {
            for (String name : properties.stringPropertyNames()) {
                checkDuckDbReadOnly(name, properties.getProperty(name));
            }
            // The part after each semicolon is read as a key=value option and checked, while the
            // first part is the database itself; for example
            // "jdbc:duckdb:/x.db;access_mode=read_write" fails on its second part.
            String[] segments = url.split(";");
            for (int index = 1; index < segments.length; index++) {
                String[] option = segments[index].split("=", 2);
                if (option.length == 2) checkDuckDbReadOnly(option[0], option[1]);
            }
            // Set after the checks, so it replaces any accepted truthy value with true.
            properties.setProperty("duckdb.read_only", "true");
        }
        Connection result;
        try {
            result = installed.connect(url, properties);
        } catch (SQLException error) {
            // On the DuckDB read-only path, any driver failure is reported with this fixed message
            // in place of the driver's own.
            if (!duckdbReadonly) throw error;
            throw new ReadOnlyUnavailable(
                    "DuckDB could not open in Read-only. Choose an existing database file and check the connection options.");
        }
        if (result == null) throw new UnsupportedUrl();
        // If the driver refuses setReadOnly, the connection is closed before the error is raised,
        // so no writable connection is returned.
        if (readonly && !duckdbReadonly) {
            try {
                result.setReadOnly(true);
            } catch (SQLException | UnsupportedOperationException error) {
                try {
                    result.close();
                } catch (SQLException ignored) {}
                throw new ReadOnlyUnavailable(
                        "The JDBC driver rejected Read-only. Check the driver settings and database account privileges.");
            }
        }
        return result;
    }

    /**
     * Lets reply take the connection step as a parameter; run passes EvraViaJdbc::connect.
     */
    @FunctionalInterface
    interface OpenConnection {
        Connection open(List<String> parsed) throws Exception;
    }

    /**
     * The connection becomes the session connection only after its metadata reply is written. The
     * previous one is then closed, and the namespace model is discovered again. On any failure,
     * LinkageError included, the new connection is closed and the current one stays.
     */
    private void open(List<String> parsed, DataOutputStream out, OpenConnection opener) throws Exception {
        Connection next = opener.open(parsed);
        try {
            openMetadata(next, out);
            Connection previous = connection;
            connection = next;
            namespaceKnown = false;
            if (previous != null) {
                try {
                    previous.close();
                } catch (SQLException ignored) {}
            }
        } catch (Exception | LinkageError error) {
            try {
                next.close();
            } catch (SQLException ignored) {}
            throw error;
        }
    }

    /**
     * Called by main after run returns; closes only the session connection.
     */
    void close() throws SQLException {
        if (connection != null) connection.close();
    }

    /**
     * Writes a one-row reply with the product name and version joined by a space, and the
     * identifier quote string; both open paths send it as their success reply.
     */
    private static void openMetadata(Connection next, DataOutputStream out) throws SQLException, IOException {
        DatabaseMetaData metadata = next.getMetaData();
        header(out, "version", "quote");
        row(out, metadata.getDatabaseProductName() + " " + metadata.getDatabaseProductVersion(),
                metadata.getIdentifierQuoteString());
    }

    private static final class DuckLakeUnavailable extends SQLException {
        DuckLakeUnavailable(String message) {
            super(message);
        }
    }

    /**
     * Relative paths and strings Path.of rejects produce the same message.
     */
    private static Path absoluteLakePath(String value) throws DuckLakeUnavailable {
        try {
            Path path = Path.of(value);
            if (path.isAbsolute()) return path;
        } catch (InvalidPathException ignored) {}
        throw new DuckLakeUnavailable(
                "DuckLake requires an absolute local path on the database host.");
    }

    /**
     * Reads attributes following symbolic links; a missing path and an unreadable one get
     * different messages, with kind naming which path failed.
     */
    private static BasicFileAttributes lakePathAttributes(Path path, String kind)
            throws DuckLakeUnavailable {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class);
        } catch (NoSuchFileException error) {
            throw new DuckLakeUnavailable("The DuckLake " + kind
                    + " does not exist on the database host.");
        } catch (IOException | SecurityException error) {
            throw new DuckLakeUnavailable("The DuckLake " + kind
                    + " could not be accessed on the database host. Check permissions.");
        }
    }

    /**
     * Doubles each single quote inside the quotes, so O'Brien becomes 'O''Brien'.
     */
    private static String sqlLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * parsed has eight fields: driver, URL, user, password, read-only flag, source, target and
     * data directory. Source file attaches an existing catalog file read-only; secret attaches
     * through a named DuckLake secret read-only; create makes a new directory with a catalog
     * inside and then closes the connection without keeping it. Success writes the metadata reply;
     * every failure is rethrown as DuckLakeUnavailable with a message for the stage that failed.
     */
    void openDuckLake(Work work, List<String> parsed, DataOutputStream out) throws Exception {
        if (parsed.size() != 8 || !parsed.get(0).equals(DUCKDB_CLASS)
                || !parsed.get(1).equals(DUCKDB_MEMORY) || !parsed.get(2).isEmpty()
                || !parsed.get(3).isEmpty())
            throw new DuckLakeUnavailable(
                    "DuckLake requires a standard DuckDB connection without JDBC overrides.");
        if (connection != null) throw new DuckLakeUnavailable("DuckLake requires a new JDBC session.");
        String source = parsed.get(5);
        String target = parsed.get(6);
        String data = parsed.get(7);
        boolean create = source.equals("create");
        boolean attachSecret = source.equals("secret");
        // The read-only flag must match the source: create needs "false", file and secret need
        // "true", so source=file with "false" is rejected.
        boolean readonly = !create;
        if (!create && !attachSecret && !source.equals("file")) {
            throw new DuckLakeUnavailable(
                    "Choose to open a DuckLake file or secret, or create a new DuckLake.");
        }
        if (!parsed.get(4).equals(Boolean.toString(readonly)))
            throw new DuckLakeUnavailable(
                    "Existing DuckLake catalogs must be opened read-only, and creation uses a separate session.");
        if (create && !data.isEmpty())
            throw new DuckLakeUnavailable("New DuckLake catalogs use their default data location.");

        Path targetPath = null;
        if (attachSecret) {
            // Only identifier characters are accepted; the secret's existence is checked later
            // with a bound parameter.
            if (!target.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new DuckLakeUnavailable(
                        "Enter an existing DuckLake secret name using letters, digits or underscores.");
            }
        } else {
            targetPath = absoluteLakePath(target);
            // For create the path only has to be absolute; a path that already exists is refused
            // later by createDirectory.
            if (!create && !lakePathAttributes(targetPath, "catalog file").isRegularFile()) {
                throw new DuckLakeUnavailable("Choose a regular DuckLake catalog file on the database host.");
            }
        }
        if (!data.isEmpty()) {
            Path dataPath = absoluteLakePath(data);
            if (!lakePathAttributes(dataPath, "data directory").isDirectory()) {
                throw new DuckLakeUnavailable("Choose a DuckLake data directory on the database host.");
            }
        }

        // A fresh in-memory DuckDB connection with empty properties, separate from any session
        // connection.
        Driver installed = Class.forName(DUCKDB_CLASS).asSubclass(Driver.class)
                .getConstructor().newInstance();
        Connection next = installed.connect(DUCKDB_MEMORY, new Properties());
        if (next == null) throw new UnsupportedUrl();
        // created records that the directory was made so failure messages can say it was kept;
        // message always holds the text for the stage now running and is what the catch reports.
        boolean created = false;
        String message = "DuckLake could not load the official extension. "
                + "Check the DuckDB version and extension access.";
        String chooseDirectory = " If the directory contains catalog.ducklake, try "
                + "opening it. Otherwise choose a new directory.";
        try {
            try (Statement statement = next.createStatement()) {
                // begin registers the statement for cancel requests and throws if the request was
                // already cancelled; calling it again between stages makes a cancel that arrives
                // between steps stop the next step.
                work.begin(statement);
                statement.execute("INSTALL ducklake FROM core");
                statement.execute("LOAD ducklake");
                if (attachSecret) {
                    message = "DuckLake could not resolve the named secret on the database host.";
                    try (PreparedStatement secret = next.prepareStatement(
                            "SELECT 1 FROM duckdb_secrets() WHERE name = ? AND type = 'ducklake'")) {
                        work.begin(secret);
                        secret.setString(1, target);
                        try (ResultSet found = secret.executeQuery()) {
                            if (!found.next()) {
                                throw new DuckLakeUnavailable(
                                        "The named DuckLake secret was not found on the database host.");
                            }
                        }
                    }
                    // Registers the main statement again because the prepared statement just
                    // closed.
                    work.begin(statement);
                }
                if (create) {
                    message = "DuckLake could not create the new directory. "
                            + "Check its parent and permissions.";
                    try {
                        // createDirectory makes only the final directory, so a missing parent
                        // fails and an existing directory is refused; the catalog file then goes
                        // inside it as catalog.ducklake.
                        Files.createDirectory(targetPath);
                    } catch (FileAlreadyExistsException error) {
                        throw new DuckLakeUnavailable("The DuckLake directory already exists."
                                + chooseDirectory);
                    }
                    created = true;
                    targetPath = targetPath.resolve("catalog.ducklake");
                    work.begin(statement);
                }
                message = create
                        ? "DuckLake could not initialize the new catalog. Check the new directory."
                        : "DuckLake could not open the catalog read-only. "
                                + "Check its metadata and data access.";
                String dataSuffix = "";
                if (!data.isEmpty()) dataSuffix += ", DATA_PATH " + sqlLiteral(data)
                        + ", OVERRIDE_DATA_PATH true";
                String location = attachSecret ? target : targetPath.toString();
                // Opening a file with data /srv/lake gives "READ_ONLY, CREATE_IF_NOT_EXISTS false,
                // DATA_PATH '/srv/lake', OVERRIDE_DATA_PATH true" before ", MIGRATE_IF_REQUIRED
                // false" is appended; create gives "CREATE_IF_NOT_EXISTS true", since create
                // rejects a data directory.
                String options = create
                        ? "CREATE_IF_NOT_EXISTS true" + dataSuffix
                        : "READ_ONLY, CREATE_IF_NOT_EXISTS false"
                                + dataSuffix;
                statement.execute("ATTACH " + sqlLiteral("ducklake:" + location)
                        + " AS " + DUCKLAKE_CATALOG + " (" + options
                        + ", MIGRATE_IF_REQUIRED false)");
                statement.execute("USE " + DUCKLAKE_CATALOG);
                // Confirms the attached database is a DuckLake database, is now current, and has
                // the read-only state the source requires; any mismatch fails with the current
                // stage message.
                try (ResultSet result = statement.executeQuery(
                        "SELECT readonly FROM duckdb_databases() WHERE database_name = "
                        + "'" + DUCKLAKE_CATALOG + "' AND database_name = current_database() "
                        + "AND type = 'ducklake'")) {
                    if (!result.next() || result.getBoolean(1) != readonly) {
                        throw new DuckLakeUnavailable(message);
                    }
                }
                work.begin(statement);
            }
            // For create, the connection is closed after the reply is written and the session
            // stays without a connection, so the new catalog must be opened in a separate request.
            openMetadata(next, out);
            if (create) {
                message = "DuckLake could not finish creating the catalog. "
                        + "Check the new directory.";
                next.close();
            } else {
                connection = next;
            }
        } catch (Exception | LinkageError error) {
            // Cancellation takes precedence over the error itself; a DuckLakeUnavailable keeps its
            // own text, and any other error gets the stage message.
            if (work.isCancelled()) {
                message = create ? "DuckLake creation cancelled." : "DuckLake connection cancelled.";
            } else if (error instanceof DuckLakeUnavailable) {
                message = error.getMessage();
            }
            if (created) message += " The new directory was kept." + chooseDirectory;
            throw new DuckLakeUnavailable(message);
        } finally {
            // Closes the new connection unless it became the session connection; after a
            // successful create it was already closed above.
            if (connection != next) {
                try {
                    next.close();
                } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Escapes LIKE wildcards with the driver's search escape so a name matches only itself. The
     * escape is doubled first so the escapes added next aren't escaped again: with "\", my_schema
     * becomes my\_schema. With no escape the value passes through unchanged.
     */
    static String pattern(DatabaseMetaData metadata, String value) throws SQLException {
        String escape = metadata.getSearchStringEscape();
        if (escape == null || escape.isEmpty()) return value;
        return value.replace(escape, escape + escape)
                .replace("%", escape + "%")
                .replace("_", escape + "_");
    }

    /**
     * Lists up to 20,000 non-empty catalog names, marking the current one with "1"; null and empty
     * names are skipped without counting.
     */
    void catalogs(DataOutputStream out) throws Exception {
        String current = connection.getCatalog();
        header(out, "catalog", "current");
        try (ResultSet result = connection.getMetaData().getCatalogs()) {
            int count = 0;
            while (result.next() && count < 20_000) {
                String value = result.getString("TABLE_CAT");
                if (value == null || value.isEmpty()) continue;
                row(out, value, value.equals(current) ? "1" : "0");
                count++;
            }
        }
    }

    /**
     * With typed null this is discovery: it lists schemas, then sets catalogs and namespaceKnown.
     * With a catalog it lists that catalog's schemas and also filters rows by TABLE_CATALOG. The
     * TreeSet sorts and removes duplicates, and an unsupported getSchemas is tolerated only during
     * discovery.
     */
    void schemas(String typed, DataOutputStream out) throws Exception {
        DatabaseMetaData metadata = connection.getMetaData();
        header(out, "schema");
        Set<String> values = new TreeSet<>();
        try (ResultSet result = typed == null ? metadata.getSchemas() : metadata.getSchemas(typed, "%")) {
            while (result.next() && values.size() < 20_000) {
                if (typed != null && !typed.equals(result.getString("TABLE_CATALOG"))) continue;
                String value = result.getString("TABLE_SCHEM");
                if (value != null && !value.isEmpty()) values.add(value);
            }
        } catch (SQLFeatureNotSupportedException unsupported) {
            if (typed != null) throw unsupported;
        }
        if (typed == null) {
            // No schemas means catalogs act as namespaces, so their names are listed instead; if
            // both lists are empty a single empty name stands for the default namespace.
            catalogs = values.isEmpty();
            namespaceKnown = true;
            if (catalogs) {
                try (ResultSet result = metadata.getCatalogs()) {
                    while (result.next() && values.size() < 20_000) {
                        String value = result.getString(1);
                        if (value != null && !value.isEmpty()) values.add(value);
                    }
                } catch (SQLFeatureNotSupportedException ignored) {}
            }
            if (values.isEmpty()) values.add("");
        }
        for (String value : values) row(out, value);
    }

    /**
     * Runs discovery into a discarding stream only for its effect on catalogs and namespaceKnown,
     * at most once per connection.
     */
    void discoverNamespace() throws Exception {
        if (!namespaceKnown) schemas(null, new DataOutputStream(OutputStream.nullOutputStream()));
    }

    /**
     * parsed holds the namespace and table name. The namespace becomes the catalog or the schema
     * according to discovery; an empty namespace means the current catalog and no schema.
     */
    void tableDdl(List<String> parsed, DataOutputStream out) throws Exception {
        discoverNamespace();
        String namespace = parsed.get(0);
        String catalog = catalogs && !namespace.isEmpty() ? namespace : connection.getCatalog();
        String schema = !catalogs && !namespace.isEmpty() ? namespace : null;
        String ddl = TableDdl.render(
                connection.getMetaData(), catalog, schema, parsed.get(1));
        header(out, "ddl");
        row(out, ddl);
    }

    /**
     * Without an explicit catalog every row is accepted; with one, both catalog and schema must
     * equal the request exactly.
     */
    static boolean inNamespace(ResultSet result, String catalog, String schema) throws SQLException {
        return catalog == null
                || catalog.equals(result.getString("TABLE_CAT"))
                && schema.equals(result.getString("TABLE_SCHEM"));
    }

    /**
     * A columns request carries the table at index 1, so its explicit catalog sits at 2; the
     * others carry it at 1. With catalogs=true and namespace db1, catalog is db1 and no schema is
     * sent. With catalogs=false and namespace sales, catalog is the current one and sales is sent
     * escaped as the schema pattern. An explicit catalog makes the namespace a schema and turns on
     * exact row filtering.
     */
    void metadata(String operation, List<String> parsed, DataOutputStream out) throws Exception {
        int catalogIndex = operation.equals("columns") ? 2 : 1;
        String explicitCatalog = parsed.size() > catalogIndex ? parsed.get(catalogIndex) : null;
        if (explicitCatalog == null) discoverNamespace();
        DatabaseMetaData metadata = connection.getMetaData();
        String namespace = parsed.get(0);
        String catalog = explicitCatalog != null ? explicitCatalog
                : catalogs && !namespace.isEmpty() ? namespace : connection.getCatalog();
        // probe stays unescaped for getPrimaryKeys, which takes a schema name, while schema is the
        // escaped pattern for getTables and getColumns.
        String probe = explicitCatalog == null && (catalogs || namespace.isEmpty()) ? null : namespace;
        String schema = probe == null ? null : pattern(metadata, probe);
        if (operation.equals("tables")) {
            header(out, "name", "kind", "comment");
            try (ResultSet result = metadata.getTables(catalog, schema, "%", null)) {
                int count = 0;
                while (result.next() && count < 20_000) {
                    if (!inNamespace(result, explicitCatalog, namespace)) continue;
                    // Table types are lowercased and only the listed kinds are kept; skipped rows
                    // don't count toward the 20,000 cap.
                    String kind = result.getString("TABLE_TYPE").toLowerCase(Locale.ROOT);
                    if (!Set.of(
                            "table",
                            "base table",
                            "view",
                            "materialized view",
                            "system table",
                            "local temporary",
                            "foreign table")
                            .contains(kind)) continue;
                    row(
                            out,
                            result.getString("TABLE_NAME"),
                            kind,
                            result.getString("REMARKS"));
                    count++;
                }
            }
        } else if (operation.equals("schemaColumns")) {
            // Lists every column in the namespace, capped at 100,000 rows; only columnNoNulls is
            // reported as "0", so unknown nullability reads as nullable.
            header(out, "table", "name", "type", "nullable", "default", "comment");
            try (ResultSet result = metadata.getColumns(catalog, schema, "%", "%")) {
                int count = 0;
                while (result.next() && count < 100_000) {
                    if (!inNamespace(result, explicitCatalog, namespace)) continue;
                    row(
                            out,
                            result.getString("TABLE_NAME"),
                            result.getString("COLUMN_NAME"),
                            result.getString("TYPE_NAME"),
                            result.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? "0" : "1",
                            result.getString("COLUMN_DEF"),
                            result.getString("REMARKS"));
                    count++;
                }
            }
        } else {
            header(out, "name", "type", "nullable", "default", "primary");
            String table = parsed.get(1);
            Set<String> primary = new HashSet<>();
            // Primary key columns are gathered first so each column row can be flagged; a driver
            // without getPrimaryKeys leaves every flag at "0".
            try (ResultSet result = metadata.getPrimaryKeys(catalog, probe, table)) {
                while (result.next()) {
                    if (!inNamespace(result, explicitCatalog, namespace)
                            || explicitCatalog != null
                                    && !table.equals(result.getString("TABLE_NAME")))
                        continue;
                    primary.add(result.getString("COLUMN_NAME"));
                }
            } catch (SQLFeatureNotSupportedException ignored) {}
            // The table name is escaped for the pattern and each row's name is also compared
            // exactly.
            try (ResultSet result = metadata.getColumns(catalog, schema, pattern(metadata, table), "%")) {
                int count = 0;
                while (result.next() && count < 20_000) {
                    if (!inNamespace(result, explicitCatalog, namespace)
                            || !table.equals(result.getString("TABLE_NAME"))) continue;
                    String name = result.getString("COLUMN_NAME");
                    row(
                            out,
                            name,
                            result.getString("TYPE_NAME"),
                            result.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? "0" : "1",
                            result.getString("COLUMN_DEF"),
                            primary.contains(name) ? "1" : "0");
                    count++;
                }
            }
        }
    }

    /**
     * parsed holds the SQL, the offset and the page size. Rows are skipped by calling next offset
     * times, then up to limit rows are written, and one more next tells whether more exist. Offset
     * 100 and limit 50 set the driver cap to 151: 100 rows are skipped, 50 written, and the 151st
     * sets hasMore.
     */
    void execute(Work work, List<String> parsed, DataOutputStream out, boolean driverMaxRows) throws Exception {
        long offset = Long.parseLong(parsed.get(1));
        int limit = Integer.parseInt(parsed.get(2));
        try (Statement statement = connection.createStatement()) {
            // Cap the driver at one row past the page; the extra row shows
            // whether more rows exist.
            long driverLimit = offset + limit + 1;
            // The cap applies only to page requests, and only when the sum is positive and fits an
            // int, so a sum that wraps or grows too large leaves the driver uncapped.
            if (driverMaxRows && driverLimit > 0 && driverLimit <= Integer.MAX_VALUE) {
                try {
                    statement.setMaxRows((int) driverLimit);
                } catch (SQLException | UnsupportedOperationException ignored) {}
            }
            work.begin(statement);
            // A false result means an update count, sent with a zero-column header and no rows.
            if (!statement.execute(parsed.get(0))) {
                header(out);
                end(out, false, statement.getUpdateCount());
                return;
            }
            try (ResultSet result = statement.getResultSet()) {
                ResultSetMetaData metadata = result.getMetaData();
                int columns = metadata.getColumnCount();
                // Unlike metadata replies, query columns carry the driver's own labels and type
                // names.
                out.writeInt(columns);
                for (int index = 1; index <= columns; index++) {
                    text(out, metadata.getColumnLabel(index));
                    text(out, metadata.getColumnTypeName(index));
                }
                // If the result ends while skipping, the reply has no rows and reports no more.
                while (offset-- > 0) if (!result.next()) {
                    end(out, false, -1);
                    return;
                }
                int rows = 0;
                while (rows < limit && result.next()) {
                    rows++;
                    out.writeBoolean(true);
                    for (int index = 1; index <= columns; index++) {
                        int type = metadata.getColumnType(index);
                        // Binary values are sent as 0x-prefixed hexadecimal text, which doubles
                        // their size, so a value longer than half the remaining space is rejected
                        // before encoding; a 1 MiB value becomes about 2 MiB of text.
                        if (type == Types.BINARY
                                || type == Types.VARBINARY
                                || type == Types.LONGVARBINARY
                                || type == Types.BLOB) {
                            byte[] value = result.getBytes(index);
                            if (value != null
                                    && value.length > (LIMIT - out.size()) / 2)
                                throw new IOException("JDBC binary value exceeds the result limit");
                            if (value != null) {
                                // The raw bytes and the hexadecimal text are
                                // resident at once, so check that peak before
                                // encoding.
                                ReplyBuffer.beforeEncoding(
                                        out, 4 + 2 + 2 * value.length);
                            }
                            String literal = value == null
                                    ? null : "0x" + HexFormat.of().formatHex(value);
                            text(out, literal);
                        } else text(out, result.getString(index));
                    }
                }
                // The probe runs only when the page is full; with limit 0 any first row makes
                // hasMore true.
                end(out, rows == limit && result.next(), -1);
            }
        }
    }

    /**
     * Each field is a four-byte length and that many UTF-8 bytes. The budget starts at LIMIT minus
     * bytes already read (run passes 12 for the id and count) and shrinks by 4 plus the length for
     * each field, keeping the whole request within 16 MiB. A short read means the stream ended.
     */
    static List<String> readFields(DataInputStream input, int fields, int used) throws IOException {
        if (fields < 1 || fields > 8192) throw new IOException("Invalid JDBC field count");
        int remaining = LIMIT - used;
        List<String> parsed = new ArrayList<>(fields);
        for (int index = 0; index < fields; index++) {
            remaining -= 4;
            int length = input.readInt();
            if (length < 0 || length > remaining) throw new IOException("Invalid JDBC request length");
            byte[] bytes = input.readNBytes(length);
            if (bytes.length != length) throw new EOFException();
            parsed.add(new String(bytes, StandardCharsets.UTF_8));
            remaining -= length;
        }
        return parsed;
    }

    /**
     * Builds the reply in a fresh buffer.
     */
    ByteArrayOutputStream reply(Work work, List<String> parsed, OpenConnection opener) throws IOException {
        return reply(work, parsed, opener, new ByteArrayOutputStream());
    }

    /**
     * The first field names the operation and is removed, so handlers see their arguments from
     * index 0. Success writes true, the handler's output and, except for query and page, which end
     * their own results, a closing end. On any failure the partial output is discarded: a
     * ReplyBuffer is reset in place, any other buffer is replaced, and a false flag with one
     * message is written.
     */
    ByteArrayOutputStream reply(Work work, List<String> parsed, OpenConnection opener, ByteArrayOutputStream output)
            throws IOException {
        DataOutputStream out = ReplyBuffer.writer(output);
        String operation = parsed.remove(0);
        try {
            out.writeBoolean(true);
            switch (operation) {
                case "open" -> open(parsed, out, opener);
                case "openDuckLake" -> openDuckLake(work, parsed, out);
                case "catalogs" -> catalogs(out);
                case "schemas" -> schemas(parsed.isEmpty() ? null : parsed.get(0), out);
                case "tables", "columns", "schemaColumns" -> metadata(operation, parsed, out);
                case "tableDdl" -> tableDdl(parsed, out);
                case "namespace" -> {
                    header(out, "namespace");
                    String value = null;
                    try {
                        discoverNamespace();
                        value = catalogs ? connection.getCatalog() : connection.getSchema();
                    } catch (SQLException | AbstractMethodError ignored) {}
                    row(out, value);
                }
                case "valid" -> {
                    header(out, "valid");
                    boolean value;
                    try {
                        value = connection != null && !connection.isClosed() && connection.isValid(5);
                    } catch (AbstractMethodError | SQLFeatureNotSupportedException unsupported) {
                        // A driver without isValid cannot prove failure, so
                        // the session is treated as valid.
                        value = true;
                    } catch (SQLException ignored) {
                        value = false;
                    }
                    row(out, Boolean.toString(value));
                }
                case "query" -> {
                    // With no namespace field, or an empty one, the statement runs in the current
                    // namespace; query never caps the driver's row count.
                    if (parsed.size() == 3 || parsed.get(3).isEmpty()) {
                        execute(work, parsed, out, false);
                        break;
                    }
                    // Switch to the requested catalog or schema for this
                    // statement, then restore the previous one.
                    discoverNamespace();
                    // After switching, the namespace is read back to confirm the driver honored
                    // it. If restoring the original fails, the connection is closed so no later
                    // request runs in the switched namespace.
                    String original = catalogs ? connection.getCatalog() : connection.getSchema();
                    String next = parsed.get(3);
                    if (Objects.equals(original, next)) {
                        execute(work, parsed, out, false);
                        break;
                    }
                    try {
                        if (catalogs) connection.setCatalog(next);
                        else connection.setSchema(next);
                        String active = catalogs ? connection.getCatalog() : connection.getSchema();
                        if (!Objects.equals(next, active)) {
                            throw new SQLException(
                                    "The JDBC driver cannot switch to the selected schema");
                        }
                        execute(work, parsed, out, false);
                    } finally {
                        try {
                            if (catalogs) connection.setCatalog(original);
                            else connection.setSchema(original);
                        } catch (SQLException restore) {
                            connection.close();
                            throw restore;
                        }
                    }
                }
                case "page" -> execute(work, parsed, out, true);
                default -> throw new IOException("Unknown JDBC operation");
            }
            if (!operation.equals("query") && !operation.equals("page")) end(out, false, -1);
        } catch (Exception | LinkageError error) {
            if (output instanceof ReplyBuffer retained) retained.reset();
            else output = new ByteArrayOutputStream();
            out = ReplyBuffer.writer(output);
            out.writeBoolean(false);
            // The class is named in the message only when the error text looks like a class name;
            // other texts fall through to the later branches.
            if ((error instanceof ClassNotFoundException
                            || error instanceof NoClassDefFoundError)
                    && error.getMessage() != null
                    && error.getMessage().matches("[A-Za-z0-9_.$/]+")) {
                text(
                        out,
                        "JDBC class "
                                + error.getMessage()
                                + " was not found. Check the driver class and include its dependency JARs.");
            } else if (error instanceof ReadOnlyUnavailable
                    || error instanceof DuckLakeUnavailable) {
                text(out, error.getMessage());
            } else if (error instanceof UnsupportedUrl) {
                text(out, "The selected JDBC driver does not accept this URL");
            } else if (operation.equals("open") || operation.equals("openDuckLake")) {
                String state = error instanceof SQLException sql ? sql.getSQLState() : null;
                text(
                        out,
                        "JDBC connection failed ("
                                + error.getClass().getSimpleName()
                                + (state == null ? "" : ", SQLState " + state)
                                + "). Check driver files, class, URL and credentials.");
            } else {
                // Other operations report the exception's message, or its class name when there is
                // none.
                text(
                        out,
                        error.getMessage() == null
                                ? error.getClass().getSimpleName()
                                : error.getMessage());
            }
        }
        return output;
    }

    // Hold the stream's monitor so that frames from different threads
    // cannot interleave.
    static void send(DataOutputStream out, ByteArrayOutputStream reply) throws IOException {
        // A frame is a four-byte length then the reply bytes; a null reply sends a zero length,
        // which acknowledges a cancel request.
        synchronized (out) {
            out.writeInt(reply == null ? 0 : reply.size());
            if (reply != null) reply.writeTo(out);
            out.flush();
        }
    }

    /**
     * Each request starts with an eight-byte id; running out of input there ends the session
     * normally. A field count of zero is a cancel and is acknowledged at once. Otherwise a new
     * Work runs on a single daemon worker thread, and a request arriving while one is active
     * throws, ending the loop. Any throwable on the worker halts the JVM with status 1.
     */
    void run(DataInputStream input, DataOutputStream output) throws IOException {
        AtomicReference<Work> active = new AtomicReference<>();
        ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, "jdbc-session");
            worker.setDaemon(true);
            return worker;
        });
        try {
            while (true) {
                final long id;
                try {
                    id = input.readLong();
                } catch (EOFException end) {
                    return;
                }
                int fields = input.readInt();
                if (fields == 0) {
                    Work current = active.get();
                    // A cancel whose id doesn't match the active request does nothing but is still
                    // acknowledged.
                    if (current != null && current.id == id) current.cancel();
                    send(output, null);
                } else {
                    List<String> parsed = readFields(input, fields, 12);
                    Work work = new Work(id);
                    if (!active.compareAndSet(null, work)) throw new IOException("Overlapping JDBC requests");
                    executor.execute(() -> {
                        try {
                            ByteArrayOutputStream reply = reply(work, parsed, EvraViaJdbc::connect);
                            // Cleared before sending, so a request that is sent after this reply
                            // arrives finds no active work.
                            active.compareAndSet(work, null);
                            send(output, reply);
                        } catch (Throwable error) {
                            Runtime.getRuntime().halt(1);
                        }
                    });
                }
            }
        } finally {
            // Interrupts the worker if it is still running; as a daemon thread it cannot keep the
            // JVM alive.
            executor.shutdownNow();
        }
    }

    /**
     * Both output streams are captured before System.out is pointed at standard error, so anything
     * a driver prints goes to stderr and stays out of the reply frames. With --multiplex the
     * streams are handed to MultiplexBridge instead of a single session.
     */
    public static void main(String[] args) throws Exception {
        DataInputStream input = new DataInputStream(new BufferedInputStream(System.in));
        boolean multiplex = args.length == 1 && args[0].equals("--multiplex");
        OutputStream rawOutput = multiplex ? new FileOutputStream(FileDescriptor.out) : System.out;
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(rawOutput));
        System.setOut(System.err);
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
    }

    /**
     * Cancellation state for one request: the statement now running and a cancelled flag, both
     * guarded by this object's monitor. The worker calls begin before each statement, and the
     * reader thread calls cancel.
     */
    static final class Work {
        final long id;
        private Statement statement;
        private boolean cancelled;

        Work(long id) {
            this.id = id;
        }

        synchronized void begin(Statement value) throws SQLException {
            if (cancelled) throw new SQLException("Cancelled");
            statement = value;
        }

        synchronized boolean isCancelled() {
            return cancelled;
        }

        /**
         * Statement.cancel runs outside the lock, so a slow driver cancel doesn't block begin or
         * isCancelled on the worker.
         */
        void cancel() {
            Statement value;
            synchronized (this) {
                cancelled = true;
                value = statement;
            }
            cancelStatement(value);
        }

        /**
         * Marks the request cancelled and returns its statement only on the first call, null on
         * later ones, so the caller cancels it at most once outside the lock.
         */
        synchronized Statement requestCancel() {
            if (cancelled) return null;
            cancelled = true;
            return statement;
        }

        /**
         * Null statements are skipped, and driver errors or unsupported cancellation are ignored.
         */
        static void cancelStatement(Statement value) {
            if (value != null) {
                try {
                    value.cancel();
                } catch (SQLException | UnsupportedOperationException ignored) {}
            }
        }
    }
}
