/*
 * Passes work ranges from a shared queue to one connected producer client and moves the work units
 * it sends back into the shared work unit queue. For each range taken, it writes one Protocol
 * message, then reads replies and queues each unit until a reply of another status arrives, then
 * takes the next range. The loop ends when the range queue is empty or the connection drops. A
 * range in flight at a drop is put back for another producer. On stopping it bumps the
 * finished-producer count that the server also hands to consumer threads, then closes both streams
 * and the socket.
 */
package uk.me.jstott.contour.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import uk.me.jstott.contour.shared.Protocol;
import uk.me.jstott.contour.shared.WorkRange;
import uk.me.jstott.contour.shared.WorkUnit;

/**
 * One thread serves one producer connection; the server builds both object streams and reads the
 * identification message before this thread exists, so they are passed in rather than opened here.
 */
public class ProducerThread extends Thread
{
    private Socket socket = null;

    /**
     * Cleared only inside run, when the client's stream fails, which ends the range loop.
     */
    private boolean running = true;

    private ArrayBlockingQueue<WorkRange> workRanges;
    private ArrayBlockingQueue<WorkUnit> workUnits;
    private AtomicInteger producerFinishedCount;

    private ObjectInputStream ois;
    private ObjectOutputStream oos;

    public ProducerThread(Socket socket, ObjectOutputStream oos,
            ObjectInputStream ois, ArrayBlockingQueue<WorkRange> workRanges,
            ArrayBlockingQueue<WorkUnit> workUnits,
            AtomicInteger producerFinishedCount)
    {
        super("ProducerThread");
        log("Creating new ProducerThread");
        this.socket = socket;
        this.oos = oos;
        this.ois = ois;
        this.workRanges = workRanges;
        this.workUnits = workUnits;
        this.producerFinishedCount = producerFinishedCount;
    }

    @Override
    public void run()
    {
        log("Starting");
        WorkUnit workUnit = null;
        WorkRange wr = null;
        try
        {

            // Another producer thread can take the last range between this isEmpty check and the
            // poll, so a null poll also ends the loop.
            while(running && !workRanges.isEmpty())
            {
                try
                {
                    wr = workRanges.poll();
                    if (wr == null)
                    {
                        break;
                    }
                    // status 8 carries a work range to the producer
                    Protocol wrProt = new Protocol(8);
                    wrProt.setWorkRange(wr);
                    log("Sending a work range to producer");
                    oos.writeObject(wrProt);
                    oos.flush();
                    // Reset clears the stream's table of objects already written, so each range
                    // goes out in full rather than as a back-reference, and the table does not
                    // grow with every message.
                    oos.reset();
                    
                    Protocol prot = (Protocol)ois.readObject();
                    log("Read something from producer");
                    // status 7 messages each carry a work unit
                    while(prot.getStatus() == 7)
                    {
                        log("Got work unit from producer");
                        // Put blocks while the unit queue is at its capacity of SERVER_QUEUE_SIZE,
                        // so reading from the producer pauses until consumers drain it.
                        workUnits.put(prot.getWorkUnit());
                        prot = (Protocol)ois.readObject();
                    }
                    // Clearing the range marks it as finished, so it is not queued again after the
                    // loop.
                    wr = null;
                }
                catch(EOFException ee)
                {
                    log("The client went away for some reason");
                    // The loop then exits with wr still holding the unfinished range, which the
                    // code below re-queues.
                    running = false;
                }
                catch(IOException ioe)
                {
                    log("The client went away for some reason");
                    running = false;
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            if (wr != null)
            {
                log("Returning work range");
                // Re-queued so that a later producer connection picks it up from the shared queue.
                workRanges.add(wr);
            }
            if (workUnit != null)
            {
                log("Returning work unit");
                try
                {
                    workUnits.put(workUnit);
                }
                catch (InterruptedException e)
                {
                    log("Failed to return work unit");
                }
            }
            log("Stopping");
            // Raised once per producer thread as it ends, whether it ran out of ranges or lost its
            // client.
            producerFinishedCount.incrementAndGet();
            oos.close();
            ois.close();
            socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void log(String s)
    {
        System.out.println(System.currentTimeMillis() + " <ProducerThread> " + s);
    }

    /**
     * Prints the message, then each stack frame as its own timestamped line.
     */
    private void log(Exception e)
    {
        log(e.getMessage());
        for (StackTraceElement s : e.getStackTrace())
        {
            log(s.toString());
        }
    }
}
