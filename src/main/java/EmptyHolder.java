/**
 * Has no state and a package-private constructor.
 */
public class EmptyHolder
{
    EmptyHolder()
    {
    }
}
