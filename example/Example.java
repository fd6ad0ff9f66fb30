/*
 * The README's example: connects through DriverManager with the URL it is given, lists the
 * tables, runs a query, a prepared INSERT and an UPDATE, and prints what comes back.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class Example {
    public static void main(String[] args) throws Exception {
        // args[0] is the JDBC URL; with no argument this throws ArrayIndexOutOfBoundsException
        // before any connection is made.
        try (Connection c = DriverManager.getConnection(args[0])) {
            DatabaseMetaData md = c.getMetaData();
            System.out.println(md.getDatabaseProductName() + " " + md.getDatabaseProductVersion());
            // Null catalog and schema patterns don't narrow the search, "%" matches every name,
            // and only rows of type TABLE come back, so views are left out.
            try (ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE" })) {
                while (rs.next())
                    System.out.println("table " + rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"));
            }
            // The ? markers are set by position from 1: _id 4, item "cap", qty 4, price 2.5.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO orders (_id, item, qty, price) VALUES (?, ?, ?, ?)")) {
                ps.setInt(1, 4);
                ps.setString(2, "cap");
                ps.setInt(3, 4);
                ps.setDouble(4, 2.5);
                System.out.println("inserted " + ps.executeUpdate());
            }
            try (Statement s = c.createStatement()) {
                // This update runs before the query, so a pen row at qty 3 becomes 4 and passes
                // qty > 3, as does the inserted cap.
                System.out.println("updated " + s.executeUpdate("UPDATE orders SET qty = qty + 1 WHERE item = 'pen'"));
                try (ResultSet rs = s.executeQuery("SELECT item, qty, price FROM orders WHERE qty > 3 ORDER BY qty DESC")) {
                    while (rs.next())
                        System.out.println(rs.getString("item") + " qty=" + rs.getInt("qty") + " price=" + rs.getBigDecimal("price"));
                }
            }
        }
    }
}
