package uk.me.jstott.contour.shared;

import java.io.Serializable;

/**
 * A message between the server and its producers and consumers. The status
 * says what the message is; a work range or a work unit may travel with it.
 */
public class Protocol implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int status;

    private WorkRange workRange = null;
    private WorkUnit workUnit = null;

    public Protocol(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    public WorkRange getWorkRange()
    {
        return workRange;
    }

    public void setWorkRange(WorkRange workRange)
    {
        this.workRange = workRange;
    }

    public WorkUnit getWorkUnit()
    {
        return workUnit;
    }

    public void setWorkUnit(WorkUnit workUnit)
    {
        this.workUnit = workUnit;
    }
}
