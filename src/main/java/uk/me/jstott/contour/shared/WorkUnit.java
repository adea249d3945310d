package uk.me.jstott.contour.shared;

import java.io.Serializable;

/**
 * A unit of work made by a producer and handed on to a consumer. The server
 * only queues it.
 */
public class WorkUnit implements Serializable
{
    private static final long serialVersionUID = 1L;
}
