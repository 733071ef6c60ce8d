/*
 * Writes tab-separated rows of per-siRNA values to a fixed debug file: one header row when
 * constructed, then one row for each record written. writeToDebug walks down from a source to each
 * gene group set, then to that set's replicate sets, then to the individual records, and write
 * formats each record as a row. The writer opens in the constructor and stays open until close is
 * called. The two-argument constructor does the whole walk itself and closes the file afterwards,
 * even when the walk throws.
 */
package pelbetor.ri.sirna.oga.debug;

import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.pvalue.PValueIF;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.ExtString;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DebugWriter {
  PrintWriter writer;
  Set<SIRNAType> types;

  public DebugWriter(Set<SIRNAType> types) {
    try {
      this.types = types;
      // If the file cannot be opened the error is logged and thrown.
      writer = new PrintWriter("/out/file/debug.txt");
      // There are seventeen headers, in the same order as the seventeen fields added in write.
      // Rows are joined by position, so adding or moving a column means changing both lists.
      List<Object> fields = new ArrayList();
      fields.add("RNAi ID");
      fields.add("PLATE");
      fields.add("Gene Symbol");
      fields.add("Sequence");
      fields.add("POC");
      fields.add("Rank");
      fields.add("PValue");
      fields.add("PValue Reversed");
      fields.add("OGA Plate Flag");
      fields.add("Type");
      fields.add("Plate ZScore");
      fields.add("Plate ZScore Rank");
      fields.add("Full OGA");
      fields.add("Full ZScore");
      fields.add("Full ZScore Rank");
      fields.add("OGA Full Flag");
      fields.add("Full RefSet Rank");
      writer.println(ExtString.join(fields, '\t'));
    } catch (FileNotFoundException ex) {
      Logger.getLogger(DebugWriter.class.getName()).log(Level.SEVERE, null, ex);
      // The failure is rethrown as an unchecked exception, so no DebugWriter is ever created
      // without an open writer.
      throw new IllegalStateException(ex);
    }
  }

  public DebugWriter(SIRNASourceIF source, Set<SIRNAType> types) {
    this(types);
    try {
      writeToDebug(source);
    } finally {
      close();
    }
  }

  /**
   * Dispatches on the runtime type and recurses one level down each time: a source, then its group
   * sets, then their replicate sets, then each record. An argument of any other type, including
   * null, writes nothing.
   */
  public void writeToDebug(Object source) {
    if (source instanceof SIRNASourceIF) {
      SIRNASourceIF siRNASourceIF = (SIRNASourceIF) source;
      for (GeneGroupSet g : siRNASourceIF) {
        writeToDebug(g);
      }
    } else if (source instanceof GeneGroupSet) {
      GeneGroupSet g = (GeneGroupSet) source;
      // The replicate sets come from the replicate manager of the group set's parent source, asked
      // for this set together with the types held since construction.
      Collection<Replicates> reps = g.getParentSource().getReplicateManager().getReplicateSetsInPlate(g, types);
      for (Replicates r : reps) {
        writeToDebug(r);
      }

    } else if (source instanceof Replicates) {
      Replicates replicates = (Replicates) source;
      for (SIRNADataRecord siRNA : replicates) {
        write(siRNA);
      }
    }
  }

  /**
   * Writes only the first record of the replicate set, whereas writeToDebug writes every record in
   * it.
   */
  public void writeReplicate(Replicates r) {
    SIRNADataRecord siRNA = r.getFirstSIRNADataRecord();
    write(siRNA);
  }

  /**
   * Builds one row in header order. Most values are concatenated with an empty string, so a null
   * value prints as the text null.
   */
  private void write(SIRNADataRecord siRNA) {
    List<Object> fields = new ArrayList();
    fields.add(siRNA.getSiRNAID() + "");
    fields.add(siRNA.getGeneGroup().getGeneGroupSet().getGroupID() + "");
    fields.add(siRNA.getPrimaryGene().getGeneSymbol() + "");
    fields.add(siRNA.getSequence() + "");
    fields.add(siRNA.getPOC() + "");
    fields.add(siRNA.getRank(LevelType.PLATE, -1));
    PValueIF pv = siRNA.getPValue(PValueType.OGA_PLATE);
    PValueIF pvr = siRNA.getPValue(PValueType.OGA_REV_PLATE);
    // A missing p-value leaves an empty cell instead of failing on the null.
    fields.add(pv == null ? "" : pv.getMonotonizedCorrectedPValue());
    fields.add(pvr == null ? "" : pvr.getMonotonizedCorrectedPValue());
    fields.add(siRNA.getFlag(LevelType.PLATE) + "");
    fields.add(siRNA.getSIRNAType() + "");
    fields.add(siRNA.getZScore(LevelType.PLATE) + "");
    fields.add(siRNA.getRank(LevelType.ZSCORE_RANK) + "");
    fields.add(siRNA.getOGA(LevelType.FULL, -1.0) + "");
    // The Full ZScore column is not read from the record itself. It is the median, at plate level,
    // of the z-scores over the replicate set the record belongs to.
    double aggZScore = siRNA.getReplicateManager().getReplicates(siRNA).getAggregatedZScore(LevelType.PLATE, AggregationType.MEDIAN); 
    fields.add(aggZScore + "");
    fields.add(siRNA.getRank(LevelType.FULL_ZSCORE_RANK, -1) + "");
    fields.add((siRNA.getFlag(LevelType.FULL)) + "");
    fields.add(siRNA.getRank(LevelType.FULL_REFSET_RANK) + "");
    writer.println(ExtString.join(fields, '\t'));
  }

  /**
   * Any exception raised while closing is ignored.
   */
  public void close() {
    try {
      writer.close();
    } catch (Exception e) {
    }
  }
}
