package evbedex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs EvbeDex in a JVM of its own, as the user starts it, with the stand-in boards in its
 * environment (null leaves a setting unset).
 */
final class CommandLine {

    final int exit;
    final String out;
    final String err;

    private CommandLine(int exit, String out, String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    /** A JVM like this one's, with its class path, that runs mainClass. */
    static ProcessBuilder java(String mainClass, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command);
    }

    static CommandLine run(String ftdiBoards, String mcpBoards, String... args) throws Exception {
        File out = File.createTempFile("evbedex", ".out");
        File err = File.createTempFile("evbedex", ".err");
        ProcessBuilder builder = java("evbedex.EvbeDex", args).redirectOutput(out).redirectError(err);
        Map<String, String> environment = builder.environment();
        environment.remove("FTDI_BOARDS");
        environment.remove("MCP_BOARDS");
        if (ftdiBoards != null) {
            environment.put("FTDI_BOARDS", ftdiBoards);
        }
        if (mcpBoards != null) {
            environment.put("MCP_BOARDS", mcpBoards);
        }
        Process process = builder.start();
        // A run that hangs, waiting for a board's answer, fails instead of stopping the build.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        int exit = process.exitValue();
        CommandLine result = new CommandLine(exit, new String(Files.readAllBytes(out.toPath())),
                new String(Files.readAllBytes(err.toPath())));
        out.delete();
        err.delete();
        return result;
    }

    /** Runs the tool as run does and checks that it ends with exit status 1 and error code's message on stderr. */
    static void assertError(int code, String ftdiBoards, String mcpBoards, String... args) throws Exception {
        CommandLine run = run(ftdiBoards, mcpBoards, args);
        assertEquals(1, run.exit, String.join(" ", args));
        assertEquals(ErrorMessages.messages[code] + System.lineSeparator(), run.err, String.join(" ", args));
    }

    /** LicenseManager's message for a status code, as the licence checks print it. */
    static String licenceMessage(String code) {
        return new LicenseManager().getStatusMessage(code) + System.lineSeparator();
    }
}
