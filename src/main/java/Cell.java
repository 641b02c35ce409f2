/*
 * Holds one rectangular region of a bitmap that a CellGrid cuts up, along with neighbour links and
 * drawing geometry. The constructor precomputes quarter rectangles and a fill colour from sampled
 * pixels. setZoom caches a zoom-scaled box anchored at bottom centre, plus four quadrants of it;
 * drawImage and drawTinted refresh that cache, while drawQuad and drawStretched compute their
 * boxes inline. The adjacency tests combine direct and alternate links, group ids and the blocking
 * and passable flags.
 */
import java.awt.Color;

public class Cell extends RefCounted {
    Bitmap view;
    Bitmap sourceView;
    int rank;
    static boolean cacheFlushed = false;

    boolean blocking;

    float cellWidth;
    float cellHeight;
    /**
     * Quadrants of drawRect rebuilt by setZoom. Each is widened by 2.5 on its outer sides only,
     * and, as in drawRect, its width and height hold right and bottom edges.
     */
    Rect[] subRects;
    /**
     * Quarters of sourceRect in bitmap pixels, built once in the constructor; here too width and
     * height hold right and bottom edges.
     */
    Rect[] baseRects;

    CellGrid grid;

    boolean passable;

    Cell north;

    Cell south;

    Cell west;

    Cell east;
    Cell northAlt;
    Cell southAlt;
    Cell westAlt;
    Cell eastAlt;
    /**
     * A copy, so later changes to the caller's Rect do not move this cell's region.
     */
    Rect sourceRect;

    float depth;
    /**
     * Fractions of a cell size added to each edge of the drawn box. All zero gives a box one cell
     * wide centred on x and one cell tall ending at y.
     */
    FloatBounds placement;

    /**
     * CellGrid sets this to the cell's index, so every cell starts in its own group.
     */
    int groupId;
    int updateTime;
    int updateCount;
    /**
     * Starts at -1 so that the first drawTinted call with any other scale rebuilds the cached
     * rectangles.
     */
    float zoom;

    /**
     * Zoom-scaled box relative to the draw anchor, cached by setZoom; width and height are the
     * right and bottom edges, not sizes.
     */
    Rect drawRect = new Rect();

    Color fill = new Color(255, 255, 255);

    void reset() {
        this.updateTime = 0;
        this.updateCount = 0;
    }

    void countUpdate() {
        this.updateCount++;
    }

    Cell(int rank, CellGrid grid, Bitmap source, Rect rect) {
        this.subRects = new Rect[4];
        this.baseRects = new Rect[4];
        this.rank = rank;
        this.groupId = 0;
        this.grid = grid;
        this.sourceRect = rect.copy();
        this.placement = new FloatBounds(0.0F, 0.0F, 0.0F, 0.0F);
        this.view = source;
        this.sourceView = source;
        this.depth = 0.0F;
        this.north = null;
        this.south = null;
        this.west = null;
        this.east = null;
        this.blocking = false;
        this.passable = true;
        this.northAlt = null;
        this.southAlt = null;
        this.westAlt = null;
        this.eastAlt = null;
        this.zoom = -1.0F;
        for (int i = 0; i < 4; i++) {
            this.subRects[i] = new Rect();
            this.baseRects[i] = new Rect();
        }
        // Example: a 32x32 region at (0,0) gives halfW 16, so quarter 1 starts at left 16 and its
        // width field is 16 + 16 = 32, which is its right edge.
        float halfW = this.sourceRect.width * 0.5F;
        float halfH = this.sourceRect.height * 0.5F;
        this.baseRects[0].left = this.sourceRect.left;
        this.baseRects[0].top = this.sourceRect.top;
        this.baseRects[1].left = (int) ((float)this.baseRects[0].left + halfW);
        this.baseRects[1].top = this.sourceRect.top;
        this.baseRects[2].left = this.sourceRect.left;
        this.baseRects[2].top = (int) ((float)this.baseRects[0].top + halfH);
        this.baseRects[3].left = (int) ((float)this.baseRects[0].left + halfW);
        this.baseRects[3].top = (int) ((float)this.baseRects[0].top + halfH);
        this.baseRects[0].width = (int) (halfW + (float)this.baseRects[0].left);
        this.baseRects[0].height = (int) (halfH + (float)this.baseRects[0].top);
        this.baseRects[1].width = (int) (halfW + (float)this.baseRects[1].left);
        this.baseRects[1].height = (int) (halfH + (float)this.baseRects[1].top);
        this.baseRects[2].width = (int) (halfW + (float)this.baseRects[2].left);
        this.baseRects[2].height = (int) (halfH + (float)this.baseRects[2].top);
        this.baseRects[3].width = (int) (halfW + (float)this.baseRects[3].left);
        this.baseRects[3].height = (int) (halfH + (float)this.baseRects[3].top);
        // Average the opaque sample pixels and scale the brightest channel up to 255.
        int blue = 0;
        int green = 0;
        int red = 0;
        int samples = 0;
        // Samples a 6 by 6 lattice at fractions 0.25, 0.375 and so on up to 0.875 of the region,
        // for 36 points.
        float fy = 0.25F;
        while (fy < 1.0F) {
            int y = (int) (rect.top + fy * rect.height);
            float fx = 0.25F;
            while (fx < 1.0F) {
                int x = (int) (rect.left + fx * rect.width);
                int pixel = this.view.getPixel(x, y);
                // Pixels are read as ARGB, and only those with alpha above 200 count.
                if (((pixel >> 24) & 255) > 200) {
                    blue = blue + ((pixel >> 0) & 255);
                    green = green + ((pixel >> 8) & 255);
                    red = red + ((pixel >> 16) & 255);
                    samples += 1;
                }
                fx += 0.125F;
            }
            fy += 0.125F;
        }
        if (samples > 0) {
            red = red / samples;
            green = green / samples;
            blue = blue / samples;
            // Example: averages (100, 50, 25) give max 100 and factor 2.55, so the fill is (255,
            // 127, 63). If every average is 0, the factor is infinite, each product is NaN and
            // casts to 0, which gives black.
            int max = red > green ? (red > blue ? red : blue) : (green > blue ? green : blue);
            float factor = 255.0F / max;
            this.fill = new Color((int) (factor * red), (int) (factor * green), (int) (factor * blue));
        } else {
            this.fill = new Color(255, 255, 255);
        }
    }

    void onRefCountZero() {
        this.release();
    }

    boolean isFocused() {
        return this.grid.focusedCell == this;
    }

    /**
     * Example: a cellWidth of 40 with zero placement gives drawRect left -20 and right 20.
     * subRects[0] then spans (int)-22.5 = -22 to the midpoint 0, and subRects[1] spans 0 to 22,
     * since casts truncate toward zero.
     */
    void setZoom(float zoom) {
        this.zoom = zoom;
        this.cellWidth = Bead.cellWidth * zoom;
        this.cellHeight = Bead.cellHeight * zoom;
        this.drawRect.left = (int) ((-this.cellWidth * 0.5F) + this.placement.left * this.cellWidth);
        this.drawRect.width = (int) ((this.cellWidth * 0.5F) + this.placement.right * this.cellWidth);
        this.drawRect.top = (int) (-this.cellHeight + this.placement.top * this.cellHeight);
        this.drawRect.height = (int) (this.placement.bottom * this.cellHeight);
        float margin = 2.5F;
        this.subRects[0].left = (int) (this.drawRect.left - margin);
        this.subRects[0].width = (int) ((float)(this.drawRect.width + this.drawRect.left) * 0.5F);
        this.subRects[1].left = this.subRects[0].width;
        this.subRects[1].width = (int) (this.drawRect.width + margin);
        this.subRects[0].top = (int) (this.drawRect.top - margin);
        this.subRects[0].height = (int) ((float)(this.drawRect.height + this.drawRect.top) * 0.5F);
        this.subRects[1].top = this.subRects[0].top;
        this.subRects[1].height = this.subRects[0].height;
        this.subRects[2].left = (int) (this.drawRect.left - margin);
        this.subRects[2].width = (int) ((float)(this.drawRect.width + this.drawRect.left) * 0.5F);
        this.subRects[3].left = this.subRects[2].width;
        this.subRects[3].width = (int) (this.drawRect.width + margin);
        this.subRects[2].top = this.subRects[0].height;
        this.subRects[2].height = (int) (this.drawRect.height + margin);
        this.subRects[3].top = this.subRects[2].top;
        this.subRects[3].height = this.subRects[2].height;
    }

    /**
     * Rotates (px, py) by the angle given as cos and sin, scales it and adds the origin to find
     * the anchor. It then turns the placement box corners, at unit size, the same way around that
     * anchor. Before rotation, corners 0 to 3 are top-left, top-right, bottom-left and
     * bottom-right.
     */
    void drawQuad(Graphics2 graphics, float px, float py, float originX, float originY, float cos, float sin, float scaleX, float scaleY, float alpha) {
        float unitW = Bead.cellWidth;
        float unitH = Bead.cellHeight;
        float left = this.placement.left * unitW - unitW * 0.5F;
        float right = unitW + this.placement.right * unitW - unitW * 0.5F;
        float top = -unitH + this.placement.top * unitH;
        float bottom = this.placement.bottom * unitH;
        float centerX = originX + (px * cos + py * sin) * scaleX;
        float centerY = originY + (px * (-sin) + py * cos) * scaleY;
        Vec2[] corners = new Vec2[4];
        corners[0] = new Vec2();
        corners[1] = new Vec2();
        corners[2] = new Vec2();
        corners[3] = new Vec2();
        corners[0].x = centerX + (left * cos + top * sin) * scaleX;
        corners[0].y = centerY + (left * (-sin) + top * cos) * scaleY;
        corners[1].x = centerX + (right * cos + top * sin) * scaleX;
        corners[1].y = centerY + (right * (-sin) + top * cos) * scaleY;
        corners[3].x = centerX + (right * cos + bottom * sin) * scaleX;
        corners[3].y = centerY + (right * (-sin) + bottom * cos) * scaleY;
        corners[2].x = centerX + (left * cos + bottom * sin) * scaleX;
        corners[2].y = centerY + (left * (-sin) + bottom * cos) * scaleY;
        graphics.setAlpha(alpha);
        graphics.drawQuad(this.view, corners[0], corners[1], corners[2], corners[3], this.sourceRect);
        graphics.setAlpha(255);
    }

    void drawTinted(Graphics2 graphics, float x, float y, float scale, Color color) {
        // Rebuilds drawRect and subRects only when the scale differs from the cached zoom.
        if (scale != this.zoom) {
            this.setZoom(scale);
        }

    }

    /**
     * Always rebuilds the cached box, then maps sourceRect onto x and y plus drawRect's edges;
     * destination and source are both passed as corner pairs.
     */
    void drawImage(Graphics2 graphics, float x, float y, float zoom, float alpha) {
        this.setZoom(zoom);
        graphics.setAlpha(alpha);
        graphics.drawImage(this.view, (int) (x + this.drawRect.left), (int) (y + this.drawRect.top), (int) (x + this.drawRect.width), (int) (y + this.drawRect.height),
                this.sourceRect.left, this.sourceRect.top, this.sourceRect.left + this.sourceRect.width, this.sourceRect.top + this.sourceRect.height);
        graphics.setAlpha(255);
    }

    /**
     * Computes the same box as setZoom inline, leaving drawRect and zoom untouched. It sets the
     * bitmap's alphaMode to 4 only for this draw and restores the old mode afterwards.
     */
    void drawStretched(Graphics2 graphics, float x, float y, float zoom, float alpha) {
        float width = Bead.cellWidth * zoom;
        float height = Bead.cellHeight * zoom;
        int oldAlphaMode = this.view.alphaMode;
        this.view.alphaMode = 4;
        graphics.setAlpha(alpha);
        float left = x - width * 0.5F;
        graphics.drawImage(this.view, (int) (left + this.placement.left * width), (int) (y - height + this.placement.top * height), (int) (left + width + this.placement.right * width), (int) (y + this.placement.bottom * height),
                this.sourceRect.left, this.sourceRect.top, this.sourceRect.left + this.sourceRect.width, this.sourceRect.top + this.sourceRect.height);
        this.view.alphaMode = oldAlphaMode;
        graphics.setAlpha(255);
    }

    /**
     * True when a west link exists and the cell is that neighbour or westAlt, or when it shares a
     * group id with west or westAlt while one of the pair is blocking and the other is passable.
     * The other three tests apply the same rule to their own direction.
     */
    boolean isWestAdjacent(Cell cell) {
        return this.west != null && (cell == this.west || (cell != null && cell == this.westAlt || (cell.groupId == this.west.groupId || this.westAlt != null && cell.groupId == this.westAlt.groupId) && (this.blocking && cell.passable || cell.blocking && this.passable)));
    }

    boolean isEastAdjacent(Cell cell) {
        return this.east != null && (cell == this.east || (cell != null && cell == this.eastAlt || (cell.groupId == this.east.groupId || this.eastAlt != null && cell.groupId == this.eastAlt.groupId) && (this.blocking && cell.passable || cell.blocking && this.passable)));
    }

    boolean isSouthAdjacent(Cell cell) {
        return this.south != null && (cell == this.south || (cell != null && cell == this.southAlt || (cell.groupId == this.south.groupId || this.southAlt != null && cell.groupId == this.southAlt.groupId) && (this.blocking && cell.passable || cell.blocking && this.passable)));
    }

    boolean isNorthAdjacent(Cell cell) {
        return this.north != null && (cell == this.north || (cell != null && cell == this.northAlt || (cell.groupId == this.north.groupId || this.northAlt != null && cell.groupId == this.northAlt.groupId) && (this.blocking && cell.passable || cell.blocking && this.passable)));
    }

    static void flush() {
    }
}
