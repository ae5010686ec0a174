package theFactory;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileReceiverPosTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Process process;
    private Path invoice, printOut;
    private int port, port2;

    private void start(String vendor) throws Exception
    {
        Path dir = tmp.getRoot().toPath();
        invoice = dir.resolve("factura.txt");
        printOut = dir.resolve("Impresion.txt");
        Files.copy(Paths.get("stubs/IntTFHKA.exe"), dir.resolve("IntTFHKA.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        port = freePort();
        port2 = freePort();
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "theFactory.FileReceiverPos", vendor, "127.0.0.1", "127.0.0.1",
                "" + port, invoice.toString(), dir + "/", "" + port2)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    @After
    public void stop()
    {
        process.destroyForcibly();
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private static void await(BooleanSupplier condition) throws Exception
    {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private static String read(Path file)
    {
        try { return Files.readString(file); } catch (Exception e) { return ""; }
    }

    private void send(String text) throws Exception
    {
        for (int i = 0; ; i++)
        {
            try (Socket s = new Socket("127.0.0.1", port); OutputStream os = s.getOutputStream())
            {
                os.write(text.getBytes());
                break;
            }
            catch (java.net.ConnectException e) { if (i == 1000) throw e; Thread.sleep(10); }
        }
        await(() -> read(invoice).equals(text));
    }

    @Test
    public void storesEachInvoiceInTurnAndHasarPrintsNothing() throws Exception
    {
        start("hasar");
        send("FACTURA 1\nArroz 2 x 10.00\n");
        send("FACTURA 2\nCafe 1 x 25.50\n");
        assertFalse(Files.exists(printOut));
    }

    @Test
    public void printsInvoiceThroughSpooler() throws Exception
    {
        start("thefactory");
        send("FACTURA 7\nPan 3 x 1.20\n");
        await(() -> read(printOut).contains("FACTURA 7\nPan 3 x 1.20\n"));
    }
}
