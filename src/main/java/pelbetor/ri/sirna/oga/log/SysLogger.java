package pelbetor.ri.sirna.oga.log;

import org.apache.log4j.Logger;

/**
 * Static logging helper backed by the "sirna" log4j logger
 */
public class SysLogger {
    /**
     * All callers share one log4j logger named "sirna" for the whole JVM.
     */
    static Logger logger = Logger.getLogger("sirna");

    public static void log(String msg){
        // Always logs at INFO level.
        logger.info(msg);
    }
}
