package unnamed;

/**
 * A battery snapshot; -1 marks a value not known. plugged: 2 = USB, 1 = AC, 0 = not plugged.
 */
public class BatteryState
{
    private final int scale;
    private final int level;
    private final int plugged;

    public BatteryState()
    {
        this(-1, -1, -1);
    }

    public BatteryState(int scale, int level, int plugged)
    {
        this.scale = scale;
        this.level = level;
        this.plugged = plugged;
    }

    public int getScale()
    {
        return scale;
    }

    public int getLevel()
    {
        return level;
    }

    public int getPlugged()
    {
        return plugged;
    }
}
