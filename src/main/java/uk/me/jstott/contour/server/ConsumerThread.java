/*
 * Serves one consumer client over a socket whose object streams were opened by the caller, feeding
 * it work units from a queue shared with other threads. The loop polls the queue, sends each unit
 * with status 1 and then blocks until the client answers. It stops after sending status 3, which
 * happens once the queue is empty and the shared finished-producer count has reached
 * Server.NUM_PRODUCERS. It also stops when the connection fails. A unit that was sent but never
 * acknowledged is put back on the queue for another consumer, and then the streams and socket are
 * closed.
 */
package uk.me.jstott.contour.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.me.jstott.contour.shared.Protocol;
import uk.me.jstott.contour.shared.WorkUnit;

public class ConsumerThread extends Thread
{
    private Socket socket = null;

    /**
     * Only this thread reads or clears the flag: it is cleared after status 3 is sent or on an
     * IOException.
     */
    private boolean running = true;

    private ArrayBlockingQueue<WorkUnit> workUnits;
    private AtomicInteger producerFinishedCount;

    private ObjectInputStream ois;
    private ObjectOutputStream oos;

    /**
     * The id is used only in the thread name that appears in the log.
     */
    public ConsumerThread(Socket socket, ObjectOutputStream oos,
            ObjectInputStream ois, int id,
            ArrayBlockingQueue<WorkUnit> workUnits,
            AtomicInteger producerFinishedCount)
    {
        super("ConsumerThread" + id);
        log("Creating new ConsumerThread");
        this.socket = socket;
        this.oos = oos;
        this.ois = ois;
        this.workUnits = workUnits;
        this.producerFinishedCount = producerFinishedCount;
    }

    @Override
    public void run()
    {
        log("Starting");
        // Declared outside the loop so that, once the loop ends, a unit still held can be returned
        // to the queue.
        WorkUnit workUnit = null;
        try
        {
            while(running)
            {
                try
                {
                    // read the count before the queue, so that the last
                    // producer's units are in the queue when it is empty
                    boolean producersFinished = producerFinishedCount.get() >= Server.NUM_PRODUCERS;
                    // The 100 ms timeout stops the loop blocking on an empty queue, so it keeps
                    // rechecking the finished count and can notice when all producers are done.
                    workUnit = workUnits.poll(100, TimeUnit.MILLISECONDS);
                    if (workUnit == null)
                    {
                        if (producersFinished)
                        {
                            // status 3 tells the consumer there is no more work
                            log("No more work for consumer");
                            oos.writeObject(new Protocol(3));
                            oos.flush();
                            running = false;
                        }
                        continue;
                    }
                    // status 1 carries a work unit to the consumer
                    Protocol wuProt = new Protocol(1);
                    wuProt.setWorkUnit(workUnit);
                    log("Sending a work unit to consumer");
                    oos.writeObject(wuProt);
                    oos.flush();
                    // Reset drops the stream's table of written objects, so each later unit is
                    // written in full and not as a back-reference to one already sent.
                    oos.reset();

                    // status 2 says the consumer is done and ready for the next
                    ois.readObject();
                    // Reaching here means some object was read back; its status is not inspected.
                    log("Consumer finished a work unit");
                    // Clearing the field marks the unit as delivered, so it will not be requeued
                    // if a later step fails.
                    workUnit = null;
                }
                catch(IOException ioe)
                {
                    log("The client went away for some reason");
                    // If the failure came between sending a unit and reading the reply, the unit
                    // is still held and is returned below.
                    running = false;
                }
                catch (InterruptedException ie)
                {
                    // The loop keeps running, so the poll simply happens again.
                    ie.printStackTrace();
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            if (workUnit != null)
            {
                log("Returning work unit");
                try
                {
                    // Put blocks until the queue has room for the unit.
                    workUnits.put(workUnit);
                }
                catch (InterruptedException e)
                {
                    log("Failed to return work unit");
                }
            }
            log("Stopping");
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
        System.out.println(System.currentTimeMillis() + " <ConsumerThread> " + s);
    }
}
