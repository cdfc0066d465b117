/*
 * Test helper: runs one stand-in host (stubs/, dev.norvetix.networklock.hosts.Hosts) as its own
 * process in a server folder, with the plug-in packed from this build's classes, feeds it a script
 * on standard input and keeps what it printed. The update check is pointed at a closed loopback port
 * unless the run passes --newest.
 */
package dev.norvetix.networklock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class HostRun {

    private static Path jar;

    /** Standard output, one entry a line, as far as it has been read. */
    public final List<String> out = new ArrayList<>();
    /** Standard error: the plug-in's log, once the run is finished. */
    public String log;

    private final Process process;
    private final BufferedReader reader;
    private final OutputStream input;
    private final Path err;

    private HostRun(Process process, Path err) {
        this.process = process;
        this.err = err;
        this.reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        this.input = process.getOutputStream();
    }

    /** Runs {@code platform} in {@code folder} on {@code script}; {@code extra} is e.g. --newest 9.0. */
    public static HostRun run(String platform, Path folder, String script, String... extra)
            throws IOException, InterruptedException {
        return start(platform, folder, extra).send(script).finish();
    }

    /** Starts the host; feed it with {@link #send}, wait with {@link #await}, end with {@link #finish}. */
    public static HostRun start(String platform, Path folder, String... extra) throws IOException {
        Path classes = classes();
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dnetworklock.update-url=http://127.0.0.1:9/networklock/version",
                "-XX:TieredStopAtLevel=1", "-cp", classPath(classes),
                "dev.norvetix.networklock.hosts.Hosts", platform, pluginJar(classes).toString()));
        command.addAll(Arrays.asList(extra));
        Files.createDirectories(folder);
        Path err = Files.createTempFile("host", ".log");
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectError(err.toFile()).start();
        // A run that hangs, or waits for a line that never comes, is ended after a minute.
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(process::destroyForcibly);
        return new HostRun(process, err);
    }

    public HostRun send(String lines) throws IOException {
        input.write(lines.getBytes(StandardCharsets.UTF_8));
        input.flush();
        return this;
    }

    /** Reads output until a line starts with {@code prefix} and returns that line. */
    public String await(String prefix) throws IOException {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            out.add(line);
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new IOException("the host ended without printing " + prefix + "\n" + String.join("\n", out));
    }

    /** Ends the input (the host stops), reads the rest of the output and the log. */
    public HostRun finish() throws IOException, InterruptedException {
        input.close();
        reader.lines().forEach(out::add);
        process.waitFor();
        log = Files.readString(err);
        Files.delete(err);
        return this;
    }

    /** The first output line starting with {@code prefix}, or null. */
    public String find(String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
    }

    /** Every output line containing {@code text}. */
    public List<String> grep(String text) {
        return out.stream().filter(l -> l.contains(text)).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return String.join("\n", out) + "\n--- log ---\n" + log;
    }

    private static Path classes() {
        try {
            return Path.of(dev.norvetix.networklock.core.ProxyCore.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The test class path without the classes that only the plug-in jar holds. */
    private static String classPath(Path classes) {
        List<Path> own = List.of(classes, classes.resolveSibling("test-classes"), yaml());
        return Arrays.stream(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                        .split(File.pathSeparator))
                .filter(e -> !own.contains(Path.of(e).toAbsolutePath()))
                .collect(Collectors.joining(File.pathSeparator));
    }

    /** Where the relocated SnakeYAML comes from: the yaml module's jar. */
    private static Path yaml() {
        try {
            return Path.of(dev.norvetix.networklock.lib.snakeyaml.Yaml.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).toAbsolutePath();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plug-in jar, packed once from the build's classes and the relocated SnakeYAML, as the build packs it. */
    private static synchronized Path pluginJar(Path classes) throws IOException {
        if (jar == null) {
            jar = classes.resolveSibling("test-plugin").resolve("NetworkLock.jar");
            Files.createDirectories(jar.getParent());
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                 FileSystem yaml = FileSystems.newFileSystem(yaml())) {
                for (Path root : List.of(classes, yaml.getPath("/dev"))) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            String name = root == classes ? classes.relativize(f).toString() : f.toString().substring(1);
                            out.putNextEntry(new JarEntry(name.replace(File.separatorChar, '/')));
                            out.write(Files.readAllBytes(f));
                            out.closeEntry();
                        }
                    }
                }
            }
        }
        return jar;
    }
}
