/*
 * Prints a start line and an end line to stdout, the end line with the elapsed seconds, using the
 * times kept by AbstractOGAOutputter.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.results.CalculationResults;

import java.util.Date;

/**
 * Prints start and end times to stdout
 */
public class TimeNotifier extends AbstractOGAOutputter {

    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {
        // The superclass handler runs before the end time and elapsed seconds are read.
        super.workedCompleted(oraCalculateThread, calculationResults,success);
        System.out.println("ENDED: " + new Date(getEndTime()) + " " + getElapsedSecs() + " sec");
    }

    public void workedStarted(OraCalculateThread oraCalculateThread) {
        // The superclass handler runs before the start time is read.
        super.workedStarted(oraCalculateThread);
        System.out.println("STARTED: " + new Date(getStartTime()));
    }
}
