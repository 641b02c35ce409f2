import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Collects samples for one group, then reports them once as a single HTTP request; send() is a
 * no-op after the first success.
 */
public class Tracker
{
    // timing
    long startTime = -1;
    long endTime = -1;

    // tracking data (stored as floating point numbers)
    float minValue = Float.MAX_VALUE;    // min value
    /**
     * Float.MIN_VALUE is the smallest positive float, so a max that stays at the sentinel is
     * reported as 0.
     */
    float maxValue = Float.MIN_VALUE;    // max value
    float meanValue = 0f;            // mean value
    float variance = 0f; // variance

    // information about group and gameplay event
    int id = -1;
    String event = null;

    // whether we sent the data yet
    boolean sent = false;

    public Tracker( int group_id_ )
    {
        id = group_id_;
    }

    // add a sample update internal data
    public void addSample( float sample_ )
    {
        // update running variance
        float d = (sample_ - meanValue);
        float d2 = d * d;

        // Exponential smoothing with weight 0.25 on the new sample; variance is updated from the
        // mean before this sample is folded in.
        variance *= 0.75f;
        variance += 0.25f * d2;

        meanValue *= 0.75f;
        meanValue += 0.25f * sample_;

        // track min/max samples
        if ( sample_ < minValue ) minValue = sample_;
        if ( sample_ > maxValue ) maxValue = sample_;
    }

    public void markStart()
    {
        // Times are whole seconds since the epoch, and -1 means not marked.
        startTime = System.currentTimeMillis() / 1000;
    }

    public void markEnd()
    {
        endTime = System.currentTimeMillis() / 1000;
    }

    public void setEvent( String event_ )
    {
        event = event_;
    }

    // send the data to the tracking server
    public void send()
    {
        if ( sent ) return;

        try
        {
            // calculate duration and previous play
            int duration = 0;
            int prev_play = 0;
            long t = System.currentTimeMillis() / 1000;

            if ( startTime >= 0 )
            {
                if ( endTime >= 0 )
                {
                    duration = (int) (endTime - startTime);
                    // Adding Integer.MAX_VALUE turns a negative span (clock moved backwards) into
                    // a large positive one rather than sending a negative count.
                    if ( duration < 0 ) duration += Integer.MAX_VALUE;
                    prev_play = (int) (t - endTime);
                    if ( prev_play < 0 ) prev_play += Integer.MAX_VALUE;
                }
                else
                {
                    // time since session start
                    duration = (int) (t - startTime);
                    if ( duration < 0 ) duration += Integer.MAX_VALUE;
                }
            }

            int s1 = (maxValue != Float.MIN_VALUE) ? (int) maxValue : 0;
            int s2 = (minValue != Float.MAX_VALUE) ? (int) minValue : 0;
            int s3 = (int) meanValue;
            // Standard deviation, truncated to an int.
            int s4 = (variance > 0) ? (int) Math.sqrt( variance ) : 0;

            // Each statistic is clamped to 0..127 so it fits the 7-bit field it gets in the packed
            // value.
            if ( s1 < 0 ) s1 = 0; else if ( s1 > 127 ) s1 = 127;
            if ( s2 < 0 ) s2 = 0; else if ( s2 > 127 ) s2 = 127;
            if ( s3 < 0 ) s3 = 0; else if ( s3 > 127 ) s3 = 127;
            if ( s4 < 0 ) s4 = 0; else if ( s4 > 127 ) s4 = 127;

            // Send the data to the server
            String query_str = Engine.codeBase.toString() + "tk/track.php";
            query_str += "?CSID=" + Engine.appId;
            query_str += "&g=" + Integer.toString( id );
            // Packs four 7-bit fields: bits 21-27 std dev, 14-20 mean, 7-13 max, 0-6 min. For
            // example max 10, min 2, mean 5, sd 1 gives (1<<21)|(5<<14)|(10<<7)|2 = 2180354.
            query_str += "&s=" + Integer.toString( (s4 << 21) | (s3 << 14) | (s1 << 7) | s2 );
            query_str += "&t=" + Integer.toString( duration );
            query_str += "&p=" + Integer.toString( prev_play );

            if ( event != null )
            {
                // The event text goes into the URL inside single quotes, escaped as a query value.
                query_str += "&e='" + URLEncoder.encode( event, "UTF-8" ) + "'";
            }

            URL url = new URL( query_str );
            // Opening and closing the stream is enough to issue the request; the response body is
            // never read.
            InputStream in = new BufferedInputStream( url.openStream(), 8192 );
            in.close();

            // Only set after the request succeeds, so a failed send can be retried by calling
            // send() again.
            sent = true;
        }
        catch ( IOException ex )
        {
            // just ignore it
        }
    }
}
