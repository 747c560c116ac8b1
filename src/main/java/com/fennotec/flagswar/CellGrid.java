package com.fennotec.flagswar;

/**
 * Tracks occupied space in 15 px cells, for first-fit placement.
 */
public class CellGrid {

    private boolean[][] occupied;

    CellGrid(int width, int height) {
        // Sizes are floored to whole cells: 100 px gives 6 cells, leaving 10 px unused. A width
        // under 15 makes allocate fail on occupied[0].
        this.occupied = new boolean[width / 15][ height / 15];
    }

    /**
     * Returns whether or not a given range of cells
     * is unoccupied.
     */
    private boolean isFree(int x, int y, int w, int h) {
        for (int dx = 0; dx < w; dx++) {
            for (int dy = 0; dy < h; dy++) {
                if (occupied[x + dx][y + dy]) return false;
            }
        }
        return true;
    }

    /**
     * Marks a given range of cells as occupied.
     */
    private void markOccupied(int x, int y, int w, int h) {
        for (int dx = 0; dx < w; dx++) {
            for (int dy = 0; dy < h; dy++) {
                occupied[x + dx][y + dy] = true;
            }
        }
    }

    /**
     * Finds the first unoccupied range of cells that will fit an
     * object of size width * height, and marks the cells as occupied.
     *
     * Returns the pixel offset of the placed object.
     */
    int[] allocate(int width, int height, int padding) {
        // Rounds up to whole cells: 20 px plus 5 padding gives 2 cells, so the block covers it.
        int w = (width + padding + 14) / 15;
        int h = (height + padding + 14) / 15;

        // Scans rows top to bottom, then columns left to right, taking the first free block.
        for (int y = 0; y <= occupied[0].length - h; y++) {
            for (int x = 0; x <= occupied.length - w; x++) {
                if (isFree(x, y, w, h)) {
                    markOccupied(x, y, w, h);
                    return new int[] {x * 15, y * 15};
                }
            }
        }

        // {-1, -1} means no block fits; nothing is marked.
        return new int[] {-1, -1};
    }
}
