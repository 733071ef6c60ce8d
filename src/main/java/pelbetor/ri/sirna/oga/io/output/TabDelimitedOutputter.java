/*
 * Writes the results of a successful calculation as four tab-separated text files in a directory
 * made for each experiment. The calculate-listener callback workedCompleted first hands the event
 * to the superclass and drops failed runs. It then works out the directory
 * (workbook/sheet/experiment for Excel sources, otherwise experiment directly under the root) and
 * creates it. Next it calls the four private writers in a fixed order, each given the source's
 * ReplicateManager and a new PrintWriter, which fill a header row and then one row per gene,
 * replicate set, plate/replicate-set pair or single record. Absent p-values or flags are written
 * as "NA". createVendorCompGeneSummary is a separate public method that lays two result sets side
 * by side gene by gene.
 */
package pelbetor.ri.sirna.oga.io.output;

import pelbetor.ri.asf.bio.NASequence;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.PlateCoordinate;
import pelbetor.ri.sirna.oga.data.ReferenceSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.data.pvalue.PValueIF;
import pelbetor.ri.sirna.oga.io.input.ExcelInputSource;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.sirna.oga.replicates.ReplicateManager;
import pelbetor.ri.sirna.oga.replicates.Replicates;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.sirna.oga.types.AggregationType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.PValueType;
import pelbetor.ri.sirna.oga.types.SIRNAType;
import pelbetor.ri.util.ExtFile;
import pelbetor.ri.util.ExtString;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener that turns finished calculation results into tab-delimited files under one root
 * directory; it holds no state beyond that root.
 */
public class TabDelimitedOutputter extends AbstractOGAOutputter implements CalculateListenerIF {

    /**
     * Root under which each experiment gets its own subdirectory; set only by the constructor and
     * read in workedCompleted.
     */
    private File outputDir;


    public TabDelimitedOutputter(File outputDir) {
        this.outputDir = outputDir;
    }

    @Override
    public void workedCompleted(OraCalculateThread oraCalculateThread, CalculationResults calculationResults, boolean success) {
        // The superclass runs before the success check, so its handling happens for failed runs
        // too, not just for runs that produce files.
        super.workedCompleted(oraCalculateThread, calculationResults, success);
        // A failed calculation has no results to write.
        if (!success) {
            return;
        }
        try {
            SIRNASourceIF source = calculationResults.getSiRNASource();
            String experimentName = source.getExperiment().getExperimentName();
            // Sanitized name for the last directory level; for Excel sources it may be recomputed
            // below without the sheet prefix.
            String safeExperimentName = ExtString.getSafeFileNameAllowSpaces(experimentName);
            File expOutputDir;

            // Treat the input source special if it is an Excel file
            if (source instanceof ExcelInputSource) {
                ExcelInputSource excelInputSource = (ExcelInputSource) source;
                // Create a directory heirarchy of: root_out_dir/workbook/sheet/experiment
                File sourceFile = excelInputSource.getSourceFile();
                String excelFileName = sourceFile.getName();
                // The extension is removed so the workbook becomes a directory name.
                String extension = ExtFile.getExtension(sourceFile);
                if (extension != null) {
                    // The pattern puts an escaped dot before the extension and anchors it at the
                    // end, so only a trailing ".ext" goes; with an extension of "xlsx",
                    // "screen.xlsx" becomes "screen".
                    excelFileName = excelFileName.replaceFirst("\\." + extension + "$", "");
                }
                String sheetName = excelInputSource.getExperimentSheetName();
                // When the experiment name begins with the sheet name, that prefix is dropped,
                // because the sheet already forms a directory level.
                if (experimentName.startsWith(sheetName)) {
                    // Example: sheet "Kinase" and experiment "Kinase Run2" leave " Run2", which is
                    // then passed through the same sanitizer. A name that does not start with the
                    // sheet name keeps the sanitized full name set above.
                    safeExperimentName = ExtString.getSafeFileNameAllowSpaces(experimentName.substring(sheetName.length()));
                }
                // Three nested levels: stripped workbook name, then the sheet name as returned (it
                // is not sanitized), then the sanitized experiment name.
                expOutputDir =
                        new File(new File(new File(outputDir, excelFileName),
                        excelInputSource.getExperimentSheetName()),
                        safeExperimentName);
            } else { // just use the outputdir and the experiement name for the directory name
                expOutputDir = new File(outputDir, safeExperimentName);
            }

            // mkdirs creates every missing level in one call. An existing directory is reused, and
            // the PrintWriters below then truncate any files left there by an earlier run.
            if (!expOutputDir.isDirectory()) {
                if (!expOutputDir.mkdirs()) {
                    // Throwing here skips all four files and goes straight to the SEVERE log in
                    // the catch.
                    throw new IOException("Unable to create output directory " + expOutputDir);
                }
            }

            // The four files are written one after another, each closed before the next opens.
            // PrintWriter(File) throws FileNotFoundException, an IOException, when the file cannot
            // be created, and that stops the remaining files.
            File geneSummaryFile = new File(expOutputDir, "GeneSummary.tab");
            PrintWriter geneSummaryWriter = new PrintWriter(geneSummaryFile);
            createGeneSummary(calculationResults.getSiRNASource().getReplicateManager(), geneSummaryWriter);
            geneSummaryWriter.close();
            log("Wrote output file: " + geneSummaryFile);

            File detailsFile = new File(expOutputDir, "ReplicateDetails.tab");
            PrintWriter detailWriter = new PrintWriter(detailsFile);
            createReplicateDetails(calculationResults.getSiRNASource().getReplicateManager(), detailWriter);
            detailWriter.close();
            log("Wrote output file: " + detailsFile);

            File replicateByPlateDetailsFile = new File(expOutputDir, "PlateReplicateDetails.tab");
            PrintWriter replicateByPlateDetailsWriter = new PrintWriter(replicateByPlateDetailsFile);
            createReplicateByPlateDetails(calculationResults.getSiRNASource().getReplicateManager(), replicateByPlateDetailsWriter);
            replicateByPlateDetailsWriter.close();
            log("Wrote output file: " + replicateByPlateDetailsFile);

            File individualFile = new File(expOutputDir, "IndividualDetails.tab");
            PrintWriter individualWriter = new PrintWriter(individualFile);
            createIndividualDetails(calculationResults.getSiRNASource().getReplicateManager(), individualWriter);
            individualWriter.close();
            log("Wrote output file: " + individualFile);

        } catch (IOException ex) {
            // Only IOException is caught. Files completed before the failure stay on disk, and the
            // listener returns normally.
            Logger.getLogger(TabDelimitedOutputter.class.getName()).log(Level.SEVERE, null, ex);
        }

    }



    /**
     * Writes GeneSummary.tab with one row per primary gene of TARGETING or EXCLUDED replicate
     * sets. It takes the gene-level STOUFFER and STOUFFERUPHIT p-values from the first record of
     * the first replicate set the manager returns for that gene.
     */
    private void createGeneSummary(ReplicateManager repMgr, PrintWriter writer) {
        // Get the list of genes
        Set<SIRNAType> types = SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.EXCLUDED);
        Set<Gene> genes = repMgr.getPrimaryGenes(types);

        // Ten header cells, matching the ten values per row below; only the STOUFFER block has a
        // rank column.
        writer.println(ExtString.join(
                new Object[] {
                    "GENE_ID", "GENE", "siRNA Count",
                    "PVALUE","PVALUE-RANK","PVALUE-CORRECTED","PVALUE-CORRECTED-MONOTONIZED",
                    "UP HIT PVALUE","UP HIT PVALUE-CORRECTED","UP HIT PVALUE-CORRECTED-MONOTONIZED" },
                '\t'));

        for (Gene gene : genes) {
            Collection<Replicates> replicateSets = repMgr.getReplicates(gene, types);
            // Needs at least one replicate set for every gene from getPrimaryGenes; an empty
            // collection makes next() throw NoSuchElementException and aborts the whole output.
            SIRNADataRecord siRNA = replicateSets.iterator().next().getFirstSIRNADataRecord();

            long geneID = gene.getGeneID();
            String geneSymbol = gene.getGeneSymbol();
            // Counts replicate sets, not records: a gene with three siRNAs each plated in
            // duplicate gets 3.
            int siRNACount = replicateSets.size();
            PValueIF pvalue = siRNA.getPValue(PValueType.STOUFFER);
            PValueIF pvalueUp = siRNA.getPValue(PValueType.STOUFFERUPHIT);
            // Each p-value block falls back to "NA" as a whole when its PValueIF is null, so a
            // gene without an up-hit value still keeps its STOUFFER columns.
            writer.println(ExtString.join(
                    new Object[] {
                        geneID, geneSymbol, siRNACount,
                        pvalue != null ? pvalue.getRawPValue() : "NA",
                        pvalue != null ? pvalue.getPValueRank() : "NA",
                        pvalue != null ? pvalue.getCorrectedPValue() : "NA",
                        pvalue != null ? pvalue.getMonotonizedCorrectedPValue() : "NA",
                        pvalueUp != null ? pvalueUp.getRawPValue() : "NA",
                        pvalueUp != null ? pvalueUp.getCorrectedPValue() : "NA",
                        pvalueUp != null ? pvalueUp.getMonotonizedCorrectedPValue() : "NA" },
                    '\t'));
        }


    }


    /**
     * Builds a two-vendor comparison table over the union of both sources' primary genes
     * (TARGETING and EXCLUDED). For each gene it gives the siRNA count and STOUFFER raw and
     * corrected p-value per vendor, and how many Dharmacon siRNAs have a sequence match among the
     * Qiagen ones.
     */
    public void createVendorCompGeneSummary(CalculationResults qiagenResults,
                                            CalculationResults dharmaconResults,
                                            PrintWriter writer) {
        // Get the list of genes
        Set<SIRNAType> types = SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.EXCLUDED);
        ReplicateManager q_RepMgr = qiagenResults.getSiRNASource().getReplicateManager();
        ReplicateManager d_RepMgr = dharmaconResults.getSiRNASource().getReplicateManager();

        Set<Gene> q_Genes = q_RepMgr.getPrimaryGenes(types);
        Set<Gene> d_Genes = d_RepMgr.getPrimaryGenes(types);

        // A copy is made so adding d_Genes does not change q_Genes, which is still used below to
        // test membership. Row order follows HashSet iteration, not either input order.
        Set <Gene> genes = new HashSet<Gene>(q_Genes);
        genes.addAll(d_Genes);

        //Vendor Headers
        writer.println(ExtString.join(
                new Object[]{"","","Dharmacon","","","Qiagen"}, '\t'));

        //Column Headers
        writer.println(ExtString.join(
                new Object[]{"GENE_ID", "GENE", "RNAi Count", "p-value", "FDR (corr p-value)", "RNAi Count", "p-value", "FDR (corr p-value)", "Identical RNAi"}, '\t'));


        for (Gene gene : genes){

            //Gene infromation
            long geneID =gene.getGeneID();
            String geneSymbol = gene.getGeneSymbol();

            //initalize values
            Collection<Replicates> d_ReplicateSets = null;
            Collection<Replicates> q_ReplicateSets = null;
            SIRNADataRecord d_siRNA = null;
            SIRNADataRecord q_siRNA = null;
            int d_siRNACount = 0;
            int q_siRNACount = 0;
            PValueIF d_pvalue = null;
            PValueIF q_pvalue = null;

            //get values for Dharmacon data if available
            if(d_Genes.contains(gene)) {
                d_ReplicateSets = d_RepMgr.getReplicates(gene, types);
                d_siRNA = d_ReplicateSets.iterator().next().getFirstSIRNADataRecord();
                d_siRNACount = d_ReplicateSets.size();
                d_pvalue = d_siRNA.getPValue(PValueType.STOUFFER);
            }

            //get values for Qiagen data if available
            if(q_Genes.contains(gene)) {
                q_ReplicateSets = q_RepMgr.getReplicates(gene, types);
                q_siRNA = q_ReplicateSets.iterator().next().getFirstSIRNADataRecord();
                q_siRNACount = q_ReplicateSets.size();
                q_pvalue = q_siRNA.getPValue(PValueType.STOUFFER);
            }

            // -1 means the gene is not in both sets and prints as an empty cell; 0 means it is in
            // both but no sequence matched.
            int countMatches = -1;

            //matching code
            if (d_Genes.contains(gene) && q_Genes.contains(gene)) {
                countMatches = 0;
                // Counts Dharmacon replicate sets with at least one matching Qiagen set, so the
                // result never exceeds d_siRNACount. Example: 4 Dharmacon sets of which 2 match
                // any of 3 Qiagen sets gives 2.
                for (Replicates d_ReplicateSet : d_ReplicateSets) {
                    boolean match = false;
                    for (Replicates q_ReplicateSet : q_ReplicateSets) {
                        // Upper-casing and replacing U with T lets RNA and DNA spellings compare
                        // equal, so "acgu" and "ACGT" both give ACGT.
                        NASequence d_seq =
                                new NASequence(
                                        d_ReplicateSet.getFirstSIRNADataRecord().getSequence().toUpperCase().replaceAll("U","T"));
                        String dSequence = d_seq.toString();
                        // Only a 21-base sequence is cut, to its first 19 bases, which drops the
                        // two trailing bases. Sequences of any other length are compared whole.
                        if(dSequence.length() ==21) dSequence = dSequence.substring(0,19);
                        // Built from the full, untrimmed sequence, so a 21-base input gives a
                        // 21-base reverse complement before the trim below.
                        String dSequenceRevComp = d_seq.reverseComplement().toString();
                        // The overhang ends up at the front of the reverse complement, so its last
                        // 19 bases are kept; a match is found when one vendor lists the opposite
                        // strand.
                        if(dSequenceRevComp.length() ==21) dSequenceRevComp = dSequenceRevComp.substring(2);

                        NASequence q_seq =
                                new NASequence(
                                        q_ReplicateSet.getFirstSIRNADataRecord().getSequence().toUpperCase().replaceAll("U","T"));
                        String qSequence = q_seq.toString();
                        // The Qiagen sequence gets the same 21-to-19 trim but is never
                        // reverse-complemented; the strand check works in one direction only.
                        if(qSequence.length() ==21) qSequence = qSequence.substring(0,19);

                        // Plain string equality after the trims, so a 19-base and a 21-base entry
                        // can match once the longer one is cut.
                        if(dSequence.equals(qSequence) || dSequenceRevComp.equals(qSequence)){
                            match = true;
                        }
                    }

                    // match is never reset inside the inner loop, so several matching Qiagen sets
                    // still add just 1 for this Dharmacon set.
                    if(match) countMatches++;

                }
            }

            // A vendor with no data for the gene gets a count of 0, and a vendor without a STOUFFER
            // p-value for it empty p-value cells.
            writer.println(ExtString.join(new Object[]{
                    geneID, geneSymbol,
                    d_ReplicateSets != null ? d_siRNACount  : 0,
                    d_pvalue != null ? d_pvalue.getRawPValue() : "",
                    d_pvalue != null ?d_pvalue.getCorrectedPValue() : "",
                    q_ReplicateSets != null ? q_siRNACount  : 0,
                    q_pvalue != null ? q_pvalue.getRawPValue() : "",
                    q_pvalue != null ? q_pvalue.getCorrectedPValue() : "",
                    countMatches<0? "" : countMatches+"" }, '\t'));
        }

    }

    /**
     * Writes ReplicateDetails.tab, one row per replicate set of TARGETING, NONTARGETING_CONTROL or
     * EXCLUDED type. Most values come from the set's first record, while median POC and median
     * plate z-score are aggregated over the whole set.
     */
    private void createReplicateDetails(ReplicateManager repMgr, PrintWriter writer) {
        Set<SIRNAType> types =
                SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED);
        // Taken once before the loop; the same type set is used for the per-gene count inside the
        // loop so both agree.
        Collection<Replicates> replicateSets = repMgr.getReplicateSets(types);

        // Write the header
        writer.println(ExtString.join(
                new Object[]{
                    "Plate Coordinates", "Compound IDs", "Sequence",
                    "Primary Gene ID", "Primary Gene", "Other On-Target Genes",
                    "Primary Gene RNAi Count", "Replicate Count", "Type",
                    "Median POC", "POC Rank",
                    "Plate OGA", "Plate OGA p-value", "Plate OGA p-value Rank",
                    "Plate OGA Corrected p-value", "Plate OGA Monotonized Corrected p-value",
                    "Plate Censor", "Plate z-score", "Plate Median z-score", "Plate z-score Rank",
                    "Full OGA", "Full OGA p-value", "Full OGA p-value Rank",
                    "Full OGA Corrected p-value", "Full OGA Monotonized Corrected p-value",
                    "Full OGA Rev p-value", "Full OGA Rev p-value Rank",
                    "Full OGA Rev Corrected p-value", "Full OGA Rev Monotonized Corrected p-value",
                    "Full Censor", "Full RefSet Rank",
                    "z-score",
                    "p-value","Corrected p-value", "Monotonized Corrected p-value",
                    "Up Hit p-value","Up Hit Corrected p-value","Up Hit Monotonized Corrected p-value"
                },
                '\t'));

        for (Replicates replicates : replicateSets) {
            SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
            Gene primaryGene = replicates.getPrimaryGene();
            Set<Gene> otherOnTargetGenes = replicates.getOtherOnTargetGenes();
            int replicateCount = replicates.size();
            // The number of replicate sets that share this row's primary gene under the same three
            // types, repeated on each of that gene's rows. Since controls are included, it can
            // differ from the GeneSummary count, which uses only TARGETING and EXCLUDED.
            int primaryGeneReplicateCount = repMgr.getReplicates(primaryGene, types).size();
            // Gather the coordinates and compound IDs
            List<String> coordinates = new ArrayList<String>();
            List<String> compoundIDs = new ArrayList<String>();
            // Both lists are filled in one pass over the records, so the nth coordinate and the
            // nth compound ID belong to the same well.
            for (SIRNADataRecord siRNA : replicates) {
                coordinates.add(siRNA.getPlateCoordinate().toString());
                compoundIDs.add(siRNA.getCompoundID());
            }


            PValueIF pvaluePlateOGA = firstSiRNA.getPValue(PValueType.OGA_PLATE);
            PValueIF pvalueFullOGA = firstSiRNA.getPValue(PValueType.OGA_FULL);
            PValueIF pvalueRevFullOGA = firstSiRNA.getPValue(PValueType.OGA_REV_FULL);
            PValueIF pvalue = firstSiRNA.getPValue(PValueType.STOUFFER);
            PValueIF pvalueUp = firstSiRNA.getPValue(PValueType.STOUFFERUPHIT);

            // Cell order must follow the header exactly, as nothing ties a value to its column
            // name. Plate and full flags become "NA" when null, and the full REV OGA block appears
            // only in this file.
            writer.println(ExtString.join(
                    new Object[]{
                            ExtString.join(coordinates, ','), ExtString.join(compoundIDs, ','),
                            firstSiRNA.getSequence(),
                            primaryGene.getGeneID(), primaryGene.getGeneSymbol(),
                            ExtString.join(otherOnTargetGenes, ','),
                            primaryGeneReplicateCount, replicateCount,
                            firstSiRNA.getSIRNAType(),
                            replicates.getAggregatedPOC(AggregationType.MEDIAN),
                            firstSiRNA.getRank(LevelType.PLATE, -1),
                            firstSiRNA.getOGA(LevelType.PLATE, -1.0),
                            pvaluePlateOGA != null ? pvaluePlateOGA.getRawPValue() : "NA",
                            pvaluePlateOGA != null ? pvaluePlateOGA.getPValueRank() : "NA",
                            pvaluePlateOGA != null ? pvaluePlateOGA.getCorrectedPValue() : "NA",
                            pvaluePlateOGA != null ? pvaluePlateOGA.getMonotonizedCorrectedPValue() : "NA",
                            firstSiRNA.getFlag(LevelType.PLATE) != null ? firstSiRNA.getFlag(LevelType.PLATE) : "NA",
                            firstSiRNA.getZScore(LevelType.PLATE),
                            replicates.getAggregatedZScore(LevelType.PLATE, AggregationType.MEDIAN),
                            firstSiRNA.getRank(LevelType.ZSCORE_RANK, -1),
                            firstSiRNA.getOGA(LevelType.FULL, -1.0),
                            pvalueFullOGA != null ? pvalueFullOGA.getRawPValue() : "NA",
                            pvalueFullOGA != null ? pvalueFullOGA.getPValueRank() : "NA",
                            pvalueFullOGA != null ? pvalueFullOGA.getCorrectedPValue() : "NA",
                            pvalueFullOGA != null ? pvalueFullOGA.getMonotonizedCorrectedPValue() : "NA",

                            pvalueRevFullOGA != null ? pvalueRevFullOGA.getRawPValue() : "NA",
                            pvalueRevFullOGA != null ? pvalueRevFullOGA.getPValueRank() : "NA",
                            pvalueRevFullOGA != null ? pvalueRevFullOGA.getCorrectedPValue() : "NA",
                            pvalueRevFullOGA != null ? pvalueRevFullOGA.getMonotonizedCorrectedPValue() : "NA",

                            firstSiRNA.getFlag(LevelType.FULL) != null ? firstSiRNA.getFlag(LevelType.FULL) : "NA",
                            firstSiRNA.getRank(LevelType.FULL_REFSET_RANK),
                            firstSiRNA.getZScore(LevelType.FULL),
                            pvalue != null ? pvalue.getRawPValue() : "NA",
                            pvalue != null ? pvalue.getCorrectedPValue() : "NA",
                            pvalue != null ? pvalue.getMonotonizedCorrectedPValue() : "NA",
                            pvalueUp != null ? pvalueUp.getRawPValue() : "NA",
                            pvalueUp != null ? pvalueUp.getCorrectedPValue() : "NA",
                            pvalueUp != null ? pvalueUp.getMonotonizedCorrectedPValue() : "NA"
                    },
                    '\t'));

        }
    }






    /**
     * Writes PlateReplicateDetails.tab by going plate by plate and writing each replicate set
     * found on that plate. A set whose wells span several plates therefore gets one row per plate,
     * each with that plate's ID and reference-set statistics.
     */
    private void createReplicateByPlateDetails(ReplicateManager repMgr, PrintWriter writer) {
        Set<SIRNAType> types =
                SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED);

        // Write the header
        writer.println(ExtString.join(
                new Object[]{
                    "Plate", "Plate Coordinates", "Compound IDs", "Sequence",
                    "Primary Gene ID", "Primary Gene", "Other On-Target Genes",
                    "Primary Gene RNAi Count", "Replicate Count", "Type",
                    "Median POC", "POC Rank",
                    "Plate OGA", "Plate OGA p-value", "Plate OGA p-value Rank",
                    "Plate OGA Corrected p-value", "Plate OGA Monotonized Corrected p-value",
                    "Plate Censor", "Plate Ref Set Mean", "Plate Ref Set StdDev",
                    "Plate z-score", "Plate Median z-score", "Plate z-score Rank",
                    "Full OGA", "Full OGA p-value", "Full OGA p-value Rank",
                    "Full OGA Corrected p-value", "Full OGA Monotonized Corrected p-value",
                    "Full Censor",
                    "z-score",
                    "p-value","Corrected p-value", "Monotonized Corrected p-value",
                    "Up Hit p-value","Up Hit Corrected p-value","Up Hit Monotonized Corrected p-value"        },
                '\t'));


        for (GeneGroupSet plate : repMgr.getPlates()) {
            // The same three types as ReplicateDetails, so both files cover the same replicate
            // sets, split here by plate.
            Collection<Replicates> replicateSets = repMgr.getReplicateSetsInPlate(plate, types);
            // Read once per plate; its aggregated-POC mean and standard deviation go into every
            // row of that plate.
            ReferenceSet plateReferenceSet = plate.getReferenceSet();

            for (Replicates replicates : replicateSets) {
                SIRNADataRecord firstSiRNA = replicates.getFirstSIRNADataRecord();
                Gene primaryGene = replicates.getPrimaryGene();
                Set<Gene> otherOnTargetGenes = replicates.getOtherOnTargetGenes();
                int replicateCount = replicates.size();
                int primaryGeneReplicateCount = repMgr.getReplicates(primaryGene, types).size();
                // Gather the coordinates and compound IDs
                LinkedList<String> coordinates = new LinkedList<String>();
                LinkedList<String> compoundIDs = new LinkedList<String>();
                // Wells on the current plate are appended in encounter order; wells elsewhere are
                // pushed to the head, so they lead the list in reverse order. Example: for plate
                // P1, records P1/A1, P2/B3, P3/C5 give "P3…, P2…, A1" (the first two in full
                // toString form). Compound IDs move the same way, so both lists stay aligned.
                for (SIRNADataRecord siRNA : replicates) {
                    PlateCoordinate plateCoordinate = siRNA.getPlateCoordinate();
                    // Wells on the current plate are appended as row+column only;
                    // full coordinates from other plates are pushed to the front
                    if (plateCoordinate.getBarcode().equals(plate.getGroupID())) {
                        // The leading "" makes this string concatenation, as getRow() is a char.
                        coordinates.add(""+plateCoordinate.getRow()+plateCoordinate.getColumn());
                        compoundIDs.add(siRNA.getCompoundID());
                    } else {
                        coordinates.push(plateCoordinate.toString());
                        compoundIDs.push(siRNA.getCompoundID());
                    }
                }

                PValueIF pvaluePlateOGA = firstSiRNA.getPValue(PValueType.OGA_PLATE);
                PValueIF pvalueFullOGA = firstSiRNA.getPValue(PValueType.OGA_FULL);
                PValueIF pvalue = firstSiRNA.getPValue(PValueType.STOUFFER);
                PValueIF pvalueUp = firstSiRNA.getPValue(PValueType.STOUFFERUPHIT);

                // Plate ID first, then the same layout as ReplicateDetails, with the reference-set
                // mean and standard deviation inserted after the plate censor flag.
                writer.println(ExtString.join(
                        new Object[]{
                            plate.getGroupID(),
                                ExtString.join(coordinates, ','), ExtString.join(compoundIDs, ','),
                                firstSiRNA.getSequence(),
                                primaryGene.getGeneID(), primaryGene.getGeneSymbol(),
                                ExtString.join(otherOnTargetGenes, ','),
                                primaryGeneReplicateCount, replicateCount,
                                firstSiRNA.getSIRNAType(), replicates.getAggregatedPOC(AggregationType.MEDIAN),
                                firstSiRNA.getRank(LevelType.PLATE, -1),
                                firstSiRNA.getOGA(LevelType.PLATE, -1.0),
                                pvaluePlateOGA != null ? pvaluePlateOGA.getRawPValue() : "NA",
                                pvaluePlateOGA != null ? pvaluePlateOGA.getPValueRank() : "NA",
                                pvaluePlateOGA != null ? pvaluePlateOGA.getCorrectedPValue() : "NA",
                                pvaluePlateOGA != null ? pvaluePlateOGA.getMonotonizedCorrectedPValue() : "NA",
                                firstSiRNA.getFlag(LevelType.PLATE) != null ? firstSiRNA.getFlag(LevelType.PLATE) : "NA",
                                plateReferenceSet.getAggregatedPOCStatistics().getMean(),
                                plateReferenceSet.getAggregatedPOCStatistics().getStddev(),
                                firstSiRNA.getZScore(LevelType.PLATE),
                                replicates.getAggregatedZScore(LevelType.PLATE, AggregationType.MEDIAN),
                                firstSiRNA.getRank(LevelType.ZSCORE_RANK, -1),
                                firstSiRNA.getOGA(LevelType.FULL , -1.0),
                                pvalueFullOGA != null ? pvalueFullOGA.getRawPValue() : "NA",
                                pvalueFullOGA != null ? pvalueFullOGA.getPValueRank() : "NA",
                                pvalueFullOGA != null ? pvalueFullOGA.getCorrectedPValue() : "NA",
                                pvalueFullOGA != null ? pvalueFullOGA.getMonotonizedCorrectedPValue() : "NA",
                                firstSiRNA.getFlag(LevelType.FULL) != null ? firstSiRNA.getFlag(LevelType.FULL) : "NA",
                                firstSiRNA.getZScore(LevelType.FULL),
                                pvalue != null ? pvalue.getRawPValue() : "NA",
                                pvalue != null ? pvalue.getCorrectedPValue() : "NA",
                                pvalue != null ? pvalue.getMonotonizedCorrectedPValue() : "NA",
                                pvalueUp != null ? pvalueUp.getRawPValue() : "NA",
                                pvalueUp != null ? pvalueUp.getCorrectedPValue() : "NA",
                                pvalueUp != null ? pvalueUp.getMonotonizedCorrectedPValue() : "NA"},
                        '\t'));
            }
        }
    }


    /**
     * Writes IndividualDetails.tab, one row per single record in every replicate set of the three
     * types. Per-record values (POC, ranks, OGA, z-scores, p-values) sit beside replicate-level
     * aggregates, such as median POC and replicate count, that repeat on each record of a set.
     */
    private void createIndividualDetails(ReplicateManager repMgr, PrintWriter writer) {
        Set<SIRNAType> types =
                SIRNAType.asSet(SIRNAType.TARGETING, SIRNAType.NONTARGETING_CONTROL, SIRNAType.EXCLUDED);
        Collection<Replicates> replicateSets = repMgr.getReplicateSets(types);

        // Write the header
        writer.println(ExtString.join(
                new Object[]{
                    "Plate", "Well", "Compound IDs", "Sequence",
                    "Primary Gene ID", "Primary Gene", "Other On-Target Genes",
                    "Primary Gene RNAi Count", "Replicate Count", "Type",
                    "POC", "Median POC", "Raw POC Rank", "Median POC Rank", "Final POC Rank",
                    "Plate OGA", "Plate OGA p-value", "Plate OGA p-value Rank",
                    "Plate OGA Corrected p-value", "Plate OGA Monotonized Corrected p-value",
                    "Plate Censor", "Plate Ref Set Mean", "Plate Ref Set StdDev",
                    "Plate z-score", "Plate z-score Rank",
                    "Full OGA", "Full OGA p-value", "Full OGA p-value Rank",
                    "Full OGA Corrected p-value", "Full OGA Monotonized Corrected p-value",
                    "Full Censor",
                    "z-score","p-value","Corrected p-value","Monotonized Corrected p-value", 
                    "Up Hit p-value","Up Hit Corrected p-value","Up Hit Monotonized Corrected p-value"},
                '\t'));


        for (Replicates replicates : replicateSets) {
            for (SIRNADataRecord siRNA : replicates) {

                // The plate is found through the record's own gene group, so each row gets the
                // reference statistics of the plate the well sits on.
                GeneGroupSet plate = siRNA.getGeneGroup().getGeneGroupSet();
                ReferenceSet plateReferenceSet = plate.getReferenceSet();

                // Taken from the record instead of the replicate set, so the gene count and gene
                // columns reflect this record's primary gene.
                Gene primaryGene = siRNA.getPrimaryGene();

                // The same value for every record of the set, since it is the size of the
                // enclosing replicate set.
                int replicateCount = replicates.size();
                int primaryGeneReplicateCount = repMgr.getReplicates(primaryGene, types).size();


                PValueIF pvaluePlateOGA = siRNA.getPValue(PValueType.OGA_PLATE);
                PValueIF pvalueFullOGA = siRNA.getPValue(PValueType.OGA_FULL);
                PValueIF pvalue = siRNA.getPValue(PValueType.STOUFFER);
                PValueIF pvalueUp = siRNA.getPValue(PValueType.STOUFFERUPHIT);

                // Plate and well go in separate columns here, unlike the combined coordinate lists
                // of the other two detail files.
                writer.println(ExtString.join(
                        new Object[]{
                            siRNA.getPlateCoordinate().getBarcode(),
                            "" + siRNA.getPlateCoordinate().getRow() + siRNA.getPlateCoordinate().getColumn(),
                            siRNA.getCompoundID(),
                            siRNA.getSequence(),
                            primaryGene.getGeneID(), primaryGene.getGeneSymbol(),
                            ExtString.join(siRNA.getOtherOnTargetGenes(), ','),
                            primaryGeneReplicateCount, replicateCount,
                            siRNA.getSIRNAType(),
                            siRNA.getPOC(),
                            replicates.getAggregatedPOC(AggregationType.MEDIAN),
                            siRNA.getRank(LevelType.POC_RAW, -1),
                            siRNA.getRank(LevelType.POC_MEDIAN_RANK, -1),
                            siRNA.getRank(LevelType.PLATE, -1),
                            siRNA.getOGA(LevelType.PLATE, -1.0),
                            pvaluePlateOGA != null ? pvaluePlateOGA.getRawPValue() : "NA",
                            pvaluePlateOGA != null ? pvaluePlateOGA.getPValueRank() : "NA",
                            pvaluePlateOGA != null ? pvaluePlateOGA.getCorrectedPValue() : "NA",
                            pvaluePlateOGA != null ? pvaluePlateOGA.getMonotonizedCorrectedPValue() : "NA",
                            siRNA.getFlag(LevelType.PLATE) != null ? siRNA.getFlag(LevelType.PLATE) : "NA",
                            plateReferenceSet.getAggregatedPOCStatistics().getMean(),
                            plateReferenceSet.getAggregatedPOCStatistics().getStddev(),
                            siRNA.getZScore(LevelType.PLATE),
                            siRNA.getRank(LevelType.ZSCORE_RANK, -1),
                            siRNA.getOGA(LevelType.FULL, -1.0),
                            pvalueFullOGA != null ? pvalueFullOGA.getRawPValue() : "NA",
                            pvalueFullOGA != null ? pvalueFullOGA.getPValueRank() : "NA",
                            pvalueFullOGA != null ? pvalueFullOGA.getCorrectedPValue() : "NA",
                            pvalueFullOGA != null ? pvalueFullOGA.getMonotonizedCorrectedPValue() : "NA",
                            siRNA.getFlag(LevelType.FULL) != null ? siRNA.getFlag(LevelType.FULL) : "NA",
                            siRNA.getZScore(LevelType.FULL),
                            pvalue != null ? pvalue.getRawPValue() : "NA",
                            pvalue != null ? pvalue.getCorrectedPValue() : "NA",
                            pvalue != null ? pvalue.getMonotonizedCorrectedPValue() : "NA",
                            pvalueUp != null ? pvalueUp.getRawPValue() : "NA",
                            pvalueUp != null ? pvalueUp.getCorrectedPValue() : "NA",
                            pvalueUp != null ? pvalueUp.getMonotonizedCorrectedPValue() : "NA"
                        },
                        '\t'));
            }
        }
    }




}
