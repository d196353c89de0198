package amadeus.testcase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the statements of an SQL script one by one on a connection. A statement ends at a ';'
 * outside quotes; "--" and "#" outside quotes start a comment up to the end of the line. Without
 * autoCommit the script is committed at its end. With stopOnError the first failing statement
 * throws, otherwise the error goes to the error log and the script goes on.
 */
public class SqlScriptRunner {

  private final Connection connection;
  private final boolean autoCommit;
  private final boolean stopOnError;
  private PrintWriter logWriter = new PrintWriter(System.out);
  private PrintWriter errorLogWriter = new PrintWriter(System.err);

  public SqlScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError) {
    this.connection = connection;
    this.autoCommit = autoCommit;
    this.stopOnError = stopOnError;
  }

  public void setLogWriter(PrintWriter logWriter) {
    this.logWriter = logWriter;
  }

  public void setErrorLogWriter(PrintWriter errorLogWriter) {
    this.errorLogWriter = errorLogWriter;
  }

  public void runScript(Reader reader) throws IOException, SQLException {
    // Kept so finally can restore the caller's setting.
    boolean originalAutoCommit = connection.getAutoCommit();
    try {
      if (originalAutoCommit != autoCommit) connection.setAutoCommit(autoCommit);
      StringBuilder command = new StringBuilder();
      char quote = 0;
      BufferedReader lineReader = new BufferedReader(reader);
      String line;
      while ((line = lineReader.readLine()) != null) {
        for (int i = 0; i < line.length(); i++) {
          char c = line.charAt(i);
          // Only outside quotes, so "#" or "--" inside a string literal stays in the statement.
          if (quote == 0 && (c == '#' || line.startsWith("--", i))) {
            break;
          }
          if (quote != 0) {
            // Inside quotes a backslash keeps the next character, so \' does not close the string.
            if (c == '\\' && i + 1 < line.length()) {
              command.append(c).append(line.charAt(++i));
              continue;
            }
            if (c == quote) quote = 0;
          } else if (c == '\'' || c == '"' || c == '`') {
            quote = c;
          } else if (c == ';') {
            execute(command.toString());
            command.setLength(0);
            continue;
          }
          command.append(c);
        }
        // Line breaks are kept, also inside quoted strings; the text after a comment start is
        // dropped.
        command.append('\n');
      }
      // Text after the last ';' runs as a last statement; blank text is skipped.
      execute(command.toString());
      if (!autoCommit) connection.commit();
    } catch (SQLException exc) {
      // Reached when a statement fails with stopOnError or the commit fails.
      if (!autoCommit) connection.rollback();
      throw exc;
    } finally {
      if (connection.getAutoCommit() != originalAutoCommit) connection.setAutoCommit(originalAutoCommit);
      flush(logWriter);
      flush(errorLogWriter);
    }
  }

  private void execute(String sql) throws SQLException {
    sql = sql.trim();
    // Empty statements, for example from ";;" or a comment-only line, are skipped.
    if (sql.isEmpty()) return;
    log(logWriter, sql);
    Statement statement = connection.createStatement();
    try {
      statement.execute(sql);
    } catch (SQLException exc) {
      // Without stopOnError the script goes on, and without autoCommit the other statements are
      // still committed at the end.
      if (stopOnError) throw exc;
      log(errorLogWriter, "Error executing: " + sql + "\n" + exc.getMessage());
    } finally {
      statement.close();
    }
  }

  private static void log(PrintWriter writer, String text) {
    if (writer != null) writer.println(text);
  }

  private static void flush(PrintWriter writer) {
    if (writer != null) writer.flush();
  }
}
