/*
 * Holds global chat settings and shared state as static fields.
 */
package belmeria.megachat.config;

public class MegaChatConfig {
    public static String ipAddress;
    public static int port;
    public static String login;
    public static int addrVersion;
    public static boolean archiveReceived;
}
