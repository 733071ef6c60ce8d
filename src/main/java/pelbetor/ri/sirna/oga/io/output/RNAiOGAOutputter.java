/*
 * Saves a finished calculation into an Oracle schema. When a worker reports success,
 * workedCompleted opens a pooled connection with auto-commit off and calls startUpdate to clear
 * the experiment's earlier analysis data and obtain a new analysis ID. It then writes gene-level
 * rows and per-RNAi rows, refreshes the experiment counts and stores the captured log, in that
 * order, all on the same connection. Most statement text comes from getQuery, which reads named
 * queries from the JPROC_QUERIES table and expands nested references. A StringWriter appender
 * added to the "oga" logger at construction collects the log text that is saved with the analysis.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.json.JSONException;
import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.alg.CalculateRelativePOC;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.mixtures.GeneMixture;
import pelbetor.ri.sirna.oga.data.pvalue.PValueIF;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * The RNAiOutputter class is used to output results back to an Oracle RNAi schema
 */

public class RNAiOGAOutputter extends AbstractOGAOutputter implements CalculateListenerIF {

    /**
     * Analysis type ID stored with each analysis
     */
    private final int OGA_METHOD_V2_ID = 1;
    /**
     * Pool name handed to OraSQLManager.getConnection for every save.
     */
    private String rnaiConnectionPool;
    /**
     * Receives everything the appender writes; it is created once and never cleared, so
     * saveOperationLog stores all text gathered since construction.
     */
    private StringWriter opLogWriter;
    private WriterAppender opLogAppender;
    /**
     * When true, each gene also gets a RELATIVE_POC row computed by CalculateRelativePOC.
     */
    private boolean calculateRelativePOC;
    /**
     * When false, the whole save still runs against the database but is rolled back at the end.
     */
    private boolean commitResults;

    public RNAiOGAOutputter(String rnaiConnectionPool, boolean calculateRelativePOC, boolean commitResults) {
        this.rnaiConnectionPool = rnaiConnectionPool;
        this.calculateRelativePOC = calculateRelativePOC;
        this.commitResults = commitResults;

        opLogWriter = new StringWriter();
        opLogAppender = new WriterAppender(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"), opLogWriter);
        // From here on, any message sent to the "oga" logger or its child loggers is also appended
        // to opLogWriter, until removeOperationLogAppender detaches it.
        Logger.getLogger("oga").addAppender(opLogAppender);
    }

    /**
     * Writes one analysis inside a single transaction: delete the experiment's old analyses,
     * insert the new analysis row, gene summaries, per-RNAi results, then refresh counts and the
     * log. Everything is committed only when commitResults is true; otherwise it is rolled back.
     * SQL and JSON errors roll it back and are thrown on to the caller.
     */
    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {
        super.workedCompleted(oraCalculateThread, calculationResults,success);
        // A failed calculation has no results to write.
        if (!success) {
            return;
        }
        // The timer starts before the connection is opened, so the logged save time covers
        // connecting, the deletes and inserts, and the count refresh, but not the log save or the
        // commit.
        double stime = System.currentTimeMillis();
        Connection conn = null;
        try {
            conn = new OraSQLManager().getConnection(rnaiConnectionPool);
            // Turning auto-commit off makes the deletes and inserts below one transaction, which
            // the commit or rollback at the end settles as a whole.
            conn.setAutoCommit(false);
            // This must run first: it clears the old data and returns the analysis ID that every
            // later insert and the operation log refer to.
            int analysisID =startUpdate(conn,calculationResults.getSiRNASource().getExperiment(),calculationResults.getAnalyzedBy().getUsername(),OGA_METHOD_V2_ID);
            commitGeneSummaries(conn,analysisID,calculationResults);
            commitIndividualDetails(conn,analysisID,calculationResults);
            // Runs after both insert passes on the same uncommitted connection, so the stored
            // procedure sees the new rows.
            updateCounts(conn,calculationResults.getSiRNASource().getExperiment());
            double etime = System.currentTimeMillis();
            log("%s", "Analysis Save Time: " + ((etime-stime)/1000.0) + " seconds");
            // The log is saved after the timing line is logged.
            saveOperationLog(conn,calculationResults,analysisID);
            if (commitResults) {
                conn.commit();
            } else {
                log("Not commiting results. Performing rollback.");
                conn.rollback();
            }

        } catch (SQLException e) {
            // Both checked exceptions are rethrown as an unchecked IllegalStateException with the
            // original as its cause.
            e.printStackTrace();
            throw new IllegalStateException("Unable to save the analysis", e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException("Unable to save the analysis", e);
        } finally {
            // Runs on success and on failure, closing the connection and detaching the appender so
            // later messages stop accumulating in this instance's writer.
            OraSQLManager.close(conn);
            removeOperationLogAppender();
        }

    }

    public void workedStarted(OraCalculateThread oraCalculateThread) {
        super.workedStarted(oraCalculateThread);
    }

    /**
     * Writes one set of named result rows per primary gene, drawn from targeting, non-targeting
     * control and excluded RNAi.
     */
    private void commitGeneSummaries(Connection conn, int analysisID, CalculationResults calculationResults) throws SQLException, JSONException {
        log( "Saving Analysis Results" );

        SIRNASourceIF siRNASource = calculationResults.getSiRNASource();

        ReplicateManager repMgr = siRNASource.getReplicateManager();

        Set<SIRNAType> types = SIRNAType.asSet(SIRNAType.TARGETING,SIRNAType.NONTARGETING_CONTROL,SIRNAType.EXCLUDED);

        Set<Gene> genes = repMgr.getPrimaryGenes(types);

        // Built only when relative POC is requested; the null check in the loop skips that row
        // otherwise.
        CalculateRelativePOC relativePOCCalculator = calculateRelativePOC ? new CalculateRelativePOC(siRNASource.getExperiment(),getCalculationOptions()) : null;

        int geneCount = 0 ;
        OraclePreparedStatement stmt = getQueryAsStatement( conn, "INSERTANALYSISRESULTBYNAME2");
        // With Oracle update batching, each executeUpdate queues its row and the driver sends a
        // round trip every 250 rows. The sendBatch after the loop flushes any remainder.
        stmt.setExecuteBatch(250);
        for (Gene gene : genes) {
            Collection<Replicates> replicateSets = repMgr.getReplicates(gene, types);
            // Gene-level values (p-values and the full-level z-score) are read from the first
            // record of the first replicate set. Each gene is therefore expected to have at least
            // one replicate set, or next() throws.
            SIRNADataRecord siRNA = replicateSets.iterator().next().getFirstSIRNADataRecord();
            // RNAI_COUNT is the number of replicate sets for the gene, not the number of
            // individual records.
            int siRNACount = replicateSets.size();
            PValueIF pvalue = siRNA.getPValue(PValueType.STOUFFER);
            PValueIF pvalueUp = siRNA.getPValue(PValueType.STOUFFERUPHIT);
            // Each gene produces ten rows, or eleven when relative POC is enabled.
            geneCount ++;
            insertResult(stmt,analysisID,gene,"RNAI_COUNT", siRNACount);
            insertResult(stmt,analysisID,gene,"CORRECTED_PVALUE", pvalue.getMonotonizedCorrectedPValue());
            insertResult(stmt,analysisID,gene,"PVALUE_RANK", pvalue.getPValueRank());
            insertResult(stmt,analysisID,gene,"PVALUE", pvalue.getRawPValue());
            insertResult(stmt,analysisID,gene,"ZSCORE", siRNA.getZScore(LevelType.FULL));
            // Rank scaled to a percent of all saved genes, e.g. rank 5 of 200 genes gives
            // 100.0*5/200 = 2.5. The 100.0 factor keeps the division in floating point.
            double pvalueRankPercentile = 100.0* pvalue.getPValueRank()/genes.size();
            insertResult(stmt,analysisID,gene,"PVALUE_RANK_PERCENTILE", pvalueRankPercentile);
            insertResult(stmt,analysisID,gene,"UPHIT_PVALUE", pvalueUp.getRawPValue());
            insertResult(stmt,analysisID,gene,"UPHIT_CORRECTED_PVALUE", pvalueUp.getMonotonizedCorrectedPValue());
            insertResult(stmt,analysisID,gene,"UPHIT_PVALUE_RANK", pvalueUp.getPValueRank());
            double upHitPValueRankPercentile = 100.0* pvalueUp.getPValueRank()/genes.size();
            insertResult(stmt,analysisID,gene,"UPHIT_PVALUE_PERCENTILE", upHitPValueRankPercentile);

            if (relativePOCCalculator != null) {
                insertResult(stmt,analysisID,gene,"RELATIVE_POC", relativePOCCalculator.calculateRelativePOC(gene));
            }

        }
        stmt.sendBatch();
        OraSQLManager.close(stmt);
        log("Done Saving Analysis Results");

    }

    /**
     * Stores one ZSCORE_PLATE row for every individual RNAi record in every replicate set of the
     * same three types.
     */
    private void commitIndividualDetails(Connection conn, int analysisID, CalculationResults calculationResults) throws SQLException, JSONException {
        log("Saving Individual Analysis Results");
        SIRNASourceIF siRNASource = calculationResults.getSiRNASource();
        ReplicateManager repMgr = siRNASource.getReplicateManager();

        Set<SIRNAType> types = SIRNAType.asSet(SIRNAType.TARGETING,SIRNAType.NONTARGETING_CONTROL,SIRNAType.EXCLUDED);
        Collection<Replicates> replicateSets = repMgr.getReplicateSets(types);

        OraclePreparedStatement stmt = null;
        try {
          stmt = getQueryAsStatement( conn, "INSERTANALYSISINDRESULTSBYNAME");
          stmt.setExecuteBatch(250);

          for (Replicates replicates : replicateSets) {
              for (SIRNADataRecord siRNA : replicates) {
                  double zscore = siRNA.getZScore(LevelType.PLATE);
                  insertIndResult(stmt,analysisID,siRNA,"ZSCORE_PLATE",zscore);
              }
          }
          // Flushes rows left in the 250-row batch before the statement is closed.
          stmt.sendBatch();
        } finally {
          OraSQLManager.close(stmt);
        }

    }

    private void updateCounts(Connection conn, Experiment expt) throws SQLException, JSONException {
        log( "Updating Experiment Counts" );
        OracleCallableStatement cs = null;
        try {
            // Calls the stored procedure that recomputes the experiment's counts inside the
            // still-open transaction.
            cs = (OracleCallableStatement) conn.prepareCall("begin " + " RNAI_INDEX.RNAI_UTILS.updateExperimentCounts (?); END;");
            cs.setInt(1, expt.getExperimentID());
            cs.execute();
        } finally {
            OraSQLManager.close(cs);
        }
    }

    private int startUpdate(Connection conn, Experiment expt, String analyzedBy, int analysisTypeID) throws SQLException {
        OraclePreparedStatement stmt = null;
        try {
            // The new ID is drawn before the deletes, so a failure later still consumes a sequence
            // value; sequence values are not rolled back.
            int analysisID = getNextSeqVal(conn,"RNAI_INDEX.ANALYSIS_ID_SEQ");
            // remove previous analysis results for the experiment
            stmt = getQueryAsStatement( conn, "DELETEGIANALYSISRESULTSBYEXPID");
            stmt.setIntAtName("experiment_id",expt.getExperimentID());
            stmt.executeUpdate();
            OraSQLManager.close(stmt);

            stmt = getQueryAsStatement( conn, "DELETEGIANALYSISBYEXPID");
            stmt.setIntAtName("experiment_id", expt.getExperimentID());
            stmt.executeUpdate();
            OraSQLManager.close(stmt);

            stmt = getQueryAsStatement( conn, "DELETEANALYSISRESULTSBYEXPID");
            stmt.setIntAtName("experiment_id", expt.getExperimentID());
            stmt.executeUpdate();
            OraSQLManager.close(stmt);

            stmt = getQueryAsStatement( conn, "DELETEANALYSISINDRESULTSBYEXPID");
            stmt.setIntAtName("experiment_id", expt.getExperimentID());
            stmt.executeUpdate();
            OraSQLManager.close(stmt);

            stmt = getQueryAsStatement( conn, "DELETEANALYSISBYEXPID");
            stmt.setIntAtName("experiment_id", expt.getExperimentID());
            stmt.executeUpdate();
            OraSQLManager.close(stmt);

            stmt = getQueryAsStatement( conn, "INSERTANALYSIS");
            stmt.setIntAtName("analysis_id", analysisID);
            stmt.setIntAtName("experiment_id", expt.getExperimentID());
            stmt.setStringAtName("analyzed_by", analyzedBy);
            stmt.setIntAtName("analysis_type_id", analysisTypeID);
            // The details column is written as SQL NULL.
            stmt.setNullAtName("details", Types.VARCHAR);
            stmt.executeUpdate();
            return analysisID;

        } finally {
            OraSQLManager.close(stmt);
        }
    }

    private int insertIndResult(OraclePreparedStatement insertStmt, int analysisID, SIRNADataRecord siRNA, String resultType, double resultValue) throws SQLException {
        // A NaN value aborts the whole save with an SQLException, which workedCompleted turns into
        // an IllegalStateException.
        if (Double.isNaN(resultValue)) {
            throw new SQLException("Invalid result for RNAi " + siRNA + " result " + resultType);
        }
        insertStmt.setIntAtName("analysis_id",analysisID);
        insertStmt.setIntAtName("rnai_id",siRNA.getSiRNAID());
        insertStmt.setStringAtName("result_type",resultType);
        insertStmt.setDoubleAtName("result_value",resultValue);
        return insertStmt.executeUpdate();
    }

    /**
     * Binds one gene-level row; exactly one of gene_mixture_id and gene_id receives the ID and the
     * other is set to NULL.
     */
    private int insertResult(OraclePreparedStatement insertStmt, int analysisID, Gene gene, String resultType, double resultValue) throws SQLException {
        if (Double.isNaN(resultValue)) {
            throw new SQLException("Invalid result for gene " + gene + " result " + resultType);
        }

        // GeneMixture instances are stored against the mixture column, plain genes against the
        // gene column, both using getGeneID.
        if (gene instanceof GeneMixture) {
            insertStmt.setLongAtName("gene_mixture_id", gene.getGeneID());
            insertStmt.setNullAtName("gene_id", Types.INTEGER);
        } else {
            insertStmt.setNullAtName("gene_mixture_id", Types.INTEGER);
            insertStmt.setLongAtName("gene_id",gene.getGeneID());
        }

        insertStmt.setIntAtName("analysis_id",analysisID);
        insertStmt.setStringAtName("result_type",resultType);
        insertStmt.setDoubleAtName("result_value",resultValue);
        return insertStmt.executeUpdate();
    }

    /**
     * Prepares the text returned by getQuery for the given name, as an Oracle statement that
     * supports the named binds used in this class.
     */
    protected OraclePreparedStatement getQueryAsStatement( Connection conn, String name) throws SQLException {
        return (OraclePreparedStatement) conn.prepareStatement(getQuery(conn,name));
    }

    /**
     * Loads the stored SQL for a name and returns null when no row matches. The pattern matches
     * {SELECT:name} with "SELECT" in any case and a name of word characters and spaces. For
     * example, stored text "DELETE FROM T WHERE ID IN ({SELECT:old ids})" has the placeholder
     * replaced by the stored query named "old ids". Replacements are expanded recursively, since
     * each one goes through getQuery again.
     */
    protected String getQuery(Connection conn, String name) throws SQLException {
        String PATTERN = "\\{SELECT:([\\w ]+)\\}";
        Pattern p = Pattern.compile(PATTERN,Pattern.CASE_INSENSITIVE);
        OraclePreparedStatement stmt = (OraclePreparedStatement) conn.prepareStatement("SELECT QUERY from JPROC_QUERIES where QUERY_NAME= :name");
        stmt.setStringAtName("name", name);

        ResultSet rset = null;
        try {
            String query = null;
            rset = stmt.executeQuery();

            if (rset.next()) {
                query = rset.getString(1);
            }
            // The lookup statement is closed before any recursive lookup, so nested expansion does
            // not keep the outer statement open.
            OraSQLManager.close(rset);
            OraSQLManager.close(stmt);

            if (query == null)
                return null;

            // expand {SELECT:name} placeholders with the referenced stored queries
            Matcher m = p.matcher(query);
            boolean result = m.find();
            // Text without placeholders is returned unchanged.
            if (!result) {
                return query;
            }
            StringBuffer sb = new StringBuffer();
            do {
                // The nested query is inserted literally, '$' and '\' included.
                m.appendReplacement(sb, Matcher.quoteReplacement(getQuery(conn,m.group(1))));
                result = m.find();

            } while (result);
            // Appends the text after the last placeholder.
            m.appendTail(sb);
            return sb.toString();

        } finally {
            OraSQLManager.close(rset);
            OraSQLManager.close(stmt);
        }

    }

    /**
     * Reads NEXTVAL for the given sequence. The name is concatenated into the SQL text, so it must
     * be a plain sequence identifier. An SQLException is thrown if no row comes back.
     */
    private int getNextSeqVal(Connection conn, String seqName) throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            ResultSet rset = stmt.executeQuery("SELECT " + seqName + ".NEXTVAL FROM DUAL");
            if (rset.next()) {
                return rset.getInt(1);
            }
        } finally {
            OraSQLManager.close(stmt);
        }
        throw new SQLException("Unable to get next value from sequence " + seqName);
    }

    /**
     * Stores the collected log text as a CLOB row of type OGA_ANALYSIS that references the
     * analysis ID, stamped with the database's SYSDATE.
     */
    private void saveOperationLog(Connection conn, CalculationResults calculationResults, int analysisID) throws SQLException{
        OraclePreparedStatement stmt = null;
        try {
            // The CLOB is created on the same connection, so it and the insert share the
            // transaction that is later committed or rolled back.
            CLOB opLogClob = (CLOB) conn.createClob();
            opLogClob.setString(1, opLogWriter.toString());
            stmt = (OraclePreparedStatement) conn.prepareStatement(
                    "INSERT INTO OPERATION_LOGS (OPERATION_LOG_ID, " +
                            "                            REFERENCE_ID, " +
                            "                            LOG_TYPE, " +
                            "                            ENTRY_DATE, " +
                            "                            ENTERED_BY, " +
                            "                            LOG_DATA) " +
                            "     VALUES (OPERATION_LOG_ID.NEXTVAL, " +
                            "             :referenceID, " +
                            "             :logType, " +
                            "             SYSDATE, " +
                            "             :enteredBy, " +
                            "             :logData)"
            );
            stmt.setIntAtName("referenceID",analysisID);
            stmt.setStringAtName("logType","OGA_ANALYSIS");
            stmt.setStringAtName("enteredBy",calculationResults.getAnalyzedBy().getUsername());
            stmt.setCLOBAtName("logData",opLogClob);
            stmt.executeUpdate();
        } finally {
            OraSQLManager.close(stmt);
        }
    }

    private void removeOperationLogAppender() {
        Logger.getLogger("oga").removeAppender(opLogAppender);
    }

}
