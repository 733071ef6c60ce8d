/*
 * Runs a screening-data calculation described by a properties file, loading experiments either
 * from an Excel workbook or from the Oracle database that the "instance" property selects. Both
 * paths follow the same steps: read flags and the requesting user, register the connection pool,
 * and set up the log4j appenders. For each experiment they then build a data source with its
 * exclusion resolvers, read the data, and run an OraCalculateThread synchronously with output
 * listeners attached. A database run with exactly two experiments can instead compare them and
 * write one sheet per parent experiment into a shared workbook.
 */
package pelbetor.ri.sirna.oga.main;

import pelbetor.ri.csv.CSVReader;
import pelbetor.ri.excel.ExcelUtils;
import pelbetor.ri.ldap.ActiveDirectoryLookup;
import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.oracle.OraConnectionManager;
import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.OraCalculateThread;
import pelbetor.ri.sirna.oga.alg.DefinedReferenceSetGenerator;
import pelbetor.ri.sirna.oga.data.ExcelSourceExperiment;
import pelbetor.ri.sirna.oga.data.Experiment;
import pelbetor.ri.sirna.oga.data.ExperimentFactory;
import pelbetor.ri.sirna.oga.data.Gene;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sirna.oga.exclude.CompoundMasking;
import pelbetor.ri.sirna.oga.exclude.ExcludedByWell;
import pelbetor.ri.sirna.oga.exclude.ExclusionResolverByGeneSymbol;
import pelbetor.ri.sirna.oga.exclude.OncologyDefaultExclusionResolverByGeneSymbol;
import pelbetor.ri.sirna.oga.io.input.CrispRSource;
import pelbetor.ri.sirna.oga.io.input.ExcelInputSource;
import pelbetor.ri.sirna.oga.io.input.RNAiDataSource;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.io.output.EmailNotifier;
import pelbetor.ri.sirna.oga.io.output.RNAiOGAOutputter;
import pelbetor.ri.sirna.oga.io.output.TabDelimitedOutputter;
import pelbetor.ri.sirna.oga.results.CalculationResults;
import pelbetor.ri.util.ExtString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Has no fields, so each call works only from the Properties it is given, apart from the log4j
 * loggers and connection pool it registers globally.
 */
public class OGAMain {

  /**
   * Loads the properties file and passes it to the Properties overload. The try-with-resources
   * closes the reader, and any read failure becomes an IllegalArgumentException naming the file,
   * without the original exception attached.
   */
  public void executeOGA(File propertyFile) throws Exception {
    Properties properties = new Properties();

    try (FileReader reader = new FileReader(propertyFile)) {
      properties.load(reader);
    } catch (Exception e) {
      throw new IllegalArgumentException("Unable to read parameter file " + propertyFile);
    }

    executeOGA(properties);
  }

  /**
   * Chooses the input by whether Excel.File has text after trimming; a missing or blank value
   * sends the run to the database path.
   */
  public void executeOGA(Properties properties) throws Exception {

    String inputExcel = properties.getProperty("Excel.File");

    if (ExtString.hasTrimmedLength(inputExcel)) {
      executeOGAFromExcel(properties);
    } else {
      executeOGAFromDB(properties);
    }
  }

  public void executeOGAFromExcel(Properties properties) throws Exception {

    // The value is matched against the listed words, and a missing property defaults to "false",
    // so only those words switch console logging on.
    boolean logToConsole = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"}, properties.getProperty("log_to_console", "false"));

    // The requesting user must resolve through Active Directory before anything else happens; the
    // record is later handed to each calculation.
    PersonRecordIF requestedBy = new ActiveDirectoryLookup().lookup(properties.getProperty("pelbetor_login"));
    if (requestedBy == null) {
      throw new IllegalArgumentException("Unable to retrieve user");
    }

    // The instance defaults to "prod" and is upper-cased, so "test" and "TEST" behave alike. The
    // pool is registered under Constants.RNAI_INDEX_POOL, and any other instance name throws
    // before the workbook is opened.
    String instance = properties.getProperty("instance", "prod").toUpperCase();
    if (instance.equals("PROD")) {
      OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:@db-prod.example:1771:rnaiprod");
    } else if (instance.equals("TEST")) {
      OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:@db-test.example:1771:rnaitest");
    } else if (instance.equals("DEV")) {
      OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:@db-dev.example:1771:rnaidev");
    } else {
      throw new IllegalArgumentException("No valid RNAi instance provided");
    }

    List<ExcelSourceExperiment> experiments = new ArrayList<ExcelSourceExperiment>();

    String inputExcel = properties.getProperty("Excel.File");

    // Any failure while reading the workbook is printed and turned into an IOException, so a bad
    // path stops the run here.
    Workbook wb = null;
    try {
      wb = ExcelUtils.readWorkbook(inputExcel);
    } catch (Exception e) {
      e.printStackTrace();
      wb = null;
    }
    if (wb == null) {
      throw new IOException("No valid input Excel file provided");
    }

    // Only the first sheet is used, and every experiment created below refers to it by this name.
    String sheetName = wb.getSheetName(0);

    // The two maps hold the same column assignments in both directions. The first goes to
    // ExcelInputSource, and the second lets the reference-set step find the compound ID column by
    // its type.
    Map<Integer, ExcelInputSource.ColumnType> columnNum2TypeMapping = new HashMap<>();
    Map<ExcelInputSource.ColumnType, Integer> columnType2NumMapping = new HashMap<>();

    // Every property key starting with "Excel.Column." names a column role by its suffix. Suffixes
    // that ColumnType.fromString does not recognise give null and are skipped.
    for (Object propertyName : properties.keySet()) {
      String property = propertyName.toString();
      if (property.startsWith("Excel.Column.")) {
        ExcelInputSource.ColumnType columnType = ExcelInputSource.ColumnType.fromString(property.replaceFirst("Excel\\.Column\\.", ""));
        if (columnType != null) {
          String value = properties.getProperty(property);
          switch (columnType) {
            case POC:
              // A POC value is a comma-separated list, and each entry becomes one experiment. For
              // example "D, E" splits into "D" and "E", which convert to zero-based columns 3 and
              // 4.
              String[] pocValues = value.trim().split("\\s*,\\s*");
              for (String pocValue : pocValues) {
                // A column letter is turned into its zero-based column index
                if (!ExtString.isAInteger(pocValue)) {
                  pocValue = CellReference.convertColStringToIndex(pocValue) + "";

                }
                int pocColumnNum = ExtString.toInteger(pocValue);
                // The experiment name joins the sheet name and the column's header text from row
                // 0. That header cell must exist and hold a string. The id is the 1-based position
                // in the list, so the second POC column gets id 2.
                String expName = sheetName + "." + wb.getSheet(sheetName).getRow(0).getCell(pocColumnNum).getStringCellValue();
                experiments.add(new ExcelSourceExperiment(experiments.size() + 1, expName, sheetName, pocColumnNum));
              }
              break;
            default:
              // Other roles take one column, as a letter or a number; a number is used as the
              // zero-based index. If two roles share a column number, the later one replaces the
              // earlier in columnNum2TypeMapping.
              if (!ExtString.isAInteger(value)) {
                value = CellReference.convertColStringToIndex(value.trim()) + "";
              }
              columnNum2TypeMapping.put(new Integer(value), columnType);
              columnType2NumMapping.put(columnType, new Integer(value));
          }
        }
      }
    }

    // The output directory is optional and is created along with any missing parents. When it is
    // absent, no tab-delimited listener is attached later.
    String outputDir = properties.getProperty("out_file_dir");
    File outputDirFile = null;
    if (ExtString.hasTrimmedLength(outputDir)) {
      outputDirFile = new File(outputDir);
      if (!outputDirFile.isDirectory() && !outputDirFile.mkdirs()) {
        throw new IOException("Unable to create output file " + outputDirFile);
      }
    }

    // One CalculationOptions instance is shared by every experiment read from the workbook.
    CalculationOptions calculationOptions = new CalculationOptions();

    String log = properties.getProperty("log_file");
    File logFile = null;
    if (ExtString.hasTrimmedLength(log)) {
      logFile = new File(log);
    }

    // Removes the appender named "console" from the "oga" logger, which the log4j configuration is
    // expected to define.
    if (!logToConsole) {
      Logger.getLogger("oga").removeAppender("console");
    }

    if (logFile != null) {
      // setFile is called with append set to false, so each run overwrites its logs. A log_file of
      // "run.log" also produces "run.log.bad" and "run.log.analysis.log" for the bad_entries and
      // analysis loggers.
      RollingFileAppender ra = new RollingFileAppender();
      ra.setFile(logFile.getAbsolutePath(), false, false, -1);
      ra.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));
      Logger.getLogger("oga").addAppender(ra);

      //and now set up the bad_entries appender
      RollingFileAppender ra2 = new RollingFileAppender();
      ra2.setFile(new File(logFile.getAbsolutePath() + ".bad").getAbsolutePath(), false, false, -1);
      ra2.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));
      Logger.getLogger("bad_entries").addAppender(ra2);

      //And now configure the gets all of the text about what methods were run for the record
      RollingFileAppender raNotify = new RollingFileAppender();
      raNotify.setFile(new File(logFile.getAbsolutePath() + ".analysis.log").getAbsolutePath(), false, false, -1);
      raNotify.setLayout(new PatternLayout("%m %d{dd MMM yyyy HH:mm:ss}%n"));
      Logger.getLogger("analysis").addAppender(raNotify);
    }

    // Each experiment gets a fresh ExcelInputSource over the same workbook. The gene-symbol
    // resolver and the well resolver are registered before readData is called.
    for (ExcelSourceExperiment experiment : experiments) {

      ExcelInputSource source = new ExcelInputSource(wb, new File(inputExcel), columnNum2TypeMapping, calculationOptions);

      ExclusionResolverByGeneSymbol exclusionResolverByGeneSymbol = new OncologyDefaultExclusionResolverByGeneSymbol(calculationOptions);
      source.addRNAiExclusionResolver(exclusionResolverByGeneSymbol);
      ExcludedByWell excludedBywell = new ExcludedByWell(calculationOptions);
      source.addRNAiExclusionResolver(excludedBywell);

      source.readData(experiment);
      outputSiRNA(source);
      outputGeneGroups(source);


      // run() is called directly rather than through a Thread, so experiments are calculated one
      // after another on the calling thread.
      OraCalculateThread oraCalculateThread = new OraCalculateThread(source, calculationOptions, requestedBy);

      // Set up reference set handling
      if (properties.containsKey("Excel.Column.REFERENCESET")) {
        String value = properties.getProperty("Excel.Column.REFERENCESET");
        if (!ExtString.isAInteger(value)) {
          value = CellReference.convertColStringToIndex(value.trim()) + "";
        }

        int refsetColNum = ExtString.toInteger(value);
        int compoundIDColNum = columnType2NumMapping.get(ExcelInputSource.ColumnType.COMPOUNDID);

        DefinedReferenceSetGenerator refSetGenerator = new DefinedReferenceSetGenerator();
        // Every row of the sheet is scanned, including the header. A row counts only if its
        // compound ID has the form digits#digits, such as "123#4", and its flag starts with Y once
        // trimmed and upper-cased, so " yes" qualifies.
        for (Row row : wb.getSheet(experiment.getSheetName())) {
          String compoundID = ExcelUtils.getCellStringValue(row, compoundIDColNum);
          String isRefsetMember = ExcelUtils.getCellStringValue(row, refsetColNum);
          if (ExtString.hasLength(compoundID) && ExtString.hasLength(isRefsetMember) &&
              isRefsetMember.trim().toUpperCase().startsWith("Y") && compoundID.matches("[0-9]+#[0-9]+")) {
            refSetGenerator.addReferenceSetMember(compoundID);
          }
        }
        // The same generator serves as both the plate-level and the full reference set. With no
        // members found, neither setter is called.
        if (refSetGenerator.getReferenceSetMembers().size() > 0) {
          oraCalculateThread.setPlateReferenceSetGenerator(refSetGenerator);
          oraCalculateThread.setFullReferenceSetGenerator(refSetGenerator);
        }
      }

      // On this path the only possible listener is the tab-delimited outputter; saving to the
      // database and email notification apply to database input alone.
      List<CalculateListenerIF> listeners = new ArrayList<>();
      if (outputDirFile != null) {
        listeners.add(new TabDelimitedOutputter(outputDirFile));
      }
      for (CalculateListenerIF listener : listeners) {
        oraCalculateThread.addListener(listener);
      }

      oraCalculateThread.run();
    }

  }


  /**
   * Reads experiment IDs, masking and output flags from the properties, then runs each experiment
   * from the database under one pooled connection.
   */
  public void executeOGAFromDB(Properties properties) throws Exception {

    boolean saveResults = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"}, properties.getProperty("save", "false"));
    boolean logToConsole = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"}, properties.getProperty("log_to_console", "false"));
    boolean emailNotifications = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"}, properties.getProperty("email_notifications", "false"));
    boolean debugMode = ExtString.anyIsEqualIgnoreCase(new String[]{"true", "t", "Y", "yes", "ok"}, properties.getProperty("debug_mode", "false"));

    PersonRecordIF requestedBy = new ActiveDirectoryLookup().lookup(properties.getProperty("pelbetor_login"));
    if (requestedBy == null) {
      throw new IllegalArgumentException("Unable to retrieve user");
    }

    // Saving results requires the requesting user to belong to the named directory group;
    // otherwise the run stops before any database work.
    if (saveResults && !new ActiveDirectoryLookup().isGroupMember("dl-rnai-admin-team", requestedBy)) {
      throw new IllegalArgumentException("User " + requestedBy.getUsername() + " may not save results");
    }


    String outputDir = properties.getProperty("out_file_dir");
    File outputDirFile = null;
    if (ExtString.hasTrimmedLength(outputDir)) {
      outputDirFile = new File(outputDir);
      if (!outputDirFile.isDirectory() && !outputDirFile.mkdirs()) {
        throw new IOException("Unable to create output file " + outputDirFile);
      }
    }

    // Splitting on runs of non-digits accepts any separator. "12, 15;20" gives 12, 15 and 20,
    // while empty pieces, such as the one from the "" default, fail the integer check and are
    // skipped.
    String[] pExpIDs = properties.getProperty("input_exp_ids", "").split("\\D+");

    List<Integer> experimentIDs = new ArrayList<>();
    for (String pExpID : pExpIDs) {
      if (ExtString.isAInteger(pExpID)) {
        experimentIDs.add(new Integer(pExpID));
      }
    }

    Set<String> maskedCompoundIDs = new HashSet<>();
    // Masked IDs are split on anything other than digits and '#', and only digits#digits tokens
    // are kept. "12#3, 45#6 7#" keeps the first two and drops "7#".
    String[] pMaskedCompoundIDs = properties.getProperty("masked_compound_ids", "").split("[^0-9#]+");
    for (String pMaskedCompoundID : pMaskedCompoundIDs) {
      if (pMaskedCompoundID.matches("[0-9]+#[0-9]+")) {
        maskedCompoundIDs.add(pMaskedCompoundID);
      }
    }

    if (experimentIDs.isEmpty()) {
      throw new IllegalArgumentException("No experiment IDs provided");
    }

    String log = properties.getProperty("log_file");
    File logFile = null;
    if (ExtString.hasTrimmedLength(log)) {
      logFile = new File(log);
    }

    String instance = properties.getProperty("instance", "prod").toUpperCase();
    // The abandoned-connection timeout is set as a default cache property before the pool is
    // registered.
    OraConnectionManager.getInstance().setDefaultCacheProperty("AbandonedConnectionTimeout", "1800");
    if (instance.equals("PROD")) {
      OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:@db-prod.example:1771:rnaiprod");
    } else if (instance.equals("TEST")) {
      OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:@db-test.example:1771:rnaitest");
    } else if (instance.equals("DEV")) {
      OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL, "jdbc:oracle:thin:@db-dev.example:1771:rnaidev");
    } else {
      throw new IllegalArgumentException("No valid RNAi instance provided");
    }

    if (!logToConsole) {
      Logger.getLogger("oga").removeAppender("console");
    }

    // These are the same three log files as in the Excel path, each opened with append set to
    // false.
    if (logFile != null) {
      RollingFileAppender ra = new RollingFileAppender();
      ra.setFile(logFile.getAbsolutePath(), false, false, -1);
      ra.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));
      Logger.getLogger("oga").addAppender(ra);


      //And now configure the gets all of the text about what methods were run for the record
      RollingFileAppender raNotify = new RollingFileAppender();
      raNotify.setFile(new File(logFile.getAbsolutePath() + ".analysis.log").getAbsolutePath(), false, false, -1);
      raNotify.setLayout(new PatternLayout("%m %d{dd MMM yyyy HH:mm:ss}%n"));
      Logger.getLogger("analysis").addAppender(raNotify);

      //and now set up the bad_entries appender
      RollingFileAppender ra2 = new RollingFileAppender();
      ra2.setFile(new File(logFile.getAbsolutePath() + ".bad").getAbsolutePath(), false, false, -1);
      ra2.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));
      Logger.getLogger("bad_entries").addAppender(ra2);
    }

    // One connection is taken from the pool for loading experiments and is released in the finally
    // block whether the run succeeds or throws.
    Connection conn = null;
    try {
      conn = new OraSQLManager().getConnection(Constants.RNAI_INDEX_POOL);


      List<Experiment> experiments = new ExperimentFactory().getExperiments(conn, experimentIDs);
      // Vendor comparison needs exactly two experiments and vendor_comparison equal to "y" in any
      // case; otherwise every experiment takes the loop below. The parent name is the text before
      // the first colon, so "Screen1:VendorA" gives "Screen1", and both names must match ignoring
      // case.
      if (experiments.size() == 2 && ExtString.equalsIgnoreCase(properties.getProperty("vendor_comparison"), "y")) {
        String parentExpName1 = experiments.get(0).getExperimentName().split(":")[0];
        String parentExpName2 = experiments.get(1).getExperimentName().split(":")[0];
        if (!parentExpName1.equalsIgnoreCase(parentExpName2)) {
          throw new IOException("Parent experiment names are not the same.");
        }

        CalculationOptions calculationOptions = new CalculationOptions();
        // Both sources share the same options and resolver instances, while each gets its own
        // CompoundMasking when masked IDs were given.
        SIRNASourceIF d_Source = new RNAiDataSource(calculationOptions);
        ((RNAiDataSource) d_Source).setDebugFileDirectory(properties.getProperty("debug_file_dir"));
        ExclusionResolverByGeneSymbol exclusionResolverByGeneSymbol = new OncologyDefaultExclusionResolverByGeneSymbol(calculationOptions);
        d_Source.addRNAiExclusionResolver(exclusionResolverByGeneSymbol);
        ExcludedByWell excludedBywell = new ExcludedByWell(calculationOptions);
        d_Source.addRNAiExclusionResolver(excludedBywell);
        if (!maskedCompoundIDs.isEmpty()) {
          CompoundMasking maskByCompoundID = new CompoundMasking(maskedCompoundIDs);
          d_Source.addRNAiExclusionResolver(maskByCompoundID);
        }

        d_Source.readData(experiments.get(0));

        SIRNASourceIF q_Source = new RNAiDataSource(calculationOptions);
        ((RNAiDataSource) q_Source).setDebugFileDirectory(properties.getProperty("debug_file_dir"));
        q_Source.addRNAiExclusionResolver(exclusionResolverByGeneSymbol);
        q_Source.addRNAiExclusionResolver(excludedBywell);
        if (!maskedCompoundIDs.isEmpty()) {
          q_Source.addRNAiExclusionResolver(new CompoundMasking(maskedCompoundIDs));
        }

        q_Source.readData(experiments.get(1));
        outputSiRNA(q_Source);
        outputGeneGroups(q_Source);

        // The first experiment is calculated first, then a new thread handles the second. Each
        // result is taken with getLastCalculationResults right after its run, and no listeners are
        // attached on this path.
        OraCalculateThread oraCalculateThread = new OraCalculateThread(d_Source, calculationOptions, requestedBy);
        oraCalculateThread.run();
        CalculationResults d_CalculationResults = oraCalculateThread.getLastCalculationResults();

        oraCalculateThread = new OraCalculateThread(q_Source, calculationOptions, requestedBy);
        oraCalculateThread.run();
        CalculationResults q_CalculationResults = oraCalculateThread.getLastCalculationResults();

        // When out_file_dir was not given, outputDirFile is null and File resolves the name
        // against the working directory.
        File tabOutputFile = new File(outputDirFile, parentExpName1 + ".tab");
        StringWriter sWriter = new StringWriter();
        PrintWriter output = new PrintWriter(sWriter);
        // The comparison summary is written into memory as tab-delimited text and then copied into
        // a workbook sheet below.
        TabDelimitedOutputter tabOutput = new TabDelimitedOutputter(outputDirFile);
        tabOutput.createVendorCompGeneSummary(q_CalculationResults, d_CalculationResults, output);
        sWriter.close();


        // vendor_oga.xlsx collects one sheet per parent experiment. A read failure is rethrown if
        // the file exists, and a missing file starts a new workbook. An existing sheet with the
        // same name is removed and rebuilt.
        File xlOutputFile = new File(outputDirFile, "vendor_oga.xlsx");
        Workbook wb = null;
        try {
          wb = ExcelUtils.readWorkbook(xlOutputFile);
        } catch (Exception e) {
          if (xlOutputFile.exists()) {
            throw e;
          }
          wb = new XSSFWorkbook();
        }
        if (wb.getSheetIndex(parentExpName1) >= 0) {
          wb.removeSheetAt(wb.getSheetIndex(parentExpName1));
        }
        Sheet sheet = wb.createSheet(parentExpName1);
        // Each tab-delimited record becomes one row, in order. Numeric text such as "1.5" is
        // stored as a number and other text such as "BRCA1" as a string.
        CSVReader csvReader = new CSVReader(new StringReader(sWriter.toString()), '\t');
        int rowNum = 0;
        while (csvReader.readRecord()) {
          Row row = sheet.createRow(rowNum++);
          String[] values = csvReader.getValues();
          int cellNum = 0;
          for (String value : values) {
            Cell cell = row.createCell(cellNum++);
            if (ExtString.isANumber(value)) {
              cell.setCellValue(new Double(value));
            } else {
              cell.setCellValue(value);
            }
          }
        }
        csvReader.close();

        // Writes the whole workbook back, replacing the file on disk.
        FileOutputStream out = new FileOutputStream(xlOutputFile);
        wb.write(out);
        out.close();

        Logger.getLogger("oga").info("Wrote output file: " + tabOutputFile);
      } else {
        // Each experiment gets fresh listeners, options and source. The database outputter
        // receives the negation of debug_mode as its last argument.
        for (Experiment experiment : experiments) {

          List<CalculateListenerIF> listeners = new ArrayList<>();
          if (outputDirFile != null) {
            listeners.add(new TabDelimitedOutputter(outputDirFile));
          }
          if (saveResults) {
            listeners.add(new RNAiOGAOutputter(Constants.RNAI_INDEX_POOL, false, !debugMode));
          }
          if (emailNotifications) {
            listeners.add(new EmailNotifier(requestedBy));
          }

          CalculationOptions calculationOptions = new CalculationOptions();
          SIRNASourceIF source = new RNAiDataSource(calculationOptions);
          ((RNAiDataSource) source).setDebugFileDirectory(properties.getProperty("debug_file_dir"));

          ExclusionResolverByGeneSymbol exclusionResolverByGeneSymbol = new OncologyDefaultExclusionResolverByGeneSymbol(calculationOptions);
          source.addRNAiExclusionResolver(exclusionResolverByGeneSymbol);
          ExcludedByWell excludedBywell = new ExcludedByWell(calculationOptions);
          source.addRNAiExclusionResolver(excludedBywell);
          if (!maskedCompoundIDs.isEmpty()) {
            CompoundMasking maskByCompoundID = new CompoundMasking(maskedCompoundIDs);
            source.addRNAiExclusionResolver(maskByCompoundID);
          }

          source.readData(experiment);
          outputSiRNA(source);
          outputGeneGroups(source);

          OraCalculateThread oraCalculateThread = new OraCalculateThread(source, calculationOptions, requestedBy);
          for (CalculateListenerIF listener : listeners) {
            oraCalculateThread.addListener(listener);
          }
          oraCalculateThread.run();
        }
      }
    } finally {
      OraSQLManager.closeResources(conn);
    }
  }


  /**
   * Runs the same calculation over a CRISPR text file, using a placeholder experiment with id -1
   * and writing tab-delimited output to a fixed file.
   */
  public void crispr() throws IOException, SQLException {

    PersonRecordIF requestedBy = new ActiveDirectoryLookup().lookup("exampleuser");
    if (requestedBy == null) {
      throw new IllegalArgumentException("Unable to retrieve user");
    }

    CalculationOptions calculationOptions = new CalculationOptions();
    CrispRSource crisprSource = new CrispRSource(new File("C:\\Temp\\KBM7-Max10Ratio.txt"), calculationOptions);
    crisprSource.readData(new Experiment(-1, "Crispr"));

    OraCalculateThread oraCalculateThread = new OraCalculateThread(crisprSource, calculationOptions, requestedBy);
    oraCalculateThread.addListener(new TabDelimitedOutputter(new File("C:\\Temp\\KBM7-Max10Ratio-out.txt")));
    oraCalculateThread.run();

  }

  /**
   * The first argument must be the properties file path; any further arguments are ignored.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      throw new IllegalArgumentException("No run file provided");
    }
    new OGAMain().executeOGA(new File(args[0]));
  }


  /**
   * Sorts a copy of the source's records by compound ID in natural String order, so the source's
   * own collection keeps its order.
   */
  private void outputSiRNA(SIRNASourceIF source) {
    List<SIRNADataRecord> siRNAs = new ArrayList<>(source.getSIRNAs());
    Collections.sort(siRNAs, new Comparator<SIRNADataRecord>() {
      public int compare(SIRNADataRecord t1, SIRNADataRecord t2) {
        String s1 = t1.getCompoundID();
        String s2 = t2.getCompoundID();
        return s1.compareTo(s2);
      }
    });
  }

  /**
   * Sorts a copy of the genes by symbol, treating a pair as equal whenever either symbol is null.
   */
  private void outputGeneGroups(SIRNASourceIF source) {
    List<Gene> genes = new ArrayList<>(source.getGenes());
    Collections.sort(genes, new Comparator<Gene>() {
      public int compare(Gene t1, Gene t2) {
        String s1 = t1.getGeneSymbol();
        String s2 = t2.getGeneSymbol();
        return s1 == null || s2 == null ? 0 : s1.compareTo(s2);
      }
    });
  }

}
