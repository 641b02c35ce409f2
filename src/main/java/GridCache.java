/**
 * Keeps a linked list of ParticleBucket chains, keyed by rows and columns, each holding CellGrids
 * linked through parent. build turns a template scene tree into a CellGrid, links each cell to its
 * neighbours and files the grid into the bucket for its dimensions, pushing a new bucket if none
 * matches. pick chooses a grid at random, weighted by remaining life, and delegates to it;
 * updateAll and renderAll forward to each bucket, and setState and findById search by level.
 */
public class GridCache {
    static int count = 0;
    static ParticleBucket head = null;

    /**
     * Leaves head and count as they are.
     */
    static void reset() {
    }

    static ParticleBucket find(int originX, int originY) {
        for (ParticleBucket chain = GridCache.head; chain != null; chain = chain.next) {
            if (chain.originX == originX && chain.originY == originY) {
                return chain;
            }
        }
        return null;
    }

    /**
     * template's first child is the first row and each row's children are cells whose first child
     * must be an ImageNode, at least rows rows of columns cells. Indices count down while siblings
     * go forward, so the first row node fills row rows-1 and the first cell column columns-1.
     */
    static CellGrid build(int ownerId, int rows, int columns, String label, Bitmap bitmap, SceneNode template, Rect bounds) {
        CellGrid grid = new CellGrid(ownerId, rows, columns, 3, bitmap, bounds, label, null);
        SceneNode row = template.firstChild;
        SceneNode firstCell = row.firstChild;
        for (int r = rows - 1; r >= 0; --r) {
            float y = r * 72.0F;
            SceneNode cell = row.firstChild;
            for (int c = columns - 1; c >= 0; --c) {
                ImageNode imageNode = (ImageNode) cell.firstChild;
                Cell newCell = new Cell(grid.level, grid, imageNode.image, imageNode.sourceRect);
                // Depth falls 72 per row: a row node at left 10 with r = 2 gives 10 - 144 = -134.
                newCell.depth = row.area.left - y;
                // Column-major id: with 3 rows, c = 1 and r = 2 give 5.
                newCell.groupId = c * rows + r;
                newCell.placement.left = (float) imageNode.area.left / firstCell.area.width;
                newCell.placement.top = (float) imageNode.area.top / firstCell.area.height;
                // Right and bottom hold the overhang past the first cell's size. With a first cell
                // 50 wide, an image at left 5 and 50 wide gives 0.1.
                newCell.placement.right = (float) (imageNode.area.left + imageNode.area.width - firstCell.area.width) / firstCell.area.width;
                newCell.placement.bottom = (float) (imageNode.area.top + imageNode.area.height - firstCell.area.height) / firstCell.area.height;
                grid.setCellAt(r, c, newCell);
                cell = cell.nextSibling;
            }
            row = row.nextSibling;
        }
        grid.focusedCell = grid.getCell(0, 0);
        // Centres the grid: 5 columns give an x offset of 2 cell widths, 3 rows a y offset of half
        // a cell height.
        grid.offset.x = Bead.cellWidth * (float) (grid.columns - 1) * 0.5F;
        grid.offset.y = -Bead.cellHeight * 0.5F + Bead.cellHeight * (float) (grid.rows - 1) * 0.5F;
        for (int r = 0; r < grid.rows; ++r) {
            for (int c = 0; c < grid.columns; ++c) {
                // Cells are row-major; each link is set only when that neighbour exists, so edge
                // cells get no outward link here.
                int index = r * grid.columns + c;
                if (c > 0) {
                    grid.cells[index].west = grid.cells[r * grid.columns + c - 1];
                }
                if (c < grid.columns - 1) {
                    grid.cells[index].east = grid.cells[r * grid.columns + c + 1];
                }
                if (r > 0) {
                    grid.cells[index].north = grid.cells[(r - 1) * grid.columns + c];
                }
                if (r < grid.rows - 1) {
                    grid.cells[index].south = grid.cells[(r + 1) * grid.columns + c];
                }
            }
        }
        // The bucket lookup uses rows and columns; a new bucket goes on the head of the list.
        ParticleBucket bucket = find(rows, columns);
        if (bucket == null) {
            ParticleBucket newBucket = new ParticleBucket(rows, columns, grid);
            newBucket.next = GridCache.head;
            GridCache.head = newBucket;
            GridCache.count++;
        } else {
            bucket.add(grid);
        }
        return grid;
    }

    /**
     * Grids with remaining life of 0 or more get a cumulative fadeLevel, overwriting the old one:
     * running total plus life plus 0.1. Lives 2 and 0 give 2.1 and 2.2, so a roll of 1.5 takes the
     * first and 2.15 the second. With no such grid the roll is 0 and null comes back.
     */
    static Bead pick(float threshold) {
        float total = 0.0F;
        int count = 0;
        for (ParticleBucket chain = GridCache.head; chain != null; chain = chain.next) {
            for (CellGrid grid = chain.head; grid != null; grid = grid.parent) {
                float w = grid.getRemainingLife();
                if (w >= 0.0F) {
                    grid.fadeLevel = total + w + 0.1F;
                    total = grid.fadeLevel;
                    ++count;
                }
            }
        }
        // The second pass must find the same grids in the same order, so getRemainingLife must
        // keep its sign between passes.
        CellGrid[] grids = new CellGrid[count];
        int filled = 0;
        for (ParticleBucket chain = GridCache.head; chain != null; chain = chain.next) {
            for (CellGrid grid = chain.head; grid != null; grid = grid.parent) {
                if (grid.getRemainingLife() >= 0.0F) {
                    grids[filled++] = grid;
                }
            }
        }
        int n = filled;
        float roll = Engine.randomFloatUpTo(total);
        CellGrid picked = null;
        for (int j = 0; j < n; ++j) {
            if (roll < grids[j].fadeLevel) {
                picked = grids[j];
                break;
            }
        }
        if (picked != null) {
            return picked.pickWeighted(threshold);
        }
        return null;
    }

    static void updateAll() {
        for (ParticleBucket chain = GridCache.head; chain != null; chain = chain.next) {
            chain.tick();
        }
    }

    static void renderAll() {
        for (ParticleBucket chain = GridCache.head; chain != null; chain = chain.next) {
            chain.reset();
        }
    }

    /**
     * Only the first grid with that level is changed.
     */
    static void setState(int level, int timeLimit) {
        for (ParticleBucket chain = GridCache.head; chain != null; chain = chain.next) {
            for (CellGrid grid = chain.head; grid != null; grid = grid.parent) {
                if (grid.level == level) {
                    grid.timeLimit = timeLimit;
                    return;
                }
            }
        }
    }

    static CellGrid findById(int level) {
        for (ParticleBucket chain = GridCache.head; chain != null; chain = chain.next) {
            for (CellGrid grid = chain.head; grid != null; grid = grid.parent) {
                if (grid.level == level) {
                    return grid;
                }
            }
        }
        return null;
    }
}
