/*
 * Start for the stand-in host (stubs/matrix/db): it does the host's part and no more. It makes one
 * Context and reads MQL lines from standard input until it ends. A line "exec prog CLASS ARG..."
 * creates CLASS and calls its mxMain(context, args); any other line runs as an MQL command.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class Mql
{
    public static void main(String[] args) throws Exception {
        Context context = new Context();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 3 && "exec".equals(words[0]) && Arrays.asList("prog", "program").contains(words[1])) {
                try {
                    Object program = Class.forName(words[2]).getConstructor().newInstance();
                    program.getClass().getMethod("mxMain", Context.class, String[].class)
                            .invoke(program, context, Arrays.copyOfRange(words, 3, words.length));
                } catch (InvocationTargetException e) {
                    System.out.println("Error: " + e.getCause());
                } catch (ReflectiveOperationException e) {
                    System.out.println("Error: " + e);
                }
            } else if (!line.trim().isEmpty()) {
                MQLCommand mqlCommand = new MQLCommand();
                if (mqlCommand.executeCommand(context, line, new String[0])) {
                    System.out.print(mqlCommand.getResult());
                } else {
                    System.out.println("Error: " + mqlCommand.getError());
                }
            }
        }
    }
}
