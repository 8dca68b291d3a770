/*
 * Tests a logging web application by running it from src/main/webapp in an embedded Jetty and
 * sending it real HTTP requests. The server and its base URL are static state, set up once before
 * all tests and stopped after them. call sends each request with fixed headers and requires status
 * 200. assertImage checks the reply is a one-byte uncached image. assertLogged checks the single
 * tab-separated line written to a log file and removes the file, so later tests find no file
 * there.
 */
package com.lanbetra.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the web application from src/main/webapp, with its web.xml, in an embedded Jetty. */
public class LogServletTest {
    private static Server server;
    private static String base;
    private static final Path WEB_INF = Paths.get("src/main/webapp/WEB-INF");

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back after
        // start.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection call(String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestProperty("User-Agent", "page-test");
        c.setRequestProperty("Referer", "http://example.test/page.html");
        c.setRequestProperty("Accept-Language", "en");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        // Status 200 is required even for the refused large POST, whose error page is also served
        // with 200.
        assertEquals(200, c.getResponseCode());
        return c;
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // Copies the body one byte at a time until read returns -1 at end of stream.
            for (int n; (n = in.read()) >= 0; ) b.write(n);
        }
        return b.toByteArray();
    }

    private static void assertImage(HttpURLConnection c) throws Exception {
        assertEquals("image/jpg", c.getContentType());
        assertEquals("no-cache", c.getHeaderField("Pragma"));
        assertEquals("no-cache", c.getHeaderField("Cache-Control"));
        // The Expires header must parse to time 0; the default of -1 makes a missing header fail.
        assertEquals(0, c.getHeaderFieldDate("Expires", -1));
        assertArrayEquals(new byte[] {(byte) 0xff}, read(c));
    }

    /** Checks that the file holds one line, from a request to uri, and deletes the file. */
    private static void assertLogged(Path file, String uri) throws Exception {
        List<String> lines = Files.readAllLines(file);
        // The file is deleted before any assertion, so a failing check still leaves no file
        // behind.
        Files.delete(file);
        assertEquals(1, lines.size());
        // The second field is the request time, which differs on each run, so it is taken from the
        // line itself and only the other fields are compared exactly. The logged URI is the path
        // without the query string.
        String time = lines.get(0).split("\t")[1];
        assertEquals("127.0.0.1\t" + time + "\t" + uri + "\tHTTP/1.1\tpage-test\thttp://example.test/page.html\t-\t-\ten",
            lines.get(0));
    }

    @Test
    public void logsToFileNamedInUrl() throws Exception {
        assertImage(call("/log?log=WEB-INF/hits.txt", null));
        assertLogged(WEB_INF.resolve("hits.txt"), "/log");

        Path outside = Files.createTempDirectory("logservlet").resolve("hits.txt");
        // An absolute path outside the web application is passed as the log target and must not be
        // created.
        assertImage(call("/log?log=" + outside, null)); // not inside the web application: not logged
        assertFalse(Files.exists(outside));
        // Files.delete only removes an empty directory, so this also confirms nothing was written
        // there.
        Files.delete(outside.getParent());

        assertImage(call("/log", null)); // no query string: nothing to log
    }

    @Test
    public void logsToOneFileADayInDirectory() throws Exception {
        // A directory as the target means one file per day, named from day, month and four-digit
        // year with no separators.
        Path dir = Files.createTempDirectory(WEB_INF, "logservlet").toAbsolutePath();
        assertImage(call("/log?log=" + dir, null));
        assertLogged(dir.resolve(new SimpleDateFormat("ddMMyyyy").format(new Date()) + ".txt"), "/log");
        Files.delete(dir);
    }

    @Test
    public void logsToFileNamedInWebXml() throws Exception {
        Path site = WEB_INF.resolve("log.txt");
        Files.deleteIfExists(site);
        Path ignored = Files.createTempDirectory("logservlet").resolve("hits.txt");
        // /sitelog takes its file from web.xml, so the log parameter must be ignored.
        assertImage(call("/sitelog?log=" + ignored, null));
        assertLogged(site, "/sitelog");
        assertFalse(Files.exists(ignored));
        Files.delete(ignored.getParent());
    }

    @Test
    public void logsSmallPostAndRefusesBigOne() throws Exception {
        Path file = WEB_INF.resolve("hits.txt");
        assertImage(call("/log?log=WEB-INF/hits.txt", new byte[12288]));
        assertLogged(file, "/log");

        // A 12288-byte body is accepted and a 13000-byte one is not, so the size limit lies
        // between them.
        HttpURLConnection big = call("/log?log=WEB-INF/hits.txt", new byte[13000]);
        assertTrue(big.getContentType().startsWith("text/html"));
        assertTrue(new String(read(big), "UTF-8").contains("<title>Too big</title>"));
        assertFalse(Files.exists(file));
    }
}
