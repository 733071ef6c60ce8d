package pelbetor.ri.sirna.oga.io.input;

import pelbetor.ri.csv.CSVReader;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.util.ExtString;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads CRISPR guide results from a tab-separated file whose header row names the columns gene,
 * gene_id, sequence and value. The source is not plate based: every guide gets a
 * synthetic coordinate, the file name as barcode, row 'A' and a rising column, which is also its
 * RNAi ID. Rows whose gene ID
 * or value is not a number are skipped.
 */
public class CrispRSource extends AbstractSIRNASource {

    private File sourceFile;

    public CrispRSource(File sourceFile, CalculationOptions calculationOptions) {
        super(calculationOptions);
        this.sourceFile = sourceFile;
        // Not plate based, because the coordinates below are made up.
        setIsPlateBased(false);
    }

    @Override
    protected Map<String, GeneGroupSet> readData() throws SQLException, IOException {
        Map<String, GeneGroupSet> geneGroupSetsByGroupID = new LinkedHashMap<String, GeneGroupSet>();
        // The whole file is one group set, keyed by its file name.
        GeneGroupSet geneGroupSet = new GeneGroupSet(this, sourceFile.getName());
        geneGroupSetsByGroupID.put(geneGroupSet.getGroupID(), geneGroupSet);

        // FileReader decodes with the platform's default charset.
        CSVReader reader = new CSVReader(new FileReader(sourceFile), '\t');
        try {
            if (!reader.readHeaders()) {
                throw new IOException("Unable to read the header of " + sourceFile);
            }
            // Counts kept rows only, so IDs run 1..n without gaps: if the second data row is
            // skipped, the third gets 2.
            int column = 1;
            while (reader.readRecord()) {
                if (!ExtString.isAInteger(reader.get("gene_id")) || !ExtString.isANumber(reader.get("value"))) {
                    continue;
                }
                // Gene ID 0 makes the record a non-targeting control when typed.
                Gene gene = new Gene(ExtString.toInteger(reader.get("gene_id")), reader.get("gene"));
                int rnaiID = column++;
                PlateCoordinate plateCoordinate = new PlateCoordinate(geneGroupSet.getGroupID(), 'A', rnaiID);
                geneGroupSet.addGeneGroup(new SIRNADataRecord(plateCoordinate, rnaiID, rnaiID + "", 0, reader.get("sequence"),
                        gene, new HashSet<Gene>(), null, ExtString.toDouble(reader.get("value"))));
            }
        } finally {
            // In finally so the file closes on any failure; CSVReader.close is quiet.
            reader.close();
        }
        return geneGroupSetsByGroupID;
    }
}
