/*
 * Parses one whitespace-separated line of twelve alignment columns into typed fields, and reduces
 * the subject column to the accession that follows its ref token, without the version.
 */
package pelbetor.ri.sirna.blastanalysis;

class BlastAnalysisRecord
{
    String queryID;
    String refseqID;
    double identity;
    int alignmentLength;
    int mismatches;
    int gapOpenings;
    int qStart;
    int qEnd;
    int sStart;
    int sEnd;
    double eValue;
    double bitScore;
    
    public BlastAnalysisRecord(String recordLine)
    {
	String[] fields = recordLine.split("\\s+");
	queryID = fields[0];
	refseqID = fields[1];
	// For example, gi|383209652|ref|NM_001257359.1| splits into gi, 383209652, ref and
	// NM_001257359.1, because split drops the trailing empty field, and the token after ref
	// becomes NM_001257359 once the version is cut.
	String[] idFields = refseqID.split("\\|");
	// Without a ref token, the whole column stays as refseqID, and a ref in the last position
	// makes i+1 run past the array.
	for (int i=0; i<idFields.length; i++){
	    String idField = idFields[i];
	    if(idField.equals("ref")){
		refseqID = idFields[i+1];
		refseqID = refseqID.replaceFirst("\\.[0-9]+$", ""); //cut off the version info
		break;
	    }
	}
	// Columns 2 to 11 are read by position: fewer than twelve columns throws
	// ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
	identity = new Double(fields[2]);
	alignmentLength = new Integer(fields[3]);
	mismatches = new Integer(fields[4]);
	gapOpenings = new Integer(fields[5]);
	qStart = new Integer(fields[6]);
	qEnd = new Integer(fields[7]);
	sStart = new Integer(fields[8]);
	sEnd = new Integer(fields[9]);
	eValue = new Double(fields[10]);
	bitScore = new Double(fields[11]);
    }


}
