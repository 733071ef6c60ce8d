/*
 * Reads an shRNA screen from a whitespace-separated text file into one GeneGroupSet keyed by the
 * file's name. Each line with exactly five fields (integer id, symbol, integer gene id, a note,
 * numeric value) becomes a SIRNADataRecord at row 'A', with its column equal to its ordinal among
 * accepted lines. Any other line is skipped silently. The source reports itself as not plate based
 * and excludes up-hit calculations.
 */
package pelbetor.ri.sirna.oga.io.input;

import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.util.ExtString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShRNASource extends AbstractSIRNASource {

    private File sourceFile;
    
    public ShRNASource(File sourceFile, CalculationOptions calculationOptions) {
        super(calculationOptions);
        this.sourceFile=sourceFile;
    }
    
    @Override 
    protected Map readData() throws SQLException, IOException {

        HashMap<String, GeneGroupSet> geneGroupSetsByGroupID = new LinkedHashMap<>();

        // The reader is opened before the try, so a missing file throws before any parsing; once
        // it is open, the finally block closes it.
        BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
        
        String line;
        // The counter advances only for accepted lines, so columns run 1, 2, 3 with no gaps. For
        // example, a header line is skipped and the first data line gets column 1.
        int counter=1;
        
        try {
            while((line = reader.readLine()) !=null) {
            
                // The line is split on runs of whitespace. A line with leading whitespace yields
                // an empty first field and fails the checks below.
                String[] fields = line.split("[\\s]+");
            
                // Assume 5 fields
                if(fields.length !=5 || !ExtString.isAInteger(fields[0]) || !ExtString.isAInteger(fields[2])
                        || !ExtString.isANumber(fields[4])) {
                    continue;
                }
            
                int firstID = ExtString.toInteger(fields[0]);
                String symbol = fields[1];
                int secondID = ExtString.toInteger(fields[2]);
                String expectation = fields[3];
                double value = ExtString.toDouble(fields[4]);
            
                // Every record shares the file name as its barcode, so all of them land in a
                // single GeneGroupSet.
                PlateCoordinate plateCoordinate = new PlateCoordinate(sourceFile.getName(), 'A', counter++);
            

                if (!geneGroupSetsByGroupID.containsKey(plateCoordinate.getBarcode())) {
                        geneGroupSetsByGroupID.put(plateCoordinate.getBarcode(), new GeneGroupSet(this, plateCoordinate.getBarcode()));
                }

                GeneGroupSet geneGroupSet = geneGroupSetsByGroupID.get(plateCoordinate.getBarcode());
            
                // The first field is used both as the RNAi id and, as text, as the compound ID.
                // Substance is 0, sequence and vendor are null, and there are no secondary genes.
                SIRNADataRecord siRNA = new SIRNADataRecord(plateCoordinate, firstID, fields[0], 0, null,
                        new Gene(secondID, symbol), new HashSet<Gene>(), null, value);
                // The fourth field is kept only as a note on the record.
                siRNA.addNote(expectation);
                geneGroupSet.addGeneGroup(siRNA);
            }
        } finally {
            reader.close();
        }
        
        return geneGroupSetsByGroupID;
    }

    @Override
    public boolean isPlateBased() {
        // This source always reports itself as not plate based.
        return false;
    }

    @Override
    public boolean includeUpHitCalculations() {
        // Up-hit calculations are always excluded for this source.
        return false;
    }
}
