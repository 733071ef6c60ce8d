/*
 * Pairs a log message with the moment its entry was constructed; neither value changes afterwards.
 */
package pelbetor.ri.sirna.oga.log;

import java.util.Date;

public class LogEntry {

    private String logEntry;
    private Date logDate;

    public LogEntry(String logEntry) {
        this.logEntry = logEntry;
        // The timestamp records creation time, not when the entry is later read or printed.
        this.logDate = new Date();
    }

    public Date getLogDate() {
        return logDate;
    }

    public String getLogEntry() {
        return logEntry;
    }
}
