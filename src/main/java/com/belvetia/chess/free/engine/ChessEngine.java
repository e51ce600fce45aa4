/*
 * Plays chess for the app. It keeps the game position as a 64-entry array with make and unmake,
 * checks and plays human moves given as coordinate strings such as e2e4 or e7e8q, and reports
 * results. It picks computer moves from a shared opening book or from an iterative deepening
 * search. parse turns a string into the internal move encoding, and fill writes the app's Move
 * fields back from it. Every change to the game raises generation, which lets playComputerMove
 * drop a result found for a position that no longer stands.
 */
package com.belvetia.chess.free.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import android.util.Log;

import com.belvetia.chess.free.Move;
import com.belvetia.chess.free.data.EngineFiles;

/**
 * Chess rules, an opening book and a small alpha-beta search. Squares are row * 8 + col with row
 * 0 being rank 8, so "a8" is 0 and "h1" is 63.
 *
 * All methods but cancelSearch and playComputerMove are synchronized. playComputerMove takes the
 * lock only to copy the position and to play its result, and searches the copy without it, so
 * the UI thread can keep calling the other methods. A result is dropped when the game was changed
 * meanwhile.
 */
public class ChessEngine {

	/** Internal pieces: a type below, positive for white and negative for black, 0 empty. */
	private static final int PAWN = 1, KNIGHT = 2, BISHOP = 3, ROOK = 4, QUEEN = 5, KING = 6;
	/** The app's code of each white piece type; the black code is one more. */
	private static final int[] APP_CODE = {0, 1, 3, 11, 7, 9, 5};
	/**
	 * Centipawn material per internal type, used by evaluate and by move ordering; the king counts
	 * 0, so it adds nothing to material or to the endgame test.
	 */
	private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 0};
	/**
	 * Written to Move.captured when a move takes nothing; it lies past the piece codes 1 to 12.
	 */
	private static final int NO_CAPTURE = 13;
	/** A move is from | to << 6 | promotion type << 12 | flag << 15. */
	private static final int FLAG_EP = 1, FLAG_CASTLE = 2;
	/**
	 * MATE minus the ply marks a mate, INF bounds every score, MAX_PLY caps the search depth, and
	 * MAX_MOVES sizes the move lists and the initial undo stacks.
	 */
	private static final int MATE = 100000, INF = 1000000, MAX_PLY = 64, MAX_MOVES = 256;

	/**
	 * For each square, the squares a knight or a king reaches, filled once by the static block
	 * below.
	 */
	private static final int[][] KNIGHT_TARGETS = new int[64][];
	private static final int[][] KING_TARGETS = new int[64][];
	/** RAYS[sq][d] lists the squares from sq outwards; d 0-3 are straight, 4-7 diagonal. */
	private static final int[][][] RAYS = new int[64][8][];
	/** The castling rights are ANDed with the masks of both squares of every move. */
	private static final int[] CASTLE_MASK = new int[64];
	/**
	 * Zobrist keys, one per piece code (board value + 6, so -6 to 6 map to rows 0 to 12) and
	 * square, one per castling state, one per en passant square, and one for black to move. XORing
	 * them gives the position keys that repetition counting compares.
	 */
	private static final long[][] Z_PIECE = new long[13][64];
	private static final long[] Z_CASTLE = new long[16];
	private static final long[] Z_EP = new long[64];
	private static final long Z_SIDE;

	static {
		int[][] jumps = {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};
		int[][] dirs = {{-1, 0}, {1, 0}, {0, 1}, {0, -1}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
		for (int sq = 0; sq < 64; sq++) {
			KNIGHT_TARGETS[sq] = targets(sq, jumps, false);
			KING_TARGETS[sq] = targets(sq, dirs, false);
			for (int d = 0; d < 8; d++)
				RAYS[sq][d] = targets(sq, new int[][] {dirs[d]}, true);
		}
		// Squares that never hold a starting king or rook keep all four rights. Moving from or
		// capturing on e1 (60) clears both white bits and leaves 12; h1 (63) clears bit 1, a1 (56)
		// bit 2, e8 (4) both black bits, h8 (7) bit 4 and a8 (0) bit 8.
		Arrays.fill(CASTLE_MASK, 15);
		CASTLE_MASK[60] = 12;
		CASTLE_MASK[63] = 14;
		CASTLE_MASK[56] = 13;
		CASTLE_MASK[4] = 3;
		CASTLE_MASK[7] = 11;
		CASTLE_MASK[0] = 7;
		// A fixed seed gives the same keys on every run.
		Random rnd = new Random(0x5EEDL);
		for (long[] row : Z_PIECE)
			for (int sq = 0; sq < 64; sq++)
				row[sq] = rnd.nextLong();
		for (int i = 0; i < 16; i++)
			Z_CASTLE[i] = rnd.nextLong();
		for (int i = 0; i < 64; i++)
			Z_EP[i] = rnd.nextLong();
		Z_SIDE = rnd.nextLong();
	}

	/**
	 * Collects the target squares from sq for each (row, column) step. With slide it keeps
	 * stepping to the board edge; otherwise it takes one step. No call yields more than eight
	 * squares: a knight or king has at most eight targets and one ray at most seven.
	 */
	private static int[] targets(int sq, int[][] deltas, boolean slide) {
		int[] found = new int[8];
		int n = 0;
		for (int[] d : deltas) {
			int r = (sq >> 3) + d[0], c = (sq & 7) + d[1];
			while (r >= 0 && r < 8 && c >= 0 && c < 8) {
				found[n++] = r * 8 + c;
				if (!slide)
					break;
				r += d[0];
				c += d[1];
			}
		}
		return Arrays.copyOf(found, n);
	}

	/** Book lines as move strings; replaced as a whole by initEngine and shared by all instances. */
	private static volatile List<String[]> book = new ArrayList<String[]>();

	private final Random random = new Random();
	/**
	 * Coordinate strings of the moves played since the last new game, used to follow book lines.
	 */
	private final List<String> played = new ArrayList<String>();
	private Position pos;
	/**
	 * Raised by every change to the game and compared by playComputerMove.
	 */
	private int generation;
	/**
	 * Milliseconds a computer search may use beyond depth 1; set by setTimeConstraints.
	 */
	private long timeBudgetMs = 5000;
	/**
	 * Volatile, so a search running without the lock sees a cancel made on another thread.
	 */
	private volatile boolean cancelled;

	public ChessEngine() {
		newGame();
	}

	/**
	 * Loads book.txt from dataPath into the book of all instances (a missing or unreadable file
	 * gives an empty book) and starts a new game.
	 */
	public synchronized void initEngine(String dataPath) {
		List<String[]> lines = new ArrayList<String[]>();
		// Blank lines and lines starting with # are skipped; every other line is split on
		// whitespace into one book line of move strings.
		try (BufferedReader in = new BufferedReader(new FileReader(new File(dataPath, EngineFiles.BOOK_FILE)))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					lines.add(line.split("\\s+"));
			}
		} catch (IOException | RuntimeException e) {
			// Any failure drops what was read, so the book is either complete or empty.
			lines.clear();
		}
		// Assigned in one step, so a concurrent bookMove on another instance iterates either the
		// old list or the new one, never a half-filled list.
		book = lines;
		newGame();
	}

	public synchronized void newGame() {
		pos = new Position();
		// Row 0 is black's back rank and row 7 is white's. Black pieces are therefore negative on
		// squares 0 to 15, white pieces positive on 48 to 63, and the kings stand on e8 (4) and e1
		// (60).
		int[] back = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};
		for (int c = 0; c < 8; c++) {
			pos.board[c] = -back[c];
			pos.board[8 + c] = -PAWN;
			pos.board[48 + c] = PAWN;
			pos.board[56 + c] = back[c];
		}
		pos.castle = 15;
		pos.kingSq[0] = 60;
		pos.kingSq[1] = 4;
		// keys[0] must match the position before the first make, since make and repetitions build
		// on it.
		pos.keys[0] = pos.computeKey();
		resetGame();
	}

	public synchronized void clearGameBoard() {
		// An empty board with no kings: kingSq stays -1, so the check tests report no check.
		pos = new Position();
		pos.keys[0] = pos.computeKey();
		resetGame();
	}

	private void resetGame() {
		played.clear();
		// A search started on the old game is thrown away when it compares generation.
		generation++;
		cancelled = false;
	}

	/**
	 * The computer may use timeLimit seconds plus increment seconds for a move, or
	 * timeLimit / movesToGo plus increment when movesToGo is above 0.
	 */
	public synchronized void setTimeConstraints(int movesToGo, int timeLimit, int increment) {
		// Integer seconds: 300 seconds over 40 moves with a 2 second increment gives 7 + 2 = 9, a
		// budget of 9000 ms. A negative total is held at 0.
		long seconds = movesToGo > 0 ? timeLimit / movesToGo : timeLimit;
		timeBudgetMs = Math.max(0, (seconds + increment) * 1000L);
	}

	public synchronized boolean isMoveValid(Move move) {
		// Only a string naming a legal move yields m. The move's other fields are then filled for
		// the app, and the position stays unchanged.
		int m = parse(move.moveStr);
		if (m < 0)
			return false;
		fill(move, m);
		return true;
	}

	public synchronized boolean playHumanMove(Move move) {
		int m = parse(move.moveStr);
		if (m < 0)
			return false;
		fill(move, m);
		play(m);
		// A human move clears an earlier cancel, so the next computer move may search.
		cancelled = false;
		return true;
	}

	/** Takes back the last move played; the argument is not needed. */
	public synchronized void undoMove(Move move) {
		cancelled = false;
		// There is nothing to take back at the start or after clearGameBoard.
		if (pos.ply == 0)
			return;
		pos.unmake();
		played.remove(played.size() - 1);
		// This changes the game, so a search in flight is dropped.
		generation++;
	}

	public synchronized int getResultCode() {
		// With no legal moves the result is 2 when white to move is mated, 3 when black is, and 1
		// for stalemate. Otherwise it is 4 after 100 plies without a pawn move or capture, 5 when
		// the position has occurred three times, and 0 while play goes on.
		if (pos.legalMoves(new int[MAX_MOVES]) == 0)
			return pos.inCheck() ? (pos.side > 0 ? 2 : 3) : 1;
		if (pos.halfMoves >= 100)
			return 4;
		if (pos.repetitions() >= 3)
			return 5;
		return 0;
	}

	public synchronized boolean isCurrentPlayerInCheck() {
		return pos.inCheck();
	}

	/** Stops a running or the next search; cleared by the methods that change the game. */
	public void cancelSearch() {
		cancelled = true;
	}

	/**
	 * Finds and plays a move for the side to move, from the book or by a search of at most
	 * 1 + round(difficulty * 3) plies. Returns false, playing nothing, when the game is over, the
	 * search was cancelled or the game was changed during the search.
	 */
	public boolean playComputerMove(Move move, float difficulty) {
		Position copy;
		int gen, chosen;
		long deadline;
		synchronized (this) {
			// A cancel or a finished game ends the call before any copy or search.
			if (cancelled || getResultCode() != 0)
				return false;
			gen = generation;
			// The search works on this copy so the lock can be released while it runs.
			copy = pos.copy();
			deadline = System.currentTimeMillis() + timeBudgetMs;
			// The book lookup stays under the lock because it reads played and pos.
			chosen = bookMove();
		}
		if (chosen < 0) {
			// Difficulty is held to 0..1. A difficulty of 0.5 gives 1 + round(1.5) = 3 plies, 1
			// gives 4, and 0 or below gives 1.
			float level = difficulty > 0 ? Math.min(difficulty, 1f) : 0f;
			chosen = new Search(copy, deadline).run(1 + Math.round(level * 3));
		}
		synchronized (this) {
			// The result is played only if nothing cancelled or changed the game while the lock
			// was free.
			if (cancelled || gen != generation || chosen < 0)
				return false;
			fill(move, chosen);
			play(chosen);
			return true;
		}
	}

	public synchronized void displayBoard(int unused) {
		for (int r = 0; r < 8; r++) {
			StringBuilder line = new StringBuilder();
			for (int c = 0; c < 8; c++) {
				int p = pos.board[r * 8 + c];
				// Indexed by piece type: white is upper case, black lower case and an empty square
				// a dot. Row 0 (rank 8) is logged first.
				char ch = ".pnbrqk".charAt(Math.abs(p));
				line.append(p > 0 ? Character.toUpperCase(ch) : ch);
				if (c < 7)
					line.append(' ');
			}
			Log.v("ChessEngine", line.toString());
		}
	}

	private void play(int m) {
		// The string is made before make, and played grows by exactly one per move so bookMove can
		// match it.
		played.add(moveString(m));
		pos.make(m);
		generation++;
	}

	/** A random legal next move of the book lines that begin with the moves played, or -1. */
	private int bookMove() {
		int k = played.size();
		List<Integer> candidates = new ArrayList<Integer>();
		for (String[] line : book) {
			// A book line fits when it is longer than the moves played and each played move equals
			// its entry; its next entry is then tried. Lines that share a next move each add it,
			// so common continuations are chosen more often.
			boolean match = line.length > k;
			for (int i = 0; i < k && match; i++)
				match = line[i].equals(played.get(i));
			int m = match ? parse(line[k]) : -1;
			if (m >= 0)
				candidates.add(m);
		}
		return candidates.isEmpty() ? -1 : candidates.get(random.nextInt(candidates.size()));
	}

	/** The legal move the string names in the current position, or -1. */
	private int parse(String s) {
		// Accepts four characters, or five with a promotion letter. For example, e2e4 gives from 6
		// * 8 + 4 = 52 and to 4 * 8 + 4 = 36.
		if (s == null || (s.length() != 4 && s.length() != 5))
			return -1;
		int fc = s.charAt(0) - 'a', fr = '8' - s.charAt(1), tc = s.charAt(2) - 'a', tr = '8' - s.charAt(3);
		if (fc < 0 || fc > 7 || fr < 0 || fr > 7 || tc < 0 || tc > 7 || tr < 0 || tr > 7)
			return -1;
		int promo = 0;
		if (s.length() == 5) {
			// n, b, r or q map to 0-3, and adding KNIGHT gives types 2-5.
			promo = "nbrq".indexOf(s.charAt(4));
			if (promo < 0)
				return -1;
			promo += KNIGHT;
		}
		int wanted = (fr * 8 + fc) | (tr * 8 + tc) << 6 | promo << 12;
		int[] list = new int[MAX_MOVES];
		int n = pos.legalMoves(list);
		// Comparing the low 15 bits ignores the flag. En passant and castling are thus found from
		// plain from-to strings, and the returned move carries its flag.
		for (int i = 0; i < n; i++)
			if ((list[i] & 0x7fff) == wanted)
				return list[i];
		return -1;
	}

	private static String moveString(int m) {
		int from = m & 63, to = (m >> 6) & 63, promo = (m >> 12) & 7;
		String s = "" + (char) ('a' + (from & 7)) + (char) ('8' - (from >> 3))
				+ (char) ('a' + (to & 7)) + (char) ('8' - (to >> 3));
		// A promotion appends the lower-case piece letter, as in e7e8q.
		return promo == 0 ? s : s + ".pnbrqk".charAt(promo);
	}

	private static int appCode(int piece) {
		// The black code is the white code plus one: a black queen is 9 + 1 = 10.
		return APP_CODE[Math.abs(piece)] + (piece < 0 ? 1 : 0);
	}

	/** Fills the fields of move for m, which must be legal in the current position. */
	private void fill(Move move, int m) {
		int from = m & 63, to = (m >> 6) & 63, promo = (m >> 12) & 7, flag = m >> 15;
		int side = pos.board[from] > 0 ? 1 : -1;
		// En passant takes an enemy pawn that is not on the target square.
		int captured = flag == FLAG_EP ? -side * PAWN : pos.board[to];
		move.from = from;
		move.target = to;
		move.captured = captured == 0 ? NO_CAPTURE : appCode(captured);
		// promo * side gives the promoted piece the mover's colour before it is mapped.
		move.promoted = promo == 0 ? 0 : appCode(promo * side);
		move.ep = flag == FLAG_EP;
		// 1 for g1, 2 for c1, 3 for g8 and 4 for c8, the king's castling destinations.
		move.castled = flag != FLAG_CASTLE ? 0 : to == 62 ? 1 : to == 58 ? 2 : to == 6 ? 3 : 4;
		move.moveStr = moveString(m);
	}

	/** A position with make/unmake and the undo information of every move made on it. */
	private static final class Position {
		/**
		 * Indexed row * 8 + col, holding signed internal piece codes.
		 */
		int[] board = new int[64];
		/** 1 white to move, -1 black. */
		int side = 1;
		/** Bits: 1 white king side, 2 white queen side, 4 black king side, 8 black queen side. */
		int castle;
		/** The square a pawn may capture en passant on, set only when an enemy pawn is beside. */
		int ep = -1;
		int halfMoves;
		/** [0] white, [1] black; -1 when there is no king. */
		int[] kingSq = {-1, -1};
		/** Moves made; keys[ply] is the key of the current position. */
		int ply;
		/**
		 * One entry per ply made, so unmake can restore the captured piece, castle rights, en
		 * passant square and half-move count; make doubles the arrays when they are full.
		 */
		long[] keys = new long[MAX_MOVES];
		int[] moves = new int[MAX_MOVES], capturedStack = new int[MAX_MOVES],
				castleStack = new int[MAX_MOVES], epStack = new int[MAX_MOVES],
				halfStack = new int[MAX_MOVES];

		Position copy() {
			Position p = new Position();
			// Every array is cloned, so the search never shares state with the game position.
			p.board = board.clone();
			p.side = side;
			p.castle = castle;
			p.ep = ep;
			p.halfMoves = halfMoves;
			p.kingSq = kingSq.clone();
			p.ply = ply;
			p.keys = keys.clone();
			p.moves = moves.clone();
			p.capturedStack = capturedStack.clone();
			p.castleStack = castleStack.clone();
			p.epStack = epStack.clone();
			p.halfStack = halfStack.clone();
			return p;
		}

		long computeKey() {
			// Built from scratch here; make updates keys[ply] incrementally with the same terms.
			long k = Z_CASTLE[castle] ^ (side < 0 ? Z_SIDE : 0) ^ (ep >= 0 ? Z_EP[ep] : 0);
			for (int sq = 0; sq < 64; sq++)
				if (board[sq] != 0)
					k ^= Z_PIECE[board[sq] + 6][sq];
			return k;
		}

		/** Is sq attacked by the pieces of colour by (1 white, -1 black)? */
		boolean attacked(int sq, int by) {
			// White pawns move to lower rows, so a white pawn attacking sq stands one row higher
			// (row + 1) in a neighbouring column; for black, by = -1 gives the row above.
			int r = (sq >> 3) + by, c = sq & 7;
			if (r >= 0 && r < 8) {
				if (c > 0 && board[r * 8 + c - 1] == by * PAWN)
					return true;
				if (c < 7 && board[r * 8 + c + 1] == by * PAWN)
					return true;
			}
			for (int t : KNIGHT_TARGETS[sq])
				if (board[t] == by * KNIGHT)
					return true;
			for (int t : KING_TARGETS[sq])
				if (board[t] == by * KING)
					return true;
			// Walks each ray outwards to its first piece. Only a rook or queen on a straight ray
			// (d below 4), or a bishop or queen on a diagonal one, attacks.
			for (int d = 0; d < 8; d++) {
				int slider = by * (d < 4 ? ROOK : BISHOP);
				for (int t : RAYS[sq][d]) {
					int p = board[t];
					if (p == 0)
						continue;
					if (p == slider || p == by * QUEEN)
						return true;
					break;
				}
			}
			return false;
		}

		/** Is the king of colour (1 white, -1 black) attacked? */
		boolean kingAttacked(int colour) {
			int k = kingSq[colour > 0 ? 0 : 1];
			// With no king the answer is false.
			return k >= 0 && attacked(k, -colour);
		}

		boolean inCheck() {
			return kingAttacked(side);
		}

		/** Pseudo-legal moves; capturesOnly gives captures and queen promotions. */
		int generate(int[] list, boolean capturesOnly) {
			int n = 0;
			for (int sq = 0; sq < 64; sq++) {
				// Multiplying by side makes the mover's pieces positive, so one path serves both
				// colours.
				int p = board[sq] * side;
				if (p <= 0)
					continue;
				if (p == PAWN) {
					n = pawnMoves(sq, list, n, capturesOnly);
				} else if (p == KNIGHT || p == KING) {
					for (int t : (p == KNIGHT ? KNIGHT_TARGETS : KING_TARGETS)[sq]) {
						int q = board[t] * side;
						if (q < 0 || (q == 0 && !capturesOnly))
							list[n++] = sq | t << 6;
					}
				} else {
					// Bishops use directions 4-7, rooks 0-3 and queens all eight.
					int d0 = p == BISHOP ? 4 : 0, d1 = p == ROOK ? 4 : 8;
					for (int d = d0; d < d1; d++) {
						for (int t : RAYS[sq][d]) {
							int q = board[t] * side;
							if (q > 0)
								break;
							if (q < 0 || !capturesOnly)
								list[n++] = sq | t << 6;
							if (q < 0)
								break;
						}
					}
				}
			}
			// Castling is added only in full generation.
			return capturesOnly ? n : castlingMoves(list, n);
		}

		private int pawnMoves(int sq, int[] list, int n, boolean capturesOnly) {
			int dir = -8 * side, to = sq + dir, c = sq & 7;
			// promo is true when the step reaches row 0 for white or row 7 for black. In
			// captures-only mode quiet pushes are skipped, except promotions.
			boolean promo = (to >> 3) == (side > 0 ? 0 : 7);
			if (board[to] == 0 && (promo || !capturesOnly)) {
				n = addPawnMove(sq, to, promo, capturesOnly, list, n);
				// A double step needs the start row and both squares empty.
				if ((sq >> 3) == (side > 0 ? 6 : 1) && board[to + dir] == 0 && !capturesOnly)
					list[n++] = sq | (to + dir) << 6;
			}
			for (int dc = -1; dc <= 1; dc += 2) {
				// Skips the diagonal that would wrap across the board edge.
				if (c + dc < 0 || c + dc > 7)
					continue;
				int t = to + dc;
				if (board[t] * side < 0)
					n = addPawnMove(sq, t, promo, capturesOnly, list, n);
				else if (t == ep)
					list[n++] = sq | t << 6 | FLAG_EP << 15;
			}
			return n;
		}

		private static int addPawnMove(int from, int to, boolean promo, boolean queenOnly, int[] list, int n) {
			if (!promo) {
				list[n++] = from | to << 6;
				return n;
			}
			// Generates queen down to knight, or the queen alone when only tactical moves are
			// wanted.
			for (int type = QUEEN; type >= (queenOnly ? QUEEN : KNIGHT); type--)
				list[n++] = from | to << 6 | type << 12;
			return n;
		}

		private int castlingMoves(int[] list, int n) {
			int e = side > 0 ? 60 : 4, kingSide = side > 0 ? 1 : 4, queenSide = kingSide * 2;
			// The king must stand on its home square with a right left and not be in check. Each
			// side then needs the squares between king and rook empty, its rook in place and the
			// square the king crosses unattacked; the landing square is left to makeLegal.
			if ((castle & (kingSide | queenSide)) == 0 || board[e] != side * KING || attacked(e, -side))
				return n;
			if ((castle & kingSide) != 0 && board[e + 1] == 0 && board[e + 2] == 0
					&& board[e + 3] == side * ROOK && !attacked(e + 1, -side))
				list[n++] = e | (e + 2) << 6 | FLAG_CASTLE << 15;
			if ((castle & queenSide) != 0 && board[e - 1] == 0 && board[e - 2] == 0 && board[e - 3] == 0
					&& board[e - 4] == side * ROOK && !attacked(e - 1, -side))
				list[n++] = e | (e - 2) << 6 | FLAG_CASTLE << 15;
			return n;
		}

		/** Makes m if it does not leave the mover's king attacked. */
		boolean makeLegal(int m) {
			make(m);
			// make flipped side, so -side is the colour that just moved.
			if (kingAttacked(-side)) {
				unmake();
				return false;
			}
			return true;
		}

		int legalMoves(int[] list) {
			int n = generate(list, false), legal = 0;
			for (int i = 0; i < n; i++) {
				if (makeLegal(list[i])) {
					unmake();
					// Legal moves are compacted to the front of the same list.
					list[legal++] = list[i];
				}
			}
			return legal;
		}

		void make(int m) {
			// ply + 1 is the key slot written at the end, so the arrays grow before it would
			// overflow.
			if (ply + 1 >= keys.length) {
				int size = keys.length * 2;
				keys = Arrays.copyOf(keys, size);
				moves = Arrays.copyOf(moves, size);
				capturedStack = Arrays.copyOf(capturedStack, size);
				castleStack = Arrays.copyOf(castleStack, size);
				epStack = Arrays.copyOf(epStack, size);
				halfStack = Arrays.copyOf(halfStack, size);
			}
			int from = m & 63, to = (m >> 6) & 63, promo = (m >> 12) & 7, flag = m >> 15;
			int p = board[from], captured = board[to];
			moves[ply] = m;
			capturedStack[ply] = captured;
			castleStack[ply] = castle;
			epStack[ply] = ep;
			halfStack[ply] = halfMoves;
			// The key is updated term by term: remove the mover from its square, flip the side,
			// remove any captured piece, then add the placed piece.
			long k = keys[ply] ^ Z_PIECE[p + 6][from] ^ Z_SIDE;
			if (captured != 0)
				k ^= Z_PIECE[captured + 6][to];
			int placed = promo != 0 ? promo * side : p;
			board[from] = 0;
			board[to] = placed;
			k ^= Z_PIECE[placed + 6][to];
			if (flag == FLAG_EP) {
				// The captured pawn sits behind the target square, at to + 8 when white (side 1)
				// captures.
				int sq = to + 8 * side;
				k ^= Z_PIECE[-side * PAWN + 6][sq];
				board[sq] = 0;
			} else if (flag == FLAG_CASTLE) {
				// King side: the rook goes from to + 1 to to - 1 (h to f). Queen side: from to - 2
				// to to + 1 (a to d).
				int rookFrom = to > from ? to + 1 : to - 2, rookTo = to > from ? to - 1 : to + 1;
				int rook = board[rookFrom];
				board[rookFrom] = 0;
				board[rookTo] = rook;
				k ^= Z_PIECE[rook + 6][rookFrom] ^ Z_PIECE[rook + 6][rookTo];
			}
			if (p == side * KING)
				kingSq[side > 0 ? 0 : 1] = to;
			// The old rights go out of the key and the new rights come in.
			k ^= Z_CASTLE[castle];
			castle &= CASTLE_MASK[from] & CASTLE_MASK[to];
			k ^= Z_CASTLE[castle];
			if (ep >= 0)
				k ^= Z_EP[ep];
			ep = -1;
			// ep is set only when an enemy pawn stands beside the landing square, so positions
			// that differ only by an unusable ep square share a key.
			if (p == side * PAWN && Math.abs(to - from) == 16) {
				int c = to & 7;
				if ((c > 0 && board[to - 1] == -p) || (c < 7 && board[to + 1] == -p)) {
					ep = (from + to) / 2;
					k ^= Z_EP[ep];
				}
			}
			// Reset by any pawn move or capture; the count bounds the repetition scan and the
			// 100-ply draw.
			halfMoves = (p == side * PAWN || captured != 0) ? 0 : halfMoves + 1;
			side = -side;
			keys[++ply] = k;
		}

		void unmake() {
			ply--;
			// Flipped first, so side is again the colour that made the move.
			side = -side;
			int m = moves[ply];
			int from = m & 63, to = (m >> 6) & 63, promo = (m >> 12) & 7, flag = m >> 15;
			// A promoted piece turns back into a pawn.
			int p = promo != 0 ? side * PAWN : board[to];
			board[from] = p;
			board[to] = capturedStack[ply];
			if (flag == FLAG_EP) {
				board[to + 8 * side] = -side * PAWN;
			} else if (flag == FLAG_CASTLE) {
				int rookFrom = to > from ? to + 1 : to - 2, rookTo = to > from ? to - 1 : to + 1;
				board[rookFrom] = board[rookTo];
				board[rookTo] = 0;
			}
			if (p == side * KING)
				kingSq[side > 0 ? 0 : 1] = from;
			castle = castleStack[ply];
			ep = epStack[ply];
			halfMoves = halfStack[ply];
		}

		/** How often the current position occurred, counting itself. */
		int repetitions() {
			int count = 0;
			// Only every second ply has the same side to move, and no position before the last
			// pawn move or capture can repeat. At ply 10 with halfMoves 4 the scan checks keys 10,
			// 8 and 6.
			for (int i = ply; i >= 0 && i >= ply - halfMoves; i -= 2)
				if (keys[i] == keys[ply])
					count++;
			return count;
		}

		/** Material plus small placement bonuses, from the side to move's view. */
		int evaluate() {
			int score = 0, pieces = 0;
			int whiteKing = 0, blackKing = 0;
			for (int sq = 0; sq < 64; sq++) {
				int p = board[sq];
				if (p == 0)
					continue;
				int type = Math.abs(p);
				// r is the row counted from the piece's own side, with 7 its back rank, so one set
				// of bonuses serves both colours.
				int r = p > 0 ? sq >> 3 : 7 - (sq >> 3), c = sq & 7;
				int centre = centrality(r, c);
				int v = VALUE[type];
				// A pawn gains with each row advanced, twice as fast on the d and e files: a white
				// pawn on e4 (row 4) gets (6 - 4) * 10 = 20.
				if (type == PAWN)
					v += (6 - r) * (c == 3 || c == 4 ? 10 : 5);
				else if (type == KNIGHT)
					v += centre * 10 - 15;
				else if (type == BISHOP)
					v += centre * 5;
				else if (type == ROOK)
					v += r == 1 ? 15 : 0;
				else if (type == QUEEN)
					v += centre * 2;
				if (type == KING) {
					if (p > 0)
						whiteKing = r * 8 + c;
					else
						blackKing = r * 8 + c;
				} else if (type != PAWN) {
					// Non-pawn material of both sides. It is 6400 at the start, and below 2600 the
					// kings switch to the endgame bonus.
					pieces += VALUE[type];
				}
				score += p > 0 ? v : -v;
			}
			boolean endgame = pieces < 2600;
			score += kingBonus(whiteKing, endgame) - kingBonus(blackKing, endgame);
			return score * side;
		}

		/** 3 on the four centre squares, down to 0 on the edge. */
		private static int centrality(int r, int c) {
			// Rows or columns 3 and 4 give 3, 2 and 5 give 2, 1 and 6 give 1, and 0 and 7 give 0;
			// the lower of the two values counts.
			return 3 - Math.max(Math.abs(2 * r - 7), Math.abs(2 * c - 7)) / 2;
		}

		/** sq is seen from the king's own side, row 7 being its back rank. */
		private static int kingBonus(int sq, boolean endgame) {
			// In the middle game a king off its back rank loses 20, and one on b, c or g of that
			// rank gains 15. In the endgame it gains 10 per step toward the centre.
			int r = sq >> 3, c = sq & 7;
			if (endgame)
				return centrality(r, c) * 10;
			if (r != 7)
				return -20;
			return c == 1 || c == 2 || c == 6 ? 15 : 0;
		}
	}

	/** Iterative deepening negamax over a copy of the game position. */
	private final class Search {
		private final Position pos;
		private final long deadline;
		/**
		 * One move list and one score list per ply, so recursion never overwrites a caller's list.
		 */
		private final int[][] lists = new int[MAX_PLY + 1][MAX_MOVES];
		private final int[][] scores = new int[MAX_PLY + 1][MAX_MOVES];
		private long nodes;
		/**
		 * timed lets the clock stop the search; stopped makes every score returned after it
		 * worthless.
		 */
		private boolean timed, stopped;

		Search(Position pos, long deadline) {
			this.pos = pos;
			this.deadline = deadline;
		}

		/** The best move of the last completed depth, or -1 when cancelled during depth 1. */
		int run(int maxDepth) {
			int[] root = new int[MAX_MOVES];
			int[] order = new int[MAX_MOVES];
			int n = pos.legalMoves(root);
			int best = -1;
			for (int depth = 1; depth <= maxDepth && n > 0; depth++) {
				// Depth 1 always finishes unless cancelled, so a move exists even with a zero time
				// budget.
				timed = depth > 1;
				for (int i = 0; i < n; i++)
					order[i] = root[i] == best ? INF : orderScore(root[i]);
				int alpha = -INF, bestNow = -1;
				for (int i = 0; i < n; i++) {
					pickBest(root, order, i, n);
					pos.make(root[i]);
					int score = -negamax(depth - 1, 1, -INF, -alpha);
					pos.unmake();
					// A stopped iteration is thrown away, and best keeps the last complete depth.
					if (stopped)
						break;
					if (score > alpha) {
						alpha = score;
						bestNow = root[i];
					}
				}
				if (stopped)
					break;
				best = bestNow;
				// A mate already found cannot be improved by searching deeper.
				if (alpha > MATE - MAX_PLY)
					break;
			}
			return best;
		}

		private boolean stop() {
			// The clock is read only every 1024 nodes, to keep the check cheap.
			if (cancelled || (timed && (++nodes & 1023) == 0 && System.currentTimeMillis() > deadline))
				stopped = true;
			return stopped;
		}

		private boolean drawn() {
			// Unlike getResultCode, one earlier occurrence already counts as a draw inside the
			// search.
			return pos.halfMoves >= 100 || pos.repetitions() > 1;
		}

		private int negamax(int depth, int ply, int alpha, int beta) {
			if (stop())
				return 0;
			if (drawn())
				return 0;
			if (depth <= 0 || ply >= MAX_PLY)
				return quiesce(ply, alpha, beta);
			boolean inCheck = pos.inCheck();
			int[] list = lists[ply], order = scores[ply];
			// Pseudo-legal moves; illegal ones are filtered out by makeLegal as they are tried.
			int n = pos.generate(list, false), legal = 0;
			for (int i = 0; i < n; i++)
				order[i] = orderScore(list[i]);
			for (int i = 0; i < n; i++) {
				pickBest(list, order, i, n);
				if (!pos.makeLegal(list[i]))
					continue;
				legal++;
				int score = -negamax(depth - 1, ply + 1, -beta, -alpha);
				pos.unmake();
				if (stopped)
					return 0;
				// Beta cutoff: the opponent will avoid this line, so the remaining moves need no
				// search.
				if (score >= beta)
					return score;
				if (score > alpha)
					alpha = score;
			}
			if (legal == 0)
				return inCheck ? -MATE + ply : 0;
			return alpha;
		}

		/** Captures only, unless in check, when every evasion is tried and no evasion is mate. */
		private int quiesce(int ply, int alpha, int beta) {
			if (stop())
				return 0;
			if (ply >= MAX_PLY)
				return pos.evaluate();
			// In check there is no stand-pat score, since the side may have no quiet way out.
			boolean inCheck = pos.inCheck();
			if (!inCheck) {
				int standPat = pos.evaluate();
				if (standPat >= beta)
					return standPat;
				if (standPat > alpha)
					alpha = standPat;
			}
			int[] list = lists[ply], order = scores[ply];
			int n = pos.generate(list, !inCheck), legal = 0;
			for (int i = 0; i < n; i++)
				order[i] = orderScore(list[i]);
			for (int i = 0; i < n; i++) {
				pickBest(list, order, i, n);
				if (!pos.makeLegal(list[i]))
					continue;
				legal++;
				int score = -quiesce(ply + 1, -beta, -alpha);
				pos.unmake();
				if (stopped)
					return 0;
				if (score >= beta)
					return score;
				if (score > alpha)
					alpha = score;
			}
			if (inCheck && legal == 0)
				return -MATE + ply;
			return alpha;
		}

		/** Most valuable victim first, then least valuable attacker; promotions count as a queen. */
		private int orderScore(int m) {
			int to = (m >> 6) & 63, promo = (m >> 12) & 7;
			int victim = (m >> 15) == FLAG_EP ? PAWN : Math.abs(pos.board[to]);
			int score = promo != 0 ? VALUE[promo] * 10 : 0;
			if (victim != 0)
				score += VALUE[victim] * 10 + 1000 - Math.abs(pos.board[m & 63]);
			return score;
		}

		/**
		 * One step of selection sort: the highest-scored remaining move is swapped into slot i, so
		 * moves are sorted only as far as they are tried.
		 */
		private void pickBest(int[] list, int[] order, int i, int n) {
			int best = i;
			for (int j = i + 1; j < n; j++)
				if (order[j] > order[best])
					best = j;
			int m = list[i], s = order[i];
			list[i] = list[best];
			order[i] = order[best];
			list[best] = m;
			order[best] = s;
		}
	}
}
