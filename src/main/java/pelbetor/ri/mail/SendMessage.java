/*
 * Builds a plain-text MIME message with a single recipient and sends it with Transport.send, using
 * a session made from the system properties. The recipient's address is taken from the person
 * record's getEmailAddress, and failures in address parsing or sending propagate to the caller as
 * AddressException or MessagingException.
 */
package pelbetor.ri.mail;

import pelbetor.ri.ldap.PersonRecordIF;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain text mail over SMTP. The server is given by the system properties mail.smtp.host
 * and mail.smtp.port.
 */
public class SendMessage {

    public void sendMessage(PersonRecordIF to, String from, String subject, String body) throws AddressException, MessagingException {
        // Session.getInstance makes a new session on each call, so property changes take effect
        // from the next message.
        MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to.getEmailAddress()));
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message);
    }
}
