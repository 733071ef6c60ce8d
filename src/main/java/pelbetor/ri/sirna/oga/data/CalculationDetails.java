package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.sirna.oga.types.LevelType;

/**
 * How a value of a record was calculated; its text is shown beside the value in Excel output.
 */
public interface CalculationDetails {
    /**
     * ExcelBase writes the details' toString as the cell comment.
     */
    LevelType getLevelType();
}
