/*
 * Runs a real Server on a free loopback port and drives it through TestClient connections, with
 * status 5 for producers and status 4 for consumers. The tests check that ranges are handed out
 * and handed on when a producer leaves, and that producers are closed once no range is left. They
 * also check that queued units reach consumers, including a unit that reaches a second consumer
 * after the first drops it. Each test starts its own server with the queue size it needs.
 */
package uk.me.jstott.contour.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Date;

import org.junit.Test;

import uk.me.jstott.contour.shared.Protocol;

public class ServerTest
{
    @Test
    public void producerGetsTheRangeAndIsClosedWhenNoneIsLeft() throws Exception
    {
        // A large queue keeps the producers' sends from waiting on the queue.
        int port = TestClient.startServer(1000);
        // an unknown identification is logged and the server goes on
        new TestClient(port, 9);
        // so is an object that is not a message, which is refused unread
        try (ObjectOutputStream other = new ObjectOutputStream(
                new BufferedOutputStream(new Socket("localhost", port)
                        .getOutputStream())))
        {
            other.writeObject(new Date());
        }

        // the range of a producer that goes away is handed to the next
        TestClient gone = new TestClient(port, 5);
        gone.read();
        gone.sendWorkUnit();
        gone.goAway();
        // The server closes its side after seeing end of stream, so reading fails with EOF.
        assertThrows(EOFException.class, gone::read);

        TestClient producer = new TestClient(port, 5);
        // The range expected here is the one handed on from the producer that left.
        Protocol range = producer.read();
        assertEquals(8, range.getStatus());
        assertEquals(256, range.getWorkRange().getStart());
        assertEquals(416, range.getWorkRange().getEnd());
        producer.sendWorkUnit();
        producer.sendWorkUnit();
        producer.send(new Protocol(6));
        // After status 6 the server closes this producer's connection.
        assertThrows(EOFException.class, producer::read);

        TestClient second = new TestClient(port, 5);
        // No range is left, so a new producer is closed without receiving one.
        assertThrows(EOFException.class, second::read);
    }

    @Test
    public void consumerGetsEachUnitThenNoMoreWork() throws Exception
    {
        // a queue of one: the producer's second unit waits for the consumer
        int port = TestClient.startServer(1);
        TestClient producer = new TestClient(port, 5);
        producer.read();
        producer.sendWorkUnit();
        producer.sendWorkUnit();
        producer.send(new Protocol(6));
        // The pause gives the server time to handle the producer's messages before any consumer
        // connects.
        Thread.sleep(500);

        TestClient consumer = new TestClient(port, 4);
        for (int i = 0; i < 2; i++)
        {
            Protocol unit = consumer.read();
            assertEquals(1, unit.getStatus());
            assertNotNull(unit.getWorkUnit());
            consumer.send(new Protocol(2));
        }
        // Both units have now been taken from the queue, so the producer's connection has been
        // closed and a further producer finds no range.
        assertThrows(EOFException.class, producer::read);
        assertThrows(EOFException.class, new TestClient(port, 5)::read);
        // Status 3 comes only now, with the queue empty and the producer finished.
        assertEquals(3, consumer.read().getStatus());
    }

    @Test
    public void unitOfAConsumerThatGoesAwayReachesTheNext() throws Exception
    {
        int port = TestClient.startServer(1000);
        TestClient producer = new TestClient(port, 5);
        producer.read();
        producer.sendWorkUnit();
        producer.send(new Protocol(6));

        TestClient first = new TestClient(port, 4);
        assertEquals(1, first.read().getStatus());
        // Closing without sending status 2 makes the server's read of the reply fail, which
        // returns the unit to the queue.
        first.close();

        TestClient next = new TestClient(port, 4);
        // The producer sent just one unit, so this can only be the unit the first consumer
        // dropped.
        assertEquals(1, next.read().getStatus());
    }
}
