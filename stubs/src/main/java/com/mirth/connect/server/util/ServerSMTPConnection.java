// Stand-in for the host engine's ServerSMTPConnection, written from the plug-in's callers: sends
// real mail through jakarta mail.
package com.mirth.connect.server.util;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class ServerSMTPConnection {
    private final String host;
    private final int port;
    private final String defaultFrom;
    private final String username;
    private final String password;

    public ServerSMTPConnection(String host, int port, String defaultFrom, String username, String password) {
        this.host = host;
        this.port = port;
        this.defaultFrom = defaultFrom;
        this.username = username;
        this.password = password;
    }

    /** Sends a plain-text mail to a comma-separated list; a null sender means the configured one. */
    public void send(String toList, String from, String subject, String body) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        // These timeouts are fixed at ten seconds and no TLS or SSL is set, whereas the host's
        // connection takes its timeout and security from the server's SMTP settings.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        props.put("mail.smtp.auth", String.valueOf(username != null));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        String sender = from != null ? from : defaultFrom;
        if (sender != null) {
            message.setFrom(new InternetAddress(sender));
        } else {
            message.setFrom();
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toList));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        if (username != null) {
            Transport.send(message, username, password);
        } else {
            Transport.send(message);
        }
    }
}
