/*
 * After a successful calculation, writes the experiment's gene-level OGA results to Oracle in one
 * transaction on a pooled connection with autocommit off. The transaction deletes the previous
 * p-value rows, inserts one row per gene summary, updates the experiment record, clears and then
 * resets per-siRNA flags, and finally commits or rolls back depending on commitResults. SQL text
 * comes from named queries in sirna_sql.xml. Any SQLException, including those raised here for NaN
 * values, is rethrown as IllegalStateException before a commit can happen, and the connection
 * always goes to closeResources.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.alg.CalculateRelativePOC;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.CalculationResult;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.sirna.oga.results.GeneSummary;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sql.GenericSQLProvider;
import pelbetor.ri.sql.SQLProvider;
import pelbetor.ri.sql.SQLQuery;
import pelbetor.ri.util.ExtString;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;

public class OracleOGAOutputter extends AbstractOGAOutputter implements CalculateListenerIF {

    /**
     * Named queries are looked up in sirna_sql.xml, found relative to this class.
     */
    private SQLProvider sqlProvider = new GenericSQLProvider(getClass(), "sirna_sql.xml");
    /**
     * When this is false, no CalculateRelativePOC is built and every RELATIVE_POC column is bound
     * to NULL.
     */
    private boolean calculateRelativePOC;
    /**
     * When this is false, every statement still runs, but the transaction is rolled back at the
     * end, giving a dry run that still exercises the SQL and the NaN checks.
     */
    private boolean commitResults;

    public OracleOGAOutputter(boolean calculateRelativePOC, boolean commitResults) {
        this.calculateRelativePOC = calculateRelativePOC;
        this.commitResults = commitResults;
    }

    @Override
    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {
        // The superclass callback runs first, even when the calculation failed.
        super.workedCompleted(oraCalculateThread, calculationResults, success);
        // A failed calculation has no results to write.
        if (!success) {
            return;
        }

        Connection conn = null;

        try {
            conn = new OraSQLManager().getConnection(Constants.SIRNA_POOL);
            // With autocommit off, the delete, inserts and updates below take effect together at
            // the single commit, or not at all.
            conn.setAutoCommit(false);

            commitGeneSummaries(conn, calculationResults.getSiRNASource(), calculationResults);

            if (commitResults) {
                conn.commit();
            } else {
                log("Not commiting results. Performing rollback.");
                conn.rollback();
            }

        } catch (SQLException e) {
            // SQL errors, including the NaN checks below, roll the transaction back and are thrown
            // on; the connection is always closed.
            e.printStackTrace();
            // Wrapping in an unchecked exception lets the failure leave this listener callback,
            // whose signature declares no checked exceptions.
            throw new IllegalStateException("Unable to save the gene summaries", e);
        } finally {
            OraSQLManager.closeResources(conn);
        }
    }

    @Override
    public void workedStarted(OraCalculateThread oraCalculateThread) {
        super.workedStarted(oraCalculateThread);
    }

    /**
     * Writes the results using the caller's transaction, which needs autocommit already off. The
     * steps run in a fixed order: delete, then per-gene inserts with an experiment update after
     * each result, then clearing the flags, then setting flags for flagged siRNAs.
     */
    private void commitGeneSummaries(Connection conn, SIRNASourceIF siRNASource, CalculationResults calculationResults) throws SQLException {

        log("Saving Gene Summaries");

        SQLQuery deletePValueOGASQLQuery = sqlProvider.getSQLQuery("DELETE_PVALUE_RESULTS");
        SQLQuery insertPValueOGASQLQuery = sqlProvider.getSQLQuery("INSERT_PVALUE_RESULTS");
        SQLQuery updateExperimentSQLQuery = sqlProvider.getSQLQuery("UPDATE_EXPERIMENTS_SET");
        SQLQuery updateToNullPOCSQLQuery = sqlProvider.getSQLQuery("UPDATETONULL_POC_SET");
        SQLQuery updatePOCSQLQuery = sqlProvider.getSQLQuery("UPDATE_POC_SET_BY_COMPOUND_ID");

        // Relative POC is only calculated when requested

        CalculateRelativePOC relativePOCCalculator = calculateRelativePOC ? new CalculateRelativePOC(siRNASource.getExperiment(), getCalculationOptions()) : null;

        // Delete old values
        
        OraclePreparedStatement deleteSTMT = (OraclePreparedStatement) conn.prepareStatement(deletePValueOGASQLQuery.getSql());
        // The delete and every later statement are bound to the same experiment ID from the
        // source.
        deleteSTMT.setIntAtName("EXPERIMENT_ID", siRNASource.getExperiment().getExperimentID());
        deleteSTMT.executeUpdate();

        // Save the analysis results
        
        OraclePreparedStatement stmt = (OraclePreparedStatement) conn.prepareStatement(insertPValueOGASQLQuery.getSql());
        OraclePreparedStatement updateExperimentStmt = (OraclePreparedStatement) conn.prepareStatement(updateExperimentSQLQuery.getSql());

        for (CalculationResult calculationResult : calculationResults) {
            for (GeneSummary geneSummary : calculationResult) {
                
                Gene gene = geneSummary.getGene();

                // Get the compounds

                List<String> compoundIDsforGene = new ArrayList<String>();
                Set<SIRNADataRecord> siRNAs = siRNASource.getExperiment().getSiRNAs(gene);
                for (SIRNADataRecord siRNA : siRNAs) {
                    compoundIDsforGene.add(siRNA.getCompoundID());
                }

                stmt.setIntAtName("EXPERIMENT_ID", siRNASource.getExperiment().getExperimentID());
                stmt.setStringAtName("GENE_SYMBOL", gene.getGeneSymbol());
                stmt.setLongAtName("GENE_ID", gene.getGeneID());
                stmt.setIntAtName("SIRNA_COUNT", geneSummary.getSiRNACount());
                stmt.setDoubleAtName("PVALUE_VS_NON", geneSummary.getPValue().getCorrectedPValue());
                // Each NaN check comes right after its value is bound and throws before
                // executeUpdate, so no row containing NaN is inserted and the whole save is
                // abandoned.
                if ((Double.isNaN(geneSummary.getPValue().getCorrectedPValue()))) throw new SQLException("NaN Value");
                stmt.setDoubleAtName("PVALUE_RANK", geneSummary.getPValue().getPValueRank());
                stmt.setDoubleAtName("NULL_PVALUE", geneSummary.getPValue().getRawPValue());
                if ((Double.isNaN(geneSummary.getPValue().getRawPValue()))) throw new SQLException("NaN Value");
                // The z-score is Stats.normsinv applied to the raw p-value; unlike its neighbours,
                // it has no NaN check.
                stmt.setDoubleAtName("ZSCORE", Stats.normsinv(geneSummary.getPValue().getRawPValue()));
                // The rank is scaled to a percentage of the result's gene count; for example, rank
                // 25 among 500 summaries gives 5.0.
                double pvalueRankPercentile = 100.0 * geneSummary.getPValue().getPValueRank() / calculationResult.getGeneSummaries().size();
                stmt.setDoubleAtName("PVALUE_RANK_PERCENTILE", pvalueRankPercentile);
                if ((Double.isNaN(pvalueRankPercentile))) throw new SQLException("NaN Value");

                stmt.setDoubleAtName("UPHIT_RAWPVALUE", geneSummary.getUpHitPValue().getRawPValue());
                if ((Double.isNaN(geneSummary.getUpHitPValue().getRawPValue()))) throw new SQLException("NaN Value");
                stmt.setDoubleAtName("UPHIT_CORRPVALUE", geneSummary.getUpHitPValue().getCorrectedPValue());
                if ((Double.isNaN(geneSummary.getUpHitPValue().getCorrectedPValue()))) throw new SQLException("NaN Value");
                stmt.setDoubleAtName("UPHIT_PVALUERANK", geneSummary.getUpHitPValue().getPValueRank());
                double upHitPValueRankPercentile = 100.0 * geneSummary.getUpHitPValue().getPValueRank() / calculationResult.getGeneSummaries().size();
                stmt.setDoubleAtName("UPHIT_PVALUEPERCENTILE", upHitPValueRankPercentile);
                if ((Double.isNaN(upHitPValueRankPercentile))) throw new SQLException("NaN Value");


                // The relative POC is computed per gene only when the calculator exists; otherwise
                // a NULL of type NUMERIC is bound.
                if (relativePOCCalculator != null) {
                    stmt.setDoubleAtName("RELATIVE_POC", relativePOCCalculator.calculateRelativePOC(gene));
                    if ((Double.isNaN(relativePOCCalculator.calculateRelativePOC(gene)))) {
                        relativePOCCalculator.calculateRelativePOC(gene);
                        throw new SQLException(gene + "- NaN Value");
                    }

                } else {
                    stmt.setNullAtName("RELATIVE_POC", Types.NUMERIC);
                }
                // A fresh timestamp is taken for each row, so rows from one run can differ
                // slightly in ANALYZED_DATE.
                stmt.setTimestampAtName("ANALYZED_DATE", new Timestamp(System.currentTimeMillis()));

                if (isVerbose()) {
                    log("Saving: " + siRNASource.getExperiment().getExperimentID() + " " + gene.getGeneSymbol() + " " + gene.getGeneID() + " " + ExtString.join(compoundIDsforGene, ','));
                }

                stmt.executeUpdate();
            }

            // Update the experiment's gene count, algorithm and analysis date

            updateExperimentStmt.setIntAtName("EXPERIMENT_ID", siRNASource.getExperiment().getExperimentID());
            // This update runs once per CalculationResult with the same experiment ID, so when
            // there are several results, the gene count of the last one is written last.
            updateExperimentStmt.setIntAtName("GENE_COUNT", calculationResult.getGeneSummaries().size());
            updateExperimentStmt.setStringAtName("ALGORITHM", "OGA Method v2");
            updateExperimentStmt.setTimestampAtName("LAST_ANALYZED", new Timestamp(System.currentTimeMillis()));

            updateExperimentStmt.executeUpdate();
        }

        // Save flags, after clearing those of an earlier run

        OraclePreparedStatement updateToNullPOCStmt = (OraclePreparedStatement) conn.prepareStatement(updateToNullPOCSQLQuery.getSql());
        // Flags for the whole experiment are cleared first, so a siRNA that is no longer flagged
        // does not keep a flag from an earlier run.
        updateToNullPOCStmt.setIntAtName("EXPERIMENT_ID", siRNASource.getExperiment().getExperimentID());
        updateToNullPOCStmt.executeUpdate();

        OraclePreparedStatement updatePOCStmt = (OraclePreparedStatement) conn.prepareStatement(updatePOCSQLQuery.getSql());

        for (SIRNADataRecord siRNA : siRNASource.getExperiment()) {
            // Only siRNAs carrying a FULL flag are updated; the rest stay cleared.
            if (siRNA.getFlag(LevelType.FULL) != null) {
                updatePOCStmt.setIntAtName("EXPERIMENT_ID", siRNASource.getExperiment().getExperimentID());
                updatePOCStmt.setStringAtName("COMPOUND_ID", siRNA.getCompoundID());
                // The stored z-score is the siRNA's aggregate taken with the PLATE and FULL levels
                // and MEDIAN aggregation, and it is written next to the flag's string form.
                updatePOCStmt.setDoubleAtName("ZSCORE", siRNA.getAggregatedZScore(LevelType.PLATE, LevelType.FULL, AggregationType.MEDIAN));
                updatePOCStmt.setStringAtName("OGA_FLAG", siRNA.getFlag(LevelType.FULL).toString());

                int ret = updatePOCStmt.executeUpdate();
                // When no row matches the experiment and compound ID, the miss is only logged and
                // the loop continues; it does not abort the transaction.
                if (ret <= 0) {
                    log("Unable to save results for ExpID %d, siRNA %s", new Object[]{siRNASource.getExperiment().getExperimentID(), siRNA.toString()});
                }
            }
        }
    }
}
