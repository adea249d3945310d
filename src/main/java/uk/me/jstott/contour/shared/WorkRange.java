package uk.me.jstott.contour.shared;

import java.io.Serializable;

/**
 * A range of work handed to a producer, from start to end.
 */
public class WorkRange implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int start;
    private int end;

    public WorkRange(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }
}
