package de.velvalio.tablano;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** The WebAPI stand-in (stubs/webapi/server.py) as its own process, for tests. */
public class WebApi implements AutoCloseable {
    public final int port;
    private final Process process;

    public WebApi() throws IOException {
        this(freePort());
    }

    public WebApi(int port) throws IOException {
        this(port, "stubs/webapi/data");
    }

    public WebApi(int port, String dataFolder) throws IOException {
        this.port = port;
        // The constructor blocks on the child's first output line, so the server listens before
        // any test uses url(); its stderr is discarded.
        process = new ProcessBuilder("python3", "stubs/webapi/server.py", String.valueOf(port), dataFolder)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // It prints one line once it listens
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for exit keeps the next test from starting while the server still runs.
        process.waitFor();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
