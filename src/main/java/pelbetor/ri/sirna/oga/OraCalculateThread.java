package pelbetor.ri.sirna.oga;

import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.sirna.oga.alg.OGAAlgorithm;
import pelbetor.ri.sirna.oga.alg.ReferenceSetGeneratorIF;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.log.LogEntry;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.CalculationResult;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.sirna.oga.results.GeneSummary;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The thread for performing the calculation in the background.
 * 
 */
public class OraCalculateThread extends OGAAnalysisBase implements Runnable 
{
	
	/**
	 * The set of background calculation status listeners to notify.
	 */
	private Set<CalculateListenerIF> listeners = new HashSet<CalculateListenerIF>();

	/**
	 * Fields used during calculations.
	 */
	private SIRNASourceIF siRNASource;

	private CalculationResults lastCalculationResults;
	private ReferenceSetGeneratorIF plateReferenceSetGenerator;
	private ReferenceSetGeneratorIF fullReferenceSetGenerator;
	private PersonRecordIF analyzedBy;
	private Exception processException;
	

	/**
	 * Initialize the calculation thread with the siRNA source, the options and the user.
	 * 
	 * If the listener is not null, then add it.
	 * 
	 * @param parent				A listener to the background progress. May be null.
	 * @param siRNASource				the siRNASource used.
	 * @param calculationOptions 	the calculation options for this Calculation.
	 * @param analyzedBy 		the PersonRecord of the user running the analysis.
	 */
	public OraCalculateThread(CalculateListenerIF parent, SIRNASourceIF siRNASource, CalculationOptions calculationOptions, PersonRecordIF analyzedBy) {
		super(calculationOptions);
		// Listener receives the options before being registered; a null listener is skipped.
		this.addListener(parent);
		this.siRNASource = siRNASource;
		this.analyzedBy = analyzedBy;
	}

	/**
	 * Initialize the calculation thread without a listener.
	 * 
	 * @param siRNASource			the siRNASource to use.
	 * @param calculationOptions 	the calculation options for this Calculation.
	 * @param analyzedBy 		the PersonRecord of the user running the analysis.
	 */
	public OraCalculateThread(SIRNASourceIF siRNASource, CalculationOptions calculationOptions, PersonRecordIF analyzedBy) {
		this(null, siRNASource, calculationOptions, analyzedBy); 
	}

	//adds a listener
	public final void addListener(CalculateListenerIF listener) {
		if (listener != null) {
			//set the RUN options
			listener.setCalculationOptions(this.getCalculationOptions());
			listeners.add(listener);
		}
	}

	/**
	 * Set the reference set generator used to generate the reference set for
	 * scoring each siRNA.
	 * 
	 * @param generator the generator to set.
	 */
	public void setFullReferenceSetGenerator(final ReferenceSetGeneratorIF generator){this.fullReferenceSetGenerator = generator;}
	public void setPlateReferenceSetGenerator(final ReferenceSetGeneratorIF generator){this.plateReferenceSetGenerator = generator;}

	/**
	 * Performs the calculation.
	 */
	@Override
	public void run() 
	{		
		Logger.getLogger("analysis").info("STARTED");
		log("Running OGA Analysis " + Constants.OGA_ANALYSIS_VERSION);
		try
		{
			CalculationResults calculationResults = null;

			// Listeners are notified in HashSet order, which is not the order they were added.
			for (final CalculateListenerIF listener : listeners) {
				listener.workedStarted(this);
			}

			// getExperiment reads through siRNASource, so a null source fails here and is reported
			// as a failed run.
			Logger.getLogger("analysis").info("EXPERIMENT [{" + this.getExperiment().getExperimentName() + "}]");
			calculationResults = this.calculate(this.getExperiment());
			// Only set on success; after a failure it keeps any earlier result.
			this.lastCalculationResults = calculationResults;
			//notify a completed event
			for (final CalculateListenerIF listener : listeners) listener.workedCompleted(this, calculationResults, true);
		}
		catch(final Exception e) 
		{
			e.printStackTrace();
			// Failure path hands listeners null results; callers read the cause through
			// getProcessException.
			this.processException = e; // save the exception for later retrieval.
			for (final CalculateListenerIF listener : listeners) listener.workedCompleted(this, null, false);
		}
		log("Completed OGA Analysis " + Constants.OGA_ANALYSIS_VERSION);
		Logger.getLogger("analysis").info("ENDED");

	}

	public CalculationResults getLastCalculationResults() {return this.lastCalculationResults;}

	/**
	 * The OGA algorithm calculation. A CalculationResults object is returned containing
	 * the results of the calculation.
	 * 
	 * @param experiment the experiment to calculate.
	 */
	private CalculationResults calculate(final Experiment experiment) throws IOException, SQLException
	{
		// Results carry the source, options and user so the report records who ran what.
		final CalculationResults calculationResults = new CalculationResults(this.siRNASource, this.getCalculationOptions(), this.analyzedBy);

		//setup the results record for this experiment
		final CalculationResult calculationResult = calculationResults.createCalculationResult(experiment.getExperimentName());

		//perform the calculation
		final OGAAlgorithm ogaAlgorithm = new OGAAlgorithm(this.siRNASource, this.getCalculationOptions());

		//set the reference set that we should use to find the siRNA hit/misses.
		if (this.plateReferenceSetGenerator != null) ogaAlgorithm.setPlateReferenceSetGenerator(plateReferenceSetGenerator);
		// Generators left unset leave the algorithm on its own defaults.
		if (this.fullReferenceSetGenerator != null) ogaAlgorithm.setFullReferenceSetGenerator(fullReferenceSetGenerator);

		//execute the algorithm
		try
		{
			calculationResults.setStartTime();
			ogaAlgorithm.performCalculation();
			calculationResults.setEndTime();//end time of this calculation
			final Set<GeneSummary> geneSummaries = siRNASource.getGeneSummaries();
			calculationResult.setGeneSummary(geneSummaries);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.err.println("Processing failed for " + experiment.getExperimentName() + ". Caused by " + e);
			System.err.println("\nLast siRNA in Buffer " + ogaAlgorithm.getSiRNARecordBuffer());			
			throw e;
		}
		return calculationResults;
	}

	//returns the experiment.
	public Experiment getExperiment() {return this.siRNASource.getExperiment();}

	//gets the exception thrown by the run() algorithm.
	public Exception getProcessException() {return this.processException;}
	
	/**
	 * Overrides route all messages to listeners instead of the base logger and list; getLogEntries
	 * therefore stays empty for this class.
	 */
	@Override
	public void log(Object msg){
		String format="[%s (%d)]: %s";
		// Every message is prefixed with experiment name and ID, for example "[Exp1 (42)]: msg";
		// the ID must be an integer type for %d.
		Object[] args={getExperiment().getExperimentName(),getExperiment().getExperimentID(),msg};
		for(CalculateListenerIF listener:listeners){
			listener.log(format,args);
		}
	}

	@Override
	public void log(String format,Object arg){
		log(format,new Object[]{arg});
	}

	@Override
	public LogEntry log(String format,Object args[]){
		// With no listeners this returns null; with several, only the last listener's entry is
		// returned.
		LogEntry logEntry=null;
		format="[%s (%d)]: "+format;
		// Two slots are prepended for the prefix placeholders, keeping the caller's arguments in
		// their original order after them.
		Object[] args2=new Object[args.length+2];
		args2[0]=getExperiment().getExperimentName();
		args2[1]=getExperiment().getExperimentID();
		System.arraycopy(args,0,args2,2,args.length);
		for(CalculateListenerIF listener:listeners){
			logEntry = listener.log(format,args2);
		}
		return logEntry;
	}

	/**
	 * Unlike the base version, entries are only forwarded to listeners, not stored.
	 */
	@Override
	public void log(Collection<LogEntry> logEntries) {
		try{Thread.currentThread().sleep(2);}
		catch(Exception ex){}
		for(LogEntry logEntry:logEntries){
			log(logEntry.getLogEntry());
		}
	}
}
