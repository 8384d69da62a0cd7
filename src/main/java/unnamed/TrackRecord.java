package unnamed;

/**
 * One saved track. The id is the database row, set when the track is read back, so that
 * TrackDatabase.deleteTrack can find it.
 */
public class TrackRecord
{
    private long id;
    private String date;
    private float avgSpeed;
    private float maxSpeed;
    private float distance;

    public TrackRecord(String date, float avgSpeed, float maxSpeed, float distance)
    {
        this.date = date;
        this.avgSpeed = avgSpeed;
        this.maxSpeed = maxSpeed;
        this.distance = distance;
    }

    public long getId()
    {
        return id;
    }

    void setId(long id)
    {
        this.id = id;
    }

    public String getDate()
    {
        return date;
    }

    public float getAvgSpeed()
    {
        return avgSpeed;
    }

    public float getMaxSpeed()
    {
        return maxSpeed;
    }

    public float getDistance()
    {
        return distance;
    }
}
