/*
 * Ranks the reference set's replicate groups by aggregated z-score once, at construction, and then
 * places any other replicate group on that fixed scale. Construction also writes each reference
 * group's rank to it under LevelType.FULL_ZSCORE_RANK.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.stat.RankRecord;
import pelbetor.ri.sirna.oga.stat.Stats;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.LevelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ReferenceSetRanker {

    private LevelType zScoreLevel;
    private AggregationType replicateAggregation;
    /**
     * Keyed by z-score, so reference groups with equal z-scores collapse to whichever was put
     * last.
     */
    private Map <Double, RankRecord> rankedRecords;
    private TreeSet <Double> orderSet;

    public ReferenceSetRanker(ReferenceSet referenceSet, LevelType zScoreLevel, AggregationType replicateAggregation) {
        this.zScoreLevel = zScoreLevel;
        this.replicateAggregation = replicateAggregation;
        setRanking(referenceSet.getReplicates(), zScoreLevel, replicateAggregation);
    }

    /**
     * Uses the rank of the nearest reference z-score at or above the target, and clamps to the
     * first or last entry outside the range. If reference z-scores -1.0, 0.5 and 2.0 had ranks 1,
     * 2 and 3, a target of 1.0 gets 3, -3.0 gets 1 and 5.0 gets 3.
     */
    public double getRank(final Replicates replicate) {
        // An empty reference set yields -1.0 instead of a rank.
        if (orderSet.isEmpty()) {
            return -1.0;
        }
        double zScore_siRNARankTarget = replicate.getAggregatedZScore(zScoreLevel, replicateAggregation);
        Double zScore_replicateRankedFloor = orderSet.floor(zScore_siRNARankTarget);
        Double zScore_replicateRankedCeiling = orderSet.ceiling(zScore_siRNARankTarget);

        if (zScore_replicateRankedFloor == null) {
            return rankedRecords.get(orderSet.first()).getRank();
        } else if (zScore_replicateRankedCeiling == null) {
            return rankedRecords.get(orderSet.last()).getRank();
        } else {
            return rankedRecords.get(zScore_replicateRankedCeiling).getRank();
        }
    }

   private void setRanking(Collection <Replicates> referenceSetReplicates, LevelType zScoreLevel, AggregationType replicateAggregation) {
        List <RankRecord> rankRecords = new ArrayList <RankRecord> ();
        for (Replicates replicates : referenceSetReplicates) {
            rankRecords.add(new RankRecord(replicates, replicates.getAggregatedZScore(zScoreLevel, replicateAggregation)));
        }
        Stats.rank(rankRecords);
        orderSet = new TreeSet <Double> ();
        rankedRecords = new HashMap <Double, RankRecord> ();
        for (RankRecord rankRecord : rankRecords) {
            orderSet.add(rankRecord.getValue());
            rankedRecords.put(rankRecord.getValue(), rankRecord);
            ((Replicates) rankRecord.getRankedObj()).setRank(LevelType.FULL_ZSCORE_RANK, rankRecord.getRank());
        }
    }
}
