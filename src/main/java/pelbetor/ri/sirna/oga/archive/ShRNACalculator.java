/*
 * Runs one OGA analysis of an shRNA screen file and can save the results as an Excel workbook.
 * calculate builds a ShRNASource over the input file and attaches two exclusion resolvers: one
 * using gene-symbol patterns and one using roots listed in an optional toxics file. It then reads
 * the experiment's data, runs OGAAlgorithm over it, and tallies the full-level censor flags of
 * targeting records into a CalculationResult along with the gene summaries. When an output folder
 * is given, it also builds the analysis and gene p-value worksheets and saves the workbook there.
 * main sets this up from command-line options, after registering a database connection pool and
 * looking up the analyzing person's directory record.
 */
package pelbetor.ri.sirna.oga.archive;

import pelbetor.ri.ldap.ActiveDirectoryLookup;
import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.oracle.OraConnectionManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.OGAAnalysisBase;
import pelbetor.ri.sirna.oga.alg.OGAAlgorithm;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.GeneGroup;
import pelbetor.ri.sirna.oga.data.GeneGroupSet;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.exclude.ExcludedSiRNAResolverByRoot;
import pelbetor.ri.sirna.oga.exclude.ExclusionResolverByGeneSymbol;
import pelbetor.ri.sirna.oga.io.input.ShRNASource;
import pelbetor.ri.sirna.oga.io.output.excel.SiRNAExcelWriter2;
import pelbetor.ri.sirna.oga.results.CalculationResult;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.sirna.oga.results.GeneSummary;
import pelbetor.ri.sirna.oga.types.CensorFlagType;
import pelbetor.ri.sirna.oga.types.LevelType;
import pelbetor.ri.sirna.oga.types.SIRNAType;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.poi.ss.SpreadsheetVersion;

public class ShRNACalculator extends OGAAnalysisBase {
  /**
   * Directory record of the person running the analysis; it is handed to every CalculationResults
   * this calculator creates.
   */
  private PersonRecordIF analyzedBy;

  public ShRNACalculator(CalculationOptions calculationOptions, PersonRecordIF analyzedBy) {
    super(calculationOptions);
    this.analyzedBy = analyzedBy;
  }

  /**
   * Returns the CalculationResults even if reading or calculating fails partway, because any
   * exception inside the main try block is printed and swallowed. Only a failure to create the
   * output folder escapes as an IOException.
   */
  public CalculationResults calculate(Experiment experiment, String calculationOptionsName, File shRNASourceFile, File shRNAToxicsFile, File outputFolder) throws IOException, SQLException {
    // A null outputFolder turns off both the worksheet building and the file writing below; the
    // results are still computed and returned.
    boolean createOutputFile = (outputFolder != null);
    ShRNASource siRNASource = new ShRNASource(shRNASourceFile, getCalculationOptions());
    CalculationResults calculationResults = new CalculationResults(siRNASource, getCalculationOptions(), analyzedBy);
    SiRNAExcelWriter2 siRNAExcelWriter = new SiRNAExcelWriter2(SpreadsheetVersion.EXCEL97, getCalculationOptions());
    CalculationResult calculationResult = calculationResults.createCalculationResult(experiment.getExperimentName());
    try {
      ExclusionResolverByGeneSymbol excludedSiRNAResolverByGeneSymbol = new ExclusionResolverByGeneSymbol(getCalculationOptions());
      // Each pattern is a literal prefix followed by one word character other than S, E or
      // underscore, then any word characters. For example, the first pattern excludes symbols such
      // as "RPL7" but not "RPLE1" or "RPL_X".
      excludedSiRNAResolverByGeneSymbol.addExcludedGeneSymbolPattern("RPL[\\w&&[^SE_]]\\w*");
      excludedSiRNAResolverByGeneSymbol.addExcludedGeneSymbolPattern("RPS[\\w&&[^SE_]]\\w*");
      excludedSiRNAResolverByGeneSymbol.addExcludedGeneSymbolPattern("PRPF[\\w&&[^SE_]]\\w*");
      excludedSiRNAResolverByGeneSymbol.addExcludedGeneSymbolPattern("PSM[\\w&&[^SE_]]\\w*");
      excludedSiRNAResolverByGeneSymbol.addExcludedGeneSymbolPattern("EIF[\\w&&[^SE_]]\\w*");
      excludedSiRNAResolverByGeneSymbol.addExcludedGeneSymbolPattern("POLR2[\\w&&[^SE_]]\\w*");
      excludedSiRNAResolverByGeneSymbol.addExcludedGeneSymbolPattern("CCT[\\w&&[^SE_]]\\w*");
      excludedSiRNAResolverByGeneSymbol.addExcludedGeneSymbolPattern("COP[\\w&&[^SE_]]\\w*");
      siRNASource.addRNAiExclusionResolver(excludedSiRNAResolverByGeneSymbol);

      ExcludedSiRNAResolverByRoot excludedSiRNAResolverByRoot = new ExcludedSiRNAResolverByRoot(getCalculationOptions());
      // A missing or nonexistent toxics file is skipped, but the root resolver is still attached,
      // just with no roots added from a file.
      if (shRNAToxicsFile != null && shRNAToxicsFile.exists()) {
        excludedSiRNAResolverByRoot.addExcludedRootsNumberByFile(shRNAToxicsFile);
      }
      siRNASource.addRNAiExclusionResolver(excludedSiRNAResolverByRoot);
      //Read in data for the experiment
      siRNASource.readData(experiment);
      //Calculate values
      OGAAlgorithm ogaAlgorithm = new OGAAlgorithm(siRNASource, getCalculationOptions());
      ogaAlgorithm.performCalculation();
      // The flags are read after performCalculation, so this walk sees the FULL-level flags that
      // the algorithm has set on each record.
      for (GeneGroupSet geneGroupSet : siRNASource) {
        for (GeneGroup geneGroup : geneGroupSet) {
          for (SIRNADataRecord siRNA : geneGroup) {
            if (siRNA.isType(SIRNAType.asSet(SIRNAType.TARGETING))) {
              CensorFlagType ogaCensorType = siRNA.getFlag(LevelType.FULL);
              if (ogaCensorType != null) {
                // Only NORMAL, TOXIC and GROWTH_PROMOTER are counted; any other flag, and records
                // with no FULL flag, leave the tallies unchanged.
                switch (ogaCensorType) {
                  case NORMAL:
                  case TOXIC:
                  case GROWTH_PROMOTER:
                    //Account for counts
                    Integer flagCount = (Integer) calculationResult.getAttribute("OGA2." + siRNA.getFlag(LevelType.FULL));
                    if (flagCount == null) {
                      calculationResult.setAttribute("OGA2." + siRNA.getFlag(LevelType.FULL), 1);
                    } else {
                      calculationResult.setAttribute("OGA2." + siRNA.getFlag(LevelType.FULL), flagCount + 1);
                    }
                    break;
                }
              }
            }
          }

        }
      }
      if (createOutputFile) {
        siRNAExcelWriter.createAnalysisWorksheet(siRNASource, experiment.getExperimentName());
        siRNAExcelWriter.addGenePValueWorksheet(siRNASource, experiment.getExperimentName());
      }
      Set<GeneSummary> geneSummaries = siRNASource.getGeneSummaries();
      calculationResult.setGeneSummary(geneSummaries);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("Processing failed for " + experiment.getExperimentName() + ". Caused by " + e);
    }

    if (createOutputFile) {
      // Because createOutputFile implies outputFolder is non-null, this "analysis" subfolder is
      // always replaced by outputFolder itself.
      File outputFolderFile = new File(outputFolder, "analysis");
      if (outputFolder != null) {
        outputFolderFile = outputFolder;
      }
      if (!outputFolderFile.isDirectory() && !outputFolderFile.mkdirs()) {
        throw new IOException("Unable to create output folder " + outputFolderFile); //NON-NLS
      }

      // The base name is the source file name plus ".Analyzed" and today's date as day,
      // abbreviated month and four-digit year; this base name is passed to writeWorkbook along
      // with the target folder.
      String outputFileBaseName = shRNASourceFile.getName() + ".Analyzed" + new SimpleDateFormat("ddMMMyyyy").format(new Date()); //NON-NLS
      boolean openOutputFile = false;
      // Passing false keeps the writer from opening the saved workbook; the returned File is the
      // path actually written, which is then logged.
      File outputFile = siRNAExcelWriter.writeWorkbook(new File(outputFolderFile, outputFileBaseName), openOutputFile);
      log("Wrote file " + outputFile);
    }
    return calculationResults;
  }

  public static void main(String[] args) throws Exception {
    Options options = new Options();
    options.addOption("i", true, "Input File");
    options.addOption("t", true, "Positive Controls (Toxics) File");
    // Set before any workbook code runs so AWT-dependent code can work without a display.
    System.setProperty("java.awt.headless", "true");
    CommandLineParser parser = new PosixParser();

    // parse the command line arguments
    CommandLine cmd = parser.parse(options, args);
    // Without -i, a built-in default path is used as the input file.
    String shRNASourceFilename = cmd.getOptionValue("i", "H:/siRNA/shRNA/2May2011/KETET.DOX.6.MEAN_2011-04-26_Analysis_v_Day0.POC");
    File shRNASourceFile = new File(shRNASourceFilename);


    String shRNAToxicsFilename = cmd.getOptionValue("t");
    File shRNAToxicsFile = null;
    // The toxics file stays null unless -t is given, and calculate treats null as "no toxics
    // file".
    if (cmd.hasOption("t")) {
      shRNAToxicsFile = new File(shRNAToxicsFilename);
    }
    CalculationOptions calculationOptions = new CalculationOptions();
    try {
      // A failure to register the connection pool is only printed, so the run goes on without that
      // pool.
      OraConnectionManager.setLogOnNoFile(true);
      OraConnectionManager.addConnectionPool(Constants.SIRNA_POOL, "jdbc:oracle:thin:sirna/!PASSWORD_PLACEHOLDER@dbhost.example:1521:SERVICE.example");
    } catch (Exception e) {
      e.printStackTrace();
    }
    PersonRecordIF analyzedBy = new ActiveDirectoryLookup().lookup("analyst");
    // The experiment gets ID 0 and the input file's name; since Experiment equality uses the ID
    // only, every experiment built this way compares equal.
    Experiment experiment = new Experiment(0, shRNASourceFile.getName());
    ShRNACalculator shRNACalculator = new ShRNACalculator(calculationOptions, analyzedBy);
    // Output goes to the input file's parent folder; for a bare file name with no parent,
    // getParentFile returns null and no workbook is written.
    shRNACalculator.calculate(experiment, "Final.11N", shRNASourceFile, shRNAToxicsFile, shRNASourceFile.getParentFile());
  }
}
