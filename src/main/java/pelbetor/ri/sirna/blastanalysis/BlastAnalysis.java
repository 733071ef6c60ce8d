/*
 * Reads tabular alignment results line by line and turns each line into a BlastAnalysisRecord.
 * main feeds the built-in sample string s through the Reader overload.
 */
package pelbetor.ri.sirna.blastanalysis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

public class BlastAnalysis
{
    /**
     * Wraps the stream using the platform default charset and hands it to the Reader overload.
     */
    public void analyze(InputStream is) throws IOException {analyze(new InputStreamReader(is));}
    public void analyze(Reader r) throws IOException
    {
	BufferedReader reader = new BufferedReader(r);
	String line;
	// Every line, blank ones included, goes to the record constructor, so a line it cannot parse
	// throws and ends the loop.
	while((line = reader.readLine()) != null) {
	    new BlastAnalysisRecord(line);
	}
    }

    static String s = "tt      gi|383209652|ref|NM_001257359.1|        100.00  21      0       0       1       21      918     938     3e-04   42.1\ntt      gi|383209651|ref|NM_174920.3|   100.00  21      0       0       1       21      918     938     3e-04   42.1\ntt      gi|134031944|ref|NM_198455.2|   100.00  15      0       0       1       15      11437   11423   1.2     30.2\ntt      gi|164607132|ref|NM_001113382.1|        100.00  14      0       0       6       19      1392    1379    4.9     28.2";

    public static void main(String[] args) throws Exception {
	BlastAnalysis ba = new BlastAnalysis();
	ba.analyze(new StringReader(s));
	
    }
}
