/*
 * Checks the installer's ODT mode. The property file and one copy of the script sit in one folder,
 * and a second copy with other text sits in the folder passed as -pathToInstallProgramsDirFromODT.
 * The installed program must carry the property file's category together with the second copy's
 * code.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import matrix.db.Context;
import matrix.db.MQLCommand;

/** Runs in the pom's second surefire execution, with JPO_ODT_MODE set and ADL_ODT_SLASH=/. */
public class InstallUdoProcOdtTest
{
    @Test
    void odtModeFindsTheScriptsBesideThePropertyFilesAndReadsTheCodeFromTheOdtFolder() throws Exception {
        Path propertyDir = Files.createDirectories(Paths.get("target", "odt", "properties"));
        Path codeDir = Files.createDirectories(Paths.get("target", "odt", "code"));
        Path propertyFile = propertyDir.resolve("a.txt");
        Files.write(propertyFile, InstallUdoProcTest._weighProperties.getBytes(StandardCharsets.UTF_8));
        Files.write(propertyDir.resolve("Weigh.1.0.0.udoproc.js"), "property folder code".getBytes(StandardCharsets.UTF_8));
        // The two copies differ only in their text, so the expected "odt code" shows which folder
        // the code was read from, while "Std" comes from the shared _weighProperties.
        Files.write(codeDir.resolve("Weigh.1.0.0.udoproc.js"), "odt code".getBytes(StandardCharsets.UTF_8));
        Context context = new Context();

        new Install_udoProc_mxJPO().mxMain(context, new String[] { "-media", "EVP", "-propertyFiles", propertyFile.toAbsolutePath().toString(),
                "-pathToInstallProgramsDirFromODT", codeDir.toAbsolutePath() + "/" });

        MQLCommand mqlCommand = new MQLCommand();
        mqlCommand.executeCommand(context, "print prog $1 select $2 $3 dump $4", new String[] { "Weigh.1.0.0", "property[ProcCategory].value", "code", "|" });
        assertEquals("Std|odt code\n", mqlCommand.getResult());
    }
}
