/*
 * open must run before anything else. It sets the connection that exec and get_table use, and
 * registers both functions on it; exec passes every column of each row to the callback as a
 * string.
 */
package jsqlite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.Function;
import org.sqlite.SQLiteConfig;

/**
 * Stand-in for javasqlite's jsqlite.Database (SpatiaLite build). It hands the SQL on to
 * org.xerial sqlite-jdbc and adds the two spatial SQL functions the app uses, over a plain
 * geometry text instead of SpatiaLite blobs:
 * MakePoint(x, y) gives "POINT(x y)"; Within(point, geometry) is 1 when the point lies inside
 * a "POLYGON((x y, ...), ...)" or "MULTIPOLYGON(((x y, ...)), ...)" text (even-odd rule), else 0.
 * Arguments replace each %q in order, with ' doubled, as sqlite's %q does.
 */
public class Database {
    private Connection connection;

    public void open(String filename, int mode) throws Exception {
        try {
            SQLiteConfig config = new SQLiteConfig();
            // Only the read-write bit is read and SQLITE_OPEN_CREATE is ignored. sqlite-jdbc's
            // default mode creates a missing file, so opening without that flag does not fail here
            // as it does in javasqlite.
            config.setReadOnly((mode & Constants.SQLITE_OPEN_READWRITE) == 0);
            connection = DriverManager.getConnection("jdbc:sqlite:" + filename, config.toProperties());
            Function.create(connection, "MakePoint", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    result("POINT(" + value_double(0) + " " + value_double(1) + ")");
                }
            });
            Function.create(connection, "Within", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    String point = value_text(0);
                    String geometry = value_text(1);
                    if (point == null || geometry == null) {
                        result();
                        return;
                    }
                    double[] p = numbers(point);
                    result(within(p[0], p[1], geometry) ? 1 : 0);
                }
            });
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public void exec(String sql, Callback cb) throws Exception {
        exec(sql, cb, new String[]{});
    }

    public void exec(String sql, Callback cb, String[] args) throws Exception {
        if (connection == null) {
            throw new Exception("database not open");
        }
        try (Statement statement = connection.createStatement()) {
            if (statement.execute(substitute(sql, args))) {
                try (ResultSet rs = statement.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    while (rs.next()) {
                        String[] row = new String[meta.getColumnCount()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getString(i + 1);
                        }
                        if (cb != null && cb.newrow(row)) {
                            break;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public TableResult get_table(String sql, String[] args) throws Exception {
        TableResult result = new TableResult();
        exec(sql, result, args);
        return result;
    }

    private static String substitute(String sql, String[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int from = 0;
        int at;
        while ((at = sql.indexOf("%q", from)) >= 0) {
            out.append(sql, from, at);
            String arg = next < args.length ? args[next++] : "";
            // Only %q is handled. Unlike sqlite's printf, a null argument gives an empty string
            // rather than (NULL), and %% stays two characters.
            out.append(arg == null ? "" : arg.replace("'", "''"));
            from = at + 2;
        }
        return out.append(sql.substring(from)).toString();
    }

    /** All numbers in a geometry text, in order. */
    private static double[] numbers(String text) {
        String[] parts = text.replaceAll("[^0-9eE+.\\-]+", " ").trim().split(" +");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Double.parseDouble(parts[i]);
        }
        return out;
    }

    /** Even-odd test of (x, y) against every ring of a POLYGON/MULTIPOLYGON text. */
    private static boolean within(double x, double y, String geometry) {
        boolean inside = false;
        List<String> rings = new ArrayList<>();
        int open = -1;
        for (int i = 0; i < geometry.length(); i++) {
            char c = geometry.charAt(i);
            if (c == '(') {
                open = i;
            } else if (c == ')' && open >= 0) {
                rings.add(geometry.substring(open + 1, i));
                open = -1;
            }
        }
        for (String ring : rings) {
            double[] v = numbers(ring);
            for (int i = 0, j = v.length - 2; i + 1 < v.length; j = i, i += 2) {
                double xi = v[i], yi = v[i + 1], xj = v[j], yj = v[j + 1];
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }
}
