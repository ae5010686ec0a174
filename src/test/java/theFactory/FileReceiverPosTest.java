/*
 * Runs the receiver program as a separate JVM in a temporary folder, sends it invoice text over
 * TCP, and checks the files and status messages it produces. start sets the shared fields
 * (process, output reader, paths, ports) that the helpers and tests then use. After each invoice,
 * a test calls waitReady before checking results, so it only looks once the program is listening
 * again. stop kills the process after every test.
 */
package theFactory;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class FileReceiverPosTest
{
    /**
     * Each test gets a fresh folder, which JUnit deletes afterwards; the timeout fails any test
     * still blocked after 30 seconds, such as a waitReady that never sees its line.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(30);
    private Process process;
    private BufferedReader out;
    private Path dir, invoice, printOut;
    /**
     * port is where the program receives invoices and where the status tests later listen; port2
     * is the second address for status.
     */
    private int port, port2;

    private void start(String vendor) throws Exception
    {
        dir = tmp.getRoot().toPath();
        invoice = dir.resolve("factura.txt");
        printOut = dir.resolve("Impresion.txt");
        Files.copy(Paths.get("stubs/IntTFHKA.exe"), dir.resolve("IntTFHKA.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        port = freePort();
        port2 = freePort();
        // Uses the same Java runtime as the tests. Arguments go in this order: vendor, two
        // addresses, receive port, invoice file, working directory with a trailing slash,
        // alternate port.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "theFactory.FileReceiverPos", vendor, "127.0.0.1", "127.0.0.1",
                "" + port, invoice.toString(), dir + "/", "" + port2)
                .redirectError(dir.resolve("err.txt").toFile()).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the first ready line, so no invoice is sent before the program listens.
        waitReady();
    }

    @After
    public void stop()
    {
        process.destroyForcibly();
    }

    private static int freePort() throws Exception
    {
        // Port 0 lets the OS pick a free port; the socket closes on leaving the try, so the number
        // is unbound when the program starts.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    // Reads what the program prints until it listens for the next invoice
    private void waitReady() throws Exception
    {
        // readLine returns null when the program's output ends, and assertNotNull then fails
        // instead of looping forever.
        String line;
        while (!"Esperando archivo...".equals(line = out.readLine())) assertNotNull(line);
    }

    private void send(String text) throws Exception
    {
        // Uses one connection per invoice, closed right after writing, so the program sees end of
        // stream after the text.
        try (Socket s = new Socket("127.0.0.1", port))
        {
            s.getOutputStream().write(text.getBytes());
        }
    }

    private static String receiveStatus(ServerSocket listener) throws Exception
    {
        // The try also closes the listener passed in, so each listener takes exactly one status;
        // readAllBytes returns once the sender closes.
        try (listener; Socket s = listener.accept())
        {
            return new String(s.getInputStream().readAllBytes());
        }
    }

    @Test
    public void storesEachInvoiceInTurnAndHasarPrintsNothing() throws Exception
    {
        start("hasar");
        send("FACTURA 1\nArroz 2 x 10.00\n");
        waitReady();
        // The invoice file is overwritten, so it holds only the latest invoice.
        assertEquals("FACTURA 1\nArroz 2 x 10.00\n", Files.readString(invoice));
        send("FACTURA 2\nCafe 1 x 25.50\n");
        waitReady();
        assertEquals("FACTURA 2\nCafe 1 x 25.50\n", Files.readString(invoice));
        assertFalse(Files.exists(printOut) || Files.exists(dir.resolve("Status.txt")));
    }

    @Test
    public void listensAgainAfterAnInvoiceThatCannotBeStored() throws Exception
    {
        start("hasar");
        // A directory at the invoice path makes storing fail.
        Files.createDirectory(invoice);
        send("FACTURA 4\n");
        waitReady();
        Files.delete(invoice);
        send("FACTURA 5\n");
        waitReady();
        assertEquals("FACTURA 5\n", Files.readString(invoice));
        // Reopening the receive port must not have raised a BindException.
        assertFalse(Files.readString(dir.resolve("err.txt")).contains("BindException"));
    }

    @Test
    public void printsInvoiceThroughSpooler() throws Exception
    {
        start("thefactory");
        send("FACTURA 7\nPan 3 x 1.20\n");
        waitReady();
        assertEquals("FACTURA 7\nPan 3 x 1.20\n", Files.readString(printOut));
    }

    @Test
    public void sendsStatusToServerAfterEachInvoice() throws Exception
    {
        start("thefactory");
        String[] status = new String[2];
        for (int n = 0; n < 2; n++)
        {
            send("FACTURA " + n + "\n");
            ServerSocket listener = null;
            // Binding fails with BindException while the program still holds the port, so this
            // retries up to 5000 times, one millisecond apart.
            for (int i = 0; listener == null && i < 5000; i++)
            {
                try { listener = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()); }
                catch (java.net.BindException e) { Thread.sleep(1); }
            }
            status[n] = receiveStatus(listener);
            waitReady();
        }
        // The status must mention "bytes", and the two statuses must differ.
        assertTrue(status[0].contains("bytes"));
        assertNotEquals(status[0], status[1]);
    }

    @Test
    public void sendsStatusToAlternateServerWhenServerIsDown() throws Exception
    {
        start("thefactory");
        // Only port2 has a listener, so the status can only arrive there, and it must match
        // Status.txt exactly.
        ServerSocket listener = new ServerSocket(port2, 1, InetAddress.getLoopbackAddress());
        send("FACTURA 3\n");
        String status = receiveStatus(listener);
        assertEquals(Files.readString(dir.resolve("Status.txt")), status);
    }
}
