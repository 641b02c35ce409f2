/**
 * Mutable pair of int coordinates; the no-argument form starts at (0, 0).
 */
public class IntPoint
{
    public int x, y;

    public IntPoint()
    {
    }

    public IntPoint( int x_, int y_ )
    {
        x = x_;
        y = y_;
    }
}
