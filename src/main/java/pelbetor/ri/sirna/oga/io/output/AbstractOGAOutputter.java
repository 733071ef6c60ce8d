/*
 * Base for result outputters that stamps the wall-clock time when a calculation thread starts and
 * when it completes, so that subclasses can report how long it took. The completion stamp is taken
 * whether or not the run succeeded, so a failed run also has an end time.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.CalculationResults;

/**
 * Base of the result outputters: records when the calculation started and ended. Subclasses call
 * super first.
 */
public abstract class AbstractOGAOutputter extends OGAAnalysisBase implements CalculateListenerIF {
    private long startTime;
    private long endTime;
    private boolean verbose;

    public AbstractOGAOutputter() {}

    public void workedStarted(OraCalculateThread oraCalculateThread) {
        startTime = System.currentTimeMillis();
    }

    /**
     * The results are null when the calculation failed.
     */
    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {
        endTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Meaningful only once both callbacks have run. For example, a start of 1000 ms and an end of
     * 3500 ms give 2.5. Before workedCompleted, endTime is still 0, so after a start the result is
     * negative.
     */
    public double getElapsedSecs() {
        return (endTime - startTime) / 1000.0;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}
