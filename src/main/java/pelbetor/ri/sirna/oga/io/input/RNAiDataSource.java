/*
 * Loads one experiment's RNAi screen results from an Oracle database into GeneGroupSets keyed by
 * plate barcode. readData opens a pooled connection and fetches up to three tab-separated texts
 * through stored functions: singleton results, mixture results, and mixture components, which are
 * fetched only when mixture results are non-empty. Each text can be read from or written to
 * serialized files in an optional debug directory. Singleton rows become SIRNADataRecords.
 * Component rows are grouped by mixture RNAi id, and each mixture result row is joined with its
 * components. When those components target two or more distinct genes, the row is linked to a
 * GeneMixture that getGeneMixture finds or inserts in GENE_MIXTURES, and the mixture is cached in
 * loadedGeneMixtures for the life of the instance.
 */
package pelbetor.ri.sirna.oga.io.input;

import pelbetor.ri.csv.CSVReader;
import pelbetor.ri.json.JSONException;
import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.mixtures.GeneMixture;
import pelbetor.ri.sirna.oga.data.mixtures.SIRNAMixtureComponent;
import pelbetor.ri.sirna.oga.data.mixtures.SIRNAMixtureDataRecord;
import pelbetor.ri.util.ExtFile;
import pelbetor.ri.util.ExtObject;
import pelbetor.ri.util.ExtString;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;

import org.apache.commons.lang.StringUtils;

public class RNAiDataSource extends AbstractSIRNASource {
    
    /* <editor-fold defaultstate="collapsed" desc="Instance variables">*/
    private File debugFileDirectory;
    /**
     * Cache of gene mixtures already found or inserted, keyed by GENE_MIXTURE_ID. It is searched
     * by gene-set equivalence rather than by key, and it persists across readData calls on the
     * same instance.
     */
    Map<Integer, GeneMixture> loadedGeneMixtures = new HashMap<>();
    /* </editor-fold> */
    
    public RNAiDataSource(CalculationOptions calculationOptions) {
        super(calculationOptions);
    }
     
    /**
     * Returns group sets keyed by plate barcode. A bad singleton or component row is printed and
     * skipped, while a bad mixture result row aborts the whole read.
     */
    @Override
    protected Map<String, GeneGroupSet> readData() throws SQLException, IOException {
        
        // Insertion order keeps plates in first-seen order: singleton plates come first, then
        // plates that appear only in mixture results.
        HashMap<String, GeneGroupSet> geneGroupSetsByGroupID = new LinkedHashMap<>();

        Connection conn = null;
       
        
        try {
            // One connection serves the three fetches and every getGeneMixture call in the mixture
            // loop, and the finally block closes it on every exit path.
            conn = new OraSQLManager().getConnection(Constants.RNAI_INDEX_POOL);

            String singletonResults;
            String mixtureResults;
            String mixtureComponents=null;

            try {
                singletonResults = getRawResults(conn, getExperiment().getExperimentID());
                mixtureResults = getRawResultsForMixtures(conn, getExperiment().getExperimentID());

                // mixtureComponents stays null when mixture results are empty. A whitespace-only
                // mixture text is still non-empty here, so it fetches components, but the
                // isNotBlank test below then skips the whole mixture block.
                if (StringUtils.isNotEmpty(mixtureResults)) {
                    mixtureComponents = getMixtureComponents(conn, getExperiment().getExperimentID());
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
                // The JSONException is printed and then rethrown as an SQLException so that
                // readData's declared exceptions still hold; the original cause is not attached.
                throw new SQLException("Unable to load RNAi");
            }

            // Read singleton results
            CSVReader singletonResultsReader = new CSVReader(new StringReader(singletonResults), '\t');

            // Without a header line no column can be looked up by name, so the whole read stops.
            if (!singletonResultsReader.readHeaders()) {
                throw new IOException("Unable to load results");
            }

            while (singletonResultsReader.readRecord()) {

                // Any exception in this row is printed and only this row is skipped. That includes
                // the IOExceptions thrown for an empty compound ID or sequence, and a missing
                // numeric column such as rnai_id, wellcolumn or poc.
                try {

                    final int rnaiID = new Integer(singletonResultsReader.get("rnai_id"));
                    final int rootNumber = new Integer(singletonResultsReader.get("root_number"));
                    final int lotNumber = new Integer(singletonResultsReader.get("lot_number"));
                    // For example, root number 1234 and lot 2 give the compound ID "1234#2".
                    final String compoundID = rootNumber + "#" + lotNumber;
                    final int substanceID = new Integer(singletonResultsReader.get("substance_id"));
                    final String targetType = singletonResultsReader.get("target_type");
                    // 0 is passed as the fallback value for the primary gene id, and a 0 id marks
                    // the row as non-targeting further down.
                    int geneID = ExtString.toInteger(singletonResultsReader.get("primary_gene_id"), 0);
                    final int geneEntrezID = ExtString.toInteger(singletonResultsReader.get("primary_entrezgene_id"), 0);
                    String geneSymbol = singletonResultsReader.get("primary_gene_symbol");
                    final String geneName = singletonResultsReader.get("primary_gene_name");
                    final String organism = singletonResultsReader.get("organism");
                    final String otherTargetGenes = singletonResultsReader.get("other_gene_targets");
                    final String type = singletonResultsReader.get("type");
                    final String vendor = singletonResultsReader.get("vendor");
                    final String vendorID = singletonResultsReader.get("vendor_id");
                    final String sequence = singletonResultsReader.get("sequence");
                    final String registeredDate = singletonResultsReader.get("registered_date");
                    final String barcode = singletonResultsReader.get("barcode");

                    // A null wellrow falls back to row 'A'. An empty string would throw on
                    // charAt(0), and the row would then be skipped.
                    final char plateRow = singletonResultsReader.get("wellrow")==null                    ?'A'
                            :singletonResultsReader.get("wellrow").charAt(0);
                    
                    final int plateColumn = new Integer(singletonResultsReader.get("wellcolumn"));
                    final double value = new Double(singletonResultsReader.get("poc"));
                    
                    PlateCoordinate plateCoordinate = new PlateCoordinate(barcode, plateRow, plateColumn);
                    // The first record seen for a barcode creates that plate's GeneGroupSet, bound
                    // to this source.
                    if (!geneGroupSetsByGroupID.containsKey(plateCoordinate.getBarcode())) {
                        geneGroupSetsByGroupID.put(plateCoordinate.getBarcode(), new GeneGroupSet(this, plateCoordinate.getBarcode()));
                    }

                    GeneGroupSet geneGroupSet = geneGroupSetsByGroupID.get(plateCoordinate.getBarcode());

                    if (!ExtString.hasLength(compoundID)) {
                        throw new IOException("Empty compound ID for RNAi " + rnaiID);
                    }

                    if (!ExtString.hasLength(sequence)) {
                        throw new IOException("Empty sequence for RNAi " + rnaiID);
                    }

                    // no primary gene: treat as non-targeting
                    if(geneID == 0) {
                        geneSymbol = "NONTARGETING";
                    }

                    // For non-targeting rows the gene has id 0 and the symbol NONTARGETING, so all
                    // such rows share one gene identity.
                    Gene primaryGene = new Gene(geneID, geneSymbol);
                    // parseGenes, from the superclass, turns the other_gene_targets text into the
                    // record's secondary gene set.
                    Set<Gene> otherGenes = parseGenes(otherTargetGenes);

                    SIRNADataRecord siRNA = new SIRNADataRecord(plateCoordinate, rnaiID, compoundID,
                            substanceID, sequence, primaryGene, otherGenes, vendor, value);

                    geneGroupSet.addGeneGroup(siRNA);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Read mixture results
            if (StringUtils.isNotBlank(mixtureResults)) {

                // ArrayListMultimap keeps every component row for a mixture id in read order,
                // including duplicates.
                Multimap<Integer, SIRNAMixtureComponent> componentsByMixtureRNAiID = ArrayListMultimap.create();
                // mixtureComponents is non-null here, because a non-blank mixture text is also
                // non-empty and so caused the component fetch above.
                CSVReader mixtureComponentsReader = new CSVReader(new StringReader(mixtureComponents), '\t');

                if (!mixtureComponentsReader.readHeaders()) {
                    throw new IOException("Unable to load results");
                }

                // Component rows use the same print-and-skip handling as singleton rows.
                while (mixtureComponentsReader.readRecord()) {
                    try {
                        final int mixture_rnai_id = ExtString.toInteger(mixtureComponentsReader.get("mixture_rnai_id"));
                        final int component_rnai_id = ExtString.toInteger(mixtureComponentsReader.get("rnai_id"));
                        final int component_root_number = ExtString.toInteger(mixtureComponentsReader.get("root_number"));
                        final int component_lot_number = ExtString.toInteger(mixtureComponentsReader.get("lot_number"));
                        final int component_substance_id = ExtString.toInteger(mixtureComponentsReader.get("substance_id"));
                        // A missing primary gene id falls back to -1, so the component is treated
                        // as a miss by the gene-id check below.
                        final int component_primary_gene_id = ExtString.toInteger(mixtureComponentsReader.get("primary_gene_id"), -1);
                        final int component_primary_entrezgene_id = ExtString.toInteger(mixtureComponentsReader.get("primary_entrezgene_id"), -1);
                        final String primary_gene_symbol = mixtureComponentsReader.get("primary_gene_symbol");
                        final String primary_gene_name = mixtureComponentsReader.get("primary_gene_name");
                        final String organism = mixtureComponentsReader.get("organism");
                        final String type = mixtureComponentsReader.get("type");
                        final String vendor = mixtureComponentsReader.get("vendor");
                        final String vendor_id = mixtureComponentsReader.get("vendor_id");
                        final String vendor_product_id = mixtureComponentsReader.get("vendor_product_id");
                        final String vendor_product_name = mixtureComponentsReader.get("vendor_product_name");
                        final String targetType = mixtureComponentsReader.get("target_type");
                        final String sequence = mixtureComponentsReader.get("sequence");
                        final String registeredDate = mixtureComponentsReader.get("registered_date");
                        final String other_gene_targets = mixtureComponentsReader.get("other_gene_targets");
                        final String has_secondary_targets = mixtureComponentsReader.get("has_secondary_targets");

                        Gene primaryGene = new Gene(component_primary_gene_id, primary_gene_symbol);
                        Set<Gene> otherGenes = parseGenes(other_gene_targets);

                        SIRNAMixtureComponent siRNAMixtureComponent = new SIRNAMixtureComponent(component_rnai_id, vendor,
                                component_root_number, component_lot_number, component_substance_id, primaryGene, otherGenes, sequence);

                        componentsByMixtureRNAiID.put(mixture_rnai_id, siRNAMixtureComponent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // These sets collect the distinct compound IDs of components with a positive
                // primary gene id (countOK) and those without one (countMiss).
                Set countOK = new HashSet();
                Set countMiss = new HashSet();
                CSVReader mixtureResultsReader = new CSVReader(new StringReader(mixtureResults), '\t');

                if (!mixtureResultsReader.readHeaders()) {
                    throw new IOException("Unable to load results");
                }

                // Mixture result rows have no per-row try, so an unparseable number or missing
                // components ends readData. The finally block still closes the connection.
                while (mixtureResultsReader.readRecord()) {

                    final int mixture_rnai_id = ExtString.toInteger(mixtureResultsReader.get("rnai_id"));
                    final int root_number = ExtString.toInteger(mixtureResultsReader.get("root_number"));
                    final int lot_number = ExtString.toInteger(mixtureResultsReader.get("lot_number"));
                    final int substance_id = ExtString.toInteger(mixtureResultsReader.get("substance_id"));
                    final String vendor_product_id = mixtureResultsReader.get("vendor_product_id");
                    final String vendor_product_name = mixtureResultsReader.get("vendor_product_name");
                    final String targetType = mixtureResultsReader.get("target_type");
                    final String registeredDate = mixtureResultsReader.get("registered_date");
                    final String barcode = mixtureResultsReader.get("barcode");
                    final String well_id = mixtureResultsReader.get("well_id");
                    // A null poc makes new Double throw, which aborts the read.
                    final double value = new Double(mixtureResultsReader.get("poc"));
                    final char  plateRow = mixtureResultsReader.get("wellrow")==null                    ?'A'
                                                                                :mixtureResultsReader.get("wellrow").charAt(0);
                    final int plateColumn = new Integer(mixtureResultsReader.get("wellcolumn"));

                    PlateCoordinate plateCoordinate = new PlateCoordinate(barcode, plateRow, plateColumn);
                    if (!geneGroupSetsByGroupID.containsKey(plateCoordinate.getBarcode())) {
                        geneGroupSetsByGroupID.put(plateCoordinate.getBarcode(), new GeneGroupSet(this, plateCoordinate.getBarcode()));
                    }

                    GeneGroupSet geneGroupSet = geneGroupSetsByGroupID.get(plateCoordinate.getBarcode());

                    SIRNAMixtureDataRecord siRNAMixtureDataRecord = new SIRNAMixtureDataRecord(plateCoordinate,
                            mixture_rnai_id, root_number + "#" + lot_number, substance_id, value);

                    // Every mixture result must have at least one component row, or the whole read
                    // fails.
                    if (!componentsByMixtureRNAiID.containsKey(mixture_rnai_id)) {
                        throw new IOException("Unable to load mixture components for mixture rnai id " + mixture_rnai_id);
                    }

                    Collection<SIRNAMixtureComponent> components = componentsByMixtureRNAiID.get(mixture_rnai_id);

                    // Build gene/mixture relationship
                    Set<Gene> mixtureGenes = new HashSet<>();

                    // Components with a gene id of 0 or less, including the -1 fallback, are left
                    // out. Duplicate genes collapse according to Gene's equality.
                    for (SIRNAMixtureComponent component:components) {
                        if(component.getPrimaryGene().getGeneID() <=0) {
                            countMiss.add(component.getCompoundID());
                        }
                        else {
                            mixtureGenes.add(component.getPrimaryGene());
                            countOK.add(component.getCompoundID());
                        }
                    }

                    // Only mixtures that hit two or more distinct genes are added to the plate.
                    // For example, three components that all target gene 42 give a set of size 1,
                    // and that record is dropped. This also satisfies getGeneMixture's need for at
                    // least two genes.
                    if(mixtureGenes.size()>1) {
                        // This call may insert rows into GENE_MIXTURES over the same connection.
                        GeneMixture geneMixture = getGeneMixture(conn, mixtureGenes);
                        siRNAMixtureDataRecord.setComponents(componentsByMixtureRNAiID.get(mixture_rnai_id), geneMixture);
                        geneGroupSet.addGeneGroup(siRNAMixtureDataRecord);
                    }
                }
            }
                
        } finally {
            OraSQLManager.closeResources(conn);
        }
        
        return geneGroupSetsByGroupID;
    }

    /**
     * Returns the GeneMixture whose gene set matches mixtureGenes. It first scans
     * loadedGeneMixtures, then runs a self-join over GENE_MIXTURES, and if neither finds a match
     * it takes a new id from a sequence and inserts one row per gene. Every path that returns
     * caches the mixture. The caller must pass at least two genes, because the query selects from
     * alias GM1.
     */
    private GeneMixture getGeneMixture(Connection conn, final Set<Gene> mixtureGenes) throws SQLException {

        // quick check of loaded data
        if (!loadedGeneMixtures.isEmpty()) {

            // tryFind returns the first cached entry that GeneMixture.equivalent accepts for this
            // gene set.
            Optional<Map.Entry<Integer, GeneMixture>> matchedGeneMixture = Iterators.tryFind(loadedGeneMixtures.entrySet().iterator(), new Predicate<Map.Entry<Integer, GeneMixture>>() {

                @Override
                public boolean apply(Map.Entry<Integer, GeneMixture> input) {
                    return input.getValue().equivalent(mixtureGenes);
                }
            });

            if (matchedGeneMixture.isPresent()) {
                return matchedGeneMixture.get().getValue();
            }
        }

        List<String> buffer = new ArrayList<>();
        final List<Gene> genes = new ArrayList<>(mixtureGenes);
        // With three genes the query reads: SELECT GM1.GENE_MIXTURE_ID FROM GENE_MIXTURES
        // GM0,GENE_MIXTURES GM1,GENE_MIXTURES GM2 WHERE GM0.GENE_ID = :gene_id0 AND GM1.GENE_ID =
        // :gene_id1 AND GM2.GENE_ID = :gene_id2 AND GM0.GENE_MIXTURE_ID = GM1.GENE_MIXTURE_ID AND
        // GM0.GENE_MIXTURE_ID = GM2.GENE_MIXTURE_ID AND GM1.GENE_MIXTURE_ID IN (... HAVING COUNT =
        // 3).
        StringBuilder sqlBuilder = new StringBuilder("SELECT GM1.GENE_MIXTURE_ID FROM ");

        // create table aliases
        buffer.clear();
        for (int i = 0; i < genes.size(); i++) {
            buffer.add("GENE_MIXTURES GM" + i);
        }

        sqlBuilder.append(StringUtils.join(buffer, ','));
        sqlBuilder.append(" WHERE ");

        // bind genes;
        buffer.clear();
        for (int i = 0; i < genes.size(); i++) {
            buffer.add("GM" + i + ".GENE_ID = :gene_id" + i);
        }

        sqlBuilder.append(StringUtils.join(buffer, " AND "));
        sqlBuilder.append(" AND ");

        // bind tables
        buffer.clear();
        // The loop starts at 1 because GM0 is the anchor that every other alias joins to by
        // mixture id.
        for (int i = 1; i < genes.size(); i++) {
            buffer.add("GM0.GENE_MIXTURE_ID = GM" + i + ".GENE_MIXTURE_ID");
        }

        sqlBuilder.append(StringUtils.join(buffer, " AND "));
        sqlBuilder.append(" AND ");

        // only gene mixtures with matching gene counts
        sqlBuilder.append("GM1.GENE_MIXTURE_ID IN (SELECT GENE_MIXTURE_ID FROM GENE_MIXTURES GROUP BY GENE_MIXTURE_ID HAVING COUNT (GENE_MIXTURE_ID) = " + genes.size() + ")");

        OraclePreparedStatement stmt = null;
        ResultSet rset = null;

        try {

            stmt = (OraclePreparedStatement) conn.prepareStatement(sqlBuilder.toString());

            for (int i = 0; i < genes.size(); i++) {
                // The names gene_id0 to gene_idN-1 match the placeholders built above in the same
                // list order.
                stmt.setLongAtName("gene_id" + i, genes.get(i).getGeneID());
            }

            rset = stmt.executeQuery();

            // Only the first matching mixture is used.
            if (rset.next()) {
                int geneMixtureID = rset.getInt("GENE_MIXTURE_ID");
                GeneMixture geneMixture = new GeneMixture(geneMixtureID, mixtureGenes);
                loadedGeneMixtures.put(geneMixtureID, geneMixture);
                return geneMixture;
            }

            // The query resources are closed here before stmt is reassigned to the insert
            // statement; the finally block then closes whatever is current.
            OraSQLManager.close(rset);
            OraSQLManager.close(stmt);
        
            // Doesn't exist. Insert
            int geneMixtureID = getNextSeqVal(conn, "GENE_MIXTURE_ID");
        
            // The INSERT has no column list, so it relies on GENE_MIXTURES holding exactly a
            // mixture id followed by a gene id. One row is executed per gene with rebound
            // parameters.
            stmt = (OraclePreparedStatement) conn.prepareStatement("INSERT INTO GENE_MIXTURES VALUES (:gene_mixture_id, :gene_id)");

            for (Gene gene : genes) {
            
                stmt.setIntAtName("gene_mixture_id", geneMixtureID);
                stmt.setLongAtName("gene_id", gene.getGeneID());

                stmt.executeUpdate();
            }

            GeneMixture geneMixture = new GeneMixture(geneMixtureID, mixtureGenes);
            loadedGeneMixtures.put(geneMixtureID, geneMixture);

            return geneMixture;

        } finally {
            OraSQLManager.close(rset);
            OraSQLManager.close(stmt);
        }
    }
    
    /**
     * Returns the experiment's tab-separated singleton results. If a debug directory exists and
     * holds <id>.bin (for example 17.bin for experiment 17), the deserialized string is returned;
     * a failed read is logged and falls back to the database. Otherwise the stored function's CLOB
     * is read whole and, when a debug directory is set, saved to that file for later runs.
     */
    private String getRawResults(Connection conn, int experimentID) 
            throws SQLException, JSONException {
        
        // Use cached raw results from the debug directory if present
        if(debugFileDirectory != null && debugFileDirectory.isDirectory()) {
            
            File debugFile = new File(debugFileDirectory, experimentID + ".bin");
        
            if (debugFile.exists()) {
                try {
                    
                    // to string
                    log("Using serialized object- " + debugFile);
                    return (String) ExtObject.deserializeObject(ExtFile.readFile(debugFile));
                    
                } catch (Exception ex) {
                    Logger.getLogger(RNAiDataSource.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        // Call procedure returning the raw results
         String RUN_QUERY = "begin ? := RNAIQUERY.getExperimentResults(?); end;";
         OracleCallableStatement cs = (OracleCallableStatement) conn.prepareCall(RUN_QUERY);
        
         // Parameter 1 is the function's CLOB return value and parameter 2 is the experiment ID.
         cs.registerOutParameter(1, OracleTypes.CLOB);
         cs.setInt(2, experimentID);
        
        cs.execute();

        Clob resultClob= cs.getClob(1);

        // getSubString is 1-based. The length is cast to int, so the CLOB must have a length that
        // fits in an int.
        String results=resultClob.getSubString(1, (int) resultClob.length());
        cs.close();
        
        try {
            // mkdirs creates the debug directory on the first write. A write failure is only
            // logged, and the database result is still returned.
            if(debugFileDirectory != null && (debugFileDirectory.isDirectory() || debugFileDirectory.mkdirs())) {
                File debugFile = new File(debugFileDirectory, experimentID + ".bin");          
                log("Writing serialized object- " + debugFile);
                ExtFile.writeFile(debugFile , ExtObject.serializeObject(results));
            }
        } catch (IOException ex) {

            Logger.getLogger(RNAiDataSource.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return results;
    }
    
    /**
     * Works the same way as getRawResults, but for mixture results, using the cache file
     * <id>_mixtures.bin and the mixture stored function.
     */
    private String getRawResultsForMixtures(Connection conn, int experimentID) 
            throws SQLException, JSONException {
        
        // Use cached raw results from the debug directory if present
        if(debugFileDirectory != null && debugFileDirectory.isDirectory()) {
            
            File debugFile = new File(debugFileDirectory, experimentID + "_mixtures.bin");
        
            if (debugFile.exists()) {
                try {
                    
                    // to string
                    log("Using serialized object- " + debugFile);
                    return (String) ExtObject.deserializeObject(ExtFile.readFile(debugFile));
                    
                } catch (Exception ex) {
                    Logger.getLogger(RNAiDataSource.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        // Call procedure returning the raw mixture results
        String RUN_QUERY = "begin ? := RNAIQUERY.getExperimentResults4Mixtures(?); end;";
        OracleCallableStatement cs = (OracleCallableStatement) conn.prepareCall(RUN_QUERY);
        
         cs.registerOutParameter(1, OracleTypes.CLOB);
         cs.setInt(2, experimentID);
            
        cs.execute();

        Clob resultClob= cs.getClob(1);

        String results=resultClob.getSubString(1, (int) resultClob.length());
        cs.close();
        
        try {
            if(debugFileDirectory != null && (debugFileDirectory.isDirectory() || debugFileDirectory.mkdirs())) {
                File debugFile = new File(debugFileDirectory, experimentID + "_mixtures.bin");          
                log("Writing serialized object- " + debugFile);
                ExtFile.writeFile(debugFile , ExtObject.serializeObject(results));
            }
        } catch (IOException ex) {

            Logger.getLogger(RNAiDataSource.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return results;
    }
        
    /**
     * Works the same way as getRawResults, but for mixture component rows, using
     * <id>_mixturecomponents.bin. readData calls it only when the mixture results are non-empty.
     */
    private String getMixtureComponents(Connection conn, int experimentID) 
            throws SQLException, JSONException {
        
        // Use cached raw results from the debug directory if present
        if(debugFileDirectory != null && debugFileDirectory.isDirectory()) {
            
            File debugFile = new File(debugFileDirectory, experimentID + "_mixturecomponents.bin");
        
            if (debugFile.exists()) {
                try {
                    
                    // to string
                    log("Using serialized object- " + debugFile);
                    return (String) ExtObject.deserializeObject(ExtFile.readFile(debugFile));
                    
                } catch (Exception ex) {
                    Logger.getLogger(RNAiDataSource.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        String RUN_QUERY = "begin ? := RNAIQUERY.getExpRNAiMixtureComponents(?); end;";
        OracleCallableStatement cs = (OracleCallableStatement) conn.prepareCall(RUN_QUERY);
        
         cs.registerOutParameter(1, OracleTypes.CLOB);
         cs.setInt(2, experimentID);
            
        cs.execute();

        Clob resultClob= cs.getClob(1);

        String results=resultClob.getSubString(1, (int) resultClob.length());
        cs.close();

        try {
            if(debugFileDirectory != null && (debugFileDirectory.isDirectory() || debugFileDirectory.mkdirs())) {
                File debugFile = new File(debugFileDirectory, experimentID + "_mixturecomponents.bin");          
                log("Writing serialized object- " + debugFile);
                ExtFile.writeFile(debugFile , ExtObject.serializeObject(results));
            }
        } catch (IOException ex) {

            Logger.getLogger(RNAiDataSource.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return results;
    }
    
    /**
     * Sets a debugging directory which is used to load and store serialized
     * raw results.
     * 
     * @param debugFileDirName directory name; ignored if null
     */
    public void setDebugFileDirectory(String debugFileDirName) {
        // The directory must be set before readData to take effect. It need not exist yet: reads
        // then skip the cache, and the first write creates it.
        if(debugFileDirName != null) this.debugFileDirectory = new File(debugFileDirName);
    }
}
