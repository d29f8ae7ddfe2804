/*
 * Builds a DDL script for one base table from JDBC DatabaseMetaData: a CREATE TABLE with columns
 * and primary key, then CREATE INDEX statements, then ALTER TABLE ... ADD FOREIGN KEY statements.
 * render finds the table through getTables, rejects anything that is not a base table, and reads
 * the driver's quote string. renderTable then reads columns, primary key, indexes and imported
 * keys in that order, each wrapped by read so driver failures carry context. Rows are collected
 * into sorted maps keyed by ordinal or key sequence, so output follows database positions rather
 * than result-set order.
 */
package ai.evravia.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/** Reconstructs CREATE TABLE, index and foreign key DDL from JDBC table metadata. */
final class TableDdl {
  private final DatabaseMetaData meta;
  /**
   * The trimmed driver quote string; an empty value means quoting is unavailable, so identifier
   * only accepts plain names.
   */
  private final String quote;

  /** Adds feature and permission context to metadata failures while keeping the driver's detail. */
  private static <T> T read(String what, Metadata<T> task) throws SQLException {
    try {
      return task.read();
    } catch (AbstractMethodError | UnsupportedOperationException e) {
      throw new SQLFeatureNotSupportedException(
          "The JDBC driver does not support reading " + what, e);
    } catch (SQLException e) {
      String state = e.getSQLState();
      String driverDetail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
      String context =
          e instanceof SQLFeatureNotSupportedException
                  || (state != null && state.startsWith("0A"))
                  || "HYC00".equals(state)
              ? "The JDBC driver does not support reading "
              : e instanceof SQLInvalidAuthorizationSpecException
                      || "42501".equals(state)
                      || (state != null && state.startsWith("28"))
                  ? "Permission denied while reading "
                  : "JDBC metadata query failed while reading ";
      // The wrapper keeps the original SQLState, vendor code and cause, so callers that branch on
      // SQLState still see the driver's values.
      throw new SQLException(
          context + what + (state == null ? "" : " (SQLState " + state + ")") + ": " + driverDetail,
          state,
          e.getErrorCode(),
          e);
    }
  }

  static String render(DatabaseMetaData meta, String catalog, String schema, String table)
      throws SQLException {
    Table found =
        read(
            "table identity",
            () -> {
              // Schema and table names go through EvraViaJdbc.pattern because getTables takes
              // patterns, and the catalog is passed as given. The loop re-checks exact names
              // because a pattern can match other tables.
              try (ResultSet tables =
                  meta.getTables(
                      catalog,
                      schema == null ? null : EvraViaJdbc.pattern(meta, schema),
                      EvraViaJdbc.pattern(meta, table),
                      null)) {
                while (tables.next()) {
                  String actualCatalog = tables.getString("TABLE_CAT");
                  String actualSchema = tables.getString("TABLE_SCHEM");
                  // The first row that matches exactly wins. A null catalog on either side is
                  // accepted, so drivers without catalogs still match.
                  if (table.equals(tables.getString("TABLE_NAME"))
                      && (schema == null || schema.equals(actualSchema))
                      && (catalog == null || actualCatalog == null || catalog.equals(actualCatalog)))
                    return new Table(
                        actualCatalog, actualSchema, table, tables.getString("TABLE_TYPE"));
                }
              }
              return null;
            });
    if (found == null)
      throw new SQLException(
          "The JDBC driver returned no metadata for "
              + (schema == null ? "" : schema + ".")
              + table);
    // A null TABLE_TYPE becomes "unknown" and is rejected. The comparison ignores case, so "base
    // table" passes but views do not.
    if (!Set.of("TABLE", "BASE TABLE")
        .contains(Objects.toString(found.kind(), "unknown").toUpperCase(Locale.ROOT))) {
      throw new SQLFeatureNotSupportedException(
          "JDBC metadata cannot reconstruct a " + found.kind() + " definition");
    }
    String quote = read("identifier quoting", meta::getIdentifierQuoteString);
    // A null quote string is treated as empty, and so is the single space that drivers return when
    // quoting is unsupported, because it is trimmed.
    return new TableDdl(meta, quote == null ? "" : quote.trim()).renderTable(found);
  }

  private TableDdl(DatabaseMetaData meta, String quote) {
    this.meta = meta;
    this.quote = quote;
  }

  /**
   * The name is wrapped in the quote string, and any closing quote inside it is doubled. With
   * quote " the name a"b becomes "a""b". With quote [ the closing character is ], so x]y becomes
   * [x]]y]. Without quoting, only names that match the plain pattern are allowed; any other name
   * throws.
   */
  private String identifier(String name) throws SQLException {
    if (name == null || name.isEmpty())
      throw new SQLException("JDBC metadata omitted an identifier");
    if (quote.isEmpty()) {
      if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) return name;
      throw new SQLFeatureNotSupportedException(
          "The JDBC driver does not provide quoting for identifier " + name);
    }
    String close = quote.equals("[") ? "]" : quote;
    return quote + name.replace(close, close + close) + close;
  }

  /**
   * Only one qualifier level is emitted: the schema, or the catalog when the schema is null or
   * empty.
   */
  private String qualified(Table table) throws SQLException {
    String namespace = table.namespace();
    return (namespace == null || namespace.isEmpty() ? "" : identifier(namespace) + ".")
        + identifier(table.name());
  }

  private String identifiers(Collection<String> names) throws SQLException {
    ArrayList<String> rendered = new ArrayList<>(names.size());
    for (String name : names) rendered.add(identifier(name));
    return String.join(", ", rendered);
  }

  private String constraint(String name) throws SQLException {
    // The trailing space lets callers append the next keyword directly; a null or blank name omits
    // the clause.
    return name == null || name.isBlank() ? "" : "CONSTRAINT " + identifier(name) + " ";
  }

  /**
   * The primary key is appended as the last entry of the column list, so it sits inside the CREATE
   * TABLE body.
   */
  private String renderTable(Table table) throws SQLException {
    ArrayList<String> parts = read("columns", () -> columns(table));
    if (parts.isEmpty())
      throw new SQLException("The JDBC driver returned no columns for " + qualified(table));
    PrimaryKey primaryKey = read("primary keys", () -> primaryKey(table));
    if (!primaryKey.columns().isEmpty())
      parts.add(
          constraint(primaryKey.name())
              + "PRIMARY KEY ("
              + identifiers(primaryKey.columns().values())
              + ")");
    String name = qualified(table);
    StringBuilder out =
        new StringBuilder("CREATE TABLE ")
            .append(name)
            .append(" (\n    ")
            .append(String.join(",\n    ", parts))
            .append("\n);\n");
    for (Index index : read("indexes", () -> indexes(table))) {
      // Index columns come out in ORDINAL_POSITION order. An index is dropped if its name equals
      // the key name, or if it is unique, unfiltered, all ascending, and has exactly the key's
      // columns in key order. For a key on (id), a unique index on (id) is dropped, but one on (id
      // DESC) is kept.
      Collection<IndexColumn> columns = index.columns().values();
      // Skip the index that only backs the primary key constraint.
      if (index.name().equals(primaryKey.name())
          || (index.unique()
              && (index.condition() == null || index.condition().isBlank())
              && columns.stream().noneMatch(column -> "D".equals(column.direction()))
              && columns.stream().map(IndexColumn::name).toList()
                  .equals(new ArrayList<>(primaryKey.columns().values()))))
        continue;
      ArrayList<String> keys = new ArrayList<>();
      // Only direction "D" adds DESC; "A" and null both render with no direction.
      for (IndexColumn column : columns)
        keys.add(identifier(column.name()) + ("D".equals(column.direction()) ? " DESC" : ""));
      out.append("\nCREATE ")
          .append(index.unique() ? "UNIQUE " : "")
          .append("INDEX ")
          .append(identifier(index.name()))
          .append(" ON ")
          .append(name)
          .append(" (")
          .append(String.join(", ", keys))
          .append(")");
      // The filter condition is appended exactly as the driver returned it.
      if (index.condition() != null && !index.condition().isBlank())
        out.append(" WHERE ").append(index.condition());
      out.append(";\n");
    }
    for (ForeignKey key : read("foreign keys", () -> foreignKeys(table))) {
      // Local and referenced columns are paired by their shared KEY_SEQ order, so both lists line
      // up position by position.
      Collection<ForeignColumn> columns = key.columns().values();
      out.append("\nALTER TABLE ")
          .append(name)
          .append(" ADD ")
          .append(constraint(key.name()))
          .append("FOREIGN KEY (")
          .append(identifiers(columns.stream().map(ForeignColumn::local).toList()))
          .append(") REFERENCES ")
          .append(qualified(key.target()))
          .append(" (")
          .append(identifiers(columns.stream().map(ForeignColumn::referenced).toList()))
          .append(")")
          .append(action("UPDATE", key.update()))
          .append(action("DELETE", key.delete()))
          .append(";\n");
    }
    return out.toString();
  }

  /**
   * The TreeMap orders columns by ORDINAL_POSITION; if a position repeats, the later row replaces
   * the earlier one. COLUMN_DEF is emitted verbatim as the DEFAULT expression.
   */
  private ArrayList<String> columns(Table table) throws SQLException {
    TreeMap<Integer, String> fields = new TreeMap<>();
    // A null schema passes a null pattern, which getColumns treats as no schema filter. Exact
    // matching below then keeps only rows whose TABLE_SCHEM is also null.
    String schemaPattern = table.schema() == null ? null : EvraViaJdbc.pattern(meta, table.schema());
    try (ResultSet rows =
        meta.getColumns(table.catalog(), schemaPattern, EvraViaJdbc.pattern(meta, table.name()), "%")) {
      while (rows.next()) {
        if (!table.name().equals(rows.getString("TABLE_NAME"))
            || !Objects.equals(table.schema(), rows.getString("TABLE_SCHEM"))) continue;
        String name = identifier(rows.getString("COLUMN_NAME"));
        String type = columnType(rows);
        String def = rows.getString("COLUMN_DEF");
        // Only columnNoNulls produces NOT NULL; columnNullableUnknown renders as nullable.
        String nullable = rows.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? " NOT NULL" : "";
        fields.put(
            rows.getInt("ORDINAL_POSITION"),
            name + " " + type + (def == null ? "" : " DEFAULT " + def) + nullable);
      }
    }
    return new ArrayList<>(fields.values());
  }

  /**
   * A size of zero or less, or a type name that already contains a parenthesis, is returned
   * unchanged. For example, VARCHAR with size 40 gives "VARCHAR(40)", DECIMAL with size 10 and 2
   * digits gives "DECIMAL(10, 2)", and INTEGER keeps its bare name.
   */
  private static String columnType(ResultSet rs) throws SQLException {
    String type = rs.getString("TYPE_NAME");
    int size = rs.getInt("COLUMN_SIZE");
    if (type == null || type.isBlank())
      throw new SQLException("The JDBC driver did not return a column type name");
    if (size <= 0 || type.contains("(")) return type;
    switch (rs.getInt("DATA_TYPE")) {
      case Types.CHAR,
          Types.BINARY,
          Types.VARCHAR,
          Types.VARBINARY,
          Types.NCHAR,
          Types.NVARCHAR -> {
        return type + "(" + size + ")";
      }
      case Types.DECIMAL, Types.NUMERIC -> {
        int scale = rs.getInt("DECIMAL_DIGITS");
        // getInt returns 0 for SQL NULL, so wasNull tells a missing scale apart from a real 0;
        // DECIMAL with size 10 and null digits gives "DECIMAL(10)".
        return type + "(" + size + (rs.wasNull() ? "" : ", " + scale) + ")";
      }
      default -> {
        return type;
      }
    }
  }

  /**
   * Columns are keyed by KEY_SEQ, and PK_NAME is taken from the last row. A table without a key
   * yields an empty map and a null name, which makes renderTable skip the clause.
   */
  private PrimaryKey primaryKey(Table table) throws SQLException {
    TreeMap<Integer, String> columns = new TreeMap<>();
    String name = null;
    try (ResultSet keys = meta.getPrimaryKeys(table.catalog(), table.schema(), table.name())) {
      while (keys.next()) {
        name = keys.getString("PK_NAME");
        columns.put(keys.getInt("KEY_SEQ"), keys.getString("COLUMN_NAME"));
      }
    }
    return new PrimaryKey(name, columns);
  }

  private Collection<Index> indexes(Table table) throws SQLException {
    LinkedHashMap<String, Index> result = new LinkedHashMap<>();
    // Passing false for unique returns non-unique indexes as well as unique ones.
    try (ResultSet rows = meta.getIndexInfo(table.catalog(), table.schema(), table.name(), false, true)) {
      while (rows.next()) {
        // Statistic rows describe the table rather than an index, so they carry no index columns
        // to render.
        if (rows.getInt("TYPE") == DatabaseMetaData.tableIndexStatistic) continue;
        String indexName = rows.getString("INDEX_NAME");
        String columnName = rows.getString("COLUMN_NAME");
        if (indexName == null || columnName == null)
          throw new SQLFeatureNotSupportedException(
              "The JDBC driver did not expose the name or columns of an index");
        Index index =
            result.get(indexName);
        // The first row seen for an index fixes its uniqueness and filter condition; later rows
        // only add columns.
        if (index == null) {
          index =
              new Index(
                  indexName,
                  !rows.getBoolean("NON_UNIQUE"),
                  rows.getString("FILTER_CONDITION"),
                  new TreeMap<>());
          result.put(indexName, index);
        }
        index
            .columns()
            .put(
                rows.getInt("ORDINAL_POSITION"),
                new IndexColumn(columnName, rows.getString("ASC_OR_DESC")));
      }
    }
    // LinkedHashMap keeps indexes in the order their names first appear.
    return result.values();
  }

  private Collection<ForeignKey> foreignKeys(Table table) throws SQLException {
    LinkedHashMap<String, ForeignKey> named = new LinkedHashMap<>();
    LinkedHashMap<Table, List<ForeignKey>> namelessKeys = new LinkedHashMap<>();
    try (ResultSet rows = meta.getImportedKeys(table.catalog(), table.schema(), table.name())) {
      while (rows.next()) {
        String name = rows.getString("FK_NAME");
        // TABLE_TYPE is not read here, so target gets the placeholder kind "TABLE". Records
        // compare all their components, so two rows that point at the same table produce equal map
        // keys.
        Table target =
            new Table(
                rows.getString("PKTABLE_CAT"),
                rows.getString("PKTABLE_SCHEM"),
                rows.getString("PKTABLE_NAME"),
                "TABLE");
        int position = rows.getInt("KEY_SEQ");
        ForeignKey probe =
            new ForeignKey(
                name, target, rows.getInt("UPDATE_RULE"), rows.getInt("DELETE_RULE"), new TreeMap<>());
        ForeignKey key;
        if (name == null || name.isBlank()) {
          // Nameless foreign keys are grouped by target table; KEY_SEQ 1 starts a new key and
          // later positions join the single key started for that target.
          List<ForeignKey> existing = namelessKeys.computeIfAbsent(target, ignored -> new ArrayList<>());
          // A KEY_SEQ above 1 with zero or several open keys for the target cannot be assigned and
          // throws. Two single-column nameless keys to the same target still work, because each
          // starts at 1.
          if (position == 1) {
            key = probe;
            existing.add(key);
          } else if (existing.size() == 1) {
            key = existing.get(0);
          } else {
            throw new SQLFeatureNotSupportedException(
                "The JDBC driver did not identify composite foreign keys");
          }
        } else {
          // The first row of a named key fixes its target and its update and delete rules.
          ForeignKey previous = named.putIfAbsent(name, probe);
          key = previous == null ? probe : previous;
        }
        key.columns()
            .put(
                position,
                new ForeignColumn(
                    rows.getString("FKCOLUMN_NAME"), rows.getString("PKCOLUMN_NAME")));
      }
    }
    // Named keys come first in the order they were first seen, then nameless keys grouped by
    // target.
    ArrayList<ForeignKey> all = new ArrayList<>(named.values());
    namelessKeys.values().forEach(all::addAll);
    return all;
  }

  /**
   * importedKeyNoAction and any unknown rule render nothing, which leaves the database default in
   * place.
   */
  private static String action(String verb, int rule) {
    return switch (rule) {
      case DatabaseMetaData.importedKeySetNull -> " ON " + verb + " SET NULL";
      case DatabaseMetaData.importedKeySetDefault -> " ON " + verb + " SET DEFAULT";
      case DatabaseMetaData.importedKeyCascade -> " ON " + verb + " CASCADE";
      case DatabaseMetaData.importedKeyRestrict -> " ON " + verb + " RESTRICT";
      default -> "";
    };
  }

  @FunctionalInterface
  private interface Metadata<T> {
    T read() throws SQLException;
  }

  private record Table(String catalog, String schema, String name, String kind) {
    String namespace() {
      return schema == null || schema.isEmpty() ? catalog : schema;
    }
  }

  private record PrimaryKey(String name, SortedMap<Integer, String> columns) {}

  private record IndexColumn(String name, String direction) {}

  private record Index(
      String name, boolean unique, String condition, SortedMap<Integer, IndexColumn> columns) {}

  private record ForeignColumn(String local, String referenced) {}

  private record ForeignKey(
      String name,
      Table target,
      int update,
      int delete,
      SortedMap<Integer, ForeignColumn> columns) {}
}
