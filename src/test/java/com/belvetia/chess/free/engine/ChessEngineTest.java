/*
 * Unit tests of the chess engine's rules, undo, game results, computer search and opening book,
 * all driven by move strings. The helpers replay a move list with each move asserted legal and
 * check candidate moves without playing them, and the engine fills the castled, captured, ep and
 * promoted fields that the tests then read.
 */
package com.belvetia.chess.free.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.belvetia.chess.free.Move;

public class ChessEngineTest {

	/**
	 * Every move, for either colour, is built as a player-one move with only moveStr set.
	 */
	private static Move move(String s) {
		Move m = new Move(Move.MOVE_PLAYER1);
		m.moveStr = s;
		return m;
	}

	/** A new game with the moves played; each must be legal. */
	private static ChessEngine game(String moves) {
		ChessEngine engine = new ChessEngine();
		engine.newGame();
		// An empty list splits to one empty token, which the length check skips, so game("") is
		// the start position.
		for (String s : moves.trim().split("\\s+"))
			if (s.length() > 0)
				assertTrue(s, engine.playHumanMove(move(s)));
		return engine;
	}

	private static boolean valid(ChessEngine engine, String s) {
		return engine.isMoveValid(move(s));
	}

	/**
	 * initEngine is given the folder, which holds the text as book.txt.
	 */
	private static File bookFolder(String text) throws IOException {
		File dir = Files.createTempDirectory("book").toFile();
		try (FileWriter out = new FileWriter(new File(dir, "book.txt"))) {
			out.write(text);
		}
		return dir;
	}

	@Test
	public void malformedMovesAreRefused() {
		ChessEngine engine = game("");
		// Each is refused for its own reason: null, empty, too short, an extra x, rank 9, file i,
		// upper case, a promotion letter off the last rank, and a pawn step of three squares.
		for (String s : new String[] {null, "", "e2", "e2e4x", "e2e9", "i2i4", "E2E4", "e2e4q", "e2e5"})
			assertFalse(String.valueOf(s), valid(engine, s));
		assertTrue(valid(engine, "e2e4"));
	}

	@Test
	public void movesIntoCheckAreRefused() {
		ChessEngine engine = game("e2e4 e7e5 e1e2 d8g5");
		// With the king on e2, e3 lies on the g5 queen's diagonal while d3 does not.
		assertFalse(valid(engine, "e2e3"));
		assertTrue(valid(engine, "e2d3"));
		engine = game("d2d3 e7e5 c1d2 f8b4");
		assertFalse("pinned bishop", valid(engine, "d2e3"));
		assertTrue(valid(engine, "d2c3"));
	}

	@Test
	public void castlingOutOfOrThroughCheckIsRefused() {
		ChessEngine engine = game("g2g3 b7b6 g1f3 c8a6 f1h3 e7e6 e2e4 h7h6");
		// e2 is empty, so the a6 bishop reaches f1, the square the king crosses.
		assertFalse("f1 attacked", valid(engine, "e1g1"));
		engine = game("e2e4 d7d5 e4d5 d8d5 g1f3 a7a6 f1c4 d5e5");
		assertTrue(engine.isCurrentPlayerInCheck());
		assertFalse("in check", valid(engine, "e1g1"));
		engine = game("g1f3 g8f6 g2g3 g7g6 f1g2 f8g7 h1g1 h8g8 g1h1 g8h8");
		assertFalse("rook has moved", valid(engine, "e1g1"));
	}

	@Test
	public void castlingMovesTheRook() {
		ChessEngine engine = game("e2e4 e7e5 g1f3 g8f6 f1c4 f8c5");
		Move m = move("e1g1");
		assertTrue(engine.playHumanMove(m));
		// The codes are 1 and 3 for white's and black's king side castling, and 2 and 4 for the
		// queen side.
		assertEquals(1, m.castled);
		m = move("e8g8");
		assertTrue(engine.playHumanMove(m));
		assertEquals(3, m.castled);
		assertTrue("rook on f1", valid(engine, "f1e1"));
		assertTrue("h1 empty", valid(engine, "g1h1"));

		engine = game("d2d4 d7d5 b1c3 b8c6 c1f4 c8f5 d1d2 d8d7");
		m = move("e1c1");
		assertTrue(engine.playHumanMove(m));
		assertEquals(2, m.castled);
		m = move("e8c8");
		assertTrue(engine.playHumanMove(m));
		assertEquals(4, m.castled);
		assertEquals(0, m.promoted);
		assertTrue(valid(engine, "d1e1"));
	}

	@Test
	public void enPassantOnlyRightAfterTheDoubleStep() {
		ChessEngine engine = game("e2e4 a7a6 e4e5 d7d5");
		Move m = move("e5d6");
		assertTrue(engine.isMoveValid(m));
		assertTrue(m.ep);
		assertEquals(2, m.captured);
		assertFalse(game("e2e4 a7a6 e4e5 d7d5 a2a3 a6a5").isMoveValid(move("e5d6")));

		engine = game("a2a3 d7d5 a3a4 d5d4 e2e4");
		m = move("d4e3");
		assertTrue(engine.playHumanMove(m));
		assertTrue(m.ep);
		assertEquals(1, m.captured);
		// The captured e4 pawn is gone, so e4e5 has no piece to move, and the d2 pawn can now take
		// the black pawn on e3.
		assertFalse("e4 pawn is gone", valid(engine, "e4e5"));
		assertTrue(valid(engine, "d2e3"));
	}

	@Test
	public void promotionNeedsTheLetterAndFillsTheCode() {
		ChessEngine engine = game("h2h4 g7g5 h4g5 f7f6 g5g6 a7a6 g6h7 a6a5");
		assertFalse(valid(engine, "h7g8"));
		Move m = move("h7g8n");
		assertTrue(engine.isMoveValid(m));
		// captured and promoted share the piece codes seen across these tests: pawns 1 for white
		// and 2 for black, knights 3 and 4, 8 for a black rook and 9 for a white queen.
		assertEquals(3, m.promoted);
		assertEquals(4, m.captured);
		m = move("h7g8q");
		assertTrue(engine.playHumanMove(m));
		assertEquals(9, m.promoted);

		engine = game("a2a3 h7h5 g2g4 h5g4 h2h3 g4h3 a3a4 h3h2 a4a5");
		m = move("h2g1r");
		assertTrue(engine.playHumanMove(m));
		assertEquals(8, m.promoted);
		assertEquals(3, m.captured);
	}

	@Test
	public void resultCodes() {
		ChessEngine engine = game("f2f3 e7e5 g2g4");
		// 0 while play goes on, 2 after black mates with the queen on h4, 3 after white mates on
		// f7, and 1 for the stalemate line below.
		assertEquals(0, engine.getResultCode());
		assertTrue(engine.playHumanMove(move("d8h4")));
		assertEquals(2, engine.getResultCode());
		assertEquals(3, game("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6 h5f7").getResultCode());
		assertEquals(1, game("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 "
				+ "b8c8 f7g6 c8e6").getResultCode());
	}

	@Test
	public void fiftyMoveRule() {
		// White cycles through 4 distinct placements and black through 7, so a position comes back
		// only every 28 moves and none occurs a third time within the 100 half-moves.
		String[] white = {"g1f3", "f3g5", "g5h3", "h3g1"};
		String[] black = {"d8e7", "b8c6", "e7f6", "c6b4", "f6d8", "b4a6", "a6b8"};
		ChessEngine engine = game("e2e4 e7e5");
		// Only knights and the queen move, so there is never a capture or a pawn move; at i = 9
		// black plays black[4], "f6d8".
		for (int i = 0; i < 100; i++) {
			assertEquals(0, engine.getResultCode());
			String s = i % 2 == 0 ? white[i / 2 % 4] : black[i / 2 % 7];
			assertTrue(s, engine.playHumanMove(move(s)));
		}
		assertEquals(4, engine.getResultCode());
	}

	@Test
	public void threefoldRepetition() {
		ChessEngine engine = game("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1");
		assertEquals(0, engine.getResultCode());
		// The start position now stands for the third time: at the start, after four half-moves
		// and after eight.
		assertTrue(engine.playHumanMove(move("f6g8")));
		assertEquals(5, engine.getResultCode());
		// undoMove(null) takes back the last move, and the result code returns to 0.
		engine.undoMove(null);
		assertEquals(0, engine.getResultCode());
	}

	@Test
	public void undoRestoresThePosition() {
		ChessEngine engine = game("e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 e1e2");
		engine.undoMove(null);
		assertTrue("castling right back", valid(engine, "e1g1"));

		engine = game("e2e4 a7a6 e4e5 d7d5 h2h3 a6a5");
		engine.undoMove(null);
		engine.undoMove(null);
		assertTrue("en passant chance back", valid(engine, "e5d6"));

		engine = game("e2e4 d7d5 e4d5");
		engine.undoMove(null);
		Move m = move("e4d5");
		assertTrue("captured pawn back", engine.isMoveValid(m));
		assertEquals(2, m.captured);
		engine.undoMove(null);
		engine.undoMove(null);
		// Only two moves remain, so the third undo runs on an empty history and leaves the start
		// position with white to move.
		engine.undoMove(null);
		assertTrue(valid(engine, "e2e4"));
		assertFalse(valid(engine, "e7e5"));
	}

	@Test
	public void computerFindsMateInOneAndObeysCancel() throws IOException {
		ChessEngine engine = game("");
		// A book holding only a comment line gives no opening move, so the mate found below comes
		// from the search.
		engine.initEngine(bookFolder("# none\n").getPath());
		for (String s : "e2e4 e7e5 f1c4 b8c6 d1h5 g8f6".split(" "))
			assertTrue(engine.playHumanMove(move(s)));
		engine.cancelSearch();
		Move m = new Move(Move.MOVE_COMPUTER);
		// Because the search was cancelled beforehand, playComputerMove returns false and plays
		// nothing.
		assertFalse(engine.playComputerMove(m, 1f));
		assertTrue("nothing played", valid(engine, "h5f7"));
		engine.undoMove(null);
		assertTrue(engine.playHumanMove(move("g8f6")));
		assertTrue(engine.playComputerMove(m, 0f));
		assertEquals("h5f7", m.moveStr);
		assertEquals(3, engine.getResultCode());
	}

	@Test
	public void everyBookLineIsLegal() throws IOException {
		List<String> lines = Files.readAllLines(new File("src/main/assets/book.txt").toPath());
		// Read from the shipped assets relative to the working directory; the first line must be a
		// comment, and every other non-blank line must replay legally from the start.
		assertTrue(lines.get(0).startsWith("#"));
		int count = 0;
		for (String line : lines) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			game(line);
			count++;
		}
		assertTrue(count >= 15);
	}

	@Test
	public void computerOpensFromTheBook() throws IOException {
		// The book is loaded through one engine and read by another, so this test depends on the
		// book being shared between instances.
		new ChessEngine().initEngine(bookFolder("# test\na2a3 e7e5\nh2h4 d7d5\n").getPath());
		ChessEngine engine = new ChessEngine();
		engine.newGame();
		Move m = new Move(Move.MOVE_COMPUTER);
		assertTrue(engine.playComputerMove(m, 1f));
		assertTrue(m.moveStr, Arrays.asList("a2a3", "h2h4").contains(m.moveStr));
		assertEquals(13, m.captured);
	}
}
