/*
 * Runs an OGA analysis over siRNA screen data as a fixed chain of steps, each reading values that
 * earlier steps stored on SIRNADataRecord and Replicates objects found through the
 * ReplicateManager. Per plate, POC values are ranked, replicate sets are re-ranked by median rank,
 * and rank fractions become plate-level OGA scores with raw, rank-corrected and monotonized
 * p-values. Plate reference sets give plate z-scores, whose medians are ranked across the
 * experiment to build full-level OGA scores and p-values. A full experiment reference set, built
 * in setFullRefSetOGAFlags and kept in a field, drives full z-scores, per-gene Stouffer p-values
 * and their corrected values, so the public step methods must run in the order performCalculation
 * uses.
 */
package pelbetor.ri.sirna.oga.alg;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.ReferenceSet;
import pelbetor.ri.sirna.oga.data.ReferenceSetRanker;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.pvalue.AbstractPValue;
import pelbetor.ri.sirna.oga.data.pvalue.PValue;
import pelbetor.ri.sirna.oga.data.pvalue.PValueMonotonizer;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.stat.RankRecord;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math.stat.ranking.NaNStrategy;
import org.apache.commons.math.stat.ranking.NaturalRanking;
import org.apache.commons.math.stat.ranking.TiesStrategy;
import org.apache.commons.math.util.ResizableDoubleArray;

/**
 * Implements OGA Analysis
 */
public class OGAAlgorithm extends OGAAnalysisBase
{
  /**
   * Source of plates, iterated as GeneGroupSet objects, and of genes per siRNA type; it also
   * supplies the replicate manager at construction.
   */
  private SIRNASourceIF siRNASource;
  /**
   * Looks up replicate sets by plate, gene and siRNA type; taken once from the source in the
   * constructor, so every step sees the same grouping.
   */
  private ReplicateManager repMgr;
  /**
   * Run on each plate's calculation-type sets before plate reference set membership is read from
   * the PLATE flags; replace it through its setter before the flag step runs.
   */
  private ReferenceSetGeneratorIF plateReferenceSetGenerator;
  private ReferenceSetGeneratorIF fullReferenceSetGenerator;
  /**
   * Only assigned in setFullRefSetOGAFlags and read by rankAgainstExpRefset and
   * calculateFullZScores, so those two must run after it.
   */
  private ReferenceSet fullExpReferenceSet;
  /**
   * Holds the last record passed to setSiRNARecordBuffer; resetZScoreRankingToPOCRanking writes it
   * once for each record it visits.
   */
  private SIRNADataRecord siRNARecordBuffer;

  /**
   * The two generators start as separate StandardReferenceSetGenerator instances, so replacing one
   * through its setter leaves the other unchanged.
   */
  public OGAAlgorithm(SIRNASourceIF siRNASource, CalculationOptions calculationOptions)
  {
    super(calculationOptions);
    this.siRNASource = siRNASource;
    this.repMgr = siRNASource.getReplicateManager();
    this.plateReferenceSetGenerator = new StandardReferenceSetGenerator();
    this.fullReferenceSetGenerator = new StandardReferenceSetGenerator();
  }

  public ReferenceSetGeneratorIF getFullReferenceSetGenerator()
  {
    return fullReferenceSetGenerator;
  }

  public void setFullReferenceSetGenerator(ReferenceSetGeneratorIF fullReferenceSetGenerator)
  {
    this.fullReferenceSetGenerator = fullReferenceSetGenerator;
  }

  public ReferenceSetGeneratorIF getPlateReferenceSetGenerator()
  {
    return plateReferenceSetGenerator;
  }

  /**
   * Takes effect at the next setPlateRefSetOGAFlags call, the only place the plate generator is
   * read.
   */
  public void setPlateReferenceSetGenerator(ReferenceSetGeneratorIF plateReferenceSetGenerator)
  {
    this.plateReferenceSetGenerator = plateReferenceSetGenerator;
  }

  /**
   * Times the run in milliseconds and logs seconds, e.g. 2500 ms is logged as 2.5; both branches
   * run the same steps with the same type sets, so isPlateBased only changes the logged heading.
   */
  public void performCalculation()
  {
    double startTime = System.currentTimeMillis();
    if (siRNASource.isPlateBased())
    {
      log("%s", "Performing Standard OGA Calculation for Plate Based Experiments...");
      performCalculationPlateBased();
    }
    else
    {
      log("%s", "Performing Non-Plated Based OGA Calculation...");
      performCalculationNonPlateBased();
    }
    double endTime = System.currentTimeMillis();
    log("%s", "Analysis Time: " + ((endTime - startTime) / 1000.0) + " seconds");
  }

  /**
   * Order matters: ranks feed plate OGA, plate OGA feeds its p-values, plate reference sets feed
   * plate z-scores, ranked z-scores feed full OGA, and the full reference set feeds the ranking,
   * full z-scores and Stouffer p-values. OGA steps use only TARGETING sets, while the z-score and
   * p-value steps also cover NONTARGETING_CONTROL and EXCLUDED sets.
   */
  private void performCalculationPlateBased()
  {
    log("%s", "(OGA:3-4) Ranking Values...");
    // Only TARGETING records are ranked here, so controls get no plate rank.
    rankValues(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:3-4) Done.");
    log("%s", "(OGA:5) Calculating Plate OGA...");
    calculatePlateOGA(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:5) Done.");
    log("%s", "(OGA:6-7) Calculating Plate OGA PValues...");
    calculatePlateOGAPValues(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:6-7) Done.");
    log("%s", "(OGA:9) Setting Plate RefSet OGA Flags...");
    // TARGETING sets are passed to the generator; NONTARGETING_CONTROL sets join the plate
    // reference set only through the NORMAL flag set on them first.
    setPlateRefSetOGAFlags(SIRNAType.asSet(SIRNAType.TARGETING), SIRNAType.asSet(SIRNAType.NONTARGETING_CONTROL));
    log("%s", "(OGA:) Done.");
    log("%s", "(OGA:10-11) Calculating Z Scores and rank...");
    // Z-scores are stored for EXCLUDED sets too, but only TARGETING and NONTARGETING_CONTROL sets
    // enter the ranking that full OGA reads.
    calculateAndRankZScores(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    rankZScores(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL));
    log("%s", "(OGA:10-11) Done.");
    log("%s", "(OGA:12) Calculating Full Ref Set OGA...");
    calculateFullOGA(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED), SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:12) Done.");
    log("%s", "(OGA:13) Calculating Full OGA PValues...");
    calculateFullOGAPValues(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:13) Done.");
    log("%s", "(OGA:14-15) Setting Full RefSet OGA Flags...");
    setFullRefSetOGAFlags(SIRNAType.asSet(SIRNAType.TARGETING), SIRNAType.asSet(SIRNAType.NONTARGETING_CONTROL));
    log("%s", "(OGA:14-15) Done.");
    log("%s", "(OGA:16) Ranking Against Exp Ref Set...");
    rankAgainstExpRefset(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    log("%s", "(OGA:16) Done.");
    log("%s", "(OGA:17-18) Calculating Z Scores Values...");
    calculateFullZScores(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    log("%s", "(OGA:17-18) Done.");
    log("%s", "(OGA:19) Calculating P Values...");
    calculatePValues(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    log("%s", "(OGA:19) Done.");
    log("%s", "(OGA:20-21) Calculating Corrected P Values...");
    calculateCorrectedPValues(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    log("%s", "(OGA:20-21) Done.");
  }

  @SuppressWarnings(value = "unused")
  private void performCalculationNonPlateBasedOld()
  {
    resetZScoreRankingToPOCRanking(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.TARGETING_STAGE1_EXCLUDED));
    log("%s", "(OGA:9-10) Calculating Full Ref Set OGA...");
    log("%s", "(OGA:9-10) Done.");
    log("%s", "(OGA:11-12) Setting Full RefSet OGA Flags...");
    // An empty include set makes the full reference set come from TARGETING sets alone.
    setFullRefSetOGAFlags(SIRNAType.asSet(SIRNAType.TARGETING), new HashSet<SIRNAType>());
    log("%s", "(OGA:11-12) Done.");
    log("%s", "(OGA:13) Ranking Against Exp Ref Set...");
    rankAgainstExpRefset(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:13) Done.");
    log("%s", "(OGA:14-16) Calculating P Values...");
    calculatePValues(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:14-16) Done.");
    log("%s", "(OGA:17-18) Calculating Corrected P Values...");
    calculateCorrectedPValues(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:17-18) Done.");
  }

  /**
   * Uses the same steps and type sets as performCalculationPlateBased.
   */
  private void performCalculationNonPlateBased()
  {
    log("%s", "(OGA:3-4) Ranking Values...");
    rankValues(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:3-4) Done.");
    log("%s", "(OGA:5) Calculating Plate OGA...");
    calculatePlateOGA(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:5) Done.");
    log("%s", "(OGA:6-7) Calculating Plate OGA PValues...");
    calculatePlateOGAPValues(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:6-7) Done.");
    log("%s", "(OGA:9) Setting Plate RefSet OGA Flags...");
    setPlateRefSetOGAFlags(SIRNAType.asSet(SIRNAType.TARGETING), SIRNAType.asSet(SIRNAType.NONTARGETING_CONTROL));
    log("%s", "(OGA:) Done.");
    log("%s", "(OGA:10-11) Calculating Z Scores and rank...");
    calculateAndRankZScores(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    rankZScores(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL));
    log("%s", "(OGA:10-11) Done.");
    log("%s", "(OGA:12) Calculating Full Ref Set OGA...");
    calculateFullOGA(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED), SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:12) Done.");
    log("%s", "(OGA:13) Calculating Full OGA PValues...");
    calculateFullOGAPValues(SIRNAType.asSet(SIRNAType.TARGETING));
    log("%s", "(OGA:13) Done.");
    log("%s", "(OGA:14-15) Setting Full RefSet OGA Flags...");
    setFullRefSetOGAFlags(SIRNAType.asSet(SIRNAType.TARGETING), SIRNAType.asSet(SIRNAType.NONTARGETING_CONTROL));
    log("%s", "(OGA:14-15) Done.");
    log("%s", "(OGA:16) Ranking Against Exp Ref Set...");
    rankAgainstExpRefset(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    log("%s", "(OGA:16) Done.");
    log("%s", "(OGA:17-18) Calculating Z Scores Values...");
    calculateFullZScores(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    log("%s", "(OGA:17-18) Done.");
    log("%s", "(OGA:19) Calculating P Values...");
    calculatePValues(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    log("%s", "(OGA:19) Done.");
    log("%s", "(OGA:20-21) Calculating Corrected P Values...");
    calculateCorrectedPValues(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));
    log("%s", "(OGA:20-21) Done.");
  }

  /**
   * Works plate by plate: ranks the POC of each siRNA of the given types, then replaces each
   * record's PLATE rank with the rank of its replicate set's median rank among the plate's sets,
   * while POC_RAW keeps the first rank. For example plate ranks 2, 5 and 9 give a median of 5, and
   * if that median ranks second among the plate's medians, every record of the set gets PLATE rank
   * 2.
   */
  private void rankValues(Set<SIRNAType> calculationTypeSet)
  {
    for (GeneGroupSet geneGroupSet : siRNASource)
    {
      // Built fresh per plate so ranks never mix values from different plates.
      List<RankRecord> rankRecords = new ArrayList<RankRecord>();
      for (GeneGroup geneGroup : geneGroupSet)
      {
        // This lookup is not filtered by type, so the isType check below picks the records to
        // rank.
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(geneGroupSet, geneGroup.getGene());
        for (Replicates replicates : replicateSets)
        {
          for (SIRNADataRecord siRNA : replicates)
          {
            if (siRNA.isType(calculationTypeSet))
            {
              double value = siRNA.getPOC();
              rankRecords.add(new RankRecord(siRNA, value));
            }
          }
        }
      }
      /** Calculate at plate level */
      try
      {
        // A ranking failure is only printed, and the loop below still runs over the list.
        Stats.rank(rankRecords);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      for (RankRecord rankRecord : rankRecords)
      {
        SIRNADataRecord siRNA = (SIRNADataRecord) rankRecord.getRankedObj();
        siRNA.setRank(LevelType.PLATE, rankRecord.getRank());
        siRNA.setRank(LevelType.POC_RAW, rankRecord.getRank());
      }
      // Reused for the second ranking, which ranks replicate sets instead of single records.
      rankRecords.clear();
      for (GeneGroup geneGroup : geneGroupSet)
      {
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(geneGroupSet, geneGroup, calculationTypeSet);
        for (Replicates replicates : replicateSets)
        {
          // Must read the PLATE ranks before the loop below overwrites them with the re-ranked
          // medians.
          double medianRank = replicates.getAggregatedRank(LevelType.PLATE, AggregationType.MEDIAN);
          replicates.setRank(LevelType.POC_MEDIAN_RANK, medianRank);
          rankRecords.add(new RankRecord(replicates, medianRank));
        }
      }
      // Unlike the first ranking, an exception here is not caught and ends the whole calculation.
      Stats.rank(rankRecords);
      for (RankRecord rankRecord : rankRecords)
      {
        for (SIRNADataRecord siRNA : (Replicates) rankRecord.getRankedObj())
        {
          siRNA.setRank(LevelType.PLATE, rankRecord.getRank());       // Median rank of replicates assigned to all siRNA's
        }
      }
    }
  }

  /**
   * Builds plate-level OGA in three passes that each overwrite the PLATE OGA value, so their order
   * matters: a per-plate rank fraction, then the median over each set's records, then a
   * leave-one-out combination over each gene's sets.
   */
  public void calculatePlateOGA(Set<SIRNAType> calculationTypeSet)
  {
    for (GeneGroupSet plate : siRNASource)
    {
      // Counts replicate sets of the given types on the plate, the base of the rank-fraction
      // denominator.
      double plateN = 0.0;
      for (GeneGroup geneGroup : plate)
      {
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, geneGroup, calculationTypeSet);
        plateN += replicateSets.size();
      }
      for (GeneGroup geneGroup : plate)
      {
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, geneGroup, calculationTypeSet);
        for (Replicates replicates :  replicateSets)
        {
          if (replicates.isEmpty()) continue;
          SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
          double plateRank = firstSiRNA.getRank(LevelType.PLATE);
          // Dividing by n + 1 keeps ranks 1 to n strictly between 0 and 1, e.g. rank 3 of 9 sets
          // gives 3 / 10 = 0.3 before normsinv.
          double rankFraction = plateRank / (plateN + 1.0);
          double normsInv = Stats.normsinv(rankFraction);
          replicates.setOGA(LevelType.PLATE, normsInv);
        }
      }
    }
    // Runs after every plate pass is done, so a set's median uses the plate value stored for each
    // of its records.
    for (Replicates replicates : repMgr.getReplicateSets(calculationTypeSet))
    {
      ResizableDoubleArray replicateNormsInv = new ResizableDoubleArray();
      for (SIRNADataRecord siRNA : replicates)
      {
        replicateNormsInv.addElement(siRNA.getOGA(LevelType.PLATE));
      }
      double medianNormsInv = Stats.median(replicateNormsInv);
      replicates.setOGA(LevelType.PLATE, medianNormsInv);
    }
    for (Gene gene : siRNASource.getGenes(calculationTypeSet))
    {
      Collection<Replicates> replicateSets = repMgr.getReplicates(gene, calculationTypeSet);
      double orthogonalGeneReplicateCount = replicateSets.size() - 1;      // All but one yields the orthogonal gene replicate count
      double sumNormInvRT = 0.0;
      for (Replicates replicates : replicateSets)
      {
        // The first record carries the value the previous pass stored for its set.
        SIRNADataRecord firstSIRNA = replicates.getFirstSIRNADataRecord();
        sumNormInvRT += firstSIRNA.getOGA(LevelType.PLATE);
      }
      for (Replicates replicates : replicateSets)
      {
        double normInvRT = replicates.getFirstSIRNADataRecord().getOGA(LevelType.PLATE);
        // Multiplying by sqrt(k) and dividing by k equals dividing the other sets' sum by sqrt(k).
        // With values -1.0, -0.5 and 0.3 the sum is -1.2, so the first set gets (-1.2 + 1.0) /
        // sqrt(2) ≈ -0.141. A gene with a single set gives k = 0 and 0.0 / 0.0, which is NaN.
        double oga = Math.sqrt(orthogonalGeneReplicateCount) * (sumNormInvRT - normInvRT) / orthogonalGeneReplicateCount;
        replicates.setOGA(LevelType.PLATE, oga);
      }
    }
  }

  /**
   * Per plate, turns each record's plate OGA into a p-value from normsdist(oga) and a reversed one
   * from normsdist(-oga), ranks the replicate sets by each, and corrects each as raw × N / rank,
   * with N the plate's set count, before monotonizing each type.
   */
  public void calculatePlateOGAPValues(Set<SIRNAType> calculationTypeSet)
  {
    for (GeneGroupSet plate : siRNASource)
    {
      for (GeneGroup geneGroup : plate)
      {
        Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, geneGroup, calculationTypeSet);
        for (Replicates replicates : replicateSets)
        {
          for (SIRNADataRecord siRNA : replicates)
          {
            double oga = siRNA.getOGA(LevelType.PLATE);
            PValue pValue = new PValue(siRNA, PValueType.OGA_PLATE, Stats.normsdist(oga));
            siRNA.setPValue(PValueType.OGA_PLATE, pValue);
            PValue pValueRev = new PValue(siRNA, PValueType.OGA_REV_PLATE, Stats.normsdist(-oga));        // Reversed OGA
            siRNA.setPValue(PValueType.OGA_REV_PLATE, pValueRev);
          }
        }
      }
      // Each set is ranked once, by its first record's raw p-value, and the rank is then copied to
      // every record of the set.
      Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, calculationTypeSet);
      List<RankRecord> ogaPValueRankRecords = new ArrayList<RankRecord>();
      List<RankRecord> ogaPValueRevRankRecords = new ArrayList<RankRecord>();
      for (Replicates replicates : replicateSets)
      {
        SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
        double pvalue = firstSiRNA.getPValue(PValueType.OGA_PLATE).getRawPValue();
        double pvalueRev = firstSiRNA.getPValue(PValueType.OGA_REV_PLATE).getRawPValue();
        ogaPValueRankRecords.add(new RankRecord(replicates, pvalue));
        ogaPValueRevRankRecords.add(new RankRecord(replicates, pvalueRev));
      }
      Stats.rank(ogaPValueRankRecords);
      Stats.rank(ogaPValueRevRankRecords);
      for (RankRecord rankRecord : ogaPValueRankRecords)
      {
        Replicates replicates = (Replicates) rankRecord.getRankedObj();
        double pValueRank = rankRecord.getRank();
        for (SIRNADataRecord siRNA : replicates)
        {
          PValue pvalue = (PValue) siRNA.getPValue(PValueType.OGA_PLATE);
          pvalue.setPValueRank(pValueRank);
        }
      }
      for (RankRecord rankRecord : ogaPValueRevRankRecords)
      {
        Replicates replicates = (Replicates) rankRecord.getRankedObj();
        double pValueRank = rankRecord.getRank();
        for (SIRNADataRecord siRNA : replicates)
        {
          PValue pvalue = (PValue) siRNA.getPValue(PValueType.OGA_REV_PLATE);
          pvalue.setPValueRank(pValueRank);
        }
      }
      // N counts replicate sets, not records; e.g. raw 0.01 with N = 40 at rank 4 gives 0.01 × 40
      // / 4 = 0.1.
      double totalReplicates = replicateSets.size();
      for (Replicates replicates : replicateSets)
      {
        for (SIRNADataRecord siRNA : replicates)
        {
          PValue pValue = (PValue) siRNA.getPValue(PValueType.OGA_PLATE);
          double rawPValue = pValue.getRawPValue();
          double corrPValue = rawPValue * totalReplicates / pValue.getPValueRank();
          pValue.setCorrectedPValue(corrPValue);
          PValue pValueRev = (PValue) siRNA.getPValue(PValueType.OGA_REV_PLATE);
          double rawPValueRev = pValueRev.getRawPValue();
          double corrPValueRev = rawPValueRev * totalReplicates / pValueRev.getPValueRank();
          pValueRev.setCorrectedPValue(corrPValueRev);
        }
      }
      (new PValueMonotonizer(PValueType.OGA_PLATE)).monotonize(replicateSets);
      (new PValueMonotonizer(PValueType.OGA_REV_PLATE)).monotonize(replicateSets);
    }
  }

  /**
   * Sets plate level reference set flags to NORMAL for non-censored siRNA's
   *
   * @param calculationTypeSet used for labeling censored reagents
   * @param includeInRefSet used for labeling non-censored reagents
   */
  public void  setPlateRefSetOGAFlags(Set<SIRNAType> calculationTypeSet, Set<SIRNAType> includeInRefSet)
  {
    // The reference types are the union of both arguments, and every matching set is first flagged
    // NORMAL at plate level, so membership depends on the flags left after the generator runs.
    Set<SIRNAType> allRefSetTypes = new HashSet<SIRNAType>(calculationTypeSet);
    allRefSetTypes.addAll(includeInRefSet);
    Collection<Replicates> allReplicateSets = repMgr.getReplicateSets(allRefSetTypes);
    for (Replicates replicates : allReplicateSets)
    {
      replicates.setFlag(LevelType.PLATE, CensorFlagType.NORMAL);
    }
    for (GeneGroupSet plate : siRNASource)
    {
      Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, calculationTypeSet);
      // The generator is given only this plate's calculation-type sets.
      plateReferenceSetGenerator.generatePlateReferenceSet(replicateSets);
      ReferenceSet plateReferenceSet = new ReferenceSet();
      Collection<Replicates> allRefSetReplicateSets = repMgr.getReplicateSetsInPlate(plate, allRefSetTypes);
      for (Replicates replicates : allRefSetReplicateSets)
      {
        // The flag is read from the set's first record.
        SIRNADataRecord siRNA = replicates.getFirstSIRNADataRecord();
        if (siRNA.getFlag(LevelType.PLATE).equals(CensorFlagType.NORMAL))
        {
          plateReferenceSet.addReplicates(replicates);
        }
      }
      // Stored on the plate for calculateAndRankZScores, which reads its POC statistics.
      plate.setReferenceSet(plateReferenceSet);
      plateReferenceSet.calculateStatistics();      // Statistics of reference set
    }
  }

  /**
   * Only stores plate z-scores; rankZScores does the ranking. Each set's mean POC is scaled by its
   * plate reference set's POC mean and standard deviation, e.g. 40 against mean 100 and stddev 20
   * gives -3.0. A stddev of zero gives an infinite or NaN score in double arithmetic.
   */
  private void calculateAndRankZScores(Set<SIRNAType> calculationTypeSet)
  {
    for (GeneGroupSet plate : siRNASource)
    {
      ReferenceSet plateReferenceSet = plate.getReferenceSet();
      Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, calculationTypeSet);
      for (Replicates replicates : replicateSets)
      {
        double value = replicates.getAggregatedPOC(AggregationType.MEAN);
        double mean = plateReferenceSet.getAggregatedPOCStatistics().getMean();
        double stddev = plateReferenceSet.getAggregatedPOCStatistics().getStddev();
        double zScore = (value - mean) / stddev;
        replicates.setZScore(LevelType.PLATE, zScore);
      }
    }
  }

  /**
   * One ranking across all plates by each set's median plate z-score; calculateFullOGA reads it
   * back through the mean aggregation of ZSCORE_RANK.
   */
  private void rankZScores(Set<SIRNAType> calculationTypeSet)
  {
    List<RankRecord> rankRecords = new ArrayList<RankRecord>();
    for (Replicates replicates : repMgr.getReplicateSets(calculationTypeSet))
    {
      rankRecords.add(new RankRecord(replicates, replicates.getAggregatedZScore(LevelType.PLATE, AggregationType.MEDIAN)));
    }
    Stats.rank(rankRecords);
    for (RankRecord rankRecord : rankRecords)
    {
      Replicates replicates = (Replicates) rankRecord.getRankedObj();
      replicates.setRank(LevelType.ZSCORE_RANK, rankRecord.getRank());       // Rank based upon median z-Score
    }
  }

  /**
   * Full-level leave-one-out OGA per gene from experiment-wide z-score ranks: each rank becomes
   * rank / (T + 1) before normsinv. For a gene with ranks 10 and 30 and T = 99, the fractions are
   * 0.1 and 0.3, and each set's OGA is the other set's value divided by sqrt(1). A gene with one
   * set gives 0.0 / 0.0, which is NaN.
   */
  public void calculateFullOGA(Set<SIRNAType> zscoreCalculationSet, Set<SIRNAType> calculationTypeSet)
  {
    Collection<Replicates> zscoreReplicateSet = repMgr.getReplicateSets(zscoreCalculationSet);
    // T counts the sets of the z-score types, EXCLUDED included, which can be more sets than
    // rankZScores ranked.
    double totalReplicates = zscoreReplicateSet.size();
    Set<Gene> genes = siRNASource.getGenes(calculationTypeSet);
    for (Gene gene : genes)
    {
      // Gets the gene's replicate sets of the calculation types, as the plate OGA does.
      Collection<Replicates> replicateSets = repMgr.getReplicates(gene, calculationTypeSet);
      double numReplicatesForGene = replicateSets.size();
      double sumNormsInvZScore = 0.0;
      for (Replicates replicates : replicateSets)
      {
        double zScoreRank = replicates.getAggregatedRank(LevelType.ZSCORE_RANK, AggregationType.MEAN);
        sumNormsInvZScore += Stats.normsinv(zScoreRank / (totalReplicates + 1.0));
      }
      for (Replicates replicates : replicateSets)
      {
        double zScoreRank = replicates.getAggregatedRank(LevelType.ZSCORE_RANK, AggregationType.MEAN);
        double indNormsInvZScore = Stats.normsinv(zScoreRank / (totalReplicates + 1.0));
        double oga = (sumNormsInvZScore - indNormsInvZScore) / Math.sqrt(numReplicatesForGene - 1);
        replicates.setOGA(LevelType.FULL, oga);
      }
    }
  }

  /**
   * Same p-value, ranking and correction scheme as calculatePlateOGAPValues, but over all sets of
   * the given types at once, with N counting those sets.
   */
  public void calculateFullOGAPValues(Set<SIRNAType> calculationTypeSet)
  {
    Collection<Replicates> allReplicates = repMgr.getReplicateSets(calculationTypeSet);
    for (Replicates replicates : allReplicates)
    {
      // The set's OGA comes from its first record and is applied to every record's p-values.
      SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
      double oga = firstSiRNA.getOGA(LevelType.FULL);
      for (SIRNADataRecord siRNA : replicates)
      {
        PValue pValue = new PValue(siRNA, PValueType.OGA_FULL, Stats.normsdist(oga));
        siRNA.setPValue(PValueType.OGA_FULL, pValue);
        PValue pValueRev = new PValue(siRNA, PValueType.OGA_REV_FULL, Stats.normsdist(-oga));        // Reversed OGA
        siRNA.setPValue(PValueType.OGA_REV_FULL, pValueRev);
      }
    }
    /* Calculate ranks for irreversed and reversed OGA using the same data */
    List<RankRecord> ogaPValueRankRecords = new ArrayList<RankRecord>();
    List<RankRecord> ogaPValueRevRankRecords = new ArrayList<RankRecord>();
    for (Replicates replicates : allReplicates)
    {
      SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
      double pvalue = firstSiRNA.getPValue(PValueType.OGA_FULL).getRawPValue();
      double pvalueRev = firstSiRNA.getPValue(PValueType.OGA_REV_FULL).getRawPValue();
      ogaPValueRankRecords.add(new RankRecord(replicates, pvalue));
      ogaPValueRevRankRecords.add(new RankRecord(replicates, pvalueRev));
    }
    Stats.rank(ogaPValueRankRecords);
    Stats.rank(ogaPValueRevRankRecords);
    for (RankRecord rankRecord : ogaPValueRankRecords)
    {
      Replicates replicates = (Replicates) rankRecord.getRankedObj();
      double pValueRank = rankRecord.getRank();
      for (SIRNADataRecord siRNA : replicates)
      {
        PValue pvalue = (PValue) siRNA.getPValue(PValueType.OGA_FULL);
        pvalue.setPValueRank(pValueRank);
      }
    }
    for (RankRecord rankRecord : ogaPValueRevRankRecords)
    {
      Replicates replicates = (Replicates) rankRecord.getRankedObj();
      double pValueRank = rankRecord.getRank();
      for (SIRNADataRecord siRNA : replicates)
      {
        PValue pvalue = (PValue) siRNA.getPValue(PValueType.OGA_REV_FULL);
        pvalue.setPValueRank(pValueRank);
      }
    }
    double totalReplicates = allReplicates.size();
    /* Reversed and un-reversed P-Value values use same data */
    for (Replicates replicates : allReplicates)
    {
      for (SIRNADataRecord siRNA : replicates)
      {
        PValue pValue = (PValue) siRNA.getPValue(PValueType.OGA_FULL);
        double rawPValue = pValue.getRawPValue();
        double corrPValue = rawPValue * totalReplicates / pValue.getPValueRank();
        pValue.setCorrectedPValue(corrPValue);
        PValue pValueRev = (PValue) siRNA.getPValue(PValueType.OGA_REV_FULL);
        double rawPValueRev = pValueRev.getRawPValue();
        double corrPValueRev = rawPValueRev * totalReplicates / pValueRev.getPValueRank();
        pValueRev.setCorrectedPValue(corrPValueRev);
      }
    }
    (new PValueMonotonizer(PValueType.OGA_FULL)).monotonize(allReplicates);
    (new PValueMonotonizer(PValueType.OGA_REV_FULL)).monotonize(allReplicates);
  }

  /**
   * Sets full level reference set flags to NORMAL for non-censored siRNA's
   *
   * @param calculationTypeSet used for labeling censored reagents
   * @param includeInRefSet used for labeling non-censored reagents
   */
  public void setFullRefSetOGAFlags(Set<SIRNAType> calculationTypeSet, Set<SIRNAType> includeInRefSet)
  {
    // Same flag and membership scheme as setPlateRefSetOGAFlags, but over the whole experiment;
    // each call replaces fullExpReferenceSet.
    Set<SIRNAType> allRefSetTypes = new HashSet<SIRNAType>(calculationTypeSet);
    allRefSetTypes.addAll(includeInRefSet);
    Collection<Replicates> allReplicateSets = repMgr.getReplicateSets(allRefSetTypes);
    for (Replicates replicates : allReplicateSets)
    {
      replicates.setFlag(LevelType.FULL, CensorFlagType.NORMAL);
    }
    Collection<Replicates> replicateSets = repMgr.getReplicateSets(calculationTypeSet);
    fullReferenceSetGenerator.generateFullReferenceSet(replicateSets);
    fullExpReferenceSet = new ReferenceSet();
    Collection<Replicates> allRefSetReplicateSets = repMgr.getReplicateSets(allRefSetTypes);
   for (Replicates replicates : allRefSetReplicateSets)
    {
      SIRNADataRecord siRNA = replicates.getFirstSIRNADataRecord();
      if (siRNA.getFlag(LevelType.FULL).equals(CensorFlagType.NORMAL))
      {
        fullExpReferenceSet.addReplicates(replicates);
      }
    }
    // Statistics are computed only after all members are added.
    fullExpReferenceSet.calculateStatistics();      // Statistics of reference set
  }

  public void rankAgainstExpRefset(Set<SIRNAType> calculationTypeSet)
  {
    // The ranker is built from the full reference set with PLATE level and MEDIAN aggregation, so
    // fullExpReferenceSet must already be set.
    ReferenceSetRanker referenceSetRanker = new ReferenceSetRanker(fullExpReferenceSet, LevelType.PLATE, AggregationType.MEDIAN);
    Collection<Replicates> allReplicates = repMgr.getReplicateSets(calculationTypeSet);
    for (Replicates replicates : allReplicates)
    {
      double expRefsetRank = referenceSetRanker.getRank(replicates);
      // Stored as FULL_REFSET_RANK, which calculateFullZScores reads back from each set's first
      // record.
      replicates.setRank(LevelType.FULL_REFSET_RANK, expRefsetRank);
    }
  }

  /**
   * Turns each set's rank against the full reference set into a z-score via normsinv of rank /
   * (size + 2), e.g. rank 5 with 98 members gives 5 / 100 = 0.05.
   */
  public void calculateFullZScores(Set<SIRNAType> calculationTypeSet)
  {
    double referenceSetSize = fullExpReferenceSet.size();
    Collection<Replicates> allReplicates = repMgr.getReplicateSets(calculationTypeSet);
    for (Replicates replicates : allReplicates)
    {
      double refSetRank = replicates.getFirstSIRNADataRecord().getRank(LevelType.FULL_REFSET_RANK);
      double fraction = refSetRank / (referenceSetSize + 2.0);
      double zscore = Stats.normsinv(fraction);
      replicates.setZScore(LevelType.FULL, zscore);
    }
  }

  /**
   * Combines the full level z-scores of each gene's replicates into Stouffer p-values
   */
  public void calculatePValues(Set<SIRNAType> calculationTypeSet)
  {
    // Genes come from the given types, and each gene's replicate sets are filtered by the same
    // types.
    Set<Gene> allGenes = siRNASource.getGenes(calculationTypeSet);
    for (Gene gene : allGenes)
    {
      ResizableDoubleArray zscoreBuffer = new ResizableDoubleArray();
      Collection<Replicates> geneReplicates = repMgr.getReplicates(gene, calculationTypeSet);
      for (Replicates replicates : geneReplicates)
      {
        // One z-score per replicate set, taken from its first record.
        zscoreBuffer.addElement(replicates.getFirstSIRNADataRecord().getZScore(LevelType.FULL));
      }
      double zscoreAvg = Stats.mean(zscoreBuffer);
      // sqrt(n) times the mean equals sum / sqrt(n); z-scores -1.0 and -2.0 give sqrt(2) × -1.5 ≈
      // -2.12 here and +2.12 for the up-hit value below.
      double stoufferPValue = Stats.normsdist(Math.sqrt(zscoreBuffer.getNumElements()) * zscoreAvg);
      double stoufferPValueUpHit = Stats.normsdist(Math.sqrt(zscoreBuffer.getNumElements()) * -zscoreAvg);
      for (Replicates replicates : geneReplicates)
      {
        for (SIRNADataRecord siRNA : replicates)
        {
          // Every record of every set of the gene gets the same two p-values.
          PValue pvalue = new PValue(siRNA, PValueType.STOUFFER, stoufferPValue);
          siRNA.setPValue(PValueType.STOUFFER, pvalue);
          PValue pvalueUpHit = new PValue(siRNA, PValueType.STOUFFERUPHIT, stoufferPValueUpHit);
          siRNA.setPValue(PValueType.STOUFFERUPHIT, pvalueUpHit);
        }
      }
    }
  }

  /**
   * Ranks genes by their Stouffer and up-hit p-values, corrects each as raw × G / rank with G the
   * gene count, stores rank and corrected value on every record, and then monotonizes each type
   * over all sets.
   */
  public void calculateCorrectedPValues(Set<SIRNAType> calculationTypeSet)
  {
    Set<Gene> allGenes = siRNASource.getGenes(calculationTypeSet);
    double geneN = allGenes.size();
    List<RankRecord> pvalueRankRecords = new ArrayList<RankRecord>();
    List<RankRecord> pvalueUpRankRecords = new ArrayList<RankRecord>();
    for (Gene gene : allGenes)
    {
      Collection<Replicates> geneReplicates = repMgr.getReplicates(gene, calculationTypeSet);
      // Each gene needs at least one replicate set, since next() on an empty collection throws
      // NoSuchElementException; the gene's p-values come from the first record of its first set.
      SIRNADataRecord siRNA = geneReplicates.iterator().next().getFirstSIRNADataRecord();
      double pvalue = siRNA.getPValue(PValueType.STOUFFER).getRawPValue();
      double pvalueUp = siRNA.getPValue(PValueType.STOUFFERUPHIT).getRawPValue();
      // The ranked object is the gene's whole collection of sets, so the cast below recovers it
      // for writing.
      pvalueRankRecords.add(new RankRecord(geneReplicates, pvalue));
      pvalueUpRankRecords.add(new RankRecord(geneReplicates, pvalueUp));
    }
    Stats.rank(pvalueRankRecords);
    Stats.rank(pvalueUpRankRecords);
    for (RankRecord rankRecord : pvalueRankRecords)
    {
      double rank = rankRecord.getRank();
      double pvalue = rankRecord.getValue();
      // E.g. raw 0.002 with G = 500 at rank 5 gives 0.002 × 500 / 5 = 0.2.
      double corrPValue = pvalue * geneN / rank;
      @SuppressWarnings(value = "unchecked") Collection<Replicates> geneReplicates = (Collection<Replicates>) rankRecord.getRankedObj();
      for (Replicates replicates : geneReplicates)
      {
        for (SIRNADataRecord siRNA : replicates)
        {
          AbstractPValue pv = (AbstractPValue) siRNA.getPValue(PValueType.STOUFFER);
          // The rank is also stored on the record as RAWPVALUE_RANK_FULL, beside the p-value's own
          // rank.
          siRNA.setRank(LevelType.RAWPVALUE_RANK_FULL, rank);
          pv.setPValueRank(rank);
          pv.setCorrectedPValue(corrPValue);
        }
      }
    }
    for (RankRecord rankRecord : pvalueUpRankRecords)
    {
      double rank = rankRecord.getRank();
      double pvalue = rankRecord.getValue();
      double corrPValue = pvalue * geneN / rank;
      @SuppressWarnings(value = "unchecked") Collection<Replicates> geneReplicates = (Collection<Replicates>) rankRecord.getRankedObj();
      for (Replicates replicates : geneReplicates)
      {
        for (SIRNADataRecord siRNA : replicates)
        {
          AbstractPValue pvalueUp = (AbstractPValue) siRNA.getPValue(PValueType.STOUFFERUPHIT);
          siRNA.setRank(LevelType.RAWUPHITPVALUE_RANK_FULL, rank);
          pvalueUp.setPValueRank(rank);
          pvalueUp.setCorrectedPValue(corrPValue);
        }
      }
    }
    // Monotonizing runs after all corrected values are set, over every set of the types rather
    // than per gene.
    Collection<Replicates> allReplicates = repMgr.getReplicateSets(calculationTypeSet);
    (new PValueMonotonizer(PValueType.STOUFFER)).monotonize(allReplicates);
    (new PValueMonotonizer(PValueType.STOUFFERUPHIT)).monotonize(allReplicates);
  }

  /**
   * Returns the siRNA DataRecord buffer
   */
  @SuppressWarnings(value = "unused")
  public SIRNADataRecord getSiRNARecordBuffer()
  {
    return siRNARecordBuffer;
  }

  @SuppressWarnings(value = "unused")
  public void setSiRNARecordBuffer(SIRNADataRecord siRNARecordBuffer)
  {
    this.siRNARecordBuffer = siRNARecordBuffer;
  }

  /**
   * Sets each record's plate z-score to its POC and ranks the POC values of the given types with
   * NaN ranked highest and ties given distinct sequential ranks, per plate into ZSCORE_RANK and
   * over the whole experiment into FULL.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  private void resetZScoreRankingToPOCRanking(Set<SIRNAType> calculationTypeSet)
  {
    List<SIRNADataRecord> allValuesRecordBuffer = new ArrayList<SIRNADataRecord>();
    ResizableDoubleArray allValues = new ResizableDoubleArray();
    for (GeneGroupSet geneGroupSet : siRNASource)
    {
      List<SIRNADataRecord> plateBasedValuesRecordBuffer = new ArrayList<SIRNADataRecord>();
      ResizableDoubleArray plateBasedValues = new ResizableDoubleArray();
      for (GeneGroup geneGroup : geneGroupSet)
      {
        for (SIRNADataRecord siRNA : geneGroup)
        {
          setSiRNARecordBuffer(siRNA);
          // Applied to every record, including types outside calculationTypeSet.
          siRNA.setZScore(LevelType.PLATE, siRNA.getPOC());
          if (siRNA.isType(calculationTypeSet))
          {
            plateBasedValuesRecordBuffer.add(siRNA);
            plateBasedValues.addElement(siRNA.getPOC());
            allValuesRecordBuffer.add(siRNA);
            allValues.addElement(siRNA.getPOC());
          }
        }
      }
      try
      {
        // ranks[i] belongs to plateBasedValuesRecordBuffer.get(i) because both were filled in the
        // same loop.
        double[] ranks = new NaturalRanking(NaNStrategy.MAXIMAL, TiesStrategy.SEQUENTIAL).rank(plateBasedValues.getElements());
        for (int i = 0; i < plateBasedValuesRecordBuffer.size(); i++)
        {
          SIRNADataRecord siRNA = plateBasedValuesRecordBuffer.get(i);
          siRNA.setRank(LevelType.ZSCORE_RANK, ranks[i]);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    // Not inside a try block, unlike the per-plate ranking, so a failure here ends the method.
    double[] ranks = new NaturalRanking(NaNStrategy.MAXIMAL, TiesStrategy.SEQUENTIAL).rank(allValues.getElements());
    for (int i = 0; i < allValuesRecordBuffer.size(); i++)
    {
      SIRNADataRecord siRNA = allValuesRecordBuffer.get(i);
      siRNA.setRank(LevelType.FULL, ranks[i]);
    }
  }
}
