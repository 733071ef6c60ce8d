/*
 * Gathers experiments, loads them from the RNAi index pool by ID through a stored procedure that
 * exchanges JSON in BLOBs, and then analyzes them one after another. The experiment set keeps
 * insertion order and drops duplicates. startCalculation has the source read each experiment, then
 * builds an OraCalculateThread for it with every registered output listener attached and runs it
 * to completion before moving on. The object passes itself to each thread as well, and its
 * workedStarted and workedCompleted callbacks share the start and end time fields to log how long
 * each experiment took.
 */
package pelbetor.ri.sirna.oga.archive;

import pelbetor.ri.json.JSONArray;
import pelbetor.ri.json.JSONException;
import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.oracle.ExtOracle;
import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.util.ExtString;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

public class OraCalculate extends OGAAnalysisBase implements CalculateListenerIF {
    // region Attributes
    private Set<Experiment> experiments;
    private SIRNASourceIF source;
    /**
     * Every listener here is attached, in the order it was added, to each OraCalculateThread that
     * startCalculation builds.
     */
    private List<CalculateListenerIF> outputListeners;
    private PersonRecordIF analyzedBy;

    private boolean verbose;

    /**
     * Set by workedStarted and read by workedCompleted; the pair stays consistent because
     * experiments are analyzed one at a time.
     */
    private long calculationStartMillis;
    private long calculationEndMillis;
    // endregion

    public OraCalculate(SIRNASourceIF source,
                        CalculationOptions calculationOptions,
                        PersonRecordIF analyzedBy) {
        super(calculationOptions);

        this.source = source;

        this.analyzedBy = analyzedBy;

        this.outputListeners = new ArrayList<CalculateListenerIF>();
        this.experiments = new LinkedHashSet<Experiment>();
    }

    /**
     * Returns the same listener so the caller can configure it in one expression, as OrigMain does
     * with setVerbose.
     */
    public CalculateListenerIF addOutputListener(CalculateListenerIF listener) {
        outputListeners.add(listener);

        return listener;
    }

    public void addExperiments(Collection<Experiment> experiments) {
        this.experiments.addAll(experiments);
    }

    /**
     * Loads experiments from the RNAi index pool and appends them; a failed load throws, leaving
     * the set with whatever was added before the failure.
     */
    public void addExperimentByIDs(List<Integer> experimentIDs) throws SQLException {
        log("Loading experiments");
        // The size is taken before loading so the log counts only experiments that were new to the
        // set: with 3 already held and 5 loaded, one of them a duplicate, it logs 4.
        int startExpCount = experiments.size();

        Connection conn = null;
        ResultSet rset = null;
        try {
            OraSQLManager sqlManager = new OraSQLManager();
            conn = sqlManager.getConnection(Constants.RNAI_INDEX_POOL);
            JSONArray jExps = getExperiments(conn, experimentIDs);

            for(int i = 0; i < jExps.length(); i++) {
                this.experiments.add(new Experiment(jExps.getJSONObject(i)));
            }

        } catch(Exception ex) {
            // Any failure, including a JSON parsing error, is rethrown as an SQLException that
            // names the requested IDs.
            throw new SQLException("Unable to load experiments " + experimentIDs, ex);
        } finally {
            // The connection is released whether or not loading succeeded; the statement is closed
            // separately inside getExperiments.
            OraSQLManager.closeResources(conn);
        }

        log("Loaded %d experiments", this.experiments.size() - startExpCount) ;
    }

    /**
     * Runs RNAIQUERY.runQuery on the caller's connection and returns the "results" array from the
     * JSON in the returned BLOB, leaving the connection open for the caller to close.
     */
    private JSONArray getExperiments(Connection conn, List<Integer> experimentIDs) throws SQLException, JSONException {
        String RUN_QUERY = "begin ? := RNAIQUERY.runQuery(?, ?, ?); end;";
        List<Map<String, String>> query = new ArrayList<Map<String, String>>();

        // Builds one single-entry map per ID, so IDs 7 and 9 become [{experiment_id=7},
        // {experiment_id=9}], with each ID stored as a string.
        for(Integer experimentID : experimentIDs) {
            Map<String, String> value = new HashMap<String, String>();
            query.add(value);

            value.put("experiment_id", experimentID + "");
        }

        // Setup and run query
        OracleCallableStatement cs = (OracleCallableStatement) conn.prepareCall(RUN_QUERY);
        try {
            // Parameter 1 is the function's return value, read back as a BLOB after execute.
            cs.registerOutParameter(1, OracleTypes.BLOB);
            cs.setString(2, "EXPERIMENT_IDS");
            cs.setString(3, "EXPERIMENTS");
            // The request maps are serialized into a BLOB created on the same connection the call
            // runs on.
            cs.setBlob(4, ExtOracle.createBlob(conn, query));
            cs.execute();

            // Get result data from blob
            Blob resultBlob = cs.getBlob(1);
            // The response must hold a "results" array; otherwise the JSON read throws, and
            // addExperimentByIDs wraps that error.
            return ExtOracle.readJSONObjectFromBlob(resultBlob, true).getJSONArray("results");
        } finally {
            OraSQLManager.close(cs);
        }
    }

    public void startCalculation() {
        // With an empty set nothing is read and no thread is built; only a log line is written.
        if(experiments.size() == 0) {
            log("No Experiments to analyze");

            return;
        }

        log("Started Analyzing %d Experiments", experiments.size());
        for(Experiment experiment : experiments) {
            // Perform the 21 analysis
            try {
                // If a read fails, the stack trace is printed and the whole loop returns, so this
                // experiment and every later one go unanalyzed.
                source.readData(new Experiment(experiment));
            } catch(Exception ex) {
                ex.printStackTrace();

                return;
            }

            // A fresh thread is built for each experiment, with this object as the first argument,
            // so every run gets the full current listener list.
            OraCalculateThread oraCalculateThread = new OraCalculateThread(this, source, getCalculationOptions(), analyzedBy);
            for(CalculateListenerIF outputListener : outputListeners) {
                oraCalculateThread.addListener(outputListener);
            }

            // run() is called directly, so the next experiment starts only after this one returns.
            oraCalculateThread.run();
        }
    }

    @Override
    public void workedStarted(OraCalculateThread oraCalculateThread) {
        this.calculationStartMillis = System.currentTimeMillis();

        log("[%s]: Started Analyzing %-30s  (%d)",
                oraCalculateThread.getExperiment().getExperimentName(),
                oraCalculateThread.getExperiment().getExperimentName(),
                oraCalculateThread.getExperiment().getExperimentID()
        );
    }

    @Override
    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {
        // Elapsed seconds are derived from the two millisecond stamps: a start at 1000 and an end
        // at 3500 give 2.5.
        this.calculationEndMillis = System.currentTimeMillis();

        log("[%s]: Done Analyzing %-30s, %s  (%d)",
                oraCalculateThread.getExperiment().getExperimentName(),
                oraCalculateThread.getExperiment().getExperimentName(),
                ExtString.getElapsedTimeString((calculationEndMillis - calculationStartMillis) / 1000.0),
                oraCalculateThread.getExperiment().getExperimentID()
        );
    }

    // region Getters & Setters
    @Override
    public boolean isVerbose() {
        return this.verbose;
    }

    @Override
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;

        for(CalculateListenerIF listener : outputListeners) {
            // Skipping this object avoids infinite recursion if it was ever added as one of its
            // own output listeners.
            if(listener != this) {
                listener.setVerbose(verbose);
            }
        }
    }
    // endregion
}
