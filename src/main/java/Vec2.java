/**
 * A mutable 2D float vector whose length and normalize both guard against a zero length.
 */
public class Vec2
{
    public float x;
    public float y;
   
    public Vec2()
    {
    }

    public Vec2(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public float length()
    {
        float lengthSquared = this.x * this.x + this.y * this.y;
        if (lengthSquared > 0.0f)
        {
            return (float)Math.sqrt(lengthSquared);
        }
        return 0.0f;
    }

    public void normalize()
    {
        float len = this.length();
        // A zero vector is left unchanged rather than divided by zero.
        if (len > 0.0f)
        {
            float inv = 1.0f / len;
            x = x * inv;
            y = y * inv;
        }
    }
}
