/*
 * Emails one fixed recipient when an analysis starts and again when it finishes, acting as a
 * calculation listener. Each callback builds the body from the thread's experiment name and sends
 * it with a new SendMessage. Address and messaging failures are logged at SEVERE and not rethrown,
 * so a failed email never reaches the code that fired the event.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.mail.SendMessage;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.log.LogEntry;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.CalculationResults;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

public class EmailNotifier extends AbstractOGAOutputter implements CalculateListenerIF {

    /**
     * Recipient of every message sent by this instance; it is set only by the constructor.
     */
    private PersonRecordIF person;

    public EmailNotifier(PersonRecordIF person) {
        this.person = person;
    }

    /**
     * Sends an email to 'person' indicating calculation status (eg. success or not).
     *
     * @param oct
     *            Calculation thread providing the experiment name
     * @param cr
     *            Unused
     * @param success
     *            Calculation status of true (successful) or false (failed)
     */
    @Override
    public void workedCompleted(OraCalculateThread oct, CalculationResults cr, boolean success) {
        try {
            String msg = "OGA analysis on " + oct.getExperiment().getExperimentName();
            // Example: with success true, the body reads "OGA analysis on X completed
            // successfully..." and the subject ends in "Successfully"; with false, the body ends
            // in "Failed." and the subject ends in "Unsuccessfully".
            msg += " " + (success ? "completed successfully. The results are now avaliable." : "Failed.");
            new SendMessage().sendMessage(person, "oga@notify.example", "RNAi OGA Analysis Finished " + (success ? "Successfully" : "Unsuccessfully"), msg);

        } catch (AddressException ex) {
            // The log record carries no message text, only the exception and its stack trace.
            Logger.getLogger(EmailNotifier.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MessagingException ex) {
            Logger.getLogger(EmailNotifier.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void workedStarted(OraCalculateThread oct) {
        try {
            // The start notice names the experiment and tells the recipient that a second email
            // follows on completion, which workedCompleted sends.
            String msg = "Started OGA analysis on " + oct.getExperiment().getExperimentName();
            msg += ". An email will be sent when the analysis is complete.";
            new SendMessage().sendMessage(person, "oga@notify.example", "RNAi OGA Analysis Started", msg);

        } catch (AddressException ex) {
            Logger.getLogger(EmailNotifier.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MessagingException ex) {
            Logger.getLogger(EmailNotifier.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public LogEntry log(String message, Object[] args) {
        return null;
    }

    @Override
    public boolean isVerbose() {
        return false;
    }

    @Override
    public void setVerbose(boolean verbose) {
        
    }
}
