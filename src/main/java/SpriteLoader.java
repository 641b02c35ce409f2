import java.awt.Component;
import java.io.IOException;

//--------------
//- SpriteLoader -
//--------------

//This encapsulates the functionality for loading a sprites file and for
//allowing the corresponding sprite frames to be accessed.
class SpriteLoader
{
    // Number of frames loaded
    short frameCount = 0;

    // The frames loaded
    Bitmap[] frames = null;

    //Load frames from a given ByteReader.
    boolean loadFrames( ByteReader byteReader, Component comp )
    {
        try
        {
            frameCount = byteReader.readShort();

            // A count of zero or less leaves frames null and the loop never runs.
            if ( frameCount > 0 )
                frames = new Bitmap[frameCount];

            for ( short i = 0; i < frameCount; i++ )
            {
                //Get frame index.
                short ind = byteReader.readShort();

                //If frame has an index of >= 0, then it is a transformed copy of the frame with that index.
                if ( ind >= 0 )
                {
                    // Check existence
                    Bitmap src = get( ind );
                    if ( null == src )
                    {
                        return false;
                    }

                    // Read transform
                    ColorMatrixFilter t = new ColorMatrixFilter();

                    // load elements
                    t.rr = byteReader.readFloat();
                    t.rg = byteReader.readFloat();
                    t.rb = byteReader.readFloat();

                    t.gr = byteReader.readFloat();
                    t.gg = byteReader.readFloat();
                    t.gb = byteReader.readFloat();

                    t.br = byteReader.readFloat();
                    t.bg = byteReader.readFloat();
                    t.bb = byteReader.readFloat();

                    // apply transform to original image
                    frames[i] = src.filter( t, comp );
                }
                else
                {
                    // read frame
                    int sz = byteReader.readInt();
                    // The image is decoded straight from the reader's buffer, so the read position
                    // is advanced by the size afterwards.
                    frames[i] = Bitmap.fromBytes( byteReader.data, byteReader.pos, sz, -1, comp );
                    if ( null == frames[i] )
                    {
                        return false;
                    }

                    // update read pointer
                    byteReader.seek( byteReader.pos + sz );
                }
            }

        }
        catch ( java.io.IOException e )
        {
            //Catch I/O Exception.
            return false;
        }
        return true;
    }

    //Get a frame from the sprite's frame list.
    Bitmap get( int index_ )
    {
        // Also returns null for indexes whose frame is not loaded yet.
        if ( index_ >= 0 && index_ < frameCount )
            return frames[index_];
        else
            return null;
    }
}
