package com.lorvedor.siga;

import com.mysql.cj.jdbc.exceptions.CommunicationsException;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class Connector {

    private Connection connection = null;
    private static final String DATABASE_DRIVER = "com.mysql.cj.jdbc.Driver";

    /**
     * Verifica a se o banco de dados está acessivel. Ao conseguir conexão com o banco, o método é finalizado
     *
     * @param url URL de conexão com o banco de dados MySQL
     * */
    public static void awaitDatabase( String url) throws InterruptedException {
        // Elapsed time is shown in whole seconds, because integer division turns 2500 ms into 2.
        long timeInit = System.currentTimeMillis();
        System.out.print("\t - Aguardando comunicação: ");
        while (true) {
            try {
                Class.forName(DATABASE_DRIVER);
                // No credentials are passed, so a rejected login still shows that the server
                // answered.
                DriverManager.getConnection("jdbc:" + url).close();
                long time = (System.currentTimeMillis() - timeInit) / 1000;
                System.out.printf("OK (%d segundos)\n", time);
            }catch(NullPointerException e){
                System.out.println("FAIL");
            }catch (Exception e) {
                // Qualquer erro que não seja de comunicação indica que o servidor respondeu
                if (e.getClass().equals(CommunicationsException.class)) {
                    // Only the exact CommunicationsException class retries, once per second and
                    // with no upper limit. Subclasses and other errors end the wait.
                    Thread.sleep(1000);
                    continue;
                }
                long time = (System.currentTimeMillis() - timeInit) / 1000;
                System.out.printf("OK (%d segundos)\n", time);
            }
            return;
        }
    }

    /**
    * Cria uma nova conexão com o banco de dados através das credenciais
    *
    * @param url URL de conexão com o banco de dados no formato "mysql://host:port/database"
    * @param user Usuário do banco de dados
    * @param pass Senha do banco de dados
    *
    * @return Connection se a conexão for realizada e Null se falhar
    * */
    public static Connection createConection(String url, String user, String pass) {
        try {
            URI uri = new URI(url);
            // This connects to host and port only, so the database named in the path can be
            // created before it is used.
            Connection conn = DriverManager.getConnection("jdbc:" + uri.getScheme() +"://" + uri.getAuthority(), user, pass);
            try (Statement statement = conn.createStatement()) {
                // Every slash is removed, so a path of "/siga" gives the name "siga".
                statement.executeUpdate("CREATE DATABASE IF NOT EXISTS " + uri.getPath().replace("/", ""));
            } catch (SQLException e) {
                conn.close();
                throw e;
            }
            return conn;
        } catch (SQLException | URISyntaxException e) {
            return null;
        }
    }
}
