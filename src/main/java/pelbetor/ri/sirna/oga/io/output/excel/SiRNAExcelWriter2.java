package pelbetor.ri.sirna.oga.io.output.excel;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.log.LogEntry;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.CalculationType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports the siRNA input data and calculated geneOGA data to Excel spreadsheets.
 */
public class SiRNAExcelWriter2 extends ExcelBase {
    // The workbook that will hold all of the Excel worksheets.
    private Workbook wb;

        // CellStyle to use for column headers.
    private CellStyle headerStyle;
    // CellStyle to use for OGA values.
    private CellStyle ogaStyle;
    // CellStyle to use for singletons.
    private CellStyle singletonStyle;

    // CellStyle to use for right aligned text.
    private CellStyle alignRightStyle;
    // CellStyle to use for toxic siRNAs.
    private CellStyle toxicStyle;
    // CellStyle to use for Growth Promoters.
    private CellStyle growthPromoterStyle;
    // CellStyle to use for numeric values of toxic siRNAs.
    private CellStyle toxicNumericStyle;
    // CellStyle to use for numeric values of Growth Promoters.
    private CellStyle growthPromoterNumericStyle;
    // CellStyle to use for P values that were determined to be hits.
    private CellStyle hitPValueNumericStyle;
    // CellStyle to use for P values that were not determined to be hits.
    private CellStyle notHitPValueNumericStyle;
    // CellStyle to use for P values that were determined to be hits.
    private CellStyle hitPValueStyle;
    // CellStyle to use for P values that were not determined to be hits.
    private CellStyle notHitPValueStyle;


    /**
     * Initializes a new instance that writes the analysis of all siRNAs to an Excel workbook of the given version. 
     * @param spreadsheetVersion the spreadsheet version.
     * @param calculationOptions the calculation options that were used for the analysis.
     */
    public SiRNAExcelWriter2(SpreadsheetVersion spreadsheetVersion, CalculationOptions calculationOptions) {
        super(spreadsheetVersion, calculationOptions);
        // Only EXCEL97 and EXCEL2007 create a workbook. Any other version leaves wb null, and
        // createStyles() below would then fail on its first call.
        switch (spreadsheetVersion) {
            case EXCEL97:
                this.wb = new HSSFWorkbook();
                break;
            case EXCEL2007:
                this.wb = new XSSFWorkbook();                
                break;
        default:
            break;            
        }
        // Styles must be created after the workbook exists, because CellStyle and Font objects
        // belong to the workbook that made them and cannot be shared across workbooks.
        createStyles();  
    }
    
    /**
     * Write out the workbook
     * @param excelOutputFile file to save the workbook.
     * @param launchExcel whether to launch the output file in Excel or not.
     * @throws IOException if the file cannot be created.
     */
    public File writeWorkbook(File excelOutputFile, boolean launchExcel) throws IOException {
        return writeWorkbook(wb, excelOutputFile, launchExcel);
    }

    /**
     * Returns the workbook this writer is working on.
     * @return  The workbook this writer is working on.
     */
    public Workbook getWorkbook() {
        return wb;
    }

    /**
     * Creates an Excel worksheet that holds the analysis information for a collection of siRNAs.
     * @param siRNADataSource the data source containing the siRNAs.
     * @param sheetName the name of the worksheet to create.
     * @return the worksheet that contains the siRNA calculated data added to it.
     * @throws IOException if the spreadsheet cannot be written for some reason.
     */
    public Sheet createAnalysisWorksheet(
            SIRNASourceIF siRNADataSource, 
            String sheetName) throws IOException {
        
        // Truncate the sheetname to 30 characters if it is too long.
        if (sheetName.length() > 30) {
            // A sheet name longer than 30 characters is cut to its first 30. Two long names that
            // share a 30-character prefix will collide in createSheet, which does not retry here.
            sheetName = sheetName.substring(0, 30);
        }

        // Create the spreadsheet.
        Sheet sheet = wb.createSheet(getSheetName(null, sheetName, null));
        Drawing drawing = sheet.createDrawingPatriarch();

        // Write out the column headers; the first one carries the calculation options as a comment.
        int columnIndex = 0;
        // Only row 0 is created here; every later header call fetches it with getRow(0), so this
        // call must stay first. The calculation options string is attached to the BARCODE header
        // as a cell comment through the sheet's drawing patriarch.
        setCellValue(sheet.createRow(0), columnIndex++, "BARCODE", getCalculationOptions().toString(), drawing, headerStyle);
        createHeader(sheet.getRow(0), columnIndex++, "ROW");
        createHeader(sheet.getRow(0), columnIndex++, "COLUMN");
        createHeader(sheet.getRow(0), columnIndex++, "ROOT");
        createHeader(sheet.getRow(0), columnIndex++, "LOT");
        createHeader(sheet.getRow(0), columnIndex++, "SEQUENCE");
        createHeader(sheet.getRow(0), columnIndex++, "GENE_ID");
        createHeader(sheet.getRow(0), columnIndex++, "GENE");
        createHeader(sheet.getRow(0), columnIndex++, "siRNA COUNT");
        createHeader(sheet.getRow(0), columnIndex++, "REPLICATE COUNT");
        createHeader(sheet.getRow(0), columnIndex++, "REPLICATE ID");
        createHeader(sheet.getRow(0), columnIndex++, "TYPE");
        createHeader(sheet.getRow(0), columnIndex++, "POC");
        // The plate-level columns exist only for plate-based sources. The data loop below still
        // writes values under these names for every source, so those values depend on the map
        // lookup finding no column.
        if (siRNADataSource.isPlateBased()) {
            createHeader(sheet.getRow(0), columnIndex++, "POC_RANK-PLATE");
            createHeader(sheet.getRow(0), columnIndex++, "POC_RANK-MEDIAN AGGREGATED");
            createHeader(sheet.getRow(0), columnIndex++, "PLATE OGA");
            createHeader(sheet.getRow(0), columnIndex++, "PLATE OGA PVALUE");
            createHeader(sheet.getRow(0), columnIndex++, "PLATE OGA NON_MONOT CORR PVALUE");
            createHeader(sheet.getRow(0), columnIndex++, "PLATE OGA CORR PVALUE");
            createHeader(sheet.getRow(0), columnIndex++, "PLATE OGA_CENSOR");
            createHeader(sheet.getRow(0), columnIndex++, "PLATE ZSCORE");
            createHeader(sheet.getRow(0), columnIndex++, "PLATE ZSCORE-MEDIAN AGGREGATED");
            createHeader(sheet.getRow(0), columnIndex++, "PLATE ZSCORE RANK");
        }
        createHeader(sheet.getRow(0), columnIndex++, "FULL OGA");
        createHeader(sheet.getRow(0), columnIndex++, "FULL OGA PVALUE");
        createHeader(sheet.getRow(0), columnIndex++, "FULL OGA NON_MONOT CORR PVALUE");
        createHeader(sheet.getRow(0), columnIndex++, "FULL OGA CORR PVALUE");
        createHeader(sheet.getRow(0), columnIndex++, "FULL OGA_CENSOR");
        createHeader(sheet.getRow(0), columnIndex++, "FULL REFSET_RANK");
        createHeader(sheet.getRow(0), columnIndex++, "FULL ZSCORE");
        createHeader(sheet.getRow(0), columnIndex++, "PVALUE");
        createHeader(sheet.getRow(0), columnIndex++, "PVALUE RANK");
        createHeader(sheet.getRow(0), columnIndex++, "CORR PVALUE");
        createHeader(sheet.getRow(0), columnIndex++, "NON_MONOT CORR PVALUE");
        
        // Up-hit columns are added only when the source asks for them. The data loop still reads
        // the STOUFFERUPHIT p-value for every record.
        if (siRNADataSource.includeUpHitCalculations()) {
        	createHeader(sheet.getRow(0), columnIndex++, "UP HIT PVALUE");
            createHeader(sheet.getRow(0), columnIndex++, "UP HIT PVALUE RANK");
            createHeader(sheet.getRow(0), columnIndex++, "UP HIT CORR PVALUE");           	
        }

        // Cells in the data rows are placed by header text through this map, so it must be built
        // after every header is written. A name that has no header, such as the plate or up-hit
        // columns when those blocks are skipped, or "POC" on the summary sheet, never gets a
        // column from it.
        Map<String, Integer> columnMap = getColumnHeaderMap(sheet);

        // For each siRNA, add a row.
        for (GeneGroupSet geneGroupSet : siRNADataSource) {
        	for (GeneGroup geneGroup : geneGroupSet) {
	            Gene gene = geneGroup.getGene();
                // The siRNA and replicate counts are per gene, not per group. They are computed
                // once per GeneGroup and repeated on every record row of that group.
                int totalSiRNACount = siRNADataSource.getSiRNAs(gene).size();
                int totalSiRNAReplicateCount = siRNADataSource.getReplicateManager().getReplicates(gene).size();
            	for (SIRNADataRecord siRNADataRecord : geneGroup) {
                    // Only targeting, non-targeting control and excluded siRNAs get a full
                    // analysis row. Records of any other type in the group are left out of this
                    // sheet.
                    if (siRNADataRecord.isType(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED))) {
		                // Each data row goes right after the current last row: getLastRowNum() +
		                // 1, so row 1 follows the header at row 0. This keeps rows contiguous as
		                // long as nothing else writes below.
		                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
		                setCellValue(row, columnMap, "BARCODE", siRNADataRecord.getPlateCoordinate().getBarcode(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "ROW", siRNADataRecord.getPlateCoordinate().getRow(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "COLUMN", siRNADataRecord.getPlateCoordinate().getColumn(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "ROOT", siRNADataRecord.getRoot(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "LOT", siRNADataRecord.getLot(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "SEQUENCE", siRNADataRecord.getSequence(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "GENE_ID", siRNADataRecord.getPrimaryGene().getGeneID(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "GENE", siRNADataRecord.getPrimaryGene().getGeneSymbol(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "siRNA COUNT",totalSiRNACount, null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "REPLICATE COUNT", totalSiRNAReplicateCount, null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "REPLICATE ID", siRNADataSource.getReplicateManager().getReplicates(siRNADataRecord).getReplicateID(), null, drawing, notHitPValueStyle);

		                // POC
		                setCellValue(row, columnMap, "TYPE", siRNADataRecord.getSIRNAType(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "POC", siRNADataRecord.getPOC(), null, drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "POC_RANK-PLATE", siRNADataRecord.getRank(LevelType.PLATE, -1), siRNADataRecord.getCalculationDetails(CalculationType.RANK, LevelType.PLATE), drawing, notHitPValueStyle);          
		                // A plate rank of -1 is the default passed to getRank when there is no
		                // plate rank. In that case the aggregated column shows the text "NA"
		                // instead of a number.
		                if (siRNADataRecord.getRank(LevelType.PLATE, -1) == -1) {
		                	setCellValue(row, columnMap, "POC_RANK-MEDIAN AGGREGATED", "NA", null, drawing, notHitPValueStyle);
		                } else {
		                	setCellValue(row, columnMap, "POC_RANK-MEDIAN AGGREGATED", siRNADataSource.getReplicateManager().getReplicatesInPlate(siRNADataRecord).getAggregatedRank(LevelType.PLATE, AggregationType.MEDIAN), null, drawing, notHitPValueStyle);
                        }
                        setCellValue(row, columnMap, "PLATE OGA", siRNADataRecord.getOGA(LevelType.PLATE, Double.NaN), siRNADataRecord.getCalculationDetails(CalculationType.OGA, LevelType.PLATE), drawing, notHitPValueStyle);
                        // The OGA_PLATE p-value can be absent. When it is null, all three plate
                        // p-value cells are left empty rather than dereferencing it.
                        if (siRNADataRecord.getPValue(PValueType.OGA_PLATE) != null) {
                            setCellValue(row, columnMap, "PLATE OGA PVALUE", siRNADataRecord.getPValue(PValueType.OGA_PLATE).getRawPValue(), null, drawing, notHitPValueStyle);
                            setCellValue(row, columnMap, "PLATE OGA NON_MONOT CORR PVALUE", siRNADataRecord.getPValue(PValueType.OGA_PLATE).getCorrectedPValue(), siRNADataRecord.getCalculationDetails(CalculationType.PVALUE, LevelType.PLATE), drawing, notHitPValueStyle);
                            setCellValue(row, columnMap, "PLATE OGA CORR PVALUE", siRNADataRecord.getPValue(PValueType.OGA_PLATE).getMonotonizedCorrectedPValue(), null, drawing, notHitPValueStyle);                    	
		                }
		                setCellValue(row, columnMap, "PLATE OGA_CENSOR", siRNADataRecord.getFlag(LevelType.PLATE), siRNADataRecord.getCalculationDetails(CalculationType.CENSORFLAG, LevelType.PLATE), drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "PLATE ZSCORE", siRNADataRecord.getZScore(LevelType.PLATE), siRNADataRecord.getCalculationDetails(CalculationType.ZSCORE, LevelType.PLATE), drawing, notHitPValueStyle);
		                setCellValue(row, columnMap, "PLATE ZSCORE-MEDIAN AGGREGATED", siRNADataRecord.getAggregatedZScore(LevelType.PLATE, LevelType.FULL, AggregationType.MEDIAN), null, drawing, notHitPValueStyle);
                	    setCellValue(row, columnMap, "PLATE ZSCORE RANK", siRNADataRecord.getRank(LevelType.ZSCORE_RANK, -1), null, drawing, notHitPValueStyle);

                	    setCellValue(row, columnMap, "FULL OGA", siRNADataRecord.getOGA(LevelType.FULL, Double.NaN), siRNADataRecord.getCalculationDetails(CalculationType.OGA, LevelType.FULL), drawing, notHitPValueStyle);
                        // Same null guard as the plate block: a record without an OGA_FULL p-value
                        // gets no full OGA p-value cells.
                        if (siRNADataRecord.getPValue(PValueType.OGA_FULL) != null) {
                            setCellValue(row, columnMap, "FULL OGA PVALUE", siRNADataRecord.getPValue(PValueType.OGA_FULL).getRawPValue(), null, drawing, notHitPValueStyle);
                            setCellValue(row, columnMap, "FULL OGA NON_MONOT CORR PVALUE", siRNADataRecord.getPValue(PValueType.OGA_FULL).getCorrectedPValue(), siRNADataRecord.getCalculationDetails(CalculationType.PVALUE, LevelType.FULL), drawing, notHitPValueStyle);
                            setCellValue(row, columnMap, "FULL OGA CORR PVALUE", siRNADataRecord.getPValue(PValueType.OGA_FULL).getMonotonizedCorrectedPValue(), null, drawing, notHitPValueStyle);                    	
                        }
	                    setCellValue(row, columnMap, "FULL OGA_CENSOR", siRNADataRecord.getFlag(LevelType.FULL), siRNADataRecord.getCalculationDetails(CalculationType.CENSORFLAG, LevelType.FULL), drawing, notHitPValueStyle);
                	    setCellValue(row, columnMap, "FULL REFSET_RANK", siRNADataRecord.getRank(LevelType.FULL_REFSET_RANK,-1), null, drawing, notHitPValueStyle);
                	    setCellValue(row, columnMap, "FULL ZSCORE", siRNADataRecord.getZScore(LevelType.FULL), null, drawing, notHitPValueStyle);
                	    // The STOUFFER p-value is read without a null check, so every record
                	    // reaching this loop is assumed to carry one.
                	    setCellValue(row, columnMap, "PVALUE", siRNADataRecord.getPValue(PValueType.STOUFFER).getRawPValue(), null, drawing, notHitPValueStyle);
                	    setCellValue(row, columnMap, "PVALUE RANK", siRNADataRecord.getPValue(PValueType.STOUFFER).getPValueRank(), null, drawing, notHitPValueStyle);
                        // The header "CORR PVALUE" takes the monotonized corrected value, and
                        // "NON_MONOT CORR PVALUE" takes the plain corrected value.
                        setCellValue(row, columnMap, "CORR PVALUE", siRNADataRecord.getPValue(PValueType.STOUFFER).getMonotonizedCorrectedPValue(), null, drawing, notHitPValueStyle);
                        setCellValue(row, columnMap, "NON_MONOT CORR PVALUE", siRNADataRecord.getPValue(PValueType.STOUFFER).getCorrectedPValue(), null, drawing, notHitPValueStyle);
                        
                        setCellValue(row, columnMap, "UP HIT PVALUE", siRNADataRecord.getPValue(PValueType.STOUFFERUPHIT).getRawPValue(), null, drawing, notHitPValueStyle);
                        setCellValue(row, columnMap, "UP HIT PVALUE RANK", siRNADataRecord.getPValue(PValueType.STOUFFERUPHIT).getPValueRank(), null, drawing, notHitPValueStyle);
                        // The up-hit "CORR PVALUE" column takes the plain corrected value, unlike
                        // the STOUFFER "CORR PVALUE" above, which takes the monotonized one.
                        setCellValue(row, columnMap, "UP HIT CORR PVALUE", siRNADataRecord.getPValue(PValueType.STOUFFERUPHIT).getCorrectedPValue(), null, drawing, notHitPValueStyle);
                    }
                }            	
            }            	
        }
        
        // Add a row for each siRNA that is not used in the calculation.
        for (SIRNADataRecord siRNADataRecord : siRNADataSource.getNonCalculatingSiRNAs()) {
            // Non-calculating siRNAs are appended after all analysis rows. They fill only
            // identity, TYPE and POC, and every calculated column stays blank.
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            setCellValue(row, columnMap, "BARCODE", siRNADataRecord.getPlateCoordinate().getBarcode(), null, drawing, notHitPValueStyle);
            setCellValue(row, columnMap, "ROW", siRNADataRecord.getPlateCoordinate().getRow(), null, drawing, notHitPValueStyle);
            setCellValue(row, columnMap, "COLUMN", siRNADataRecord.getPlateCoordinate().getColumn(), null, drawing, notHitPValueStyle);
            setCellValue(row, columnMap, "ROOT", siRNADataRecord.getRoot(), null, drawing, notHitPValueStyle);
            setCellValue(row, columnMap, "LOT", siRNADataRecord.getLot(), null, drawing, notHitPValueStyle);
            setCellValue(row, columnMap, "SEQUENCE", siRNADataRecord.getSequence(), null, drawing, notHitPValueStyle);
            setCellValue(row, columnMap, "GENE_ID", siRNADataRecord.getPrimaryGene().getGeneID(), null, drawing, notHitPValueStyle);
            setCellValue(row, columnMap, "GENE", siRNADataRecord.getPrimaryGene().getGeneSymbol(), null, drawing, notHitPValueStyle);            
            setCellValue(row, columnMap, "TYPE", siRNADataRecord.getSIRNAType(), null, drawing, notHitPValueStyle);
            setCellValue(row, columnMap, "POC", siRNADataRecord.getPOC(), null, drawing, notHitPValueStyle);
        }

        // Sizing runs once, after every row exists, so the widths fit the final contents.
        autoSizeAllColumns(sheet);
        
        return sheet;
    }

    /**
     * Creates an Excel worksheet that summarizes the p-Value data for the analysis.
     * @param  dataSource the data source containing all of the siRNA data.
     * @param sourceSheetName The source worksheet name.
     * @return  An Excel worksheet that summarizes the p-Value data for the analysis.
     * @throws IOException if the spreadsheet cannot be written for some reason.
     */
    public Sheet addGenePValueWorksheet(SIRNASourceIF dataSource, String sourceSheetName) throws IOException {

        // Create the worksheet name.
        String sheetName = getSheetName(null, sourceSheetName, "summary");

        // Create the worksheet.
        Sheet sheet = createSheet(wb, sheetName);

        // Create the header row.
        int columnIndex = 0;
        Row headerRow = sheet.createRow(0);
        createHeader(headerRow, columnIndex++, "GENE_ID");
        createHeader(headerRow, columnIndex++, "GENE");
        createHeader(headerRow, columnIndex++, "PVALUE");
        createHeader(headerRow, columnIndex++, "RANK");
        createHeader(headerRow, columnIndex++, "PVALUE-CORRECTED");
        
        if (dataSource.includeUpHitCalculations()) {
            createHeader(headerRow, columnIndex++, "UP HIT PVALUE-CORRECTED");
            createHeader(headerRow, columnIndex++, "UP HIT RANK");
            createHeader(headerRow, columnIndex++, "UP HIT PVALUE");
            
        }

        Map<String, Integer> columnMap = getColumnHeaderMap(sheet);

        // One row is written per gene of the listed types.
        Set<Gene> genes = dataSource.getGenes(SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED));

        for (Gene gene : genes) {
            List<GeneGroup> geneGroups = dataSource.getGeneGroups(gene);
            // The gene's p-values are taken from the first record of its first group. This assumes
            // every gene has at least one group with at least one record, and that gene-level
            // p-values are the same on each of its records.
            SIRNADataRecord siRNA = geneGroups.get(0).getSIRNADataRecords().get(0);
            
            // Create the row and set up the cells.
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            // Numeric cells default to the not-hit style. They switch to the hit style only when
            // the corrected p-value is strictly below the configured cutoff; a value equal to the
            // cutoff is not a hit.
            CellStyle numCellStyle = notHitPValueNumericStyle;
            double corrPValue = siRNA.getPValue(PValueType.STOUFFER).getCorrectedPValue();
            double pValueRank = siRNA.getPValue(PValueType.STOUFFER).getPValueRank();
            double pValue = siRNA.getPValue(PValueType.STOUFFER).getRawPValue();
            if (corrPValue < getCalculationOptions().getPValueHitCutoff()) {
	            numCellStyle = hitPValueNumericStyle;
            }
            setCellValue(row, columnMap, "GENE_ID", siRNA.getPrimaryGene().getGeneID(), null, null, notHitPValueStyle);
            setCellValue(row, columnMap, "GENE", siRNA.getPrimaryGene().getGeneSymbol(), null, null, notHitPValueStyle);
            // The summary header row has no "POC" column, so this value is not placed in any
            // column.
            setCellValue(row, columnMap, "POC", siRNA.getPOC(), null, null, notHitPValueStyle);
            setCellValue(row, columnMap, "PVALUE-CORRECTED", corrPValue, null, null, numCellStyle);
            setCellValue(row, columnMap, "RANK", pValueRank, null, null, notHitPValueStyle);
            setCellValue(row, columnMap, "PVALUE", pValue, null, null, notHitPValueStyle);
            
            // The up-hit corrected value gets the hit style by the same strict "< cutoff" rule. It
            // is read and written even when the up-hit headers were never created.
            setCellValue(row, columnMap, "UP HIT PVALUE-CORRECTED", siRNA.getPValue(PValueType.STOUFFERUPHIT).getCorrectedPValue(), null, null, siRNA.getPValue(PValueType.STOUFFERUPHIT).getCorrectedPValue() < getCalculationOptions().getPValueHitCutoff() ? hitPValueNumericStyle : notHitPValueNumericStyle);
            setCellValue(row, columnMap, "UP HIT RANK", siRNA.getPValue(PValueType.STOUFFERUPHIT).getPValueRank(), null, null, notHitPValueStyle);
            setCellValue(row, columnMap, "UP HIT PVALUE", siRNA.getPValue(PValueType.STOUFFERUPHIT).getRawPValue(), null, null, notHitPValueStyle);
        }

        autoSizeAllColumns(sheet);

        return sheet;
    }

    /**
     * Creates a new worksheet with the given name.  If the name already exists, it
     * retries with a name that includes the next sheet number.
     * @param wb the workbook.
     * @param sheetName the sheet name to create.
     * @return the sheet with the given name.
     */
    private Sheet createSheet(Workbook wb, String sheetName) {
        try {
            return wb.createSheet(sheetName);
        } catch (IllegalArgumentException e) {
            // Only the duplicate-name failure is retried, matched on the exact POI message text.
            // The retry uses the sheet count + 1 as a qualifier and recurses until a free name is
            // found. Any other IllegalArgumentException is thrown on.
            if (e.getMessage().equals("The workbook already contains a sheet of this name")) {
                // For example, a workbook that already holds 3 sheets retries with the qualifier
                // "4".
                sheetName = getSheetName("" + (wb.getNumberOfSheets() + 1), sheetName, null);
                return createSheet(wb, sheetName);
            }
            throw e;
        }
    }

    /**
     * Creates an Excel worksheet that summarizes the log data for the analysis.
     * @param oga the analysis tool client. 
     * @param sourceSheetName The source worksheet name.
     * @return  An Excel worksheet that summarizes the log data for the analysis.
     * @throws IOException if the spreadsheet cannot be written for some reason.
     */
    public Sheet createLogWorksheet(OGAAnalysisBase oga, String sourceSheetName) throws IOException {

        // Create the worksheet name.
        String sheetName = getSheetName(null, sourceSheetName, "log");

        // Create the worksheet.
        Sheet sheet = wb.createSheet(sheetName);

        // Create the header row.
        int columnIndex = 0;
        Row headerRow = sheet.createRow(0);
        headerRow.createCell(columnIndex++).setCellValue("Date");
        headerRow.createCell(columnIndex++).setCellValue("Entry");

        Map<String, Integer> columnMap = getColumnHeaderMap(sheet);

        for (LogEntry logEntry : oga.getLogEntries()) {
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            // The date is written with its toString() text, so the cell is a string, not an Excel
            // date.
            setCellValue(row, columnMap, "Date", logEntry.getLogDate().toString(), null, null, notHitPValueStyle);
            setCellValue(row, columnMap, "Entry", logEntry.getLogEntry(), null, null, notHitPValueStyle);
        }

        autoSizeAllColumns(sheet);

        return sheet;
    }

    /**
     * Creates a worksheet that summarizes Parameters used in the analysis.
     * @param calculationResults information about the calculation that was done.
     */
    public void addParameterSummaryWorksheet(CalculationResults calculationResults) {

        CalculationOptions calculationOptions = calculationResults.getCalculationOptions();

        // Create the worksheet.
        Sheet sheet = wb.createSheet("Analysis Details");
        int rowNum = 0;
        Row row = sheet.createRow(rowNum++);
        setCellValue(row, 0, "Parameter Set Name", headerStyle); 
        setCellValue(row, 1, calculationOptions.getCalculationOptionsName(), alignRightStyle);
        
        row = sheet.createRow(rowNum++);
        setCellValue(row, 0, "Analysis Time", headerStyle); 
        // The elapsed time is the end minus the start in milliseconds. The two flags suppress
        // leading zero units and keep trailing zero units, so 90000 ms reads like "1 minute 30
        // seconds".
        String duration = DurationFormatUtils.formatDurationWords(
                calculationResults.getEndTime().getTime() - calculationResults.getStartTime().getTime(), 
                true, 
                false);
        setCellValue(row, 1, duration, alignRightStyle);
        
    }

    /**
     * Creates and styles a column header.
     * @param row the row of the sheet that will hold the header.
     * @param columnIndex the index of the column that will hold the header.
     * @param header the header string.
     * @return the created column header.
     */
    private Cell createHeader(Row row, int columnIndex, String header) {
        Cell cell = row.createCell(columnIndex);
        cell.setCellValue(header);
        cell.setCellStyle(headerStyle);
        return cell;
    }


    /**
     * Creates a temporary Excel file, loads the workbook, and launches it into Excel.
     * @throws IOException if the file cannot be created.
     */
    public void launchExcelTemp() throws IOException {
        File outputFile;
        // The temp file's extension follows the workbook format: .xls only for EXCEL97, and .xlsx
        // for anything else.
        switch (getSpreadsheetVersion()) {
            case EXCEL97:
                outputFile = File.createTempFile("excel", ".xls");
                break;
            default:
                outputFile = File.createTempFile("excel", ".xlsx");
                break;
        }
        FileOutputStream out = new FileOutputStream(outputFile);
        // If write throws, the stream is closed and the partial temp file remains.
        try {
            wb.write(out);
        } finally {
            out.close();
        }
        launchExcel(outputFile);
    }
    
    /**
     * Creates a temporary Excel file and loads the workbook and returns the file.
     * This file will not be deleted by default.
     * @throws IOException if the file cannot be created or written.
     */
    public File writeExcelTemp() throws IOException {
        File outputFile;
        switch (getSpreadsheetVersion()) {
            case EXCEL97:
                outputFile = File.createTempFile("excel", ".xls");
                break;
            default:
                outputFile = File.createTempFile("excel", ".xlsx");
                break;
        }
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            wb.write(out);
        } finally {
            out.close();
        }
        return outputFile;
    }  
    
    /**
     * Writes the contents of the workbook to the fileout specified.
     * @param out The outputstream of the file to be written.
     * @throws IOException if the file cannot be created or written.
     */
    public void writeExcel(OutputStream out) throws IOException {
        // The caller owns this stream. It is flushed but not closed here, so the caller must close
        // it.
        wb.write(out);
        out.flush();
    }
    
    /**
     * Creates a temporary Excel file and loads the workbook and returns a File reference to it.
     * @param wb the workbook to use for writing a temporary Excel file.
     * @throws IOException if the file cannot be created or written.
     */
    public static File writeExcelTemp(Workbook wb) throws IOException {
        File outputFile;
        // The extension is chosen from the workbook class: HSSF is the binary .xls format, and any
        // other implementation is saved as .xlsx.
        if (wb instanceof HSSFWorkbook) {
            outputFile = File.createTempFile("excel", ".xls");
        } else {
            outputFile = File.createTempFile("excel", ".xlsx");
        }
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            wb.write(out);
        } finally {
            out.close();
        }
        return outputFile;
    }  
    
    /**
     * Creates an Excel file and loads the workbook and returns a File reference to it.
     * @param outputDirFile the directory to place the file. 
     * @param baseName the base name of the file.
     * @param wb the workbook to use for writing a temporary Excel file.
     * @throws IOException if the file cannot be created or written.
     */
    public static File writeExcelTemp(File outputDirFile, String baseName, Workbook wb) throws IOException {
        File outputFile;
        if (wb instanceof HSSFWorkbook) {
            // An existing file with this name in the directory is overwritten.
            outputFile = new File(outputDirFile, baseName + ".xls");
        } else {
            outputFile = new File(outputDirFile, baseName + ".xlsx");
        }
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            wb.write(out);
        } finally {
            out.close();
        }
        return outputFile;
    }
    
    /**
     * Creates the CellStyles that are used to format the Excel file.
     */
    private void createStyles() {
        // Number format used by the numeric styles.
        DataFormat format = wb.createDataFormat();

        // Every font is 10-point Calibri, and they differ only in color and weight.
        Font whiteFont = wb.createFont();
        whiteFont.setFontName("Calibri");
        whiteFont.setFontHeightInPoints((short) 10);
        whiteFont.setColor(IndexedColors.WHITE.getIndex());

        Font brownFont = wb.createFont();
        brownFont.setFontName("Calibri");
        brownFont.setFontHeightInPoints((short) 10);
        brownFont.setColor(IndexedColors.DARK_YELLOW.getIndex());
        
        Font blackFont = wb.createFont();
        blackFont.setFontName("Calibri");
        blackFont.setFontHeightInPoints((short) 10);
        blackFont.setColor(IndexedColors.BLACK.getIndex());

        Font blackBoldFont = wb.createFont();
        blackBoldFont.setFontName("Calibri");
        blackBoldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        blackBoldFont.setFontHeightInPoints((short) 10);
        blackBoldFont.setColor(IndexedColors.BLACK.getIndex());

        ogaStyle = wb.createCellStyle();
        // "0.0000" shows four decimal places, so 0.123456 displays as 0.1235. The underlying cell
        // value stays unrounded.
        ogaStyle.setDataFormat(format.getFormat("0.0000"));
        ogaStyle.setFont(blackFont);

        growthPromoterStyle = wb.createCellStyle();
        growthPromoterStyle.setFillForegroundColor(IndexedColors.SEA_GREEN.getIndex());
        growthPromoterStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        growthPromoterStyle.setFont(whiteFont);

        toxicStyle = wb.createCellStyle();
        toxicStyle.setFillForegroundColor(IndexedColors.DARK_RED.getIndex());
        toxicStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        toxicStyle.setFont(whiteFont);

        growthPromoterNumericStyle = wb.createCellStyle();
        growthPromoterNumericStyle.setFillForegroundColor(IndexedColors.SEA_GREEN.getIndex());
        growthPromoterNumericStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        growthPromoterNumericStyle.setFont(whiteFont);
        growthPromoterNumericStyle.setDataFormat(format.getFormat("0.0000"));

        toxicNumericStyle = wb.createCellStyle();
        toxicNumericStyle.setFillForegroundColor(IndexedColors.DARK_RED.getIndex());
        toxicNumericStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        toxicNumericStyle.setFont(whiteFont);
        toxicNumericStyle.setDataFormat(format.getFormat("0.0000"));

        singletonStyle = wb.createCellStyle();
        singletonStyle.setFillForegroundColor(IndexedColors.TAN.getIndex());
        singletonStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        singletonStyle.setFont(brownFont);
        
        // The hit styles share a light green solid fill and thin borders on all four sides. The
        // not-hit styles have no fill, so hits stand out in the sheet.
        hitPValueNumericStyle = wb.createCellStyle();
        hitPValueNumericStyle.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        hitPValueNumericStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        hitPValueNumericStyle.setBorderTop(CellStyle.BORDER_THIN);
        hitPValueNumericStyle.setBorderBottom(CellStyle.BORDER_THIN);
        hitPValueNumericStyle.setBorderLeft(CellStyle.BORDER_THIN);
        hitPValueNumericStyle.setBorderRight(CellStyle.BORDER_THIN);
        hitPValueNumericStyle.setFont(blackFont);
        
        hitPValueStyle = wb.createCellStyle();
        hitPValueStyle.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        hitPValueStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        hitPValueStyle.setBorderTop(CellStyle.BORDER_THIN);
        hitPValueStyle.setBorderBottom(CellStyle.BORDER_THIN);
        hitPValueStyle.setBorderLeft(CellStyle.BORDER_THIN);
        hitPValueStyle.setBorderRight(CellStyle.BORDER_THIN);
        hitPValueStyle.setFont(blackFont);
        
        // The numeric not-hit style sets no data format, so values show in the default general
        // format.
        notHitPValueNumericStyle = wb.createCellStyle();
        notHitPValueNumericStyle.setFillPattern(CellStyle.NO_FILL);
        notHitPValueNumericStyle.setFont(blackFont);
        
        notHitPValueStyle = wb.createCellStyle();
        notHitPValueStyle.setFillPattern(CellStyle.NO_FILL);
        notHitPValueStyle.setFont(blackFont);
        
        alignRightStyle = wb.createCellStyle();
        alignRightStyle.setFillPattern(CellStyle.NO_FILL);
        alignRightStyle.setFont(blackFont);
        alignRightStyle.setAlignment(CellStyle.ALIGN_RIGHT);
        

        // The header style is the only one with the bold font.
        headerStyle = wb.createCellStyle();
        headerStyle.setFillPattern(CellStyle.NO_FILL);
        headerStyle.setFont(blackBoldFont);
        
    }


}
