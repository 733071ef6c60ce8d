package pelbetor.ri.sirna.oga.io.output.excel;

import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.io.output.AbstractOGAOutputter;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.results.CalculationResults;

import java.io.File;
import java.io.IOException;

import org.apache.poi.ss.SpreadsheetVersion;

public class ExcelOGAOutputter extends AbstractOGAOutputter implements CalculateListenerIF {

    /**
     * Global switch shared by every outputter; when true the written workbook is opened after
     * saving.
     */
    public static boolean AUTO_OPEN_ANALYSIS_EXCELFILE = true;

    private File excelOutputFile;
    private boolean includeAnalysisWorksheet;

    public ExcelOGAOutputter(File excelOutputFile, boolean includeAnalysisWorksheet) throws IOException {
        super();
        this.excelOutputFile = excelOutputFile.getAbsoluteFile();
        this.includeAnalysisWorksheet = includeAnalysisWorksheet;
        // Fails fast when the parent directory neither exists nor can be created, so a bad path
        // surfaces before any calculation runs. A bare file name has the working directory as
        // parent.
        if (!this.excelOutputFile.getParentFile().isDirectory() && !this.excelOutputFile.getParentFile().mkdirs())
            throw new IOException("Unable to create output directory " + this.excelOutputFile.getParentFile());
    }

    @Override
    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {
        // Superclass bookkeeping runs first; a failed calculation writes no workbook.
        super.workedCompleted(oraCalculateThread, calculationResults, success);
        if (!success) {
            return;
        }

        try {
            this.outputToExcel(calculationResults.getSiRNASource(), calculationResults);
        } catch (IOException e) {
            // A failed write is only printed, so the listener callback never propagates the
            // IOException.
            e.printStackTrace(); // @TODO - Handle IOExceptions elegantly
        }
    }

    /**
     * Persist the out to an Excel document
     */
    protected File outputToExcel(SIRNASourceIF siRNASource, CalculationResults calculationResults) throws IOException {
        // Write up output to an excel workbook
        log("Writing analysis MS Excel Document to directory- " + this.excelOutputFile);

        // Excel 2007 format gives the larger row and column limits needed for big screens.
        SiRNAExcelWriter2 siRNAExcelWriter = new SiRNAExcelWriter2(SpreadsheetVersion.EXCEL2007, getCalculationOptions());

        /* Write out the Gene-PValue summary information */
        siRNAExcelWriter.addGenePValueWorksheet(siRNASource, siRNASource.getExperiment().getExperimentName());

        /**
         * Write out detailed analysis sheet
         */
        if (includeAnalysisWorksheet)
            siRNAExcelWriter.createAnalysisWorksheet(siRNASource, siRNASource.getExperiment().getExperimentName());

        /**
         * Write out parameter summary workshet
         */
        siRNAExcelWriter.addParameterSummaryWorksheet(calculationResults);

        // Sheets are written in the order added: gene p-values, optional analysis, then parameter
        // summary.
        return siRNAExcelWriter.writeWorkbook(excelOutputFile, AUTO_OPEN_ANALYSIS_EXCELFILE);
    }

}
