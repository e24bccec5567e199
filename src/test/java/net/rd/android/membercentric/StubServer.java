// Test helper for the local replacement for the remote services: starts the stub server
// (stubs/server) as a separate JVM on 127.0.0.1:443 when nothing answers there yet.
package net.rd.android.membercentric;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

/**
 * Robolectric loads test classes in per-test sandbox class loaders, so no static state is kept
 * here: a running server is found by connecting to its port, and the pid of the process this
 * helper started is kept in target/stub-server.pid.
 */
public final class StubServer {
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 443;
    private static final long WAIT_MILLIS = 30_000;
    private static final File PID_FILE = new File("target/stub-server.pid");
    private static final File LOG_FILE = new File("target/stub-server.log");

    private StubServer() {
    }

    /** Starts the server once, unless something already answers on the port. */
    public static synchronized void start() {
        if (!answers()) launch();
    }

    /** Stops the server this helper started and starts a fresh one (a fresh seed). */
    public static synchronized void restart() {
        startedProcess().ifPresent(p -> {
            p.destroy();
            p.onExit().join();
        });
        if (!waitFor(false)) throw new IllegalStateException("Port " + PORT + " is held by a server this helper did not start");
        launch();
    }

    private static void launch() {
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", property("stub.server.classpath"),
                "stubs.server.StubServer", property("stub.server.data"), property("stub.server.keystore"));
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG_FILE));
        try {
            Process process = builder.start();
            Files.writeString(PID_FILE.toPath(), Long.toString(process.pid()));
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stub server", e);
        }
        if (!waitFor(true)) throw new IllegalStateException("The stub server did not start; see " + LOG_FILE);
    }

    /** The recorded process, if it is still alive and is the stub server. */
    private static Optional<ProcessHandle> startedProcess() {
        try {
            long pid = Long.parseLong(Files.readString(PID_FILE.toPath(), StandardCharsets.UTF_8).trim());
            return ProcessHandle.of(pid).filter(p -> p.info().commandLine()
                    .map(c -> c.contains("stubs.server.StubServer")).orElse(false));
        } catch (IOException | NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** Waits until the port answers (up) or stops answering (down). */
    private static boolean waitFor(boolean up) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            if (answers() == up) return true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String property(String name) {
        String value = System.getProperty(name);
        if (value == null) throw new IllegalStateException("System property " + name + " is not set (run through Maven)");
        return value;
    }
}
