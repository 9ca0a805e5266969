/*
 * Base for Robolectric tests that run the app against an HTTP server started in the test JVM.
 * Before each test it clears the app's singletons, starts the server on a free port and routes
 * each request by path to a handler in routes, recording its Range header. Tests register pages,
 * fixed replies or files before the app fetches them, then drive the UI with enterUrl,
 * chooseFormat and rows. Intents the app sends to DownloadService are queued by Robolectric and
 * handed to the service only when a test calls startService or delivers them itself.
 */
package com.pelbevan.ex.videx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelbevan.ex.videx.Ext.ExtractManager;
import com.pelbevan.ex.videx.Service.DownloadService;
import com.pelbevan.ex.videx.db.DatabaseManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the app under Robolectric against a local HTTP server. Page URLs keep the hosts' names and
 * reach the server through the JVM's proxy settings; file URLs name 127.0.0.1 directly.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Started anew for each test on a free port and stopped after it.
     */
    HttpServer server;
    /**
     * Keyed by path alone, so host name and query string do not matter; concurrent because server
     * threads read it while the test thread writes.
     */
    final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    /** The Range header of each request, by path ("" when none was sent). */
    final Map<String, String> ranges = new ConcurrentHashMap<>();
    Application app;
    DatabaseManager db;

    @Before
    public void setUpServer() throws Exception {
        // The singletons keep the first Context they get; each test has a new Application.
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, ExtractManager.class, LocalBroadcastManager.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Recorded before routing, so requests for unregistered paths are recorded too; a
                // later request to the same path overwrites the earlier value.
                ranges.put(path, range == null ? "" : range);
                HttpHandler route = routes.get(path);
                if (route == null) reply(exchange, 404, "Not Found");
                else route.handle(exchange);
                // Closes the exchange after the handler returns, whatever route ran.
                exchange.close();
            }
        });
        // A cached pool gives each request its own thread, so a file handler blocked on its gate
        // does not hold up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        app = RuntimeEnvironment.getApplication();
        // Taken after the singleton reset, so this manager works on the current Application.
        db = DatabaseManager.getInstance(app);
    }

    @After
    public void tearDownServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Stops at once without waiting for open exchanges, such as a gated download still
        // blocked.
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    void page(String path, String html) {
        respond(path, 200, html);
    }

    void respond(String path, final int status, final String body) {
        routes.put(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, status, body);
            }
        });
    }

    /**
     * Serves the bytes, or their rest from a "bytes=N-" Range with 206. With a gate, the first
     * half is sent, then the rest waits until the gate opens.
     */
    void file(String path, final byte[] data, final CountDownLatch gate) {
        routes.put(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Strips every non-digit from the header, so "bytes=500-" gives 500; only
                // open-ended ranges are handled.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.getResponseHeaders().set("Content-Type", "video/mp4; charset=utf-8");
                // The declared length is what remains after from: 206 with the rest for a range,
                // 200 with all of it otherwise.
                exchange.sendResponseHeaders(from == 0 ? 200 : 206, data.length - from);
                OutputStream out = exchange.getResponseBody();
                // Without a gate, or when resuming, half equals from, so the first write is empty;
                // for 1,048,576 bytes, gated and from 0, half is 524,288 and that much is sent
                // first.
                int half = gate == null || from > 0 ? from : data.length / 2;
                out.write(data, from, half - from);
                out.flush();
                try {
                    // A resumed request also waits on the gate, so a test must open the gate
                    // before expecting it to finish.
                    if (gate != null) gate.await();
                    out.write(data, half, data.length - half);
                } catch (InterruptedException | IOException stopped) {
                    // the client went away
                }
            }
        });
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes the same for the same size in every run.
        new java.util.Random(size).nextBytes(data);
        return data;
    }

    static File saved(String saveTitle) {
        // Downloads are expected under the EXDM folder of external storage, named by save title.
        return new File(Environment.getExternalStorageDirectory(), "EXDM/" + saveTitle);
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms give the ten seconds; each round first runs the tasks queued on the
        // main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        // A last check after the loop fails with "timed out" if the condition still does not hold.
        assertTrue("timed out", condition.call());
    }

    static MainActivity startMain() {
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the URL into the FAB's dialog and presses its button. */
    static void enterUrl(MainActivity activity, String url) {
        // The button opens the URL dialog, which is then the latest dialog Robolectric recorded.
        activity.findViewById(R.id.fab_vid).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_url_e)).setText(url);
        dialog.findViewById(R.id.page_download_d).performClick();
    }

    /** Waits for the media dialog and chooses the format with this label. */
    static void chooseFormat(String label) throws Exception {
        // Waits for the latest dialog to be showing and to hold the format spinner, since it
        // appears only after the page is fetched.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.media_format_sp) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.media_format_sp);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the item whose label matches; with no match the spinner keeps its default.
            if (label.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        dialog.findViewById(R.id.select_button_m).performClick();
    }

    static List<String> formats() {
        // Reads the latest dialog, which is still the format dialog after chooseFormat has pressed
        // its button.
        Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.media_format_sp);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) labels.add((String) spinner.getItemAtPosition(i));
        return labels;
    }

    static boolean dialogShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) return true;
        }
        return false;
    }

    /** Lays out the list and returns the row holders shown, top first. */
    static List<DownloadAdapter.ItemViewHolder> rows(MainActivity activity) {
        RecyclerView list = activity.mRecyclerView;
        // Measures and lays out the list at a fixed 1080 by 1920 so holders are bound; a position
        // not laid out within that height gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<DownloadAdapter.ItemViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            holders.add((DownloadAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(i));
        }
        return holders;
    }

    /** The next intent the app sent to DownloadService. */
    Intent nextServiceIntent() {
        // Removes the intent from Robolectric's queue, or returns null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    /** Builds the service and hands it the next intent the app sent. */
    ServiceController<DownloadService> startService() {
        // Start id 1 is for the first command; tests send later intents to the same controller
        // with higher ids.
        return Robolectric.buildService(DownloadService.class, nextServiceIntent()).create().startCommand(0, 1);
    }

    FileInfo stored(String vid) {
        return db.dataFile(Integer.parseInt(vid));
    }
}
