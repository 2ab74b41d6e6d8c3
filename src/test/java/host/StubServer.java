package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server of the outside services (stubs/server/server.py, ports 80 and 443 of this
 * machine; stubs/hosts points the app's host names here) before the tests of a class and stops it
 * after them: {@code @ClassRule public static final StubServer SERVER = new StubServer();}.
 * Each start begins with no accounts, favourites or reports.
 */
public class StubServer extends ExternalResource {

    private Process process;

    @Override
    protected void before() throws IOException {
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/server/server.py", "--stop-on-eof")
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        String root = System.getProperty("basedir");
        if (root != null) {
            builder.directory(new File(root));
        }
        process = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (!"ready".equals(line)) {
            after();
            throw new IllegalStateException("The stub server did not start (ports 80 and 443 in use?)");
        }
    }

    @Override
    protected void after() {
        try {
            // the server stops when its standard input closes
            process.getOutputStream().close();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (IOException | InterruptedException e) {
            process.destroyForcibly();
        }
    }

    /**
     * Lets the app's own threads and the main looper run until {@code done} holds (at most 20 s):
     * the app's requests run on background threads and report back on the main thread, whose clock
     * moves on with the time waited.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
