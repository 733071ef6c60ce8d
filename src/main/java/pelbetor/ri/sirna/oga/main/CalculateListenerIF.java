package pelbetor.ri.sirna.oga.main;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.log.LogEntry;
import pelbetor.ri.sirna.oga.results.CalculationResults;

/**
 * Callback interface for calculator worker threads; completion and start may arrive from worker
 * threads rather than the caller.
 */
public interface CalculateListenerIF {

    /**
     * Method to listen to OraCalculate calculator worker threads that have finished their execution
     */
    public void workedCompleted(OraCalculateThread calculateThread, CalculationResults calculationResults, boolean verbose);

    /**
     * Method to listen to calculator worker threads that have started their execution
     */
    public void workedStarted(OraCalculateThread calculateThread);
    /**
     * Method for logging for debugging. message is the format for the log entry, with arguments
     * substituted in accordingly. Log entry will have the localtime associated with it.
     */
    public LogEntry log(String message, Object[] arguments);

    /**
     * Returns whether the verbose property is set
     */
    public boolean isVerbose();
    /**
     * Set the verbose property of the logger
     */
    public void  setVerbose(boolean verbose);

    /**
     * Options are handed in before calculation so implementations can use them when producing
     * output.
     */
    public void setCalculationOptions(CalculationOptions calculationOptions);
}
