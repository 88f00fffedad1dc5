/*
 * Buckets the units array into a wrapping grid of cells about 660 px or less wide. This limits
 * per-frame updates to units near the strategy's position. Call order is: set units, then
 * initGrid, rebuildCells, and selectTarget each frame. Each unit's spareValue and secondSpareValue
 * hold the column and row of the cell it is filed in; selectTarget re-files units that moved.
 */
package unnamed;

import java.util.Vector;

public final class SpatialGrid {

    public final void initGrid(SpriteMap worldmap) {
        // Example: pixelWidth 1500 gives 1500/660+1 = 3 columns of 500 px.
        cellColumns = worldmap.pixelWidth / 660 + 1;
        cellRows = worldmap.pixelHeight / 660 + 1;
        cellWidth = worldmap.pixelWidth / cellColumns;
        cellHeight = worldmap.pixelHeight / cellRows;
        cells = new Vector[cellColumns][cellRows];
        for (int i = 0; i < cellColumns; i++) {
            for (int j = 0; j < cellRows; j++) {
                cells[i][j] = new Vector();
            }

        }

    }

    private void placeInCell(int i) {
        // posX / cellWidth must be below cellColumns, and posY / cellHeight below cellRows, or the
        // cell lookup throws.
        units[i].spareValue = units[i].posX / cellWidth;
        units[i].secondSpareValue = units[i].posY / cellHeight;
        cells[units[i].spareValue][units[i].secondSpareValue].addElement(new Integer(i));
    }

    /**
     * Call only on empty cells; each call appends every unit again.
     */
    public final void rebuildCells() {
        for (int i = 0; i < units.length; i++) {
            placeInCell(i);
        }

    }

    // updates the units in the cells around the strategy's position; stage tracks progress for diagnostics
    public final int selectTarget(Rect rect, Strategy strategy, SpriteMap worldmap, Widget widgets[], MapState walls[], NodeList nodelist) {
        stage = 10000;
        int target = -1;
        Vector moved = new Vector();
        int firstColumn;
        int columnEnd;
        // A single column scans only column 0. The same holds for rows below.
        if (cellColumns == 1) {
            stage = 10100;
            firstColumn = 0;
            columnEnd = 0;
        } else {
            stage = 10200;
            int column;
            // The two columns nearest the position are picked. With cellWidth 500, posX 1200 sits
            // in the left half of column 2, so columns 1 and 2 are scanned. posX 100 gives column
            // -1, which wraps to cellColumns-1, with the next column wrapping to 0.
            if (strategy.posX % cellWidth < cellWidth / 2) {
                stage = 10300;
                firstColumn = strategy.posX / cellWidth - 1;
                if (firstColumn < 0)
                    firstColumn += cellColumns;
                column = firstColumn;
            } else {
                stage = 10400;
                column = firstColumn = strategy.posX / cellWidth;
            }
            columnEnd = column + 1;
        }
        int lastColumn = columnEnd;
        stage = 10500;
        int firstRow;
        int rowEnd;
        if (cellRows == 1) {
            stage = 10600;
            firstRow = 0;
            rowEnd = 0;
        } else {
            int row;
            if (strategy.posY % cellHeight < cellHeight / 2) {
                stage = 10700;
                firstRow = strategy.posY / cellHeight - 1;
                if (firstRow < 0)
                    firstRow += cellRows;
                row = firstRow;
            } else {
                stage = 10800;
                row = firstRow = strategy.posY / cellHeight;
            }
            rowEnd = row + 1;
        }
        int lastRow = rowEnd;
        stage = 10900;
        for (int column = firstColumn; column <= lastColumn; column++) {
            int gridX = column;
            stage = 11000 + column;
            if (column >= cellColumns)
                gridX -= cellColumns;
            for (int row = firstRow; row <= lastRow; row++) {
                int gridY = row;
                stage = 12000 + row;
                if (row >= cellRows)
                    gridY -= cellRows;
                stage = 13000 + row;
                // Walking backwards means removeElementAt(n) only shifts entries already visited.
                for (int n = cells[gridX][gridY].size() - 1; n >= 0; n--) {
                    stage = 14000 + row;
                    int unitIndex = ((Integer) cells[gridX][gridY].elementAt(n)).intValue();
                    stage = 15000 + row;
                    Enemy unit = units[unitIndex];
                    // Only units with passive set are drawn, updated or re-filed here; the rest
                    // are skipped.
                    if (!unit.passive)
                        continue;
                    stage = 16000 + row;
                    boolean inRect;
                    // Units whose 11x36 box overlaps rect are queued for drawing, keyed by posY.
                    // Their id is 10000 plus the unit index.
                    if (worldmap.overlapsRect(rect, unit.posX, unit.posY, 11, 36)) {
                        stage = 18000 + row;
                        nodelist.insertSorted(new EffectNode((short) unit.posX, (short) unit.posY, (short) (10000 + unitIndex), (short) 0, (short) unit.posY));
                        inRect = true;
                    } else {
                        inRect = false;
                    }
                    unit.atOrigin = inRect;
                    stage = 19000 + row;
                    // When several units report true in modes 0 or 1, the last one visited becomes
                    // the target. -1 means none.
                    if (unit.update(rect, strategy, worldmap, widgets, walls)) {
                        stage = 20000 + row;
                        if (strategy.mode == 0 || strategy.mode == 1)
                            target = unitIndex;
                    }
                    stage = 21000 + row;
                    int newCellX = unit.posX / cellWidth;
                    int newCellY = unit.posY / cellHeight;
                    stage = 22000 + row;
                    if (newCellX != unit.spareValue || newCellY != unit.secondSpareValue) {
                        stage = 23000 + row;
                        // Removing by position n stays valid because nothing was appended to this
                        // cell's Vector; the unit is placed in its new cell after all cells are visited.
                        moved.addElement(new Integer(unitIndex));
                        cells[gridX][gridY].removeElementAt(n);
                    }
                }

            }

        }

        for (int m = 0; m < moved.size(); m++) {
            placeInCell(((Integer) moved.elementAt(m)).intValue());
        }

        return target;
    }

    public SpatialGrid() {
    }

    public Enemy units[];
    public Vector cells[][];
    public int cellColumns;
    public int cellRows;
    public int cellWidth;
    public int cellHeight;
    /**
     * The last value shows the step reached, such as 19003 for a unit update in row 3.
     */
    public static int stage;
}
