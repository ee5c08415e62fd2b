package de.fenmenex.merchant;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Runs the stand-in console as its own process in a server folder under target/servers/. */
final class Server {
    final Path dir;

    Server(String name) throws IOException {
        dir = Paths.get("target", "servers", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(dir);
    }

    /** Feeds the lines to a new console, then end of input (stop); returns all it printed. */
    String run(String... lines) throws Exception {
        return run(lines, null, null);
    }

    /** As run, but once the console has printed {@code printed}, edits config.json, then feeds the rest. */
    String run(String[] first, String printed, Consumer<JsonObject> edit, String... rest) throws Exception {
        Path out = dir.resolve("console.out");
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Console")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        long deadline = System.currentTimeMillis() + 60_000;
        try (PrintStream in = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8)) {
            for (String line : first) in.println(line);
            while (printed != null && !Files.readString(out).contains(printed) && process.isAlive()
                    && System.currentTimeMillis() < deadline) Thread.sleep(20);
            if (edit != null) config(edit);
            for (String line : rest) in.println(line);
        }
        if (!process.waitFor(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            process.destroyForcibly().waitFor();
            throw new AssertionError("the console did not stop within 60 s\n" + Files.readString(out));
        }
        return Files.readString(out);
    }

    Path file(String name) {
        return dir.resolve("plugins/FenmenexMerchant").resolve(name);
    }

    JsonObject json(String name) throws IOException {
        return JsonParser.parseString(Files.readString(file(name))).getAsJsonObject();
    }

    /** Edits config.json, writing the default one first when there is none. */
    void config(Consumer<JsonObject> edit) throws Exception {
        if (!Files.exists(file("config.json"))) run();
        JsonObject config = json("config.json");
        edit.accept(config);
        Files.writeString(file("config.json"), new GsonBuilder().setPrettyPrinting().create().toJson(config));
    }

    /** Writes merchants.json with one merchant of that shop at x y z in world default. */
    void merchantAt(String shop, double x, double y, double z) throws IOException {
        Files.createDirectories(file("data"));
        Files.writeString(file("data/merchants.json"), "[{\"id\": \"m1\", \"merchantType\": \"" + shop
                + "\", \"worldName\": \"default\", \"x\": " + x + ", \"y\": " + y + ", \"z\": " + z + "}]");
    }
}
