/*
 * Runs OGAMain.executeOGA with email_notifications on and captures the mail in a GreenMail SMTP
 * server, checking that a start notice and then a finish notice reach the requester.
 */
package pelbetor.ri.sirna.oga.io.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import pelbetor.ri.sirna.oga.StandInDatabase;
import pelbetor.ri.sirna.oga.main.OGAMain;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * OGAMain with e-mail notices, sent to an SMTP test server on a free local port.
 */
class EmailNotifierTest {
    @TempDir
    Path dir;
    GreenMail smtp;

    @BeforeEach
    void startServer() {
        // Port 0 with dynamicPort lets the server take any free port, which is read back below.
        smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        // The mail.smtp system properties point mail sending at this server; being JVM-wide, they
        // stay set after the test.
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    }

    @AfterEach
    void stopServer() {
        // Stopping after each test frees the port and the received messages.
        smtp.stop();
    }

    @Test
    void startAndFinishAreMailedToTheRequester() throws Exception {
        // Only the constructor's side effects are needed: it points the pools at freshly loaded
        // data.
        new StandInDatabase(dir.toFile());
        Properties runFile = new Properties();
        runFile.setProperty("pelbetor_login", "analyst");
        runFile.setProperty("input_exp_ids", "101");
        runFile.setProperty("email_notifications", "true");
        new OGAMain().executeOGA(runFile);

        List<String> messages = new ArrayList<String>();
        for (MimeMessage message : smtp.getReceivedMessages()) {
            // Only the first recipient is shown; the expected address is the login followed by
            // @localhost.
            messages.add(message.getAllRecipients()[0] + ": " + message.getSubject() + ": " + message.getContent().toString().trim());
        }
        // The texts must match exactly, and the order shows the start notice is sent before the
        // finish notice.
        assertEquals(List.of(
                "analyst@localhost: RNAi OGA Analysis Started: Started OGA analysis on Screen A:Dharmacon. An email will be sent when the analysis is complete.",
                "analyst@localhost: RNAi OGA Analysis Finished Successfully: OGA analysis on Screen A:Dharmacon completed successfully. The results are now avaliable."),
                messages);
    }
}
