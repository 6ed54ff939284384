/*
 * Tests SQLExecWithCall against a fresh in-memory HSQLDB database for each run, with a table and
 * two procedures created ahead of every script. run builds a project and task with the given
 * onerror mode and records each log message with its priority. logged searches those records. rows
 * counts table rows in the database of the latest run, so it is only meaningful after run.
 */
package org.apache.tools.ant.taskdefs;

import static org.apache.tools.ant.Project.*;
import static org.junit.Assert.*;

import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.Test;

public class SQLExecWithCallTest {

    /**
     * add_short casts its argument to two characters, so a three-character value is cut and gives
     * the truncation warning checked below.
     */
    private static final String SETUP = "CREATE TABLE items (name VARCHAR(20));\n"
        + "CREATE PROCEDURE add_item(IN n VARCHAR(20)) MODIFIES SQL DATA INSERT INTO items VALUES (n);\n"
        + "CREATE PROCEDURE add_short(IN n VARCHAR(20)) MODIFIES SQL DATA"
        + " INSERT INTO items VALUES (CAST(n AS VARCHAR(2)));\n";

    /**
     * Bumped by each run so every run gets a new database, such as test1 then test2; rows reuses
     * the current value.
     */
    private static int databases;

    private final StringBuilder log = new StringBuilder();

    private Project project;

    private void run(String onerror, String script) {
        log.setLength(0);
        project = new Project();
        project.init();
        project.addBuildListener(new DefaultLogger() {
            public void messageLogged(BuildEvent event) {
                // Prefixing a newline and the priority lets logged match the start of a message at
                // a given level.
                log.append("\n" + event.getPriority() + " " + event.getMessage());
            }
        });
        SQLExecWithCall task = new SQLExecWithCall();
        task.setProject(project);
        task.setDriver("org.hsqldb.jdbc.JDBCDriver");
        task.setUrl("jdbc:hsqldb:mem:test" + ++databases);
        task.setUserid("SA");
        task.setPassword("");
        // The task sets this property when a statement fails; failingCallFollowsOnerror expects it
        // to read "true".
        task.setErrorProperty("failed");
        SQLExec.OnError action = new SQLExec.OnError();
        action.setValue(onerror);
        task.setOnerror(action);
        task.addText(SETUP + script);
        task.execute();
    }

    private boolean logged(int priority, String start) {
        return log.indexOf("\n" + priority + " " + start) >= 0;
    }

    private int rows() throws Exception {
        ResultSet result = DriverManager.getConnection("jdbc:hsqldb:mem:test" + databases, "SA", "").createStatement()
            .executeQuery("SELECT COUNT(*) FROM items");
        result.next();
        return result.getInt(1);
    }

    @Test
    public void callsRunAndAreCounted() throws Exception {
        run("abort", "CALL add_item('a');\ncall add_item('b');\n");
        assertEquals(2, rows());
        assertTrue(logged(MSG_INFO, "SQL:  CALL add_item('a')"));
        assertTrue(logged(MSG_INFO, "2 of 2 CALL statements"));
    }

    @Test
    public void warningIsLoggedOnce() {
        run("abort", "CALL add_short('abc');\nCALL add_item('c');\n");
        assertTrue(logged(MSG_WARN, "java.sql.SQLWarning"));
        // Equal first and last indexes mean "truncation" occurs at most once.
        assertEquals(log.indexOf("truncation"), log.lastIndexOf("truncation"));
    }

    @Test
    public void failingCallFollowsOnerror() throws Exception {
        String script = "CALL no_such_proc();\nCALL add_item('d');";
        run("continue", script);
        assertTrue(logged(MSG_ERR, "Failed to execute"));
        assertTrue(logged(MSG_ERR, "java.sql.SQLSyntaxErrorException"));
        // With continue, the failed call is skipped and the second still runs.
        assertTrue(logged(MSG_INFO, "1 of 2 CALL statements"));
        assertEquals("true", project.getProperty("failed"));
        assertEquals(1, rows());
        // A new database: stop logs the error but ends before the second call, leaving 0 rows.
        run("stop", script);
        assertTrue(logged(MSG_ERR, "java.sql.SQLSyntaxErrorException"));
        assertEquals(0, rows());
        try {
            run("abort", script);
            fail();
        } catch (BuildException expected) {
            assertFalse(logged(MSG_ERR, "java.sql.SQLSyntaxErrorException"));
        }
    }
}
