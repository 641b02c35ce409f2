/**
 * Copies bitmap pixels into the shared Rasterizer.pixels buffer, whose rows are Rasterizer.stride
 * wide. drawTextured copies rows unscaled, and drawTexturedScaled samples the source with 8-bit
 * fixed-point steps.
 */
class RasterBlitter extends Rasterizer
{
    void drawTextured( Bitmap bm, int dst_x, int dst_y, int src_left, int src_top, int width, int height )
    {
        int dst_p = dst_x + dst_y * Rasterizer.stride;
        int dst_e = dst_p + height * Rasterizer.stride;
        int src_p = src_left + src_top * bm.width;
        int bm_stride = bm.width;
        int[] bm_bits = bm.pixels;
        while ( dst_p < dst_e )
        {
            // One arraycopy per row with no clipping, so the rectangle has to fit inside both
            // buffers.
            System.arraycopy( bm_bits, src_p, Rasterizer.pixels, dst_p, width );
            dst_p += Rasterizer.stride;
            src_p += bm_stride;
        }
    }

    // source coordinates and steps are 8-bit fixed point
    void drawTexturedScaled( Bitmap bitmap_, int x_, int y_, int w_, int h_, int delta_x_, int src_x_, int delta_y_ )
    {
        int dst_p = x_ + y_ * Rasterizer.stride;
        int dst_e = dst_p + h_ * Rasterizer.stride;
        int dst_s = (Rasterizer.stride - w_);
        int dst_v = 0;
        int end;
        while ( dst_p < dst_e )
        {
            // Masking keeps the whole source row times 256, so src_p >> 8 indexes that row;
            // delta_y_ 128 (0.5) repeats each source row over two destination rows.
            int row = (dst_v & ~0xFF) * bitmap_.width;
            int src_p = src_x_ + row;
            end = dst_p + w_;
            while ( dst_p < end )
            {
                Rasterizer.pixels[dst_p++] = bitmap_.pixels[src_p >> 8];
                src_p += delta_x_;
            }
            dst_p += dst_s;
            dst_v += delta_y_;
        }
    }
}
