/*
 * Drives Install_udoProc_mxJPO.mxMain against files written under INSTALL_PROGRAMS_DIR and checks
 * the outcome through MQL queries on the same Context. Each assertion reads the package
 * UDOProcedures or its program properties as the host prints them with a "|" separator. Before
 * each test the folder is emptied down to a bare scripts subfolder. Tests that need programs to
 * exist beforehand seed them with addMember, which reads kept.js. Most tests end by checking that
 * no transaction is left open.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.MQLCommand;

/** Runs the installer as the host does, on INSTALL_PROGRAMS_DIR (set by the pom), with a stand-in Context. */
public class InstallUdoProcTest
{
    /**
     * Paths.get throws NullPointerException when the variable is unset, so the whole class then
     * fails to initialise.
     */
    static final Path _installDir = Paths.get(System.getenv("INSTALL_PROGRAMS_DIR"));
    /**
     * Each line has the form Key(Procedure),"value"; the quotes keep the comma inside
     * "Part,Assembly" and "Weighs a part, in kg" from splitting the value.
     */
    static final String _weighProperties = "ProcDisplayName(Weigh),\"Weigh\"\nProcUsageContexts(Weigh),\"Part,Assembly\"\n"
            + "ProcShortDescription(Weigh),\"Weighs a part, in kg\"\nProcCategory(Weigh),\"Std\"\n";

    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so each test starts
     * on an empty store.
     */
    private final Context _context = new Context();

    @BeforeEach
    void emptyInstallDir() throws IOException {
        if (Files.exists(_installDir)) {
            try (Stream<Path> paths = Files.walk(_installDir)) {
                // Reverse order visits files before the folders that hold them, since File.delete
                // removes only empty folders.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // Files.write does not create parent folders, so the "scripts/..." writes below need this
        // one.
        Files.createDirectories(_installDir.resolve("scripts"));
    }

    @Test
    void printsTheSyntaxWhenTheMediaOrThePropertyFilesAreMissing() throws Exception {
        // Each set leaves out one of the two required options.
        for (String[] args : new String[][] { { "-propertyFiles", "a.txt" }, { "-media", "EVP" } }) {
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // System.out is swapped to capture the syntax text, and the finally block restores it
            // even when the assertion fails.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            try {
                assertEquals(0, new Install_udoProc_mxJPO().mxMain(_context, args));
            } finally {
                System.setOut(out);
            }
            assertTrue(printed.toString("UTF-8").startsWith("Syntax: exec prog Install_udoProc_mxJPO"));
            // No package may be created when the syntax is printed.
            assertEquals("", mql("list package $1", "UDOProcedures"));
        }
    }

    @Test
    void freshInstallAddsTheNewestVersionOfEachUsableProcedure() throws Exception {
        // a.txt gives Weigh the category Old plus an Owner, gives NoProps only a display name, and
        // gives NoScript and Bad full properties. Only Weigh may end up installed, so a procedure
        // with incomplete properties, one with no script and one whose script has the two-part
        // version 1.0 are all expected to be skipped.
        write("a.txt", _weighProperties.replace("\"Std\"", "\"Old\"") + "Owner(Weigh),\"me\"\n"
                + "ProcDisplayName(NoProps),\"No properties\"\n"
                + _weighProperties.replace("Weigh", "NoScript") + _weighProperties.replace("Weigh", "Bad"));
        // Read after a.txt, this later line is expected to win, so the category becomes Std rather
        // than Old.
        write("b.txt", "ProcCategory(Weigh),\"Std\"\n");
        write("scripts/Weigh.1.9.5.udoproc.js", "old code");
        // Versions must compare as numbers: 1.10.0 is newer than 1.9.5, although as strings
        // "1.10.0" sorts before "1.9.5".
        write("scripts/Weigh.1.10.0.udoproc.js", "new code");
        write("scripts/NoProps.1.0.0.udoproc.js", "code");
        write("scripts/Bad.1.0.udoproc.js", "code");

        new Install_udoProc_mxJPO().mxMain(_context, new String[] { "-media", "EVP", "-propertyFiles", "a.txt,b.txt" });

        assertEquals("Weigh.1.10.0\n", mql("print pack $1 select $2 dump $3", "UDOProcedures", "member.name", "|"));
        // Besides the merged properties, the program is expected to be flagged as JavaScript and
        // to record the media it came from.
        assertEquals("Std|Part,Assembly|Weighs a part, in kg|me|TRUE|EVP|new code\n",
                mql("print prog $1 select $2 $3 $4 $5 $6 $7 $8 dump $9", "Weigh.1.10.0", "property[ProcCategory].value",
                        "property[ProcUsageContexts].value", "property[ProcShortDescription].value", "property[Owner].value",
                        "property[isjavascriptprogram].value", "property[IsInstalledFromMedia].value", "code", "|"));
        assertFalse(_context.isTransactionActive());
    }

    @Test
    void reinstallClearsOnlyTheNonCustoProgramsOfTheSameMedia() throws Exception {
        write("a.txt", _weighProperties);
        write("scripts/Weigh.1.10.0.udoproc.js", "new code");
        write("kept.js", "kept code");
        mql("add package $1", "UDOProcedures");
        // The package is seeded before the run: Old and NoMedia are expected to go, Custo is kept
        // by its category despite the case "cUSTO", Other is kept by its other media, and
        // Weigh.1.10.0 is kept with its Custo category.
        addMember("Old.1.0.0", "Std", "EVP");
        addMember("NoMedia.1.0.0", "Std", null);
        addMember("Custo.1.0.0", "cUSTO", "EVP");
        addMember("Other.1.0.0", "Std", "OTHER");
        addMember("Weigh.1.10.0", "Custo", "EVP");

        // The media is given in lower case here, so matching it against the stored "EVP" must
        // ignore case.
        new Install_udoProc_mxJPO().mxMain(_context, new String[] { "-media", "evp", "-propertyFiles", "a.txt" });

        assertEquals("Custo.1.0.0|Other.1.0.0|Weigh.1.10.0\n", mql("print pack $1 select $2 dump $3", "UDOProcedures", "member.name", "|"));
        assertEquals("", mql("list prog $1", "Old.1.0.0"));
        // The existing custo program is not overwritten: it keeps its category and the code from
        // kept.js instead of "new code".
        assertEquals("Custo|kept code\n", mql("print prog $1 select $2 $3 dump $4", "Weigh.1.10.0", "property[ProcCategory].value", "code", "|"));
    }

    @Test
    void aFailureRollsTheWholeRunBackAndReachesTheHost() throws Exception {
        write("kept.js", "kept code");
        mql("add package $1", "UDOProcedures");
        addMember("Old.1.0.0", "Std", "EVP");

        // The property file is never written, so reading it fails and the IOException must leave
        // mxMain.
        assertThrows(IOException.class, () -> new Install_udoProc_mxJPO().mxMain(_context,
                new String[] { "-media", "EVP", "-propertyFiles", "missing.txt" }));

        // Old.1.0.0 was seeded before the failed run, so finding it still a member shows that the
        // clearing was undone.
        assertEquals("Old.1.0.0\n", mql("print pack $1 select $2 dump $3", "UDOProcedures", "member.name", "|"));
        assertFalse(_context.isTransactionActive());
    }

    @Test
    void aClearingThatFailsRollsItsDeletionsBack() throws Exception {
        write("kept.js", "kept code");
        mql("add package $1", "UDOProcedures");
        addMember("Old.1.0.0", "Std", "EVP");
        addMember("A|B", "Std", "EVP"); // read back as the members A and B, which can't be printed

        // The call must return without throwing even though a.txt was never written, so the failed
        // clearing has to end the run before the property files are read.
        new Install_udoProc_mxJPO().mxMain(_context, new String[] { "-media", "EVP", "-propertyFiles", "a.txt" });

        // Old.1.0.0 is still there, so the deletion that had already succeeded was rolled back;
        // members print in the order they were added.
        assertEquals("Old.1.0.0|A|B\n", mql("print pack $1 select $2 dump $3", "UDOProcedures", "member.name", "|"));
        assertFalse(_context.isTransactionActive());
    }

    @Test
    void aReadTransactionOfTheHostGivesWayToAnUpdateOneThatIsCommitted() throws Exception {
        write("a.txt", _weighProperties);
        write("scripts/Weigh.1.0.0.udoproc.js", "code");
        // The host's read transaction is open before the call; afterwards none may be active and
        // the program must be stored.
        _context.start(false);

        new Install_udoProc_mxJPO().mxMain(_context, new String[] { "-media", "EVP", "-propertyFiles", "a.txt" });

        assertFalse(_context.isTransactionActive());
        assertEquals("Weigh.1.0.0\n", mql("print pack $1 select $2 dump $3", "UDOProcedures", "member.name", "|"));
    }

    private void addMember(String programName, String procCategory, String media) {
        // With a null media the second property pair is left out of the command, and the extra
        // arguments for $5 and $6 go unused.
        String command = "add program $1 file $2 property $3 value $4" + (media == null ? "" : " property $5 value $6");
        // Adding a program reads kept.js, so each test that calls addMember writes that file
        // first.
        mql(command, programName, _installDir.resolve("kept.js").toString(), "ProcCategory", procCategory, "IsInstalledFromMedia", media);
        mql("mod pack $1 add member program $2", "UDOProcedures", programName);
    }

    private String mql(String command, String... args) {
        MQLCommand mqlCommand = new MQLCommand();
        // The error text is passed as a supplier, so it is read only when the command fails.
        assertTrue(mqlCommand.executeCommand(_context, command, args), mqlCommand::getError);
        return mqlCommand.getResult();
    }

    static void write(String relativePath, String text) throws IOException {
        // Files.write creates the file or truncates an existing one.
        Files.write(_installDir.resolve(relativePath), text.getBytes(StandardCharsets.UTF_8));
    }
}
