package pelbetor.ri.sirna.oga.log;

import java.util.Collection;

public interface LoggerIF {

    public void log(Object o);

    /**
     * Returns the entry it records so callers can keep or forward it.
     */
    public LogEntry log(String logEntryMessage, Object[] arguments);

    /**
     * @param s :collection of log entry messages
     */
    public void log(Collection<LogEntry> s);

    public void log(String s, Object o);

}
