package uk.me.jstott.contour.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import uk.me.jstott.contour.shared.Protocol;
import uk.me.jstott.contour.shared.Settings;
import uk.me.jstott.contour.shared.WorkUnit;

/**
 * A producer or consumer as the separate client programs would be: it
 * connects over loopback and identifies itself with the given status.
 */
class TestClient
{
    private Socket socket;
    private ObjectOutputStream oos;
    private ObjectInputStream ois;

    TestClient(int port, int status) throws Exception
    {
        // the server may still be starting: try for up to five seconds
        for (int i = 0; socket == null; i++)
        {
            try
            {
                socket = new Socket("localhost", port);
            }
            catch (IOException e)
            {
                if (i == 100)
                {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        socket.setSoTimeout(10000);
        oos = new ObjectOutputStream(socket.getOutputStream());
        oos.flush();
        ois = new ObjectInputStream(socket.getInputStream());
        send(new Protocol(status));
    }

    /**
     * Start a real Server on a free loopback port, as Server.main does.
     */
    static int startServer(int queueSize) throws Exception
    {
        Settings.SERVER_QUEUE_SIZE = queueSize;
        try (ServerSocket probe = new ServerSocket(0))
        {
            Settings.SERVER_PORT = probe.getLocalPort();
        }
        int port = Settings.SERVER_PORT;
        Thread server = new Thread(() ->
        {
            try
            {
                new Server();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        return port;
    }

    void send(Protocol prot) throws IOException
    {
        oos.writeObject(prot);
        oos.flush();
    }

    void sendWorkUnit() throws IOException
    {
        // status 7 carries a work unit from a producer
        Protocol prot = new Protocol(7);
        prot.setWorkUnit(new WorkUnit());
        send(prot);
    }

    Protocol read() throws Exception
    {
        return (Protocol) ois.readObject();
    }

    void goAway() throws IOException
    {
        // the server reads the end of this client's stream
        socket.shutdownOutput();
    }

    void close() throws IOException
    {
        socket.close();
    }
}
