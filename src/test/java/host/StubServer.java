package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server of the outside services (stubs/server/server.py, ports 80 and 443 of this
 * machine; stubs/hosts points the app's host names here) before the tests of a class and stops it
 * after them: {@code @ClassRule public static final StubServer SERVER = new StubServer();}.
 * Each start begins with no accounts, favourites or reports. {@link #requests()} is the server's
 * log of the requests it answered.
 */
public class StubServer extends ExternalResource {

    /** The vendor server's base (http.HTTPRequest). */
    public static final String VENDOR = "http://tor.mapvendor.example/tor/";

    /** A line of the server's request log: host, "request line", status code, size. */
    private static final Pattern REQUEST = Pattern.compile("^\\S+ \"[A-Z]+ .*\" \\d{3} .*");

    private Process process;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Override
    protected void before() throws IOException {
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/server/server.py", "--stop-on-eof", "--verbose");
        String root = System.getProperty("basedir");
        if (root != null) {
            builder.directory(new File(root));
        }
        process = builder.start();
        Thread log = new Thread(this::readLog, "stub server log");
        log.setDaemon(true);
        log.start();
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

    /** The server's log: its request lines are kept, the rest (errors) goes to standard error. */
    private void readLog() {
        try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = err.readLine()) != null; ) {
                if (REQUEST.matcher(line).matches()) {
                    requests.add(line);
                } else {
                    System.err.println(line);
                }
            }
        } catch (IOException e) {
            // the server has stopped
        }
    }

    /** The requests the server has answered so far, as its log gives them: host "request line" status size. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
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

    /**
     * Sends a request to the stub server as another client does (the user's other device): a GET,
     * or a form POST when {@code form} is given, with the cookie if one is given; returns the answer's
     * body.
     */
    public static String request(String url, String cookie, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs the user in on the vendor server, as another device of his does; returns the session cookie. */
    public static String logIn(String user, String password) throws IOException, JSONException {
        String answer = request(VENDOR + "account/login?auth.username=" + URLEncoder.encode(user, "UTF-8")
                + "&auth.password=" + URLEncoder.encode(password, "UTF-8"), null, null);
        return "JSESSIONID=" + new JSONObject(answer).getString("sessionid");
    }

    /** The favourites the vendor server keeps for the user, as another device of his lists them. */
    public static JSONArray bookmarks(String user, String password) {
        try {
            String answer = request(VENDOR + "csp/listBookmarks", logIn(user, password),
                    "metadata=" + URLEncoder.encode("{\"page\":1,\"ipp\":500}", "UTF-8"));
            return new JSONObject(answer).getJSONArray("bookmarks");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
