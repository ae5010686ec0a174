/*
 * Receives a file over TCP, writes it to the invoice path, runs the spooler executable to print it
 * and, for any vendor other than "hasar", has the spooler write a status file that is sent back to
 * a server. main copies positional arguments into static fields that every method reads, then
 * calls Receiver forever. Each Receiver call binds the port, takes one connection and closes
 * everything before the next call. The steps run in a fixed order: Print, then ReadStatus, then
 * SendStatus, and SendStatus2 only when SendStatus returns false.
 */
package theFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class FileReceiverPos
{   
    /**
     * Defaults that main overwrites before the first Receiver call.
     */
    private static String Vendor = "thefactory", Server = "203.0.113.10", Server2 = "status-backup.example",
            InvoiceFilePath = "C:/factura.txt", SpoolerFilePath = "C:/IntTFHKA/";
    /**
     * Port is used both for listening and for the outbound status connection in SendStatus, while
     * Port2 is used only by SendStatus2.
     */
    private static int Port = 11000, Port2 = 11000; 
  
    public static void main(String[] arg)
    {  
        // Positional arguments: vendor, server, server2, port, invoice path, spooler path, port2
        if (arg.length > 0)
        {
            int count=0;
            for(String s : arg)
            {
                if (count==0) Vendor=s.trim();
                if (count==1) Server=s.trim();                
                if (count==2) Server2=s.trim();                
                if (count==3) Port=Integer.valueOf(s.trim());
                if (count==4) InvoiceFilePath=s.trim();
                if (count==5) SpoolerFilePath=s.trim();
                if (count==6) Port2=Integer.valueOf(s.trim());
                count++;
            }
        }
             
        // Receiver catches its own exceptions, so a failed transfer or print does not stop this
        // loop.
        while (true)
        {
            Receiver();
        }
    }

    public static void Receiver()
    {
        // These are declared outside try so finally can close whichever of them were opened.
        ServerSocket server = null;
        Socket socket = null;
        FileOutputStream fos = null;
        try
        {
    		server = new ServerSocket(Port);
            System.out.println("Esperando archivo...");
            // accept blocks until one client connects, and only that one connection is handled per
            // call.
            socket = server.accept();           
            InputStream is = socket.getInputStream();
            fos = new FileOutputStream(InvoiceFilePath);
            int ch = 0;
            System.out.println("Almacenando contenido en factura.txt");
            // Bytes are copied one at a time until the sender closes its side and read returns -1.
            // The invoice file is overwritten on each call.
            while ((ch = is.read()) != -1)
            {
                fos.write(ch);
            }
            is.close();
            fos.close();
            System.out.println("Creación de archivo completada.");             
            server.close();
            System.out.println("Imprimiendo en maquina fiscal.");
            // Vendor names are compared exactly, including case. For "hasar", Print is never
            // called. For other vendors, a false result from Print returns here and skips the
            // status steps.
            if (FileReceiverPos.Vendor.compareTo("hasar")!=0 && !Print()) return;
            System.out.println("Impresion exitosa");
            if (FileReceiverPos.Vendor.compareTo("hasar")!=0)
            {
                ReadStatus();
                // The backup server is tried only when the first send fails.
                if (!SendStatus()) SendStatus2();
            }
            return;          
        }
	    catch (Exception e)
        {
	        e.printStackTrace();
        }      
        finally
        {
            Close(server, socket, fos);
        }
    }
    
    /**
     * Returns true only after the whole file has been copied. Any exception returns false.
     */
    private static boolean SendStatus()
    {
        FileInputStream fis = null;
        Socket socket = null;
        try
        {   
            File FileStatus = null;
            boolean StatusExist = false;
            // Busy-wait until the spooler has written the status file
            while (!StatusExist)
            {
                FileStatus = new File(SpoolerFilePath+"Status.txt");
                StatusExist = FileStatus.exists();
            }
            fis = new FileInputStream(SpoolerFilePath+"Status.txt");
	        socket = new Socket(Server, Port);
	        OutputStream os = socket.getOutputStream();
            int ch = 0;
            System.out.println("Enviando Archivo de Respuesta");
            while ((ch = fis.read())!= -1)
            {
                os.write(ch);
            }
            fis.close();
	        os.close();
            System.out.println("Proceso de envio completado");
            return true;           
        }
        catch (Exception e)
        {
            System.out.println("No se pudo enviar el archivo de estatus se intentara con el servidor alternativo");
            e.printStackTrace();
            return false;
        }
        finally
        {
            Close(fis, socket);
        }
    }
    
    private static void SendStatus2()
    {
        FileInputStream fis = null;
        Socket socket = null;
        try
        {   
            File FileStatus = null;
            boolean StatusExist = false;
            // Busy-wait until the spooler has written the status file
            while (!StatusExist)
            {
                FileStatus = new File(SpoolerFilePath+"Status.txt");
                StatusExist = FileStatus.exists();
            }
            fis = new FileInputStream(SpoolerFilePath+"Status.txt");
            socket = new Socket(Server2, Port2);
            OutputStream os = socket.getOutputStream();
            int ch = 0;
            System.out.println("Enviando Archivo de Respuesta con servidor alternativo");
            while ((ch = fis.read()) != -1)
            {
                os.write(ch);
            }
            fis.close();
            os.close();
            System.out.println("Proceso de envio completado con servidor alternativo");               
        }
        catch (Exception e)
        {
            System.out.println("No se pudo enviar el archivo de estatus con el servidor alternativo");
            e.printStackTrace();
        }
        finally
        {
            Close(fis, socket);
        }
    }
    
    /**
     * Each close is wrapped in its own try, so one failure does not stop the remaining resources
     * from closing. Null entries are skipped.
     */
    private static void Close(AutoCloseable... resources)
    {
        for (AutoCloseable r : resources)
        {
            try
            {
                if (r != null) r.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void ReadStatus()
    {
        // Runtime.exec(String) splits this command on whitespace, so paths that contain spaces
        // become separate arguments.
        String command = SpoolerFilePath+"IntTFHKA.exe UploadStatusCmd(S1)";       
        Process p1;
        try 
        {
            p1 = Runtime.getRuntime().exec(command);
            // Blocks until the executable exits before SendStatus starts polling for the file. The
            // exit code is ignored.
            p1.waitFor();
        } 
        catch (Exception ex) 
        {   
            ex.printStackTrace();
        }
    }

    public static boolean Print()
    {
        // Returns true once the process exits, whatever its exit code. It returns false only if
        // exec or waitFor throws.
        String command = SpoolerFilePath+"IntTFHKA.exe SendFileCmd("+InvoiceFilePath+")";    
	    Process p;
	    try
        {
            p = Runtime.getRuntime().exec(command);
            p.waitFor();
            return true;
        } 
	    catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
	    }
    }

}
