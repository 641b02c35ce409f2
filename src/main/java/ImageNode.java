/**
 * Draws a bitmap region into the node's area, stretched once or tiled, with optional mirroring
 * chosen by tileFlags bits. renderSelf first picks the bitmap: when image equals
 * SceneNode.hoverNode it draws SceneNode.pressNode instead, with lastArea as the source if set.
 * Mirroring is applied to drawn_rect, taken from rect.copy(). Bits 8 and 16 tile by a scaled
 * source size, bit 1 alone tiles at the bitmap's own size, and with none of 1, 8 or 16 the image
 * is stretched over the whole area.
 */
public class ImageNode extends SceneNode
{
    Bitmap image = null;
    Rect sourceRect = null;

    /**
     * Bit 2 mirrors horizontally, bit 4 vertically; bits 1, 8 and 16 choose the tiling mode.
     */
    public int tileFlags = 0;
    /**
     * Divisors of the source width and height that give the on-screen tile size when bits 8 or 16
     * are set.
     */
    public float tileScaleX = 1.0f, tileScaleY = 1.0f;

    ImageNode( Rect area, Bitmap image_, Rect rect_ )
    {
        super( area );
        image = image_;
        sourceRect = rect_;
    }

    void renderSelf( Graphics2 g )
    {
        Bitmap bm = null;
        Rect rect = null;

        // pick the image and source rectangle to draw
        if ( image == SceneNode.hoverNode )
        {
            bm = SceneNode.pressNode;
            if ( lastArea != null )
                rect = lastArea;
            else
                rect = sourceRect;
        }
        else
        {
            bm = image;
            rect = sourceRect;
        }

        if ( bm != null )
        {
            // apply the mirror flags to a copy of the source rectangle
            Rect drawn_rect;
            {
                // Mirroring moves the edge and negates the extent; left 10 and width 32 become
                // left 42 and width -32, so drawImage reads the source right to left.
                drawn_rect = rect.copy();

                // mirror horizontally
                if ( (tileFlags & 2) != 0 )
                {
                    drawn_rect.left += drawn_rect.width;
                    drawn_rect.width = -drawn_rect.width;
                }

                // mirror vertically
                if ( (tileFlags & 4) != 0 )
                {
                    drawn_rect.top += drawn_rect.height;
                    drawn_rect.height = -drawn_rect.height;
                }
            }

            // render image
            if ( (tileFlags & 0x19) != 0 )
            {
                // tiles scaled by the tile scale factors
                if ( (tileFlags & 0x18) != 0 )
                {
                    // fetch image area
                    float w = drawn_rect.width;
                    float h = drawn_rect.height;

                    // multiply by scale, if necessary
                    float dw, dh;

                    // With bit 8 each tile is w / tileScaleX pixels wide, so width 64 at
                    // tileScaleX 2 gives 32-pixel tiles; without it one tile spans the whole area
                    // width.
                    if ( (tileFlags & 8) != 0 )
                    {
                        w /= tileScaleX;
                        dw = w;
                    }
                    else
                        dw = area.width;

                    if ( (tileFlags & 0x10) != 0 )
                    {
                        h /= tileScaleY;
                        dh = h;
                    }
                    else
                        dh = area.height;

                    // fetch initial repetition count
                    int hor_count = (int) ((float) area.width / w) + 1;
                    // Counts are floor(area / tile) + 1, so an area 100 wide with 32-pixel tiles
                    // gives 4 columns, and the last is clipped below.
                    int ver_count = (int) ((float) area.height / h) + 1;

                    // traverse and paint
                    //
                    float x1, y1, x2, y2, tw, th;

                    // draw the axis-aligned sprites
                    x1 = screenPos.x;
                    y1 = screenPos.y;

                    // x1 goes back to the left edge for each row, and the inner loop moves it on
                    // by setting x1 = x2.
                    for ( int y = 0; y < ver_count; ++y, x1 = screenPos.x )
                    {
                        tw = drawn_rect.width;

                        y2 = y1 + dh;
                        th = drawn_rect.height;

                        // The last row is clipped to the area bottom, and the source height
                        // shrinks in step; 10 screen rows left at tileScaleY 2 read 20 source
                        // rows.
                        if ( y2 > (screenPos.y + area.height) )
                        {
                            y2 = screenPos.y + area.height;
                            th = (y2 - y1) * tileScaleY;
                        }

                        for ( int x = 0; x < hor_count; ++x, x1 = x2 )
                        {
                            x2 = x1 + dw;

                            if ( x2 > screenPos.x + area.width )
                            {
                                x2 = screenPos.x + area.width;
                                tw = (x2 - x1) * tileScaleX;
                            }

                            g.drawImage( bm, (int) x1, (int) y1, (int) x2, (int) y2, drawn_rect.left, drawn_rect.top, drawn_rect.left + (int) tw, drawn_rect.top + (int) th );
                        }

                        y1 = y2;
                    }
                }
                else
                {
                    // Ceiling division: an area 100 wide with a 32-wide bitmap needs 4 tiles, and
                    // 100 % 32 = 4 makes the last tile 4 pixels wide; an exact multiple leaves
                    // modded at 0 and every tile at full size.
                    int h_count = (area.width + bm.width - 1) / bm.width;
                    int v_count = (area.height + bm.height - 1) / bm.height;

                    int modded_x = area.width % bm.width;
                    int modded_y = area.height % bm.height;

                    int x, y, w, h;
                    int tmp_x1;
                    int tmp_y1;

                    for ( y = 0; y < v_count; ++y )
                    {
                        tmp_y1 = y * bm.height;
                        h = bm.height;

                        if ( y == (v_count - 1) && modded_y > 0 )
                            h = modded_y;

                        for ( x = 0; x < h_count; ++x )
                        {
                            tmp_x1 = x * bm.width;
                            w = bm.width;

                            if ( x == (h_count - 1) && modded_x > 0 )
                                w = modded_x;

                            // Each tile copies from the top-left of drawn_rect at 1:1, so the
                            // source and destination are both w by h.
                            g.drawImage( bm, screenPos.x + tmp_x1, screenPos.y + tmp_y1, screenPos.x + tmp_x1 + w, screenPos.y + tmp_y1 + h, drawn_rect.left, drawn_rect.top, drawn_rect.left + w, drawn_rect.top + h );
                        }
                    }
                }
            }
            else
            {
                // With no tiling bits the whole source rectangle is stretched over the node's
                // area.
                g.drawImage( bm, screenPos.x, screenPos.y, screenPos.x + area.width, screenPos.y + area.height, drawn_rect.left, drawn_rect.top, drawn_rect.left + drawn_rect.width, drawn_rect.top + drawn_rect.height );
            }
        }
    }
}
