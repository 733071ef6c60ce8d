/*
 * An Experiment that also records which worksheet and which POC column its data comes from, both
 * fixed when it is constructed.
 */
package pelbetor.ri.sirna.oga.data;

public class ExcelSourceExperiment extends Experiment {
  private String sheetName;
  private int pocColumnNum;


  public ExcelSourceExperiment(int experimentID, String experimentName, String sheetName, int pocColumnNum) {
    super(experimentID, experimentName);
    this.sheetName = sheetName;
    this.pocColumnNum = pocColumnNum;
  }

  public int getPocColumnNum() {
    return pocColumnNum;
  }

  public String getSheetName() {
    return sheetName;
  }

}
