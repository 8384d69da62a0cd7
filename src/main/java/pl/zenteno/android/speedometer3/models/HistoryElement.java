package pl.zenteno.android.speedometer3.models;

import java.io.Serializable;

/**
 * One track of the old history file data.bin, a serialized List of these. The figures are kept
 * as text, as they were shown.
 */
public class HistoryElement implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String date;
    private String avgSpeed;
    private String maxSpeed;
    private String distance;

    public HistoryElement(String date, String avgSpeed, String maxSpeed, String distance)
    {
        this.date = date;
        this.avgSpeed = avgSpeed;
        this.maxSpeed = maxSpeed;
        this.distance = distance;
    }

    public String getDate()
    {
        return date;
    }

    public String getAvgSpeed()
    {
        return avgSpeed;
    }

    public String getMaxSpeed()
    {
        return maxSpeed;
    }

    public String getDistance()
    {
        return distance;
    }
}
