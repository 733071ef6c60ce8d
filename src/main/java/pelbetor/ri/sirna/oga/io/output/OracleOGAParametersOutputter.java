/*
 * Writes per-siRNA analysis results to Oracle once a calculation finishes. As a calculation
 * listener, workedCompleted runs after the base class's own handling and acts only on success. It
 * opens a pooled connection with auto-commit off. It deletes the experiment's existing result
 * rows, then inserts one row for each targeting siRNA record across every gene group set and gene
 * group of the source. The delete and all the inserts share one transaction, which is then
 * committed or rolled back according to the constructor flag, so the experiment's rows are
 * replaced as a whole or not at all.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.sql.GenericSQLProvider;
import pelbetor.ri.sql.SQLProvider;
import pelbetor.ri.sql.SQLQuery;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

public class OracleOGAParametersOutputter extends AbstractOGAOutputter implements CalculateListenerIF {

    /**
     * Holds named SQL queries loaded from sirna_sql.xml, looked up relative to this class; both
     * the delete and the insert query come from here.
     */
    private  SQLProvider sqlProvider = new GenericSQLProvider(getClass(), "sirna_sql.xml");
    /**
     * When false, every row is still deleted and inserted, but the transaction is rolled back at
     * the end, so the run exercises the SQL without changing stored results.
     */
    private boolean commitResults;

    public OracleOGAParametersOutputter(boolean commitResults) {
        this.commitResults = commitResults;
    }

    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {

        // The superclass is notified first, so its handling also runs for failed calculations.
        super.workedCompleted(oraCalculateThread, calculationResults, success);
        // A failed calculation has no results to write.
        if (!success) {
            return;
        }

        Connection conn = null;
        try {
            conn = (new OraSQLManager()).getConnection(Constants.SIRNA_POOL);
            // Without this, the delete would be committed on its own, and a later failing insert
            // would leave the experiment with only some of its rows or none at all.
            conn.setAutoCommit(false);

            commitOGAParameters(conn, calculationResults.getSiRNASource());

            if (commitResults) {
                conn.commit();
            } else {
                log("Not commiting results. Performing rollback.");
                conn.rollback();
            }
        } catch (SQLException e) {
            // SQL errors roll the open transaction back and are thrown on to the caller.
            e.printStackTrace();
            // The listener method declares no checked exceptions, so the SQLException is wrapped
            // in an unchecked one to reach the caller.
            throw new IllegalStateException("Unable to save the OGA parameters", e);
        } finally {
            // Runs after commit, rollback or an exception alike. The early return for a failed
            // calculation comes before any connection is opened.
            OraSQLManager.closeResources(conn);
        }

    }

    public void workedStarted(OraCalculateThread oraCalculateThread) {
        super.workedStarted(oraCalculateThread);
    }

    /**
     * Expects a connection with auto-commit off and leaves the commit or rollback to the caller.
     */
    private void commitOGAParameters(Connection conn, SIRNASourceIF siRNASource) throws SQLException {
        log("Saving OGA Analysis Parameters");

        SQLQuery deleteOGAParamSQLQuery = sqlProvider.getSQLQuery("DELETE_OGA_ANALYSIS_RESULTS");
        SQLQuery insertOGAParamSQLQuery = sqlProvider.getSQLQuery("INSERT_OGA_ANALYSIS_RESULTS");

        OraclePreparedStatement deleteSTMT = (OraclePreparedStatement)conn.prepareStatement(deleteOGAParamSQLQuery.getSql());
        deleteSTMT.setIntAtName("EXPERIMENT_ID", siRNASource.getExperiment().getExperimentID());
        // Removes every earlier row for this experiment first, so running the same experiment
        // again replaces its results instead of adding duplicates.
        deleteSTMT.executeUpdate();

        // Prepared once and reused. Every named parameter is bound again before each
        // executeUpdate, so no value carries over from the previous row.
        OraclePreparedStatement insertStmt = (OraclePreparedStatement)conn.prepareStatement(insertOGAParamSQLQuery.getSql());

        for(GeneGroupSet geneGroupSet: siRNASource) {
            for(GeneGroup geneGroup: geneGroupSet) {
                Gene gene = geneGroup.getGene();
                // Both counts are per gene and are computed once per group. Every record written
                // from that group gets the same totals.
                int totalSiRNACount = siRNASource.getSiRNAs(gene).size();
                int totalSiRNAReplicateCount = siRNASource.getReplicateManager().getReplicates(gene).size();
                for(SIRNADataRecord siRNADataRecord: geneGroup) {
                    // Only targeting records are written; records of any other type are skipped,
                    // yet they are still counted in the totals above.
                    if( siRNADataRecord.isType(SIRNAType.asSet(SIRNAType.TARGETING)) ) {

                        Gene primaryGeneTarget = siRNADataRecord.getPrimaryGene();
                        String barcode = siRNADataRecord.getPlateCoordinate().getBarcode();
                        char row = siRNADataRecord.getPlateCoordinate().getRow();
                        int column = siRNADataRecord.getPlateCoordinate().getColumn();
                        int root = siRNADataRecord.getRoot();
                        int lot = siRNADataRecord.getLot();
                        String sequence = siRNADataRecord.getSequence();
                        long geneID = primaryGeneTarget.getGeneID();
                        String geneName = primaryGeneTarget.getGeneSymbol();
                        int siRNACount = totalSiRNACount;
                        int replicateCount = totalSiRNAReplicateCount;
                        String replicateID = siRNASource.getReplicateManager().getReplicates(siRNADataRecord).getReplicateID();
                        SIRNAType type = siRNADataRecord.getSIRNAType();
                        double poc = siRNADataRecord.getPOC();
                        // A record with no plate rank is stored with -1.
                        double pocRankPlate = siRNADataRecord.getRank(LevelType.PLATE,-1);

                        insertStmt.setIntAtName("EXPERIMENT_ID", siRNASource.getExperiment().getExperimentID());
                        insertStmt.setStringAtName("BARCODE", barcode);
                        // Concatenating with an empty string turns the row letter into a
                        // one-character string, e.g. 'C' becomes "C".
                        insertStmt.setStringAtName("PLATE_ROW", row+"");
                        insertStmt.setIntAtName("PLATE_COL", column);
                        insertStmt.setIntAtName("ROOT", root);
                        insertStmt.setIntAtName("LOT", lot);
                        // Built from root and lot, e.g. root 1234 and lot 5 give "1234#5".
                        insertStmt.setStringAtName("COMPOUND_ID", root + "#" + lot);
                        insertStmt.setStringAtName("SIRNA_SEQUENCE", sequence);
                        insertStmt.setLongAtName("GENE_ID", geneID);
                        insertStmt.setStringAtName("GENE", geneName);
                        insertStmt.setIntAtName("SIRNA_COUNT", siRNACount);
                        insertStmt.setIntAtName("REPLICATE_COUNT", replicateCount);
                        insertStmt.setStringAtName("REPLICATE_ID", replicateID);
                        insertStmt.setStringAtName("TYPE", type+"");
                        insertStmt.setDoubleAtName("POC", poc);
                        insertStmt.setDoubleAtName("POC_RANK_PLATE", pocRankPlate);
                        // As with the rank, -1 is stored when the record has no plate OGA value.
                        insertStmt.setDoubleAtName("PLATE_OGA", siRNADataRecord.getOGA(LevelType.PLATE,-1d));

                        // If the plate p-value is absent, both raw and corrected columns get 1.
                        if(siRNADataRecord.getPValue(PValueType.OGA_PLATE)!=null) {
                            insertStmt.setDoubleAtName("PLATE_OGA_PVALUE", siRNADataRecord.getPValue(PValueType.OGA_PLATE).getRawPValue());
                            insertStmt.setDoubleAtName("PLATE_OGA_CORR_PVALUE", siRNADataRecord.getPValue(PValueType.OGA_PLATE).getCorrectedPValue());
                        } else {
                            insertStmt.setDoubleAtName("PLATE_OGA_PVALUE", 1);
                            insertStmt.setDoubleAtName("PLATE_OGA_CORR_PVALUE", 1);
                        }

                        // String concatenation stores the flag's text form; a null flag would be
                        // stored as "null".
                        insertStmt.setStringAtName("PLATE_OGA_CENSOR", siRNADataRecord.getFlag(LevelType.PLATE)+"");

                        insertStmt.setDoubleAtName("PLATE_ZSCORE", siRNADataRecord.getZScore(LevelType.PLATE));
                        // Median of the plate z-scores, aggregated at the full level.
                        insertStmt.setDoubleAtName("PLATE_ZSCORE_MEDIAN_AGG", siRNADataRecord.getAggregatedZScore(LevelType.PLATE, LevelType.FULL, AggregationType.MEDIAN));

                        // The z-score rank and the reference-set rank below also default to -1.
                        insertStmt.setDoubleAtName("PLATE_ZSCORE_RANK", siRNADataRecord.getRank(LevelType.ZSCORE_RANK,-1));
                        insertStmt.setDoubleAtName("FULL_OGA", siRNADataRecord.getOGA(LevelType.FULL,-1d));

                        // A missing full p-value is stored as 1, as the plate one is.
                        if(siRNADataRecord.getPValue(PValueType.OGA_FULL)!=null) {
                            insertStmt.setDoubleAtName("FULL_OGA_PVALUE", siRNADataRecord.getPValue(PValueType.OGA_FULL).getRawPValue());
                            insertStmt.setDoubleAtName("FULL_OGA_NONMONOT_CPVALUE", siRNADataRecord.getPValue(PValueType.OGA_FULL).getCorrectedPValue());
                            insertStmt.setDoubleAtName("FULL_OGA_CPVALUE", siRNADataRecord.getPValue(PValueType.OGA_FULL).getMonotonizedCorrectedPValue());
                        } else {
                            insertStmt.setDoubleAtName("FULL_OGA_PVALUE", 1);
                            insertStmt.setDoubleAtName("FULL_OGA_NONMONOT_CPVALUE", 1);
                            insertStmt.setDoubleAtName("FULL_OGA_CPVALUE", 1);
                        }
                        insertStmt.setStringAtName("FULL_OGA_CENSOR", siRNADataRecord.getFlag(LevelType.FULL)+"");

                        insertStmt.setDoubleAtName("FULL_REFSET_RANK", siRNADataRecord.getRank(LevelType.FULL_REFSET_RANK, -1));
                        insertStmt.setDoubleAtName("FULL_ZSCORE", siRNADataRecord.getZScore(LevelType.FULL));

                        // Unlike the OGA p-values, the Stouffer p-value is read without a null
                        // check, so every targeting record reaching here must carry it.
                        insertStmt.setDoubleAtName("PVALUE", siRNADataRecord.getPValue(PValueType.STOUFFER).getRawPValue());
                        insertStmt.setDoubleAtName("PVALUE_RANK", siRNADataRecord.getPValue(PValueType.STOUFFER).getPValueRank());
                        insertStmt.setDoubleAtName("CPVALUE", siRNADataRecord.getPValue(PValueType.STOUFFER).getMonotonizedCorrectedPValue());
                        insertStmt.setDoubleAtName("NONMONOT_CPVALUE", siRNADataRecord.getPValue(PValueType.STOUFFER).getCorrectedPValue());

                        // The up-hit p-value has the same requirement. Only its raw value, its
                        // rank and its monotonized corrected value are stored; there is no
                        // non-monotonized column.
                        insertStmt.setDoubleAtName("UP_HIT_PVALUE", siRNADataRecord.getPValue(PValueType.STOUFFERUPHIT).getRawPValue());
                        insertStmt.setDoubleAtName("UP_HIT_PVALUE_RANK", siRNADataRecord.getPValue(PValueType.STOUFFERUPHIT).getPValueRank());
                        insertStmt.setDoubleAtName("UP_HIT_CORR_PVALUE", siRNADataRecord.getPValue(PValueType.STOUFFERUPHIT).getMonotonizedCorrectedPValue());

                        // Rows are sent one at a time; a failure here ends the loop and reaches
                        // the caller through the SQLException.
                        insertStmt.executeUpdate();
                    }
                }
            }
        }
        log("Done.");
    }

}
