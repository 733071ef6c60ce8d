/*
 * Provides shared logging for analyses and holds a settable CalculationOptions. Formatted messages
 * become LogEntry objects kept in an in-memory list and are also written to the log4j logger named
 * oga. logBad writes only to the bad_entries logger and keeps nothing. The single-argument
 * overloads route through log(String, Object[]), so a subclass that overrides it changes them too.
 */
package pelbetor.ri.sirna.oga;

import pelbetor.ri.sirna.oga.log.LogEntry;
import pelbetor.ri.sirna.oga.log.LoggerIF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class OGAAnalysisBase implements LoggerIF
{
	private CalculationOptions calculationOptions;

	// Log4J logger.
	private Logger logger = Logger.getLogger("oga");
	private Logger badEntryLogger = Logger.getLogger("bad_entries");
	private List<LogEntry> logEntries = new ArrayList<LogEntry>();
	
	/**
	 * The no-argument form leaves calculationOptions null until setCalculationOptions is called.
	 */
	public OGAAnalysisBase() {}
	public OGAAnalysisBase(CalculationOptions calculationOptions) {
		this();
		this.calculationOptions = calculationOptions;
	}

	public CalculationOptions getCalculationOptions() { return calculationOptions; }
	public void setCalculationOptions(CalculationOptions calculationOptions) { this.calculationOptions = calculationOptions; }
	/*
	 * Logging Code
	 */
	public LogEntry log(String format,Object... args) {
		// Each call first pauses about 2 ms, and an interruption is ignored.
		try{Thread.currentThread().sleep(2);}
		catch(Exception ex){}
		Formatter formatter = new Formatter();
		// An invalid format, or a mismatch between format and arguments, throws here before
		// anything is stored.
		formatter.format(format, args);
		String msg = formatter.toString();
		LogEntry logEntry = new LogEntry(msg);
		logEntries.add(logEntry);
		// The Formatter itself is passed, so log4j writes its toString text, and a logger failure
		// is swallowed while the entry is still returned.
		try{logger.info(formatter);}catch(Exception e){}
		return logEntry;
	}

	public void log(Collection<LogEntry> logEntries) {
		try{Thread.currentThread().sleep(2);}
		catch(Exception ex){}
		// Entries are added here and then written to the log, each once.
		this.logEntries.addAll(logEntries);
		for(LogEntry logEntry:logEntries){
			try{logger.info(logEntry.getLogEntry());}catch(Exception e){}
		}
	}

	/**
	 * Unlike log, the message is neither wrapped in a LogEntry nor stored, and a logger failure
	 * prints its stack trace.
	 */
	public void logBad(String format,Object[] args) { 
		try{Thread.currentThread().sleep(2);}
		catch(Exception ex){}
		Formatter formatter = new Formatter();
		formatter.format(format, args);
		try{badEntryLogger.info(formatter);}catch(Exception e){e.printStackTrace();}	
	}
	
	public void log(String format,Object arg) { log(format,new Object[]{arg}); }

	/**
	 * Concatenation turns a null msg into the text null, and %s stops a percent sign in msg from
	 * being read as a directive.
	 */
	public void log(Object msg) { log("%s", new Object[]{msg + ""}); }

	/**
	 * Returns the live list, so callers see later entries and can change it.
	 */
	public List<LogEntry> getLogEntries(){
		return logEntries;
	}
}
