/*
 * Accepts socket connections on the configured port, reads one identification message from each,
 * and hands the connection to a consumer or producer thread. Both thread kinds share the server's
 * queues: producers draw from the work range queue and fill the work unit queue, and consumers get
 * the unit queue and the shared finished-producer count. The range queue is filled before
 * listening starts, so any producer that connects finds it ready. main applies an optional
 * settings file first, because the constructor reads the port and queue size from Settings.
 */
package uk.me.jstott.contour.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import uk.me.jstott.contour.shared.Protocol;
import uk.me.jstott.contour.shared.Settings;
import uk.me.jstott.contour.shared.WorkRange;
import uk.me.jstott.contour.shared.WorkUnit;

public class Server
{
    ArrayBlockingQueue<WorkUnit> workUnits;
    ArrayBlockingQueue<WorkRange> workRanges;
    /**
     * Shared by all producer and consumer threads; each producer thread increments it once when it
     * stops.
     */
    AtomicInteger producerFinishedCount = new AtomicInteger(0);

    public static int NUM_PRODUCERS = 2;

    public static final boolean REPROCESS = false;

    public Server() throws IOException
    {
        ServerSocket serverSocket = null;
        boolean listening = true;

        // configure the workunit queue
        workUnits = new ArrayBlockingQueue<WorkUnit>(
                Settings.SERVER_QUEUE_SIZE, true);

        // populate the range queue
        createWorkRanges();

        // start listening for connections
        try
        {
            // If the port cannot be bound, the whole process exits with status -1.
            serverSocket = new ServerSocket(Settings.SERVER_PORT);
        }
        catch (IOException e)
        {
            log("Could not listen on port: " + Settings.SERVER_PORT + ".");
            System.exit(-1);
        }

        // listen for consumer and producer connections
        int consumerId = 0;
        // An IOException from accept leaves this loop and the constructor, which declares it.
        while (listening)
        {
            log("Waiting for new consumers/producers...");
            Socket socket = serverSocket.accept();
            log("Connection attempt made");
            try
            {
                log("Getting output stream...");
                // The ObjectInputStream constructor blocks until the peer's stream header arrives,
                // so the output stream is set up first.
                ObjectOutputStream oos = new ObjectOutputStream(socket
                        .getOutputStream());
                log("Getting input stream...");
                ObjectInputStream ois = new ObjectInputStream(socket
                        .getInputStream());
                // only the message classes may be read from a client
                ois.setObjectInputFilter(ObjectInputFilter.Config
                        .createFilter("uk.me.jstott.contour.shared.*;!*"));
                log("Waiting for identification...");
                // This read runs on the accepting thread, so no other connection is accepted until
                // this client sends its identification.
                Protocol ident = (Protocol) ois.readObject();
                // status 4 identifies a consumer, status 5 a producer
                if (ident.getStatus() == 4)
                {
                    log("Consumer connecting");
                    ConsumerThread ct = new ConsumerThread(socket, oos, ois,
                            consumerId, workUnits, producerFinishedCount);
                    ct.start();
                    consumerId++;
                }
                else if (ident.getStatus() == 5)
                {
                    log("Producer connecting");
                    ProducerThread pt = new ProducerThread(socket, oos, ois,
                            workRanges, workUnits, producerFinishedCount);
                    pt.start();
                }
                else
                {
                    log("Got unknow protocol");
                    // Any other status closes the connection without a reply.
                    socket.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // On a failed stream setup or read, only this socket is closed and the server goes
                // back to accepting.
                socket.close();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
                socket.close();
            }
        }
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException
    {
        if(args.length > 0)
        {
            Settings.readSettingsFile(args[0]);
        }
        new Server();
    }

    /**
     * Create the producer work ranges
     */
    private void createWorkRanges()
    {
        // Capacity 1024 with fair ordering; one range from 256 to 416 is queued, so the first
        // producer to connect takes it, and a producer that connects while the queue is empty
        // stops at once and still counts as finished.
        workRanges = new ArrayBlockingQueue<WorkRange>(1024, true);
        workRanges.add(new WorkRange(256, 416));
    }

    private void log(String s)
    {
        System.out.println(System.currentTimeMillis() + " <Server> " + s);
    }

    private void log(Exception e)
    {
        // Prints the message, then each stack frame as its own timestamped line.
        log(e.getMessage());
        for (StackTraceElement s : e.getStackTrace())
        {
            log(s.toString());
        }
    }

    /**
     * Read information about the producer ranges
     * 
     * @param file
     *            name of file containing the information
     */
    private ArrayList<int[]> getProducerRanges(String file)
    {
        // Each line is trimmed and split on single spaces, and every token is parsed as an int, so
        // "10 20 30" becomes {10, 20, 30}. A double space yields an empty token that fails
        // parsing. Any exception stops reading and returns the lines collected so far.
        ArrayList<int[]> ranges = new ArrayList<int[]>();
        BufferedReader reader;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String line;
            String ls[];
            int li[];
            while ((line = reader.readLine()) != null)
            {
                ls = line.trim().split(" ");
                li = new int[ls.length];
                for (int i = 0; i < ls.length; i++)
                {
                    li[i] = Integer.parseInt(ls[i]);
                }
                ranges.add(li);
            }
            reader.close();
        }
        catch (Exception e)
        {
        }
        return ranges;
    }
}
