import java.io.IOException;

/**
 * Holds a list of element groups read from a stream
 */
class SpriteSet
{
    short          count   = 0;

    ElementGroup[] sprites = null;

    /** 
     * Reads the element groups from a stream; returns false if reading fails
     */
    boolean load(ByteReader is, ResourceLoader rl)
    {
        try
        {
            count = is.readShort();

            // A count of zero or less leaves sprites null, and the loop below is skipped.
            if (count > 0)
            {
                sprites = new ElementGroup[count];
            }

            for (int i = 0; i < count; i++)
            {
                sprites[i] = new ElementGroup();

                // Reading stops at the first group that fails; earlier groups stay in the array.
                if (!sprites[i].load(is, rl))
                {
                    return false;
                }
            }

            return true;
        } catch (IOException ioe)
        {
            return false;
        }
    }
    
    /** 
     * Returns the group at the given index, or null if the index is out of range
     */
    ElementGroup getSprite(int index)
    {
        if (index < 0 || index >= count)
            return null;
        return sprites[index];
    }
}
