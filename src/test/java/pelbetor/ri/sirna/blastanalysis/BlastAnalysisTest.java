/*
 * Checks BlastAnalysis and BlastAnalysisRecord: the built-in sample runs through main, one row
 * becomes typed fields, and malformed rows throw.
 */
package pelbetor.ri.sirna.blastanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class BlastAnalysisTest {

    @Test
    void mainParsesItsSampleRows() throws Exception {
        BlastAnalysis.main(new String[0]);
    }

    @Test
    void aRecordKeepsTheAccessionWithoutItsVersion() {
        // The version suffix ".3" is dropped from the accession, while the e-value and subject end
        // are read from later fields.
        BlastAnalysisRecord record = new BlastAnalysisRecord("tt gi|383209651|ref|NM_174920.3| 100.00 21 0 0 1 21 918 938 3e-04 42.1");
        assertEquals("NM_174920", record.refseqID);
        assertEquals(3e-04, record.eValue);
        assertEquals(938, record.sEnd);
    }

    @Test
    void aMalformedRowIsAnError() {
        // Appending to BlastAnalysis.s keeps the valid sample rows first, so the failure comes
        // from the non-numeric identity field.
        assertThrows(NumberFormatException.class, () -> new BlastAnalysis().analyze(new StringReader(BlastAnalysis.s + "\ntt gi|1|ref|NM_1.1| x 21 0 0 1 21 918 938 3e-04 42.1")));
        // A row cut off after the length field has too few fields for the parser's indexing.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new BlastAnalysis().analyze(new StringReader("tt gi|1|ref|NM_1.1| 100.00 21")));
    }
}
