/**
 * Scales a subtree of scene nodes about an anchor. On the first update, initLayout flattens the
 * subtree depth-first into rects and values, one slot per node with this node at index 0: each
 * node's area, plus the scale of text and oscillator nodes or the packed tile scales of image
 * nodes. Later updates recompute this node's area when scale or its area has changed. They then
 * rewrite every descendant from its stored slot multiplied by scale before the base update runs.
 * restoreLayout walks the subtree with the same indices, so its shape has to match the stored
 * slots.
 */
public class LayoutNode extends SceneNode
{
    public float scale;
    public int alignment;
    /**
     * At 0 or below, the next update runs initLayout; at exactly 0, or with rects null, the arrays
     * are also reallocated.
     */
    public int initialized;
    public Rect[] rects;
    public float[] values;
    public IntPoint anchor = new IntPoint();
    /**
     * A width of -1 means no bounds are recorded yet, so the area-changed test is skipped until
     * the first rescale.
     */
    public Rect boundsRect = new Rect( -1, -1, -1, -1 );
    public float lastScale;

    public LayoutNode( Rect rect_ )
    {
        super( rect_ );

        scale = 1.0f;
        alignment = 0;
        initialized = 0;
        rects = null;
        values = null;

        lastScale = 1.0f;
    }

    public void update( int delta_ )
    {
        // call initialization, if necessary
        {
            if ( initialized <= 0 )
            {
                initLayout();
            }
        }

        // rescale the layout, as necessary
        {
            // Since && binds tighter than ||, this rescales when scale changed, or when bounds are
            // recorded and area no longer matches them; scale and lastScale both start at 1, so
            // the first rescale needs a change.
            if ( (scale != lastScale) || (boundsRect.width >= 0) && (!boundsRect.sameAs( area )) )
            {
                lastScale = scale;

                // restore the anchored position if the bounds are unchanged
                if ( boundsRect.sameAs( area ) )
                {
                    area.left = anchor.x;
                    area.top = anchor.y;
                }


                // Example: anchor (100, 50) with area moved to (110, 50) shifts rects[0].left by
                // 10.
                rects[0].left += area.left - anchor.x;
                rects[0].top += area.top - anchor.y;

                // now modify the layout rect and copy all rect values
                area.width = (int) (rects[0].width * scale);
                area.height = (int) (rects[0].height * scale);

                anchor.x = rects[0].left;
                anchor.y = rects[0].top;

                // For x, alignment 0 centres, 2 grows leftward from the right edge, and other
                // values keep the left edge; for y, 0 centres and 8 grows upward. Width 200 at
                // scale 1.5 becomes 300, and centring moves left by 50.
                int x_align = (alignment & 3);
                int y_align = (alignment & (4 + 8));

                if ( x_align == 0 )
                    area.left -= ((area.width - rects[0].width) >> 1);
                else if ( x_align == 2 )
                    area.left -= (area.width - rects[0].width);

                if ( y_align == 0 )
                    area.top -= ((area.height - rects[0].height) >> 1);
                else if ( y_align == 8 )
                    area.top -= (area.height - rects[0].height);

                // finalize the position
                boundsRect.left = area.left;
                // Recording the result lets the next update notice whether something else has
                // changed area.
                boundsRect.top = area.top;
                boundsRect.width = area.width;
                boundsRect.height = area.height;
            }
        }

        // now traverse element tree and re-layout all children
        int index = 1;
        // Restoring starts at index 1 because slot 0 belongs to this node, and it follows the same
        // depth-first order storeLayout used.
        SceneNode tmp = firstChild;
        while ( tmp != null )
        {
            index = restoreLayout( tmp, index );
            tmp = tmp.nextSibling;
        }

        super.update( delta_ );
    }

    private int storeLayout( SceneNode node_, int index_ )
    {
        // store rect
        {
            rects[index_].left = node_.area.left;
            rects[index_].top = node_.area.top;
            rects[index_].width = node_.area.width;
            rects[index_].height = node_.area.height;
        }
        if ( (node_ instanceof TextElement) || (node_ instanceof Oscillator) )
        {
            values[index_] = ((TextElement) node_).scale;
        }
        else if ( node_ instanceof ImageNode )
        {
            ImageNode img = (ImageNode) node_;

            // Both tile scales are packed into one float's raw bits: each is multiplied by 255 and
            // truncated to 16 bits, with Y in the high half and X in the low half; 1.0 becomes 255
            // (0x00FF).
            int x = (short) (img.tileScaleX * 255);
            int y = (short) (img.tileScaleY * 255);

            int s = (y << 16) | (x & 0xFFFF);

            values[index_] = Float.intBitsToFloat( s );
        }
        index_++;

        // recurse to children
        SceneNode tmp = node_.firstChild;
        while ( tmp != null )
        {
            index_ = storeLayout( tmp, index_ );
            tmp = tmp.nextSibling;
        }

        return index_;
    }

    private int restoreLayout( SceneNode target_, int index_ )
    {
        // restore rect
        {
            // Stored rects stay unscaled, and each update multiplies them afresh, so the scaling
            // does not compound; stored left 40 at scale 1.5 gives 60.
            target_.area.left = (int) (rects[index_].left * scale);
            target_.area.top = (int) (rects[index_].top * scale);
            target_.area.width = (int) (rects[index_].width * scale);
            target_.area.height = (int) (rects[index_].height * scale);
        }

        if ( (target_ instanceof TextElement) || (target_ instanceof Oscillator) )
        {
            ((TextElement) target_).scale = values[index_] * scale;
        }
        else if ( target_ instanceof ImageNode )
        {
            int b = Float.floatToRawIntBits( values[index_] );
            ImageNode img = (ImageNode) target_;

            short x = (short) (b & 0xFFFF), y = (short) (b >> 16);
            // Unpacked tile scales are divided by scale, so a stored 255 at scale 2 gives 0.5, and
            // the ImageNode tiles (w / tileScaleX) grow along with the layout.
            img.tileScaleX = (float) x / (scale * 255);
            img.tileScaleY = (float) y / (scale * 255);
        }

        index_++;

        // recurse to children
        SceneNode tmp = target_.firstChild;
        while ( tmp != null )
        {
            index_ = restoreLayout( tmp, index_ );
            tmp = tmp.nextSibling;
        }

        return index_;
    }

    private void initLayout()
    {
        // alloc and initialize data array
        int count = countDescendants();

        // Slots are count + 1, one for each descendant plus slot 0 for this node; with a negative
        // initialized and existing arrays, the old arrays are reused.
        if ( initialized == 0 || rects == null )
        {
            rects = new Rect[count + 1];
            values = new float[count + 1];

            for ( int i = 0; i < (count + 1); i++ )
            {
                rects[i] = new Rect();
            }
        }

        // recurse through element tree and init data array element
        storeLayout( this, 0 );

        // The anchor starts at this node's initial top-left.
        anchor.x = rects[0].left;
        anchor.y = rects[0].top;

        initialized = 1;
    }

}
