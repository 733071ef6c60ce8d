/*
 * Command-line entry point for running the analysis against Oracle. The constructor declares the
 * options and parses the arguments, then execute turns them into the run. It sets up log files,
 * registers two connection pools, and builds an RNAi data source with a plate-based flag and the
 * chosen exclusion resolvers. It attaches the chosen result outputters to an OraCalculate, expands
 * the experiment ID argument into a list of integers, loads those experiments and starts the
 * calculation. Pools must be registered before anything that uses them, and listeners are attached
 * before experiments are loaded and analyzed.
 */
package pelbetor.ri.sirna.oga.archive;

import pelbetor.ri.ldap.ActiveDirectoryLookup;
import pelbetor.ri.ldap.PersonRecordIF;
import pelbetor.ri.oracle.OraConnectionManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.exclude.ExcludedBySHRNAExpectation;
import pelbetor.ri.sirna.oga.exclude.ExcludedByWell;
import pelbetor.ri.sirna.oga.exclude.ExclusionResolverByGeneSymbol;
import pelbetor.ri.sirna.oga.exclude.OncologyDefaultExclusionResolverByGeneSymbol;
import pelbetor.ri.sirna.oga.io.input.RNAiDataSource;
import pelbetor.ri.sirna.oga.io.input.SIRNASourceIF;
import pelbetor.ri.sirna.oga.io.output.HitsOutputter;
import pelbetor.ri.sirna.oga.io.output.OracleOGAOutputter;
import pelbetor.ri.sirna.oga.io.output.OracleOGAParametersOutputter;
import pelbetor.ri.sirna.oga.io.output.RNAiOGAOutputter;
import pelbetor.ri.sirna.oga.io.output.excel.ExcelOGAOutputter;
import pelbetor.ri.sirna.oga.main.CalculateListenerIF;
import pelbetor.ri.util.ExtArray;
import pelbetor.ri.util.ExtString;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class OrigMain {
    private CommandLine cmd;

    protected OrigMain(String[] args) throws IOException, ParseException, SQLException {
        // Headless mode lets AWT-dependent code, such as spreadsheet output, run on a machine with
        // no display.
        System.setProperty("java.awt.headless", "true");

        // Option Args
        Options options = new Options();
        // Add in these options
        options.addOption("d", "defaults", false, "(Optional) Whether to use defaults for missing options");
        options.addOption("e", "experiment", true, "(Required) Experiment IDs to process. This can be a comma-delimited list whose values can be scalars or ranges. e.g. 1,2,4-9,15,20-25. This can also be a file containing the experiment ids in the same format (delimited scalars and ranges).");
        options.addOption("h", "shrna", false, "(Optional) Whether to include shRNA exceptions if available");
        options.addOption("x", "exclusion_resolvers", true, "Identifies exclusion resolvers to use- options are GeneSymbol, Well, Expectation");
        // The exclusion resolver option accepts up to five values; the result option below gets
        // the same limit.
        options.getOption("x").setArgs(5);
        options.addOption("p", "plate_based", true, "Whether the data is plate based. This will determine if the plate normalization. Options are Yes/True or No/False. Default is true");
        options.addOption("o", "out", true, "(Optional) Folder to output results");
        options.addOption("g", "log", true, "(Optional) Sets the log file. Default: oga.log");
        options.addOption("b", "bad", true, "(Optional) Sets the bad entry log file. Default: oga.bad");
        options.addOption("q", "quiet", false, "(Optional) Whether to send log messages to the console as well as the log. Default is true. Add this flag to turn off.");
        options.addOption("v", "verbose", false, "(Optional) Whether to send extra log messages to the loggers.");
        options.addOption("r", "result", true, "Specifies the types of results to generate. This may be Excel, Oracle, OracleOGA, PrintHits");
        options.getOption("r").setArgs(5);
        options.addOption("c", "relativePOC", false, "Specifies whether to calculate the relative POC for the experiment");
        options.addOption("s", "skip commit", false, "Specifies that any Oracle transaction is not committed. Used for testing.");

        // With no arguments at all, usage is printed and the process exits with status 1 before
        // anything is parsed.
        if(args.length == 0) {
            System.out.println();

            HelpFormatter help = new HelpFormatter();
            help.printHelp(70, "<java v1.6 or greater> -Xmx1024M -jar OGA.jar [options]", "Options", options, "");
            System.exit(1);
        }

        CommandLineParser parser = new PosixParser();
        cmd = parser.parse(options, args);
    }

    protected void execute(CalculationOptions calculationOptions)
            throws IOException, SQLException
    {
        // The fixed "ogauser" account is looked up as the analyst for every run, whoever starts
        // it.
        PersonRecordIF analyzedBy = new ActiveDirectoryLookup().lookup("ogauser");

        File outputBaseDir = null;
        if (cmd.hasOption('o')) {
            outputBaseDir = new File(cmd.getOptionValue('o'));
        }

        // Removing the console appender early means even the output-directory messages below go
        // only to the file log.
        if (cmd.hasOption('q')) {
            Logger.getLogger("oga").removeAppender("console");
        }

        if (outputBaseDir == null) {
            Logger.getLogger("oga").info("No output directory specified. Using defaults");
            outputBaseDir = new File(".");
        }

        Logger.getLogger("oga").info("Output Directory: "+outputBaseDir);

        String logName = null;
        if (cmd.hasOption('g')) {
            logName = cmd.getOptionValue("g");
        } else {
            // Without -g, the log is named with the current time inside the output directory, for
            // example oga.24-Mar-05.14-30-00.log.
            logName = new File(outputBaseDir, "oga."+new SimpleDateFormat("yy-MMM-dd.HH-mm-ss").format(new Date())+".log").getAbsolutePath();
        }

        RollingFileAppender ra = new RollingFileAppender();
        // The file is opened for appending and unbuffered (append true, buffered I/O false), so a
        // reused name keeps earlier entries.
        ra.setFile(logName, true, false, -1);
        ra.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));

        Logger.getLogger("oga").addAppender(ra);

        String badEntriesLogName = null;
        if(cmd.hasOption('b')) {
            badEntriesLogName = cmd.getOptionValue("b");
        } else {
            badEntriesLogName = new File(outputBaseDir, "oga."+new SimpleDateFormat("yy-MMM-dd.HH-mm-ss").format(new Date())+".bad").getAbsolutePath();
        }

        RollingFileAppender raBad = new RollingFileAppender();
        raBad.setFile(badEntriesLogName, true, false, -1);
        raBad.setLayout(new PatternLayout("%d{dd MMM yyyy HH:mm:ss}- %m %n"));

        // Rejected entries go to a separate "bad_entries" logger with their own file, kept apart
        // from the main "oga" log.
        Logger.getLogger("bad_entries").addAppender(raBad);

        // Display detected
        Logger.getLogger("oga").info("Log File: "+logName);
        Logger.getLogger("oga").info("Bad File: "+badEntriesLogName);

        // Init
        if(calculationOptions == null) {
            // main passes null, so a command-line run always uses a default CalculationOptions.
            calculationOptions = new CalculationOptions();
        }

        // The pools are registered before the data source is built and before experiments are
        // loaded from the RNAi index pool.
        this.initOracleCache();
        
        // Create the data source
        SIRNASourceIF source = new RNAiDataSource(calculationOptions);

        // A missing -p means plate based; otherwise the value counts as true when it starts with T
        // or Y in any case, so "yes" and "True" give true and "no" gives false.
        boolean plateBased = !cmd.hasOption('p') ? true : cmd.getOptionValue('p').toUpperCase().startsWith("T") || cmd.getOptionValue('p').toUpperCase().startsWith("Y");
        source.setIsPlateBased(plateBased);
        Logger.getLogger("oga").info("Plate Based: "+(plateBased ? "Yes" : "No"));

        List<String> logBuffer = new ArrayList<String>();
        String[] exclusionOptions = cmd.getOptionValues('x');
        // The gene-symbol default applies only when -d is given; without -d and without -x, no
        // resolver is added and a warning is logged.
        if(!ExtArray.hasLength(exclusionOptions)) {
            if(cmd.hasOption('d')) {
                exclusionOptions = new String[] {"genesymbol"};

                Logger.getLogger("oga").info("No exclusions resolver defined. Using defaults");
            }
        }

        if(ExtArray.hasLength(exclusionOptions)) {
            // Values are matched case-insensitively, unknown ones are skipped without a message,
            // and a repeated value adds a second resolver of the same kind.
            for(String exclusionOption : exclusionOptions) {
                if(exclusionOption.equalsIgnoreCase("genesymbol")) {
                    ExclusionResolverByGeneSymbol exclusionResolverByGeneSymbol = new OncologyDefaultExclusionResolverByGeneSymbol(calculationOptions);
                    source.addRNAiExclusionResolver(exclusionResolverByGeneSymbol);
                    logBuffer.add("Gene Symbol");
                } else if(exclusionOption.equalsIgnoreCase("well")) {
                    ExcludedByWell excludedBywell = new ExcludedByWell(calculationOptions);
                    source.addRNAiExclusionResolver(excludedBywell);
                    logBuffer.add("Plate Well");
                } else if(exclusionOption.equalsIgnoreCase("expectation")) {
                    ExcludedBySHRNAExpectation excResolver = new ExcludedBySHRNAExpectation(calculationOptions);
                    source.addRNAiExclusionResolver(excResolver);
                    logBuffer.add("Expectation");
                }
            }
        } else {
            Logger.getLogger("oga").info("Warning: No exclusions resolver defined");
        }

        Logger.getLogger("oga").info("Exclusion resolvers: "+ExtString.join(logBuffer, ","));
        
        OraCalculate calculator = new OraCalculate(source, calculationOptions, analyzedBy);

        // Add in the output listeners. Each output listener runs on every request (inputted experiment)
        logBuffer.clear();
        // Result types follow the same pattern: Oracle is the default only with -d, unknown names
        // are ignored, and each recognized name adds one listener whose verbosity follows -v.
        String[] resultOptions = cmd.getOptionValues("r");
        if(!ExtArray.hasLength(resultOptions)) {
            if(cmd.hasOption('d')) {
                resultOptions = new String[] {"Oracle"};

                Logger.getLogger("oga").info("No result outputters defined. Using defaults");
            }
        }

        if(ExtArray.hasLength(resultOptions)) {
            for(String resultOption : resultOptions) {
                if(resultOption.equalsIgnoreCase("EXCEL")) {
                    // For example, options named "Std" on 05 Mar 2024 give
                    // CalcOpts-Std.Analyzed05Mar2024 inside the output directory.
                    String outputFileBaseName = "CalcOpts-" + calculationOptions.getCalculationOptionsName() + ".Analyzed" + new SimpleDateFormat("ddMMMyyyy").format(new Date());
                    File excelFile = new File(outputBaseDir, outputFileBaseName);

                    CalculateListenerIF listener = calculator.addOutputListener(new ExcelOGAOutputter(excelFile, true));
                    listener.setVerbose(cmd.hasOption('v'));
                    logBuffer.add("Excel");
                } else if(resultOption.equalsIgnoreCase("Oracle")) {
                    // The first argument is whether 'c' is present; the second is negated from -s,
                    // so skip-commit turns commits off.
                    CalculateListenerIF listener = calculator.addOutputListener(new OracleOGAOutputter(cmd.hasOption('c'), !cmd.hasOption('s')));
                    listener.setVerbose(cmd.hasOption('v'));
                    logBuffer.add("Oracle");
                } else if(resultOption.equalsIgnoreCase("OracleOGA")) {
                    CalculateListenerIF listener = calculator.addOutputListener(new OracleOGAParametersOutputter(!cmd.hasOption('s')));
                    listener.setVerbose(cmd.hasOption('v'));
                    logBuffer.add("Oracle OGA Parameters");
                } else if(resultOption.equalsIgnoreCase("RNAi")) {
                    // The RNAi outputter writes through the RNAi index pool and takes the same
                    // relative-POC and commit flags as the Oracle outputter.
                    CalculateListenerIF listener = calculator.addOutputListener(new RNAiOGAOutputter(Constants.RNAI_INDEX_POOL, cmd.hasOption('c'), !cmd.hasOption('s')));
                    listener.setVerbose(cmd.hasOption('v'));
                    logBuffer.add("Oracle OGA Parameters");
                } else if(resultOption.equalsIgnoreCase("PrintHits")) {
                    CalculateListenerIF listener = calculator.addOutputListener(new HitsOutputter(null));
                    listener.setVerbose(cmd.hasOption('v'));
                    logBuffer.add("Oracle OGA Parameters");
                }
            }
        }
        
        Logger.getLogger("oga").info("Result: "+ExtString.join(logBuffer, ","));

        if (cmd.hasOption('c')) {
            Logger.getLogger("oga").info("Calculate Relative POCs");
        } else {
            Logger.getLogger("oga").info("Skip Calculate Relative POCs");
        }

        // Add in the experiment IDs
        if (cmd.hasOption('e')) {
            String expIDIn = cmd.getOptionValue('e');
            // A value that names an existing file is replaced by the file's contents, which are
            // then parsed like an inline list.
            if (new File(expIDIn).exists()) {
                expIDIn = ExtString.readToString(new File(expIDIn));
            } else if (expIDIn.matches("\\d+\\s*-\\s*\\d+")) {
                String[] rangeFields = expIDIn.split("-");
                int start = new Integer(rangeFields[0].trim());
                int end = new Integer(rangeFields[1].trim());
                expIDIn = "";
                for (int i=start; i<=end; i++) {
                    if (expIDIn.length() > 0) expIDIn += ",";
                    expIDIn += "" + i;
                }
            }

            List<Integer> expIDs = new ArrayList<Integer>();

            // Splits on commas and whitespace and keeps integer fields and the IDs of "a-b" ranges,
            // so "1,4-6" gives 1, 4, 5 and 6.
            for(String expIDInField : Arrays.asList(expIDIn.split("[,\\s]+"))) {
                if(ExtString.isAInteger(expIDInField)) {
                    expIDs.add(ExtString.toInteger(expIDInField));
                } else if (expIDInField.matches("\\d+-\\d+")) {
                    String[] rangeFields = expIDInField.split("-");
                    // A range whose start is above its end adds no IDs, and tokens that are
                    // neither integers nor unspaced ranges are ignored.
                    for (int i = ExtString.toInteger(rangeFields[0]); i <= ExtString.toInteger(rangeFields[1]); i++) {
                        expIDs.add(i);
                    }
                }
            }

            // Loading happens after all listeners are attached; a loading failure throws out of
            // execute before the calculation starts.
            calculator.addExperimentByIDs(expIDs);
        }

        Logger.getLogger("oga").info("Launching");

        calculator.startCalculation();
    }

    private void initOracleCache() throws SQLException {
        // Registers the two named pools the run depends on: the siRNA pool and the RNAi index
        // pool, which experiment loading and the RNAi outputter use.
        OraConnectionManager.setLogOnNoFile(true);
        OraConnectionManager.addConnectionPool(Constants.SIRNA_POOL,
                "jdbc:oracle:thin:@sirna-db.example:1771:sirna-sid.example");
        OraConnectionManager.addConnectionPool(Constants.RNAI_INDEX_POOL,
                "jdbc:oracle:thin:@rnai-db.example:1771:rnai-sid.example");
    }

    public static void main(String[] args) throws Exception {
        // Passing null makes execute build default calculation options.
        new OrigMain(args).execute(null);
    }
}
