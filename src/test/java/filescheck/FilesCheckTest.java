/*
 * Tests the window end to end. Each test starts a fresh server on a free port and a fresh window
 * whose report goes to a temp file. It then types URLs, presses buttons and polls table cells
 * until a check reaches the expected status. All Swing access runs through onEdt or invokeAndWait,
 * while the waiting happens on the test thread, so the event thread stays free to apply the
 * connections' updates.
 */
package filescheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the window as main opens it, against a loopback HTTP server: /file.bin sends 4000 bytes
 * in 10 pieces over a second, any other path gives 404.
 */
public class FilesCheckTest {
    private HttpServer server;
    private FilesCheck filesCheck;
    private File report;
    private String file;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            // The declared length of 4000 matches the ten 400-byte writes below.
            exchange.sendResponseHeaders(200, 4000);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; i < 10; i++) {
                out.write(new byte[400]);
                out.flush();
                try {
                    // The 100 ms gaps spread the transfer over about a second, so progress and
                    // pausing can be observed.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the transfer early instead of sleeping on.
                    break;
                }
            }
            exchange.close();
        });
        // A cached pool lets the server answer several requests at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        file = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";

        report = File.createTempFile("filescheck-report", ".txt");
        report.deleteOnExit();
        filesCheck = onEdt(() -> new FilesCheck());
        // This is set after construction and before any click, so every report line goes to the
        // temp file.
        filesCheck.reportFile = report;
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        onEdt(() -> { filesCheck.dispose(); return null; });
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        // get returns the callable's result, or throws ExecutionException wrapping the exception
        // it threw on the event thread.
        return task.get();
    }

    /** Types the URL, presses Add and returns the status bar's text. */
    private String add(String url) throws Exception {
        return onEdt(() -> {
            filesCheck.urlField.setText(url);
            filesCheck.addButton.doClick();
            // The text is read in the same event-thread task right after the click, so it captures
            // any message the click set.
            return filesCheck.statusBar.getText();
        });
    }

    private String cell(int row, int column) throws Exception {
        // A row that does not exist yet reads as an empty string, so polling before the row is
        // added keeps waiting instead of throwing.
        return onEdt(() -> row < filesCheck.model.getRowCount()
                ? ((ColoredColumn) filesCheck.model.getValueAt(row, column)).getText() : "");
    }

    private void waitFor(int row, String status) throws Exception {
        // Up to 200 polls 50 ms apart, about ten seconds; the assertion then reports the status
        // actually reached.
        for (int i = 0; i < 200 && !cell(row, 5).equals(status); i++) {
            Thread.sleep(50);
        }
        assertEquals(status, cell(row, 5));
    }

    /** Adds the file, then a 404, each to its end. */
    private void addFileAndMissing() throws Exception {
        add(file);
        waitFor(0, "STATUS_DOWLOADING_FINISH");
        // The path /missing.bin matches no server context, so the server answers 404.
        add(file.replace("file", "missing"));
        waitFor(1, "STATUS_ERROR");
    }

    @Test
    public void addUrl() throws Exception {
        // An empty URL fails to parse, yet it still gets a row carrying the error.
        assertTrue(add("").startsWith("Error adding URL:"));
        waitFor(0, "STATUS_ERROR");
        assertTrue(cell(0, 8).contains("MalformedURLException"));

        add(file);
        waitFor(1, "STATUS_DOWLOADING_FINISH");
        assertEquals(file, cell(1, 0));
    }

    @Test
    public void checkFile() throws Exception {
        addFileAndMissing();
        assertEquals("4000", cell(0, 2));
        assertEquals("4000", cell(0, 3));
        assertEquals("100%", cell(0, 4));
        assertTrue(cell(1, 8).contains("FileNotFoundException"));
        // The finished row and the failed row must be drawn with different backgrounds.
        assertNotEquals(onEdt(() -> filesCheck.table.prepareRenderer(filesCheck.table.getCellRenderer(0, 0), 0, 0).getBackground()),
                onEdt(() -> filesCheck.table.prepareRenderer(filesCheck.table.getCellRenderer(1, 0), 1, 0).getBackground()));
    }

    @Test
    public void pauseAndResume() throws Exception {
        add(file);
        // Waiting for the downloading status makes the pause land in the middle of the transfer.
        waitFor(0, "STATUS_DOWLOADING");
        Runnable click = () -> {
            filesCheck.table.setRowSelectionInterval(0, 0);
            filesCheck.pauseButton.doClick();
        };
        SwingUtilities.invokeAndWait(click);
        waitFor(0, "STATUS_DOWLOADING_PAUSE");
        // 1.5 s is longer than the whole one-second transfer, so a status that is still paused
        // shows the pause holds.
        Thread.sleep(1500);
        assertEquals("STATUS_DOWLOADING_PAUSE", cell(0, 5));

        SwingUtilities.invokeAndWait(click);
        waitFor(0, "STATUS_DOWLOADING_FINISH");
        // After resuming, all 4000 bytes are counted.
        assertEquals("4000", cell(0, 3));
    }

    @Test
    public void report() throws Exception {
        addFileAndMissing();
        List<String> lines = Files.readAllLines(report.toPath());
        // One line per check: the finished one and the failed one.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith(file + "\t/file.bin\t4000\t4000\t"));
        // An empty error leaves the line ending with a tab.
        assertTrue(lines.get(0).endsWith("\tSTATUS_DOWLOADING_FINISH\t"));
        assertTrue(lines.get(1).contains("/missing.bin\t"));
        assertTrue(lines.get(1).contains("\tSTATUS_ERROR\tjava.io.FileNotFoundException"));
    }

    /** The row is refreshed at the start, so only a second count between 0 and the size shows progress. */
    @Test
    public void progressShowsWhileDownloading() throws Exception {
        add(file);
        Set<String> between = new HashSet<String>();
        for (int i = 0; i < 200 && !cell(0, 5).equals("STATUS_DOWLOADING_FINISH"); i++) {
            // The pattern matches an empty string, "0" or "4000", so only intermediate counts are
            // collected.
            if (!cell(0, 3).matches("|0|4000")) {
                between.add(cell(0, 3));
            }
            Thread.sleep(20);
        }
        assertTrue(between.size() > 1);
    }
}
