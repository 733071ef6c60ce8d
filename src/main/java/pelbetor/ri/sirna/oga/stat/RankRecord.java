package pelbetor.ri.sirna.oga.stat;

/**
 * A value to rank, the object it belongs to, and the rank Stats.rank gives it.
 */
public class RankRecord {
    private Object rankedObj;
    private double value;
    /**
     * 0.0 until setRank is called. Object and value are fixed at construction.
     */
    private double rank;

    public RankRecord(Object rankedObj, double value) {
        this.rankedObj = rankedObj;
        this.value = value;
    }

    public Object getRankedObj() {
        return rankedObj;
    }

    public double getValue() {
        return value;
    }

    public double getRank() {
        return rank;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }
}
