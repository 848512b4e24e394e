/*
 * Tests GemBoard on an 8 by 8 grid indexed row * 8 + column, with six colours. deadBoard deals a
 * board and then overwrites it with Phone's pattern, which has no move. put plants given values in
 * given cells to build runs. The cases cover scoring and recording runs, a fresh deal having no
 * run and a hint, shifting a line, dropping and refilling, and fall distances.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GemBoardTest {

	/** A dealt board in the endless game's mode, then filled so that it has no move. */
	private static GemBoard deadBoard() {
		GameCanvas.colorCount = 6;
		GemBoard board = new GemBoard(8, 8, null);
		board.start();
		Phone.deadBoard(board);
		return board;
	}

	private static void put(GemBoard board, int value, int... cells) {
		for (int cell : cells) {
			board.grid[cell] = (short)value;
		}
	}

	@Test
	public void eachRunIsRecordedAndScoredOnce() {
		GemBoard board = deadBoard();
		put(board, 1, 17, 18, 19, 20);
		put(board, 3, 38, 46, 54);
		assertTrue(board.findMatches());
		assertEquals(70, board.score);
		assertEquals(2, board.comboCount);
		// removedRuns lists each run as -1, its value, then its cells: here the row of four at 17
		// to 20, then the column of three at 38, 46 and 54.
		assertArrayEquals(new short[] { -1, 1, 17, 18, 19, 20, -1, 3, 38, 46, 54 }, board.removedRuns);
	}

	@Test
	public void aDealtBoardHoldsNoRunAndHasAHint() {
		for (int deal = 0; deal < 20; deal++) {
			GameCanvas.colorCount = 6;
			GemBoard board = new GemBoard(8, 8, null);
			board.start();
			assertFalse(board.findMatches());
			assertFalse(board.noMoves);
		}
	}

	@Test
	public void aBoardWithoutMovesHasNoHint() {
		GemBoard board = deadBoard();
		board.dropAndRefill();
		assertTrue(board.noMoves);
		for (int cell = 0; cell < 64; cell++) {
			for (int direction = 2; direction <= 5; direction++) {
				// Every cell is tried with every direction, not only the starts of lines.
				assertFalse(board.hasHint(cell, direction));
			}
		}
	}

	@Test
	public void aHintedShiftRotatesItsLineAndMakesTheRun() {
		// direction, line start, the three cells that hold the move, the run after it
		int[][] cases = {
			{ 5, 24, 20, 36, 27, 20, 28, 36 },
			{ 4, 24, 20, 36, 29, 20, 28, 36 },
			{ 3, 4, 34, 35, 28, 34, 35, 36 },
			{ 2, 4, 34, 35, 44, 34, 35, 36 },
		};
		for (int[] move : cases) {
			GemBoard board = deadBoard();
			put(board, 7, move[2], move[3], move[4]);
			board.dropAndRefill();
			assertFalse(board.findMatches());
			assertTrue(board.hasHint(move[1], move[0]));
			short[] before = board.grid.clone();
			board.shiftCells((short)move[1], move[0]);
			// Directions 2 and 3 move a column, so the step is 8; directions 4 and 5 move a row,
			// so the step is 1. With by 1, each cell takes its successor's value, a shift up or
			// left; with by 7, it takes its predecessor's, a shift down or right. In the first
			// case the 7 at 27 moves to 28, between 20 and 36.
			int step = move[0] < 4 ? 8 : 1;
			int by = move[0] == 3 || move[0] == 5 ? 7 : 1;
			for (int i = 0; i < 8; i++) {
				assertEquals(before[move[1] + (i + by) % 8 * step], board.grid[move[1] + i * step]);
			}
			assertTrue(board.findMatches());
			assertArrayEquals(new short[] { -1, 7, (short)move[5], (short)move[6], (short)move[7] }, board.removedRuns);
		}
	}

	@Test
	public void dropAndRefillFillsClearedCellsFromTheTopAndMarksTheirDepth() {
		GemBoard board = deadBoard();
		short[] before = board.grid.clone();
		put(board, 9, 19, 43, 6);
		board.dropAndRefill();
		// Source cells for column 3 after cells 19 and 43 are cleared: the six surviving cells
		// fall to rows 2 to 7, and rows 0 and 1 are refilled.
		int[] column3 = { -1, -1, 3, 11, 27, 35, 51, 59 };
		for (int row = 0; row < 8; row++) {
			int cell = row * 8 + 3;
			if (column3[row] < 0) {
				assertTrue(board.grid[cell] >= 1 && board.grid[cell] <= 6);
			} else {
				assertEquals(before[column3[row]], board.grid[cell]);
			}
			// New cells in column 3 get 1 in row 0 and 2 in row 1. Cell 6 is the only cell cleared
			// in its column, so its refill gets 1, and untouched cell 14 keeps its value and 0.
			assertEquals(row < 2 ? row + 1 : 0, board.cellStack[cell]);
		}
		assertEquals(1, board.cellStack[6]);
		assertEquals(before[14], board.grid[14]);
		assertEquals(0, board.cellStack[14]);
	}

	@Test
	public void computeWeightsGivesEachCellAboveARunItsDrop() {
		GemBoard board = deadBoard();
		put(board, 2, 24, 25, 26);
		put(board, 3, 45, 53, 61);
		assertTrue(board.findMatches());
		board.computeWeights();
		for (int cell = 0; cell < 64; cell++) {
			// Cells in columns 0 to 2 above the row run at 24 to 26 fall 1. Cells in column 5
			// above 45 fall 3, the length of the column run at 45, 53 and 61. Every other cell
			// gets 0.
			int expected = cell < 24 && cell % 8 < 3 ? 1 : cell < 45 && cell % 8 == 5 ? 3 : 0;
			assertEquals("cell " + cell, expected, board.weights[cell]);
		}
	}
}
