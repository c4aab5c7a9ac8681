/*
 * Checks database settings for a comma-separated list of services, taken from the first argument
 * or else SIGA_DB_SERVICES, and exits 0 when that list is empty. For each service, verifyService
 * reads its URL, user and password variables, with the shared user and password as fallback. It
 * then waits on Connector.awaitDatabase and opens a connection through Connector.createConection.
 * Each service yields 0 or 1, and main ORs these into the exit code.
 */
package com.lorvedor.siga;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

public class SigaDbTool {

    public static void main(String[] args) {
        String services = System.getenv("SIGA_DB_SERVICES");
        if (args.length > 0){
            services = args[0];
        }
        if (Objects.isNull(services) || services.trim().isEmpty()) {
            System.exit(0);
        }
        System.out.println("Iniciando checagem de configuração (Banco de dados)");
        int result = 0;
        for (String service : services.split(",")) {
            // OR keeps a single failure: services returning 0, 1, 0 give 1. Every service is still
            // checked.
            result |= verifyService(service.trim());
        }

        if (result == 1) {
            System.err.println("Verifique as configurações de conexão com o banco de dados.");
        }

        System.exit(result);
    }

    public static int verifyService(String service) {
        boolean stepError;
        boolean status = true;
        service = service.toUpperCase();

        System.out.println("Serviço: " + service);
        String url = System.getenv("SIGA_" + service.toUpperCase() + "_DB_URL");
        String user = System.getenv("SIGA_" + service.toUpperCase() + "_DB_USER");
        String pass = System.getenv("SIGA_" + service.toUpperCase() + "_DB_PASSWORD");

        if (Objects.isNull(user) || user.isEmpty()) {
            user = System.getenv("SIGA_DB_USER");
        }

        if (Objects.isNull(pass) || pass.isEmpty()) {
            pass = System.getenv("SIGA_DB_PASSWORD");
        }

        System.out.println("\tConfiguraçao:");

        // Each check stores its own result in stepError for the printed line and folds it into
        // status, so all three lines print before the check below.
        status &= !(stepError = Objects.isNull(url) || url.isEmpty());
        System.out.println("\t - URL: " + (stepError ? "FAIL" : "OK"));

        status &= !(stepError = Objects.isNull(user) || user.isEmpty());
        System.out.println("\t - Usuário: " + (stepError ? "FAIL" : "OK"));

        status &= !(stepError = Objects.isNull(pass) || pass.isEmpty());
        System.out.println("\t - Senha: " + (stepError ? "FAIL" : "OK"));

        if (!status) {
            return 1;
        }

        System.out.println("\tConectividade:");
        try {
            Connector.awaitDatabase(url);
        } catch (InterruptedException ie) {
            status = false;
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }

        if (!status) {
            return 1;
        }

        // Also creates the database named in the URL path if it is missing. A null result covers
        // both URL and SQL errors.
        Connection conn = Connector.createConection(url, user, pass);

        if (Objects.nonNull(conn)) {
            System.out.println("\tConexão: OK");
            try {
                conn.close();
            } catch (SQLException e) {
                // The database is already created, so a failed close does not fail the check.
            }
            return 0;
        } else {
            System.out.println("\tConexão: FAIL");
            return 1;
        }

    }
}
