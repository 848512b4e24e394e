import java.util.Random;

/**
 * Match-three board held as a flat array of rows*cols gem values, stored row by row. Gem values
 * run 1..colorCount, clearValue marks an emptied cell, and several loops take the board as 8 by 8.
 */
public final class GemBoard {
    private GameCanvas parent;
    private Random random;
    private short lastValue = 0;
    public short mode = 0;
    private short maxScore = 0;
    public int score;
    private boolean scoring = false;
    private short colorCount = 0;
    private short[] hints = null;
    public short[] cellStack = null; // refill depth per cell, rows * cols entries
    public short[] weights = null;
    private short[] marked = new short[0];
    private short clearValue;
    private short rows;
    private short cols;
    public short[] grid;
    public int comboCount = 0;
    private short shapeCount = 5;
    // runs of removed cells, each stored as -1, the gem value, then the cell indices
    public short[] removedRuns = new short[0];
    /**
     * Each shape is its width, its height, then its cells row by row, with -1 ending a row. 0 is
     * empty, 1 is a gem of the run, and 2 to 5 mark the gem to move plus its direction code, as
     * hasHint and shiftCells use them. The last four entries are straight lines of three.
     */
    private static final short[][] shapes = new short [][]{ // shapes
        {3,2,0,0,3,-1,1,1,0},
        {3,2,1,1,0,-1,0,0,2},
        {3,2,0,1,1,-1,2,0,0},
        {3,2,3,0,0,-1,0,1,1},
        {3,2,0,3,0,-1,1,0,1},
        {3,2,1,0,1,-1,0,2,0},
        
        {2,3,0,1,-1,5,0,-1,0,1},
        {2,3,1,0,-1,0,4,-1,1,0},
        {2,3,0,4,-1,1,0,-1,1,0},
        {2,3,5,0,-1,0,1,-1,0,1},
        {2,3,1,0,-1,1,0,-1,0,4},
        {2,3,0,1,-1,0,1,-1,5,0},

        {3,1,5,1,1},
        {3,1,1,1,4},

        {1,3,3,-1,1,-1,1},
        {1,3,1,-1,1,-1,2}
    };
    public boolean noMoves = false;
    public short[] boardCopy = new short[100];

    public GemBoard (final int _cols, final int _rows, GameCanvas _parent) {
        parent = _parent;
        rows = (short)_rows;
        cols = (short)_cols;
        this.grid = new short[this.rows*this.cols]; // set board variable to a new board
        random = new Random(); // create random number generator
    }

    public final void start () {
        this.clearValue = 9; // initial clear value
        this.colorCount = GameCanvas.colorCount;
        this.maxScore = GameCanvas.maxScore;
        this.cellStack = new short[ this.rows * this.cols ];
        this.score = 0;
        this.comboCount = 0;
        this.processTurn(0, 0);
    }
    
    /**
     * Rebuilds the board for a new turn: fill it, plant shapes, clear any chance matches, then
     * look for hints. Scoring stays off throughout, so runs found during setup add neither score
     * nor combo.
     */
    public final void processTurn(final int lastScore, int _comboCount) {
        if( this.mode == 0 ) {
            this.comboCount = _comboCount;
        }
        else if( this.mode == 1 ) {
            this.comboCount = 0;
            this.colorCount = GameCanvas.colorCount;
        }
        else if( this.mode == 2 ) {
            // Mode 2 starts the combo count at half of maxScore unless a count is passed in.
            this.comboCount = _comboCount == 0 ? this.maxScore/2 : _comboCount;
        }
        this.weights = new short[this.grid.length];
        this.scoring = false;
        this.noMoves = false;
        if( lastScore != 0 ) {
            this.score = lastScore;
        }

        /* Start fill the board with gems */
        this.fillGrid();
        
        /* Place some shapes on the board */
        this.placeShapes( this.shapeCount );
        
        /* Remove matches and refill until matches removed */
        while( this.findMatches() ) {
            // Each pass clears every run recorded so far, drops and refills, and repeats until the
            // board has no run of three.
            this.clearMarked();
            this.dropAndRefill();
        }
        
        // Setup marks and runs are dropped so the first real move starts from empty lists.
        this.resetMarks();
        // findHints returns true only when no hint was found.
        this.noMoves = this.findHints();
        this.resetRuns();
        // Only from here on does addScore count.
        this.scoring = true;
    }

    /**
     * Fills the grid so no cell equals the one above it or to its left. nextRandom refuses
     * lastValue, which holds the left neighbour's draw, and the loop refuses the cell above.
     */
    private void fillGrid () {
        for( int g = 0; g < this.rows; g++ )
            for( int h = 0; h < this.cols; h++ ) {
                short cIndex = this.index(g,h);
                if( g == 0 ) {
                    this.grid[cIndex] = this.nextRandom( this.colorCount + 1 );
                }
                else if( g > 0 && h == 0 ) {
                    // At a row start there is no left neighbour, so lastValue is loaded with the
                    // cell above to exclude that value instead.
                    this.lastValue = this.grid[cIndex-this.cols];
                    this.grid[cIndex] = this.nextRandom( this.colorCount + 1 );
                }
                else
                    do { // repeat the number generation until the number is not the previous number
                        this.grid[cIndex] = this.nextRandom( this.colorCount + 1 );
                    }
                    while( this.grid[cIndex] == this.grid[cIndex-this.cols] );
            }
    }
    
    /**
     * Plants count shapes, each in one random colour, so the board holds ready-made moves.
     */
    private void placeShapes( short count ) {
        // nextRandom never returns 0, so only shapes 1 to 11 of the 16 are drawn: shape 0 and the
        // four lines are never placed. Rows and columns likewise start at 1.
        short shapeLen = (short)(this.shapes.length - 4); // the length of the shapes array
        for( int i = 0; i < count; i++ ) {
            short shape = this.nextRandom( shapeLen ); // random shape
            short row = this.nextRandom( this.rows ); // random row num
            short col = this.nextRandom( this.cols ); // random column num
            // The first test rejects a shape running past the end of its row, the second one
            // running below the last row. A rejected draw is repeated without counting.
            short index;
            // check if shape out of bounds
            if(
                ((index = this.index(row, col)) + (shapes[shape][0]-1)) >= (row+1) * this.cols ||
                (index + ((shapes[shape][1]-1)*this.cols)) >= this.grid.length
              )
            { i--; continue; } // roll again
            short color = this.nextRandom( this.colorCount + 1 ); // random shape color
            // Cells are written row by row. A -1 moves index from just past the shape's width to
            // the start of the next row. Example with width 3 and 8 columns: start+3, plus 8-3-1,
            // plus 1 gives start+8.
            for( int f = 2; f < this.shapes[shape].length; f++ ) {
                if( this.shapes[shape][f] > 0 ){
                    this.grid[index] = color;
                }
                else if( this.shapes[shape][f] == -1 ) {
                    index += this.cols-this.shapes[shape][0] - 1;
                }
                index++;
            }
        }
    }

    /**
     * Drops gems into cleared cells and refills each column from the top. Rows are scanned top to
     * bottom, so any cleared cell above the current one has already been overwritten before it is
     * shifted down.
     */
    public final void dropAndRefill () {
        // initial stack value is 0
        short[] stack = new short[this.cols]; // create a stack array with 0 to cols indices
        for( int h = 0; h < this.rows; h++ ) // loop each rows
            for( int g = 0; g < this.cols; g++ ) { // loop each columns
                int index = (h * this.cols) + g; // loop each items
                if( this.grid[index] == this.clearValue ) { // if there is a clear value (9) at the index
                    // Count of cleared cells in this column, which is also how many top cells need
                    // new gems.
                    stack[g]++; // increase column stack by 1
                    for( int f = h; f > 0; f-- ) {
                        int in = (f * this.cols) + g;
                        this.grid[in] = this.grid[in-this.cols];
                    }
                }
            }
        // cellStack marks each refilled cell with its depth from the top, 1 for row 0, and 0
        // everywhere else.
        for( int x = 0; x < this.cellStack.length; x++)
            this.cellStack[x] = 0;
        for( int y = 0; y < stack.length; y++ )
            if( stack[y] != 0 ) {
                for( int u = 0; u < stack[y]; u++ ) {
                    short index = this.index(u, y);
                    this.grid[index] = this.nextRandom(this.colorCount + 1);
                    this.cellStack[index] = (short)(u+1);
                }
                stack[y] = 0;
            }
        this.noMoves = this.findHints();
    }
    
    /**
     * Scans every cell for runs of three or more going down and going right. A run is recorded
     * once, from its first cell: a cell that equals the one above (or to its left) starts no
     * vertical (or horizontal) scan. marked lists each cell once.
     */
    public final boolean findMatches () {
        boolean matched = false;
        for( int g = 0; g < this.rows; g++ ) // init vertical loop
            for( int h = 0; h < this.cols; h++ ) // init horizontal loop
            {
                int hor = 1; // initial horizontal 3-8 in-row variable
                int ver = 1; // initial vertical 3-8 in-column variable
                int index = this.index(g,h); // column, row -> must scan from the first index(0,0)
                // The vertical scan stops at cols*cols, so it takes the board as square.
                if( g < this.cols - 1 && ( g == 0 || this.grid[index] != this.grid[index-this.cols] ) ) {
                    // vertical matching (in columns)
                    while( this.grid[index] == this.grid[index+this.cols] ) { // if the next column items has the same value as current it keeps looping
                        ver++; // increase the in-row variable by 1
                        index = index + this.cols; // step one row down
                        if( index + this.cols >= this.cols*this.cols ) // check for array out of bounds
                            break; // jumps out of its array
                    }
                    
                    if( ver >= 3 ) {
                        this.markRun(g, h, 0, ver);
                        matched = true;
                    }
                }
                index = this.index(g,h); // re-declare index value
                if( h < this.cols - 1 && ( h == 0 || this.grid[index] != this.grid[index-1] ) ) {
                    // horizontal matching (in rows)
                    while( this.grid[index] == this.grid[index+1] ) { // if the next row items has the same value as current it keeps looping
                        hor++; // increase the in-row variable by 1
                        index++; // step to the next cell in the row
                        // Stops at the last cell of row g so a run does not continue into the next
                        // row.
                        if( index + 1 >= (g * this.cols + this.cols) ) // check for array out of bounds
                            break; // jumps out of its array
                    }
                    if( hor >= 3 ) {
                        // execute marking
                        this.markRun(g, h, hor, 0);
                        matched = true;
                    }
                }
            }
        return matched;
    }
    
    /**
     * Appends the run to removedRuns as -1, the gem value, then its cells. Each new cell is added
     * to marked and the run is scored. A hor of 3 or more means a horizontal run starting at
     * (g,h); otherwise ver gives a vertical one.
     */
    private void markRun( int g, int h, int hor, int ver ) {
        short index = this.index( g, h );
        // marking function
        if( hor >= 3 ) {
            this.addScore(hor);
            boolean marked = true;
            this.removedRuns = this.grow(this.removedRuns, 2+hor);
            int removedRunsIndex = (this.removedRuns.length-(2+hor)); // index depends on the increased removedCells length (inverse)
            this.removedRuns[ removedRunsIndex++ ] = -1;
            this.removedRuns[ removedRunsIndex++ ] = this.grid[index];
            for( int f = removedRunsIndex; f < (removedRunsIndex+hor); f++ )
            {
                // A cell crossed by two runs is listed in marked only once.
                for (int q = 0; q < this.marked.length; q++)
                    if (index == this.marked[q])
                        marked = false;
                if (marked) {
                    this.marked = this.grow(this.marked, 1);
                    this.marked[this.marked.length - 1] = index;
                }
                this.removedRuns[f] = index;
                index++;
                marked = true;
            }
        }
        else if( ver >= 3 ) {
            this.addScore(ver);
            boolean marked = true;
            this.removedRuns = this.grow(this.removedRuns, 2+ver);
            int removedRunsIndex = (this.removedRuns.length-(2+ver)); // index depends on the increased removedCells length (inverse)
            this.removedRuns[ removedRunsIndex++ ] = -1;
            this.removedRuns[ removedRunsIndex++ ] = this.grid[index];
            for( int f = removedRunsIndex; f < (removedRunsIndex+ver); f++ )
            {
                for (int q = 0; q < this.marked.length; q++)
                    if (index == this.marked[q])
                        marked = false;
                if (marked) {
                    this.marked = this.grow(this.marked, 1);
                    this.marked[this.marked.length - 1] = index;
                }
                this.removedRuns[f] = index;
                index+=this.cols; // step one row down
                marked = true;
            }
        }
    }
    
    /**
     * For each marked cell, every unmarked cell above it in the same column gains one weight,
     * giving how many rows that cell will fall. Example: two marked cells under an unmarked one
     * give it weight 2. The marks are used up at the end.
     */
    public final void computeWeights() {
        int markIndex = 0;
        this.weights = new short[this.grid.length];
        for( int h = 0; h < this.cols; h++ )
            for( int g = 0; g < this.rows; g++ )
            {
                short cIndex = this.index(g, h);
                for( int f = 0; f < this.marked.length; f++ )
                    if( cIndex == this.marked[f] ) {
                        markIndex = g-1;
                        for( int k = markIndex; k >= 0; k-- ) {
                            short index = this.index(k, h);
                            boolean nonMatch = true;
                            for( int l = 0; l < this.marked.length; l++ )
                                if( index == this.marked[l] )
                                    nonMatch = false;
                            if(nonMatch)
                                this.weights[index]++;
                        }
                    }
            }
        this.resetMarks();
    }
    
    /**
     * Walks removedRuns, skipping each -1 and gem-value pair, and sets every listed cell to
     * clearValue. An empty list clears nothing.
     */
    public final void clearMarked() {
        // iterate each position (in changed squares)
        for( int x = 0; x < this.removedRuns.length; ) {
            if( this.removedRuns[x] == -1 )
                x += 2;
            while( this.removedRuns[x] != -1 ) {
                this.grid[ this.removedRuns[x] ] = this.clearValue;
                x++;
                if( x >= this.removedRuns.length )
                    break;
            }
        }
    }
    
    /**
     * Looks for moves that would make a run of three, working on boardCopy. boardCopy is a 10 by
     * 10 copy of the 8 by 8 grid with a one-cell border. The border repeats the opposite edge
     * because shiftCells rotates rows and columns, so an edge cell ends up beside the other edge.
     * The four corners are not copied. Each hint adds a grid cell and a direction code to hints.
     */
    private boolean findHints() {
        boolean isDead = true;
        // compute for double-dim board
        for( int g = 0; g < 10; g++ )
            for( int h = 0; h < 10; h++ ) {
                // copy to "and-edge" board: cell (g, h) takes grid cell (g-1, h-1), wrapping around at the edges
                if( h == 0 ) {
                    if( g == 0 || g == 9 ) continue;
                    else this.boardCopy[g*10] = this.grid[(g*this.cols)-1]; // copy from grid center to left and right edge of the board
                }
                else if( h == 9 ) {
                    if( g == 0 || g == 9 ) continue;
                    this.boardCopy[g*10+9] = this.grid[(g-1)*this.cols]; // copy from grid center to left and right edge of the board
                }
                else if( g == 0 )
                    this.boardCopy[g*10+h] = this.grid[(this.rows-1)*this.cols + h - 1];
                else if( g == 9 )
                    this.boardCopy[g*10+h] = this.grid[ h - 1 ];
                else this.boardCopy[g*10+h] = this.grid[(this.cols * (g-1))+h - 1];   
            }
        short toSwap = 0;
        short swapWith = 0;
        int hInd = 0;
        this.hints = new short[0];
        // Positions are limited per shape size so every cell of the shape stays inside the copy.
        // Lines of three are tried only against the border, with the moving cell on the border
        // side.
        for( int g = 0; g < 10; g++ )
            for( int h = 0; h < 10; h++ ) {
                for( int f = 0; f < this.shapes.length; f++ )
                    // conduct a shape-by-shape evaluation. Condition depending on its width and height, then edges.
                    if( (this.shapes[f][0] == 3 && this.shapes[f][1] == 2 && h > 0 && h < 7 && g < 8 ) || // width 3, height 2, not out-of-bounds.
                        (this.shapes[f][0] == 2 && this.shapes[f][1] == 3 && g > 0 && g < 7 && h < 8 ) || // width 2, height 3, not out-of-bounds.
                        (this.shapes[f][0] == 3 && this.shapes[f][1] == 1 && g > 0 && g < 9 && h < 8 && ( (this.shapes[f][2] != 1 && h == 0) || (this.shapes[f][4] != 1 && h == 7) ) ) || // width 3 height 1
                        (this.shapes[f][0] == 1 && this.shapes[f][1] == 3 && h > 0 && h < 9 && g < 8 && ( (this.shapes[f][2] != 1 && g == 0) || (this.shapes[f][6] != 1 && g == 7) ) ) // out of bounds, only single-cell swap is available
                       )
                    {
                        // match counts value changes among the shape's gem cells. The first cell
                        // always counts because value starts at -1, so a count below 2 means all
                        // those cells already hold one gem value.
                        int match = 0;
                        short index = (short)(g*10 + h); // index of the array. Must immediately locate the first one
                        short value = -1;
                        
                        for( int k = 2; k < this.shapes[f].length; k++ ) {
                            if( this.shapes[f][k] > 0 ) {
                                if( value != this.boardCopy[index] )
                                    match++;
                                if( this.shapes[f][k] != 1 ) {
                                    toSwap = this.shapes[f][k];
                                    swapWith = index;
                                }
                                value = this.boardCopy[index];
                            }
                            else if( this.shapes[f][k] == -1 ) {
                                index += (10-this.shapes[f][0]) - 1;
                            }
                            index++;
                        }
                        if( match < 2 ) {
                            // if there is no match in three cell-base (- implying in two cell-base)
                            isDead = false;
                            // Room for one hint pair. Below, border cells are mapped back to the
                            // grid cell they copy: the bottom border to row 0, the top border to
                            // row 7, the right border to column 0 and the left border to column 7.
                            // Example: copy index 95 gives index(8,4)-64 = 4.
                            this.hints = this.grow( this.hints, 2 );
                            // normalize tables for and-sides to non-and-sides
                            if( swapWith >= 90 ) swapWith = (short)(this.index((swapWith/10) - 1, swapWith-((swapWith/10)*10)-1) - 64);
                            else if( swapWith < 10 ) swapWith = this.index(7, swapWith-1);
                            else if( swapWith/10*10+9 == swapWith ) swapWith = this.index((swapWith/10)-2, (swapWith-((swapWith/10)*10))-1);
                            else if( (swapWith/10)*10 == swapWith ) swapWith = this.index((swapWith/10) - 1, 7);
                            else swapWith = this.index((swapWith/10) - 1, (swapWith-((swapWith/10)*10))-1);
                            this.hints[ hInd ] = swapWith;
                            this.hints[ hInd+1 ] = toSwap;
                            hInd += 2;
                        }
                    }
            }
        this.noMoves = isDead;
        return isDead;
    }
    
    /**
     * True when some hint in the line through cellIndex carries this direction: its column for 2
     * and 3, its row for 4 and 5. rows serves as the row length here, so this takes the board as
     * square.
     */
    public final boolean hasHint( int cellIndex, int direction ) {
        // Column of cellIndex; example with 8 per row: 19 gives 3.
        int start = cellIndex - (cellIndex / this.rows) * this.rows;
        boolean hint = false;
        // directions 2 and 3 scan the cell's column, 4 and 5 its row
        switch( direction ) {
            case 2:
                while( start < this.grid.length ) {
                    for( int f = 0; f < this.hints.length; f += 2 )
                        if( start == this.hints[f] && direction == this.hints[f+1] )
                            hint = true;
                    start += this.rows;
                }
                break;
            case 3:
                while( start < this.grid.length ) {
                    for( int f = 0; f < this.hints.length; f += 2 )
                        if( start == this.hints[f] && direction == this.hints[f+1] )
                            hint = true;
                    start += this.rows;
                }
                break;
            case 4:
                start = this.rows * (cellIndex / this.rows);
                for( int g = start; g < (start+this.rows); g++ ) {
                    for( int f = 0; f < this.hints.length; f+=2 )
                        if( g == this.hints[f] && direction == this.hints[f+1] )
                            hint = true;
                }
                break;
            case 5:
                start = this.rows * (cellIndex / this.rows);
                for( int g = start; g < (start+this.rows); g++ ) {
                    for( int f = 0; f < this.hints.length; f+=2 )
                        if( g == this.hints[f] && direction == this.hints[f+1] )
                            hint = true;
                }
                break;
        }
        return hint;
    }
    
    /**
     * Rotates one row or column by one cell, wrapping the end cell round. 4 moves a row left, 5
     * right, 2 a column up, 3 down. startCell must be the first cell of the row for 4 and 5, and a
     * top-row cell for 2 and 3. Example for 4: a b c ... h becomes b c ... h a.
     */
    public final void shiftCells( short startCell, int direction ) {
        short temp;
        switch( direction ) {
            case 4:
                temp = this.grid[startCell];
                for( int g = startCell; g < ((startCell + this.rows) - 1); g++ ) {
                    this.grid[g] = this.grid[g+1];
                }
                this.grid[ (startCell + this.rows) - 1] = temp;
                break;
            case 5:
                temp = this.grid[(startCell + this.rows) - 1];
                for( int g = (startCell + this.rows) - 1; g > startCell; g-- ) {
                    this.grid[g] = this.grid[g-1];
                }
                this.grid[startCell] = temp;
                break;
            case 2:
                temp = this.grid[startCell];
                // store and shift the temporary indices first
                for( int g = startCell; g < (this.grid.length - this.rows); g += this.rows ) {
                    this.grid[g] = this.grid[g+this.rows];
                }
                this.grid[ (startCell + ((this.rows - 1) * this.rows)) ] = temp;
                break;
            case 3:
                temp = this.grid[startCell + ((this.rows - 1) * this.rows) ];
                // store and shift the temporary indices first
                for( int g = startCell + ((this.rows - 1) * this.rows); g > startCell; g -= this.rows ) {
                    this.grid[g] = this.grid[g-this.rows];
                }
                this.grid[ startCell ] = temp;
                break;
        }
    }
    
    /**
     * Each run scores 10 per cell, so a run of 4 adds 40, and counts as one combo step.
     */
    private void addScore( int len ) {
        if( this.scoring ) {
            this.score += len*10;
            this.comboCount++;
        }
    }
    
    /**
     * Returns a value in 1..len-1 that differs from the previous draw. The shift drops the sign
     * bit so the remainder is never negative. With len 2 only 1 can come out, so after a 1 the
     * loop would not end; len needs to be at least 3.
     */
    private short nextRandom( final int len ) {
        // draw until the value is non-zero and differs from the previous one
        short rand;
        while( (rand = (short)((this.random.nextInt() >>> 1) % len)) == this.lastValue || rand == 0 );
        this.lastValue = rand;
        return rand;
    }
    
    /**
     * Flat index of row y, column x; example with 8 columns: index(2,3) is 19.
     */
    public final short index( final int y, final int x ) {
        return (short)((y * this.cols) + x);
    }
    
    /**
     * Returns a copy with len extra zeroed entries at the end.
     */
    private static short[] grow( short[] array, int len ) {
        short[] newArr = new short[array.length+len];
        System.arraycopy( array, 0, newArr, 0, array.length );
        return newArr;
    }
    
    private void resetMarks() {
        this.marked = new short[0];
    }

    public final void resetRuns() {
        this.removedRuns = new short[0];
    }
};
