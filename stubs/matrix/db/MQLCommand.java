/*
 * Stand-in for the database host's matrix.db.MQLCommand, which no registry serves: it runs, on the
 * in-memory store of the stand-in Context, only the MQL command forms that Install_udoProc_mxJPO
 * sends. It is not the host's code.
 */
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a command into tokens, puts the arguments in place of the $n tokens, and dispatches on
 * the first word in run. A command it can't handle, a missing package or program, or a bad
 * argument index each raise an IllegalArgumentException, which executeCommand turns into false
 * with the message in getError and an empty getResult.
 */
public class MQLCommand
{
    private String _result = "";
    private String _error = "";

    public boolean executeCommand(Context context, String command, String[] args) {
        return executeCommand(context, command, Arrays.asList(args));
    }

    /**
     * Splits the command on white space and puts the n-th argument in place of each token $n, so
     * that an argument holding spaces stays one token.
     * @return true when the command ran; else getError() says what was wrong
     */
    public boolean executeCommand(Context context, String command, List<String> args) {
        _result = "";
        _error = "";
        try {
            List<String> tokens = new ArrayList<>();
            for (String token : command.trim().split("\\s+")) {
                if (token.matches("\\$\\d+")) {
                    int argPos = Integer.parseInt(token.substring(1));
                    if (argPos < 1 || argPos > args.size()) {
                        throw new IllegalArgumentException("No argument for " + token);
                    }
                    token = args.get(argPos - 1);
                }
                tokens.add(token);
            }
            _result = run(context, tokens);
            return true;
        } catch (IllegalArgumentException e) {
            _error = e.getMessage();
            return false;
        }
    }

    public String getResult() {
        return _result;
    }

    public String getError() {
        return _error;
    }

    private String run(Context context, List<String> tokens) {
        String verb = word(tokens, 0);
        if (!Arrays.asList("list", "print", "add", "del", "mod").contains(verb)) {
            throw new IllegalArgumentException("Unknown command " + verb);
        }
        String type = adminType(word(tokens, 1));
        String name = word(tokens, 2);
        if ("list".equals(verb)) {
            return exists(context, type, name) ? name + "\n" : "";
        }
        if ("print".equals(verb)) {
            return print(context, tokens, type, name);
        }
        if (context.isReadTransaction()) {
            throw new IllegalArgumentException("No change is allowed in a read transaction");
        }
        if ("add".equals(verb)) {
            if (exists(context, type, name)) {
                throw new IllegalArgumentException(type + " " + name + " already exists");
            }
            if ("package".equals(type)) {
                context.packages.put(name, new ArrayList<>());
            } else {
                addProgram(context, tokens, name);
            }
        } else if ("del".equals(verb) && "program".equals(type)) {
            programCode(context, name);
            context.programCodes.remove(name);
            context.programProperties.remove(name);
            context.packages.values().forEach(members -> members.removeIf(name::equals));
        } else if ("mod".equals(verb) && "package".equals(type) && "add".equals(word(tokens, 3))
                && "member".equals(word(tokens, 4)) && "program".equals(adminType(word(tokens, 5)))) {
            String programName = word(tokens, 6);
            programCode(context, programName);
            members(context, name).add(programName);
        } else {
            throw new IllegalArgumentException("Unknown command " + String.join(" ", tokens));
        }
        return "";
    }

    /** add program NAME file PATH [property P value V]... */
    private void addProgram(Context context, List<String> tokens, String name) {
        keyword(tokens, 3, "file");
        String path = word(tokens, 4);
        String code;
        try {
            code = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("The file " + path + " can't be read");
        }
        Map<String, String> properties = new LinkedHashMap<>();
        for (int pos = 5; pos < tokens.size(); pos += 4) {
            keyword(tokens, pos, "property");
            keyword(tokens, pos + 2, "value");
            properties.put(word(tokens, pos + 1), word(tokens, pos + 3));
        }
        context.programCodes.put(name, code);
        context.programProperties.put(name, properties);
    }

    /** print package|program NAME select SEL... dump SEP: one field a selectable */
    private String print(Context context, List<String> tokens, String type, String name) {
        keyword(tokens, 3, "select");
        int dumpPos = tokens.indexOf("dump");
        // A print without dump fails here as an incomplete command, whereas the host's MQL accepts
        // it and prints the selected values in its own multi-line layout.
        String separator = word(tokens, dumpPos < 0 ? tokens.size() : dumpPos + 1);
        List<String> fields = new ArrayList<>();
        for (String selectable : tokens.subList(4, dumpPos)) {
            if ("package".equals(type) && "member.name".equals(selectable)) {
                List<String> members = members(context, name);
                if (members.isEmpty()) {
                    return "";
                }
                fields.addAll(members);
            } else if ("program".equals(type) && "code".equals(selectable)) {
                fields.add(programCode(context, name));
            } else if ("program".equals(type) && selectable.matches("property\\[.+\\]\\.value")) {
                programCode(context, name);
                String property = selectable.substring("property[".length(), selectable.length() - "].value".length());
                fields.add(context.programProperties.get(name).getOrDefault(property, ""));
            } else {
                throw new IllegalArgumentException("Unknown selectable " + selectable);
            }
        }
        return String.join(separator, fields) + "\n";
    }

    private static boolean exists(Context context, String type, String name) {
        return "package".equals(type) ? context.packages.containsKey(name) : context.programCodes.containsKey(name);
    }

    private static List<String> members(Context context, String packageName) {
        List<String> members = context.packages.get(packageName);
        if (members == null) {
            throw new IllegalArgumentException("No package " + packageName);
        }
        return members;
    }

    private static String programCode(Context context, String programName) {
        String code = context.programCodes.get(programName);
        if (code == null) {
            throw new IllegalArgumentException("No program " + programName);
        }
        return code;
    }

    /** pack and package, prog and program are the same word */
    private static String adminType(String word) {
        switch (word) {
            case "pack":
            case "package":
                return "package";
            case "prog":
            case "program":
                return "program";
            default:
                throw new IllegalArgumentException("Unknown type " + word);
        }
    }

    private static void keyword(List<String> tokens, int pos, String expected) {
        if (!expected.equals(word(tokens, pos))) {
            throw new IllegalArgumentException("Expected " + expected + " at " + tokens.get(pos));
        }
    }

    private static String word(List<String> tokens, int pos) {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Incomplete command " + String.join(" ", tokens));
        }
        return tokens.get(pos);
    }
}
