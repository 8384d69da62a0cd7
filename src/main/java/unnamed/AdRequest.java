/*
 * Collects request fields in a LinkedHashMap keyed by query-parameter name; toString() appends
 * them to serverUrl to form the GET URL. Parameters appear in the order their setters were first
 * called, and setting one again keeps that position. Values are written with String.valueOf, so
 * latitude 52.25 becomes "52.25" and a long timestamp becomes its decimal digits.
 */
package unnamed;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ad request; toString() is its GET URL: the server URL with every field set so far as a
 * URL-encoded query parameter. Setting a field again replaces its value; null values are left out.
 */
public class AdRequest
{
    /**
     * Kept out of params so it never becomes a query parameter; it must be set before toString()
     * is called.
     */
    private String serverUrl;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public void setServerUrl(String serverUrl)
    {
        this.serverUrl = serverUrl;
    }

    public void setAppPackage(String appPackage)
    {
        params.put("appPackage", appPackage);
    }

    /**
     * String setters such as this one can store null, and toString() then drops the parameter;
     * e.g. a null advertising id sends no advertisingId. The primitive setters always add a value.
     */
    public void setAdvertisingId(String advertisingId)
    {
        params.put("advertisingId", advertisingId);
    }

    public void setUserId(String userId)
    {
        params.put("userId", userId);
    }

    public void setDeviceId(String deviceId)
    {
        params.put("deviceId", deviceId);
    }

    public void setOsName(String osName)
    {
        params.put("osName", osName);
    }

    public void setScreenWidth(int screenWidth)
    {
        params.put("screenWidth", screenWidth);
    }

    public void setScreenHeight(int screenHeight)
    {
        params.put("screenHeight", screenHeight);
    }

    public void setBatteryScale(int batteryScale)
    {
        params.put("batteryScale", batteryScale);
    }

    public void setBatteryLevel(int batteryLevel)
    {
        params.put("batteryLevel", batteryLevel);
    }

    public void setBatteryPlugged(int batteryPlugged)
    {
        params.put("batteryPlugged", batteryPlugged);
    }

    public void setTimestamp(long timestamp)
    {
        params.put("timestamp", timestamp);
    }

    public void setConnectionType(String connectionType)
    {
        params.put("connectionType", connectionType);
    }

    public void setLatitude(double latitude)
    {
        params.put("latitude", latitude);
    }

    public void setLongitude(double longitude)
    {
        params.put("longitude", longitude);
    }

    public void setRequestType(int requestType)
    {
        params.put("requestType", requestType);
    }

    @Override
    public String toString()
    {
        // buildUpon keeps any query already in serverUrl and adds these parameters after it.
        Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
        for (Map.Entry<String, Object> param : params.entrySet())
        {
            if (param.getValue() != null)
                builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        // appendQueryParameter encodes each key and value, so a space in a value goes out as %20
        // and cannot break the query.
        return builder.build().toString();
    }
}
