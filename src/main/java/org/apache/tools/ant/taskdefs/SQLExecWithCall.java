package org.apache.tools.ant.taskdefs;

import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * A modification of {@link SQLExec} which checks for
 * SQL statements starting with CALL.
 * If the statement starts with CALL then we get JDBC to prepare
 * and run a procedure call instead of running the statement.
 */
public class SQLExecWithCall extends SQLExec {
    
    /**
     * Override & implement the super setter to ensure
     * local onError field has appropriate value
     */
    private String onError = "abort";
    public void setOnerror(SQLExec.OnError action) {
        // Keeps a local copy for execSQL to read; it stays "abort" until this setter is called.
        onError = action.getValue();
        super.setOnerror(action);
    }

    /**
     * Override the superclass so that we can execute CALL statements
     */

    /** Number of SQL CALL statements successfully executed */
    private int goodCall = 0;

    /** Number of SQL CALL statements */
    private int totalCall = 0;

    protected void execSQL(String sql, PrintStream out) throws SQLException {
        // Check and ignore empty statements
        if (sql == null || "".equals(sql.trim())) {
            return;
        }
        if (sql.toUpperCase().trim().startsWith("CALL")) {
            totalCall++;
            try {
                log("SQL: " + sql, Project.MSG_INFO);
                CallableStatement statement = getConnection().prepareCall(sql);
                try {
                    statement.execute();
                } finally {
                    statement.close();
                }
                SQLWarning warning = getConnection().getWarnings();
                while (warning != null) {
                    log (warning + " sql warning", Project.MSG_WARN);
                    warning = warning.getNextWarning();
                }
                // Clearing the connection's warnings stops the next CALL from logging them again.
                getConnection().clearWarnings();
                // Reached only when no SQLException was thrown, so calls that fail under
                // "continue" count in totalCall alone.
                goodCall++;
            }
            catch(SQLException exc) {
                log("Failed to execute: " + sql, Project.MSG_ERR);
                setErrorProperty();
                if (!onError.equals("abort")) {
                    log (exc.toString(), Project.MSG_ERR);
                }
                // Only "continue" swallows the failure; "abort" rethrows without logging the
                // exception text, and any other value logs it and then rethrows.
                if (!onError.equals("continue")) {
                    throw exc;
                }
            }
        } else {
            super.execSQL(sql, out);
        }
    }

    /**
     * Override the superclass so we can report on the number of CALL statements
     * successfully executed
     */
    public void execute() throws BuildException {
        super.execute();
        // The summary is logged only when at least one CALL was seen.
        if (totalCall > 0) {
        log(""+goodCall+" of "+totalCall+" CALL statements executed successfully");
        }
    }

}
