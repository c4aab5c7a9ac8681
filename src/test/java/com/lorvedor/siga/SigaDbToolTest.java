/*
 * Starts SigaDbTool in a child JVM, using the running Java binary and class path, with a chosen
 * environment and arguments, then checks its exit code, stdout and stderr. start builds and
 * launches the process, and run waits for it and collects both streams. The waiting test calls
 * start directly so it can read output while the process is still running.
 */
package com.lorvedor.siga;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/** Runs the tool as it is started, against the MariaDB on localhost:3306 and the user that .ci/run creates. */
@Timeout(60)
class SigaDbToolTest {

    static final String DB = "mysql://localhost:3306/";

    record Run(int code, String out, String err) {}

    static Process start(Map<String, String> env, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), SigaDbTool.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Inherited SIGA_ variables are removed, so only the map passed in shapes what the tool
        // sees.
        builder.environment().keySet().removeIf(name -> name.startsWith("SIGA_"));
        builder.environment().putAll(env);
        return builder.start();
    }

    static Run run(Map<String, String> env, String... args) throws Exception {
        Process process = start(env, args);
        // Stdout is read to end-of-stream before waitFor, and stderr is read after the exit.
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        return new Run(process.waitFor(), out, new String(process.getErrorStream().readAllBytes(), UTF_8));
    }

    @Test
    void noServiceListedExitsWithoutChecks() throws Exception {
        Run run = run(Map.of());
        assertEquals(0, run.code());
        assertEquals("", run.out());
    }

    @Test
    void reportsEverySettingAndFallsBackToSharedUser() throws Exception {
        Run run = run(Map.of("SIGA_DB_SERVICES", "auth", "SIGA_DB_USER", "siga"));
        assertEquals(1, run.code());
        // URL is unset, so it fails; the user falls back to SIGA_DB_USER and passes; no password
        // is set, so it fails. With a failed setting, no connection is tried.
        assertTrue(run.out().contains("URL: FAIL\n\t - Usuário: OK\n\t - Senha: FAIL\n"), run.out());
        assertFalse(run.out().contains("Conectividade"));
        assertTrue(run.err().contains("Verifique as configurações"));
    }

    @Test
    void keepsWaitingWhileNothingAnswers() throws Exception {
        int port;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process process = start(Map.of("SIGA_DB_USER", "siga", "SIGA_DB_PASSWORD", "siga",
                "SIGA_LATE_DB_URL", "mysql://localhost:" + port + "/siga_test_late"), "late");
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        // Skips lines until the connectivity line, which marks the start of the wait.
        while (!out.readLine().contains("Conectividade")) {
            // até a espera começar
        }
        Thread.sleep(1500);
        // After 1.5 s with no listener, the tool must still be retrying, not exiting.
        assertTrue(process.isAlive(), "parou de aguardar sem servidor");
        process.destroy();
    }

    @Test
    void connectsAndCreatesTheDatabase() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306", "siga", "siga")) {
            // Dropping first makes the schema check below prove that the tool created the
            // database.
            conn.createStatement().executeUpdate("DROP DATABASE IF EXISTS siga_test_auth");
            Run run = run(Map.of("SIGA_AUTH_DB_URL", DB + "siga_test_auth", "SIGA_AUTH_DB_USER", "siga",
                    "SIGA_AUTH_DB_PASSWORD", "siga"), "auth");
            assertEquals(0, run.code(), run.out());
            assertTrue(run.out().contains("\tConexão: OK"));
            PreparedStatement query = conn.prepareStatement("SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?");
            query.setString(1, "siga_test_auth");
            assertTrue(query.executeQuery().next(), "banco não criado");
        }
    }

    @Test
    void argumentReplacesListAndEveryServiceIsChecked() throws Exception {
        // The "bad,core" argument replaces SIGA_DB_SERVICES. BAD overrides the password with a
        // wrong one, and CORE takes the shared one.
        Run run = run(Map.of("SIGA_DB_USER", "siga", "SIGA_DB_PASSWORD", "siga", "SIGA_DB_SERVICES", "ignored",
                "SIGA_BAD_DB_URL", DB + "siga_test_bad", "SIGA_BAD_DB_PASSWORD", "errada",
                "SIGA_CORE_DB_URL", DB + "siga_test_core"), "bad,core");
        // Exit code 1 comes from BAD alone, and the regex requires that CORE is still checked and
        // connects afterwards.
        assertEquals(1, run.code());
        assertFalse(run.out().contains("IGNORED"));
        assertTrue(run.out().matches("(?s).*Serviço: BAD.*Conexão: FAIL\nServiço: CORE.*Conexão: OK\n"), run.out());
    }
}
