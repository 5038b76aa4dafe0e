import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Installs each UDO procedure script (*.udoproc.js) as a JavaScript program in the UDOProcedures
 * package, with its properties read from the given property files. Earlier non-Custo programs
 * installed by the same media are removed first, and all of it runs in one update transaction.
 */
public class Install_udoProc_mxJPO 
{
    final String _m1PackageName = "UDOProcedures" ;
    
	private List<String> _listOfPropertyFile = null;
	private String _mediaName = null ;
    private String _pathToInstallProgramsDirFromODT = null ;
    /**
     * Read once when the class loads. It is null when the variable is unset, and only ODT mode
     * runs without it.
     */
    private final static String _pathToInstallProgramsDir  = System.getenv("INSTALL_PROGRAMS_DIR");

    /**
     * Always returns 0, even after MQL failures, which are only logged to stderr; a package that is
     * not created or cleared aborts the transaction. Exceptions abort the transaction and are
     * rethrown. Nothing runs when scanArgs rejects the arguments.
     */
    public int mxMain(Context context, String args[]) throws Exception
	{   
        if(scanArgs(args)) {
            try {
                if (!context.isTransactionActive()) {
                    context.start(true);
                } else {
                    // Only types 1 and 3 are committed and replaced by an update transaction; any
                    // other active transaction is reused as it is.
                    int transactionType = context.getTransactionType();
                    if ((transactionType == 1)
                            || (transactionType == 3)) {
                        // commit the current transaction and start an update transaction
                        context.commit();
                        context.start(true);
                    }
                }
                MQLCommand mqlCommand = new MQLCommand();
                // isPackageCreated becomes true only when the package is created; isPackageCleared
                // becomes false on any failure or on creation. The check below relies on both.
                boolean isPackageCreated = false;
                boolean isPackageCleared = true;
                // Check The existence of the m1 package where we must insert the m1 procedure
                if (mqlCommand.executeCommand(context, "list package $1", new String[] { _m1PackageName })) {
                    if (!mqlCommand.getResult().isEmpty()) {
                        // Clear the M1 package from the programs that are in the media and do not have the property
                        // ProcCategory equal to Custo
                        if (mqlCommand.executeCommand(context, "print pack $1 select $2 dump $3", //
                                new String[] { this._m1PackageName, "member.name", "|" })) {
                            // Newlines are removed so that the dump, joined by "|", splits into
                            // program names. An empty result means the package has no members and
                            // nothing is cleared.
                            String memberm1 = mqlCommand.getResult().replaceAll("\n", "");
                            if(!memberm1.isEmpty()) {
                                System.out.printf("Clear the programs attached to the %s package that do not have the property ProcCategory equal to Custo and that were installed by %s media%n", _m1PackageName, _mediaName);
                                for (String m1Program : Arrays.asList(memberm1.split("\\|"))) {
                                    if (mqlCommand.executeCommand(context, "print prog $1 select $2 $3 dump $4", //
                                            new String[] { m1Program, "property[ProcCategory].value", "property[IsInstalledFromMedia].value", "|" })) {
                                        String result = mqlCommand.getResult();
                                        if(!result.isEmpty()) {
                                            // With the dump "Std|EVP", procCategory is "Std" and
                                            // isInstalledBy is "EVP". With a single field,
                                            // isInstalledBy stays empty and is treated below as
                                            // the EVP media.
                                            List<String> attributeList = Arrays.asList(result.replaceAll("\n", "").split("\\|"));
                                            String procCategory = "";
                                            String isInstalledBy = "";
                                            if ((attributeList != null) && (!(attributeList.isEmpty()))) {
                                                procCategory = attributeList.get(0);
                                                if (attributeList.size() == 2) {
                                                    isInstalledBy = attributeList.get(1);
                                                }
                                            }
                                            System.out.printf("Current prog %s has ProcCategory:%s and IsInstalledFromMedia:%s%n", m1Program, procCategory, isInstalledBy);
                                            // A member is deleted only when ProcCategory is not
                                            // Custo (ignoring case) and it was installed by the
                                            // current media, or carries no media and the current
                                            // media is EVP. Custo programs and other media's
                                            // programs survive, and the "list program" check then
                                            // skips them.
                                            if ((!procCategory.equalsIgnoreCase("Custo")) && //
                                                    (((isInstalledBy.isEmpty()) && (_mediaName.equalsIgnoreCase("EVP")))// If the property IsInstalledFromMedia is empty then the program is installed in the EVP Media
                                                            || (isInstalledBy.equalsIgnoreCase(_mediaName)))) {
                                                // The procedure has the following properties :<br/>
                                                // - ProcCategory does not equal Custo<br/>
                                                // - installed from current Media or EVP.<br/>
                                                // clear the procedure
                                                if (mqlCommand.executeCommand(context, "del prog $1", new String[] { m1Program })) {
                                                    System.out.printf("JPO %s deleted%n", m1Program);
                                                } else {
                                                    System.err.printf("Error when deleting jpo %s%n", m1Program);
                                                    System.err.println(mqlCommand.getError());
                                                    // A failed delete blocks the whole install step
                                                    // through the check below.
                                                    isPackageCleared = false;
                                                }
                                            }
                                        }
                                    } else {
                                        System.err.printf("The mql command that retrieved the program M1 %s failed%n", m1Program);
                                        System.err.println(mqlCommand.getError());
                                        isPackageCleared = false;
                                    }
                                }
                            }
                        } else {
                            System.err.printf("The mql command that retrieve the M1 programs in the M1 package %s failed%n", _m1PackageName);
                            System.err.println(mqlCommand.getError());
                            isPackageCleared = false;
                        }
                    } else {
                        System.out.printf("Creating %s package%n", _m1PackageName);
                        // Create the M1 package
                        isPackageCreated = mqlCommand.executeCommand(context, "add package $1", new String[]{_m1PackageName});
                        // isPackageCleared is forced to false here, so after a fresh creation the
                        // install step runs only if the add succeeded.
                        isPackageCleared = false;
                    }
                    // An existing package must have been cleared with no failure; a new one must
                    // have been created. Otherwise the deletions already made are rolled back.
                    if (!isPackageCreated && !isPackageCleared) {
                        System.err.printf("The M1 package %s was not created or cleared successfully%n", _m1PackageName);
                        context.abort();
                    } else {
                        // read the property files
                        Map<String /*procName*/, String /*procDisplayName*/> mapOfProcDisplayName = new HashMap<>();
                        Map<String /*procName*/, String /*procUsageContexts*/> mapOfProcUsageContexts = new HashMap<>();
                        Map<String /*procName*/, String /*procShortDescription*/> mapOfProcShortDescription = new HashMap<>();
                        Map<String /*procName*/, String /*procCategory*/> mapOfProcCategory = new HashMap<>();
                        Map<String /*procName*/, Map<String /*PropertyName*/, String /*PropertyValue*/>> mapOfOthersProperties = new HashMap<>();
                        // Files are read in argument order, so a later file's value for the same
                        // procedure and property replaces an earlier one.
                        for (String propertyFile : _listOfPropertyFile) {
                            String propertyPath = _pathToInstallProgramsDir + File.separator + propertyFile;
                            // In ODT mode each property file argument is used as a path on its
                            // own, not joined to INSTALL_PROGRAMS_DIR.
                            if(System.getenv("JPO_ODT_MODE") != null) {
                                propertyPath = propertyFile;
                            }
                            try (Scanner scanner = new Scanner(new File(propertyPath))) {
                                while (scanner.hasNext()) {// loop for each property in the property file
                                    String line = scanner.nextLine();
                                    String[] split = line.split(",", 2);
                                    // Lines with no comma are skipped. The line is split at its
                                    // first comma only, so a value may contain commas.
                                    if (split.length != 2) {
                                        continue;
                                    }
                                    // The expected line is Name(procName),"value". For example,
                                    // ProcCategory(MyProc),"Std" gives "ProcCategory", "MyProc"
                                    // and "Std". A two-field line without "(" makes substring
                                    // throw, which aborts the transaction. procName ends one
                                    // character before the end of the first field.
                                    String propertyName = split[0].substring(0, split[0].indexOf("("));
                                    String procName = split[0].substring(split[0].indexOf("(") + 1, split[0].length() - 1);
                                    String propertyValue = split[1].replaceAll("\"", "");
                                    // Assign the property value to the property name
                                    switch (propertyName.toUpperCase()) {
                                        case "PROCDISPLAYNAME":
                                            mapOfProcDisplayName.put(procName, propertyValue);
                                            break;
                                        case "PROCUSAGECONTEXTS":
                                            mapOfProcUsageContexts.put(procName, propertyValue);
                                            break;
                                        case "PROCSHORTDESCRIPTION":
                                            mapOfProcShortDescription.put(procName, propertyValue);
                                            break;
                                        case "PROCCATEGORY":
                                            mapOfProcCategory.put(procName, propertyValue);
                                            break;
                                        default:
                                            // Extra properties are kept only when both the
                                            // procedure name and the value are non-empty.
                                            if ((!procName.isEmpty()) && (!propertyValue.isEmpty())) {
                                                if (mapOfOthersProperties.containsKey(procName)) {
                                                    mapOfOthersProperties.get(procName).put(propertyName, propertyValue);
                                                } else {
                                                    Map<String /*PropertyName*/, String /*PropertyValue*/> otherPropertyMap = new HashMap<>();
                                                    otherPropertyMap.put(propertyName, propertyValue);
                                                    mapOfOthersProperties.put(procName, otherPropertyMap);
                                                }
                                            }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace(System.err);
                                System.err.printf("Error occurred while loading property file %s%n", propertyFile);
                                // Rethrown so the outer catch aborts, which also rolls back the
                                // deletions already made in the package.
                                throw e;
                                // do not commit
                            }
                        }
                        // Get js program name and the absolute path
                        Map<String /*procName*/, String /*pathDotJs*/> mapOfProcProgram = this.getBSFScriptFile();
                        // Only procedures that have a ProcDisplayName are installed. A script
                        // without one is ignored, even if it has other properties.
                        for (Map.Entry<String, String> individualProcDisplayName : mapOfProcDisplayName.entrySet()) {
                            // check if the procedure with that name exists
                            String logicalFilePath;
                            String programName;
                            if((!mapOfProcProgram.containsKey(individualProcDisplayName.getKey())) //
                                    || (mapOfProcProgram.containsKey(individualProcDisplayName.getKey()) && (mapOfProcProgram.get(individualProcDisplayName.getKey()) == null))) {
                                System.out.printf("The js procedure %s does not exist %n",individualProcDisplayName.getKey());
                            } else {
                                // Check if the procedure doesn't exist in the database
                                logicalFilePath = mapOfProcProgram.get(individualProcDisplayName.getKey());// The current name is <Name>.<Major>.<Minor>.<Patch>.udoproc.js
                                // The program name keeps the version. For example,
                                // /dir/MyProc.1.2.3.udoproc.js gives MyProc.1.2.3.
                                programName = logicalFilePath.substring(logicalFilePath.lastIndexOf(File.separator) + 1, //
                                        logicalFilePath.length() - ".udoproc.js".length());

                                // Set the logical path for ODT mode
                                if (System.getenv("JPO_ODT_MODE") != null) {
                                    // No separator is inserted, so the ODT directory argument must
                                    // end with one.
                                    logicalFilePath = _pathToInstallProgramsDirFromODT + logicalFilePath.substring(logicalFilePath.lastIndexOf(File.separator) + 1,logicalFilePath.length());
                                }
                                // An existing program with the same name and version is left
                                // untouched; its properties are not updated.
                                if (mqlCommand.executeCommand(context, "list program $1", new String[]{programName})) {
                                    if (!(mqlCommand.getResult().isEmpty())) {
                                        System.out.printf("The program %s already exists %n", programName);
                                    } else {
                                        // the user can provide any property in the UDOMetaData property file, but, only the display name, short description, usage contexts and category are mandatory
                                        if ((mapOfProcShortDescription.containsKey(individualProcDisplayName.getKey()))
                                                && (mapOfProcUsageContexts.containsKey(individualProcDisplayName.getKey()))
                                                && (mapOfProcCategory.containsKey(individualProcDisplayName.getKey()))) {
                                            String procDisplayName = individualProcDisplayName.getValue();
                                            String shortDescription = mapOfProcShortDescription.get(individualProcDisplayName.getKey());
                                            String usageContext = mapOfProcUsageContexts.get(individualProcDisplayName.getKey());
                                            String procCategory = mapOfProcCategory.get(individualProcDisplayName.getKey());
                                            StringBuilder stringBuilder = new StringBuilder();
                                            // The six fixed properties use $1 to $14. Extra
                                            // properties continue from $15, two placeholders each,
                                            // so two extras add $15 to $18. listOfValues must
                                            // follow the same order.
                                            stringBuilder.append("add program $1 file $2 property $3 value $4 property $5 value $6 property $7 value $8 property $9 value $10 property $11 value $12 property $13 value $14");
                                            List<String> listOfValues = new ArrayList<>();
                                            listOfValues.addAll(Arrays.asList(new String[]{programName, logicalFilePath, "isjavascriptprogram", "TRUE", "ProcDisplayName",//
                                                    procDisplayName, "ProcUsageContexts", usageContext, "ProcShortDescription", shortDescription, //
                                                    "ProcCategory", procCategory, "IsInstalledFromMedia", this._mediaName}));
                                            int pos = 15;
                                            // Update the List of value and the string builder with the others provided property (other than the mandatory property)
                                            if (mapOfOthersProperties.containsKey(individualProcDisplayName.getKey())) {
                                                Map<String /*PropertyName*/, String /*PropertyValue*/> otherPropertyMap = mapOfOthersProperties.get(individualProcDisplayName.getKey());
                                                for (Map.Entry<String /*PropertyName*/, String /*PropertyValue*/> otherProperty : otherPropertyMap.entrySet()) {
                                                    listOfValues.add(otherProperty.getKey());
                                                    listOfValues.add(otherProperty.getValue());
                                                    stringBuilder.append(" property $").append(pos++).append(" value $").append(pos++);
                                                }
                                            }

                                            if (mqlCommand.executeCommand(context, stringBuilder.toString(), listOfValues)) {
                                                System.out.printf("Creating program %s%n", programName);
                                                // If this fails, the program exists but is not a
                                                // package member. The next run will neither clear it
                                                // nor recreate it, because "list program" finds it.
                                                if (mqlCommand.executeCommand(context, //
                                                        "mod pack $1 add member program $2", new String[]{_m1PackageName, programName})) {
                                                    System.out.printf("Adding program %s into %s package%n", programName, this._m1PackageName);
                                                } else {
                                                    System.err.printf("The mql command that add the program %s to the package %s failed%n", programName, this._m1PackageName);
                                                    System.err.println(mqlCommand.getError());
                                                }
                                            } else {
                                                System.err.printf("The mql command that create the program %s failed%n", programName);
                                                System.err.println(mqlCommand.getError());
                                            }
                                        } else {
                                            System.out.printf("The properties were not defined for the procedure %s%n", programName);
                                        }
                                    }
                                } else {
                                    System.err.printf("The mql command that retrieve the display name of each member of the package %s failed%n", _m1PackageName);
                                    System.err.println(mqlCommand.getError());
                                }
                            }
                        }
                    }
                } else {
                    System.err.printf("The mql command that check the existence of the M1 package %s failed%n", _m1PackageName);
                    System.err.println(mqlCommand.getError());
                }

                // The transaction may no longer be active, so commit only if it is.
                if (context.isTransactionActive()) {
                    context.commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                // Rolls back everything done in this run, including deletions, before the
                // exception is rethrown.
                context.abort();
                throw ex;
            }
        }
		return 0;
	}

    /**
     * The ODT directory is not reset here. On a reused instance, the first value given ever stays
     * in effect.
     */
    private void reinitParameters(){
		this._listOfPropertyFile = null;
		this._mediaName = null;
    }

	/**
	 * Parses the arguments; both the media and the property files are required.
	 */
	private boolean scanArgs(String[] args) {
        // Both -propertyFiles and -media are required. A flag given as the last argument has no
        // value and is ignored.
        boolean returnedValue = true;
        reinitParameters();
        boolean isPropertyFilesProvided = false;
        boolean isMediaProvided = false;
        for (int argsPos = 0; argsPos < args.length; argsPos++) {
            if (("-propertyFiles".equals(args[argsPos])) && (argsPos + 1 < args.length)) {
                String propertyFiles = args[++argsPos];
                if (this._listOfPropertyFile == null) {
                    _listOfPropertyFile = new ArrayList<>();
                }
                // Duplicates are skipped only within comma-separated values. A single value is
                // added even if already listed. Repeated -propertyFiles flags accumulate.
                if (propertyFiles.contains(",")) {
                    String[] listOfProp = propertyFiles.split(",");
                    for (int i = 0; i < listOfProp.length; i++) {
                        if (!_listOfPropertyFile.contains(listOfProp[i])) {
                            _listOfPropertyFile.add(listOfProp[i]);
                        }
                    }
                } else {
                    _listOfPropertyFile.add(propertyFiles);
                }
                isPropertyFilesProvided = true;
            } else if (("-media".equals(args[argsPos])) && (argsPos + 1 < args.length)) {
                // The first -media wins; later ones are ignored but still count as provided.
                if (this._mediaName == null) {
                    this._mediaName = args[++argsPos];
                }
                isMediaProvided = true;
            } else if("-pathToInstallProgramsDirFromODT".equals(args[argsPos]) && (argsPos + 1 < args.length) //
                            && (this._pathToInstallProgramsDirFromODT == null)) {
                this._pathToInstallProgramsDirFromODT = args[++argsPos];
            }
        }
        if (!isPropertyFilesProvided || !isMediaProvided) {
            // print help
            System.out.println("Syntax: exec prog Install_udoProc_mxJPO [-media mediaName] [-propertyFiles propertyFileName1.txt,propertyFileName2.txt,...] [-h|-help]");
            returnedValue = false;
        }
        return returnedValue;
    }

    /** Get program js name and the path where they are located
     * @return Map containing as key the procedure name and as value the path to its latest version
     * @throws IOException - Exception when an error occurs while searching the files
     */
    private Map<String /*procName*/, String /*pathDotJs*/> getBSFScriptFile() throws IOException {
        final String _m1DotJsExtension = ".udoproc.js";
        List<String> listOfPathDotJS = new ArrayList<>();
        if(System.getenv("JPO_ODT_MODE") != null) {
            for(String propertyFile:_listOfPropertyFile) {
                // The directory is everything before the last ADL_ODT_SLASH in the property file
                // path. Property files in the same directory list the same scripts more than once,
                // which the version comparison absorbs.
                String propertyDirectory = propertyFile.substring(0, propertyFile.lastIndexOf(System.getenv("ADL_ODT_SLASH")));
                // Files.find keeps directory handles open until its stream is closed, also when
                // the walk fails.
                try (Stream<Path> pathStream = Files.find(Paths.get(propertyDirectory), Integer.MAX_VALUE, //
                    (path, basicFileAttribute) -> basicFileAttribute.isRegularFile() && path.toString().endsWith(_m1DotJsExtension))) {
                    listOfPathDotJS.addAll(pathStream.map(path -> path.toString()).collect(Collectors.toList()));
                }
            }
        } else {
            try (Stream<Path> pathStream = Files.find(Paths.get(_pathToInstallProgramsDir), Integer.MAX_VALUE, //
                (path, basicFileAttribute) -> basicFileAttribute.isRegularFile() && path.toString().endsWith(_m1DotJsExtension))) {

                listOfPathDotJS.addAll(pathStream.map(path -> path.toString()).collect(Collectors.toList()));
            }
        }

        Map<String /*procName*/, String /*pathDotJs*/> results = new HashMap<>();
        Map<String /*procName*/, String /*majorVer*/> resultsMajor = new HashMap<>();
        Map<String /*procName*/, String /*minorVer*/> resultsMinor = new HashMap<>();
        Map<String /*procName*/, String /*patchVer*/> resultsPatch = new HashMap<>();
        // check each path.js file path
        for (String pathDotJs : listOfPathDotJS) {
            // The file name without its directory and the .udoproc.js suffix. For example,
            // /dir/MyProc.1.10.2.udoproc.js gives MyProc.1.10.2.
            String fileNameExt = pathDotJs.substring(pathDotJs.lastIndexOf(File.separator) + 1,pathDotJs.length() - _m1DotJsExtension.length());
            if(!fileNameExt.contains(".")) {
                System.err.printf("The procedure %s has not the right syntax. The syntax should be Name.major.minor.patch; where major,minor and patch are unsigned integer%n", fileNameExt);
            } else {
                // The name ends at the first dot, so a procedure name cannot contain a dot. The
                // rest must be exactly three parts.
                String procName = fileNameExt.substring(0, fileNameExt.indexOf("."));
                String[] versionSeq = fileNameExt.substring(fileNameExt.indexOf(".") + 1,fileNameExt.length()).split("\\.");
                if (versionSeq.length == 3) {
                    String majorVer = versionSeq[0];
                    String minorVer = versionSeq[1];
                    String patchVer = versionSeq[2];
                    // The three version maps are always updated together, so their keys match.
                    if (resultsMajor.containsKey(procName) && //
                            resultsMinor.containsKey(procName) && //
                            resultsPatch.containsKey(procName)) {
                        String existingMajor = resultsMajor.get(procName);
                        String existingMinor = resultsMinor.get(procName);
                        String existingPatch = resultsPatch.get(procName);
                        // Versions compare as integers, so 1.10.0 beats 1.9.5. A non-numeric part
                        // throws NumberFormatException only when a second file with the same name
                        // is compared. An equal version keeps the file found first.
                        if (Integer.parseInt(majorVer) > Integer.parseInt(existingMajor)) {
                            // we take only the latest version
                            resultsMajor.put(procName, majorVer);
                            resultsMinor.put(procName, minorVer);
                            resultsPatch.put(procName, patchVer);
                            results.put(procName, pathDotJs);                            
                        } else if (Integer.parseInt(majorVer) == Integer.parseInt(existingMajor) && (Integer.parseInt(minorVer) > Integer.parseInt(existingMinor))) {
                            // we take only the latest version
                            resultsMajor.put(procName, majorVer);
                            resultsMinor.put(procName, minorVer);
                            resultsPatch.put(procName, patchVer);
                            results.put(procName, pathDotJs);
                        } else if (Integer.parseInt(majorVer) == Integer.parseInt(existingMajor)&& //
                            (Integer.parseInt(minorVer) == Integer.parseInt(existingMinor)) && (Integer.parseInt(patchVer) > Integer.parseInt(existingPatch))) {
                            // we take only the latest version
                            resultsMajor.put(procName, majorVer);
                            resultsMinor.put(procName, minorVer);
                            resultsPatch.put(procName, patchVer);
                            results.put(procName, pathDotJs);
                        }

                    } else {
                        resultsMajor.put(procName, majorVer);
                        resultsMinor.put(procName, minorVer);
                        resultsPatch.put(procName, patchVer);
                        results.put(procName, pathDotJs);
                    }
                } else {
                    System.err.printf("The procedure %s has not the right syntax. The syntax should be Name.major.minor.patch; where major,minor and patch are unsigned integer%n", fileNameExt);
                }
            }
        }
        return results;
    }
}
