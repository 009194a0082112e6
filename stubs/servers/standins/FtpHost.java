package standins;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The FTP server of the log upload (FTP_IP): Apache FtpServer (served
 * package org.apache.ftpserver:ftpserver-core) on 127.0.0.1 with one user, the settings' FTP_LOGIN
 * and FTP_PASSW, who may write under a home folder. FTPUploader connects to FTP_IP on FTP's own port
 * (21, which needs root); it prints each command it is sent (not the password) and its reply code.
 */
public class FtpHost {

    public static final int PORT = 21;

    private final FtpServer server;

    public FtpHost(String login, String password, Path home, int port) throws Exception {
        Files.createDirectories(home);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(login);
        user.setPassword(password);
        user.setHomeDirectory(home.toAbsolutePath().toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        factory.getFtplets().put("log", new DefaultFtplet() {
            @Override
            public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException {
                String line = request.getCommand().equals("PASS") ? "PASS ***" : request.getRequestLine();
                System.out.println("[ftp] " + line + " -> " + reply.getCode());
                return FtpletResult.DEFAULT;
            }
        });
        server = factory.createServer();
        server.start();
    }

    public void close() {
        server.stop();
    }
}
