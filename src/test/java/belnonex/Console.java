package belnonex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs the README's start command in this JVM: the stand-in console server, in a class loader of
 * its own (the plug-in keeps JVM-wide instances), on a fresh plug-in folder that keeps its files
 * and world save across runs.
 */
final class Console {

    final Path folder;

    /**
     * Settings are key=value lines written to chicken_incubation.properties before start. With
     * none, no file is written.
     */
    Console(String... incubationSettings) throws IOException {
        folder = Files.createTempDirectory("belnonex");
        Path ui = Files.createDirectories(folder.resolve("resources/ui"));
        // The path is relative to the working directory, so tests must run from the project root.
        try (DirectoryStream<Path> textures = Files.newDirectoryStream(Paths.get("src/main/plugin/resources/ui"))) {
            for (Path texture : textures) Files.copy(texture, ui.resolve(texture.getFileName()));
        }
        if (incubationSettings.length > 0) write("chicken_incubation.properties", String.join("\n", incubationSettings));
    }

    void write(String file, String text) throws IOException {
        Files.writeString(folder.resolve(file), text);
    }

    String read(String file) throws IOException {
        return Files.readString(folder.resolve(file));
    }

    /** Starts the server with the given console lines and returns all that it printed. */
    String run(String... lines) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        URL classes = Paths.get("target/classes").toUri().toURL();
        // With the platform loader as parent, no plug-in class comes from the test classpath, so
        // each run starts with fresh static state.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            // The server reads these lines as console input and stops when they run out.
            System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            String[] args = {folder.toString(), folder.resolve("world.dat").toString()};
            // The cast passes args as the single String[] argument instead of spreading it as
            // varargs.
            loader.loadClass("stubserver.ConsoleServer").getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        // The output is echoed so a failing test's log shows what the server printed.
        out.print(text);
        return text;
    }

    /** What the server printed for each time the command was given. */
    static List<String> blocks(String output, String command) {
        List<String> found = new ArrayList<>();
        // Each command follows a "\n> " prompt. Requiring the newline after it keeps "screen Al"
        // from matching "screen Alice".
        for (String block : output.split("\n> ")) {
            if (block.startsWith(command + "\n")) found.add(block.substring(command.length() + 1));
        }
        return found;
    }

    /** What the server printed for the first time the command was given. */
    static String block(String output, String command) {
        List<String> found = blocks(output, command);
        // Failing here prints the whole output to show which commands ran.
        if (found.isEmpty()) throw new AssertionError("no command " + command + " in:\n" + output);
        return found.get(0);
    }

    static boolean has(String output, String regex) {
        return Pattern.compile(regex).matcher(output).find();
    }

    static long minutesAgo(double minutes) {
        // For example, 22.5 minutes gives a time 1,350,000 ms before now.
        return System.currentTimeMillis() - (long) (minutes * 60_000);
    }
}
