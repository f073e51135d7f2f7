/*
 * Stand-in for the JDBC connection test program of the application server, run by bin/dbconntest.sh
 * (stubs/server/dbconntest.sh) with the JDK's source launcher:  java DbConnTest.java DRIVER URL USER PASSWORD
 * Loads the driver, opens and closes one connection; on failure prints the cause on stderr and exits 1.
 */
import java.sql.Connection;
import java.sql.DriverManager;

public class DbConnTest {
	public static void main(String[] args) {
		try {
			Class.forName(args[0]);
			try (Connection connection = DriverManager.getConnection(args[1], args[2], args[3])) {
				System.out.println("Connected to " + connection.getMetaData().getDatabaseProductName());
			}
		} catch (Throwable e) {
			System.err.println(e);
			System.exit(1);
		}
	}
}
