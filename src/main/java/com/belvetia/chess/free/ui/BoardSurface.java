/*
 * Draws an interactive chessboard on an Android surface, plays each move through ChessEngine, runs
 * two ChessClocks and keeps a move list that it saves to and loads from private files. A tap on
 * one of the mover's pieces selects it and a second tap calls tryMoveSelected, which asks the
 * engine whether the move is legal, commits it and starts the piece's animation with a status
 * code. onGameEvent branches on those same status codes to finish special moves, switch and credit
 * clocks, check the result through the handler and start the computer's reply on its own thread.
 * Undo moves entries from moveHistory into undoneMoves and animates them back one at a time. The
 * flags undoInProgress, waitingForComputer and computerThinking, which decide whether taps are
 * taken, are read and written inside synchronized(this). surfaceCreated measures the layout,
 * builds the squares and pieces, restores or resets the game and starts the CanvasThread;
 * surfaceDestroyed stops that thread and joins it.
 */
package com.belvetia.chess.free.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvetia.chess.free.BitmapResources;
import com.belvetia.chess.free.ChessException;
import com.belvetia.chess.free.GameEventListener;
import com.belvetia.chess.free.GameSettings;
import com.belvetia.chess.free.Move;
import com.belvetia.chess.free.Piece;
import com.belvetia.chess.free.R;
import com.belvetia.chess.free.Square;
import com.belvetia.chess.free.data.EngineFiles;
import com.belvetia.chess.free.engine.ChessEngine;
import com.belvetia.chess.free.sound.SoundPlayer;
import com.belvetia.chess.free.util.ChessClock;
import com.belvetia.chess.free.util.Notation;

import rating.app.dialog.RatingPrompt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class BoardSurface extends SurfaceView implements
		SurfaceHolder.Callback, View.OnTouchListener, GameEventListener
{
	
	/**
	 * Static, so it is shared by every instance in the process: the first BoardSurface calls
	 * initEngine with the tablebase path, and later ones only call newGame on their own engine.
	 */
	private static boolean engineInitialized=false;
	/**
	 * Created or restarted in surfaceCreated, stopped and joined in surfaceDestroyed, and set back
	 * to null once the join completes.
	 */
	private CanvasThread canvasThread = null;

	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	/**
	 * Width in pixels from the left edge of the play area to the left edge of the right frame, set
	 * in measureLayout; boardHeight is given the same value, so the board is square.
	 */
	private int boardWidth = 0;
	private int boardHeight = 0;
	private Paint paint = null;
	/**
	 * Set true at the end of surfaceCreated and false in surfaceDestroyed. onDraw, onTouch and
	 * pauseGame do nothing board-related while it is false, and surfaceCreated reloads images and
	 * rebuilds the squares whenever it finds it false.
	 */
	public boolean surfaceReady = false;

	/**
	 * Indexed [row][column] with row 0 at the top of the screen, matching squareAt, which divides
	 * the touch y offset by the cell height to get the row.
	 */
	Square[][] squares = new Square[8][8];

	/**
	 * One eighth of boardWidth, set on every surface creation or change; cellHeight is given the
	 * same value, and new pieces are sized from both.
	 */
	private int cellWidth=0;
	private int cellHeight=0;

	private boolean boardLocked = false;

	/**
	 * Piece pools indexed by color 0 or 1. initPieces refills them on every surfaceCreated, and
	 * placeSidePieces copies them onto the squares of a fresh board.
	 */
	private Piece[] kings = new Piece[2];
	private Piece[] queens = new Piece[2];
	private Piece[][] rooks = new Piece[2][2];
	private Piece[][] knights = new Piece[2][2];
	private Piece[][] bishops = new Piece[2][2];
	private Piece[][] pawns = new Piece[2][8];

	/**
	 * Set by the first tap on one of the mover's pieces; cleared when the tried move is rejected
	 * or when the move's status-1 animation ends in onGameEvent.
	 */
	Piece selectedPiece = null;

	ChessEngine engine = null;
	/**
	 * Move string in the engine's orientation, built by tryMoveSelected from the two tapped
	 * squares and copied into the committed Move by commitHumanMove.
	 */
	String pendingMoveString = null;

	/**
	 * Moves in the order they were played. Its last entry decides whose turn it is in
	 * getCurrentPlayerType, and the whole list is written to the "StoredMoves" file.
	 */
	ArrayList<Move> moveHistory = null;
	/**
	 * Moves being taken back. undoLastMoveRecord appends them newest first, and each finished undo
	 * animation (status 4) handles and removes the entry at index 0.
	 */
	private ArrayList<Move> undoneMoves = null;
	private boolean replayPending = false;

	private RelativeLayout baseLayout = null;

	ChessClock playerOneClock = null;
	ChessClock playerTwoClock = null;

	GameSettings settings = null;

	Context context = null;

	/**
	 * Window position of the play-area view. Touches are tested against it and converted to board
	 * offsets from it, and the scaled play bitmap is drawn there.
	 */
	private int[] boardOrigin = new int[2];
	private int[] scoreLocation = new int[2];
	/**
	 * The HUD anchors below are window coordinates set in measureLayout; each y is the bottom edge
	 * of its label, so text and turn bitmaps are drawn upward from it.
	 */
	private int[] playerOneNameLocation = new int[2];
	private int[] playerTwoNameLocation = new int[2];
	private int[] playerOneTimeLocation = new int[2];
	private int[] playerTwoTimeLocation = new int[2];
	private int[] playerOneTurnLocation = new int[2];
	private int[] playerTwoTurnLocation = new int[2];
	/**
	 * Replaced in measureLayout with 14 scaled by screen width over 320; for example, a 720 pixel
	 * wide screen gives 14 * 2.25 = 31.5.
	 */
	private float fontSize=14f;

	/**
	 * Bottom edge of the board_message label; drawStatusMessage draws its baseline just above this
	 * and centers the text across messageWidth.
	 */
	private int messageY=0;
	private int messageWidth=0;
	private int messageHeight=0;

	private Typeface typeface = null;

	private Bitmap blackTurnSelectedBitmap = null;
	private Bitmap blackTurnUnselectedBitmap = null;
	private Bitmap whiteTurnSelectedBitmap = null;
	private Bitmap whiteTurnUnselectedBitmap = null;

	private Bitmap boardBitmap = null;
	private Bitmap boardPlayBitmapResized=null;

	/**
	 * Text drawn below the HUD. onGameEvent sets it to "Check!" or clears it, setGameMessage sets
	 * the end-of-game text, and drawStatusMessage may switch it to the en passant text.
	 */
	private String message = "";

	/**
	 * Set by onGameEnded and checkTimeExpired. Once true, taps and undo are ignored, clocks no
	 * longer switch, onDraw stops advancing the clocks, and only invalidateGame or surfaceCreated
	 * clears it.
	 */
	private boolean gameOver = false;

	/**
	 * Turned off while invalidateGame rebuilds the game, so onDraw skips drawing the board during
	 * that time.
	 */
	private boolean drawEnabled = true;

	/**
	 * Set by updateHumanWon when a game ends; if it is true, startNewGame shows the rating dialog
	 * before the next game is requested.
	 */
	private boolean humanWon=false;

	/**
	 * When any of these three flags is true, onTouch ignores taps. undoInProgress lasts from
	 * onUndoClicked until the undo animations finish, waitingForComputer is raised while a tapped
	 * move is tried, and computerThinking is set by startComputerMove.
	 */
	boolean undoInProgress=false;
	boolean waitingForComputer = false;
	boolean computerThinking=false;

	private boolean startPending = false;

	/**
	 * Increased by one on every invalidateGame.
	 */
	int gameCounter=0;
	

	/**
	 * Set by startNewGame; the next surfaceCreated then calls invalidateGame, which clears it.
	 */
	private boolean newGameRequested=false;
	float timeBonus=0f;
	/**
	 * Copied from startNewGame's argument. When it is true, invalidateGame leaves both clocks as
	 * they are and zeroes both win counters; invalidateGame clears it afterward.
	 */
	private boolean resetClocks=false;

	/**
	 * When true, the engine prints its board with displayBoard(1) after engine-affecting steps.
	 */
	boolean showDebugBoard=false;

	private Random random=null;
	/**
	 * Player one's clock in milliseconds, refreshed on every onDraw while the game runs; saveGame
	 * stores this value in game mode 0.
	 */
	long elapsedTime = 0;

	public BoardSurface(Context context)
	{
		// Both constructors store the context and build the engine, clocks and move lists at once.
		// Anything that depends on layout size waits for surfaceCreated.
		super(context);

		Log.d("BoardSurface", "Entering BoardSurface(context)");
		
		this.context=context;

		initializeGame();
	}

	public BoardSurface(Context context, AttributeSet attr)
	{
		// XML inflators should call this: Gets called when inflating the view
		// from XML
		super(context, attr);

		Log.d("BoardSurface", "Entering BoardSurface(context, attr)");
		
		this.context=context;

		initializeGame();
	}

	/**
	 * Java runs field initializers before the constructor body, so this handler already exists
	 * when initializeGame runs. checkEngineResult posts message 100 to it, and onGameEvent posts
	 * messages 3 and 6 after a 500 ms delay.
	 */
	Handler handler = new BoardHandler(this);

	private void loadMoveHistory()
	{
		// Reads the format saveMoveHistory writes: an int count followed by that many records,
		// each read with Move.readFromStream.
		Log.d("BoardSurface", "Entering loadAllMoves()");
		
		Move aMove=null;
		FileInputStream fis=null;
		DataInputStream dis=null;
		int size=0;
		try
		{
			// Cleared first, so a missing file leaves the history empty, and a read error partway
			// through keeps only the moves read before the error.
			moveHistory.clear();

			fis=getContext().openFileInput("StoredMoves");
			dis=new DataInputStream(fis);

			size=dis.readInt();

			Log.v("DB", "Total move count to read: "+size);

			for(int i=0;i<size;++i)
			{
				aMove= new Move(Move.MOVE_PLAYER1);
				aMove.readFromStream(dis);
				
				moveHistory.add(aMove);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.v("DB", "Error encountered while saving moves ???");
		}
		finally
		{
			if(dis!=null)
			{
				try {
					dis.close();
				} catch (Exception e) {}
			}
			
			if(fis!=null)
			{
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
	}

	private void loadBoardPieces()
	{
		// Reads 64 (type, color) int pairs in row-major order, the layout saveBoardPieces writes.
		// Squares are not cleared first, so a square whose pair has type -1 keeps whatever piece
		// it already holds.
		Log.d("BoardSurface", "Entering loadBoardElements()");
		
		FileInputStream fis=null;
		DataInputStream dis=null;
		int type=-1;
		int color=0;
		Piece aPiece=null;

		try
		{
			fis=getContext().openFileInput("StoredElements");
			
			dis=new DataInputStream(fis);

			for(int i=0;i<8;++i)
			{
				for(int j=0;j<8;++j)
				{
					type=dis.readInt();
					color=dis.readInt();
					
					if(type!=-1)// -1 means no piece on this square
					{
						// Each restored piece is created at the current cellWidth and cellHeight,
						// so cell sizes must already be measured.
						aPiece= new Piece(getContext(), type, color, cellWidth, cellHeight);
						squares[i][j].setPiece(aPiece, false);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.v("DB", "Error encountered while saving loading board elements ???");
		}
		finally
		{
			if(dis!=null)
			{
				try{ dis.close(); }catch(Exception e){}
			}
			if(fis!=null)
			{
				try{ fis.close(); }catch(Exception e){}
			}
		}
	}

	private void pauseClocks()
	{
		playerOneClock.pause();
		playerTwoClock.pause();
	}

	private void playRandomMoveSound()
	{
		// Java's % keeps the sign of the dividend, so nextInt() % 3 lies in -2..2 and Math.abs
		// maps it to 0..2; for example, -7 % 3 = -1 gives sound 2.
		int nextInt=Math.abs(random.nextInt()%3);
		
		if(nextInt==0)
			SoundPlayer.getInstance().play("sound-moved-1");
		else if(nextInt==1)
			SoundPlayer.getInstance().play("sound-moved-2");
		else if(nextInt==2)
			SoundPlayer.getInstance().play("sound-moved-3");
	}

	/**
	 * Rebuilds the engine position after a load. Only each stored move string is reused: a fresh
	 * Move carrying that string is played into the engine, and the board squares are left to
	 * loadBoardPieces.
	 */
	private void replayMoveHistory()
	{
		int size=0;
		Move aMove=null;
		Move playedMove=null;

		size=moveHistory.size();

		for(int i=0;i<size;++i)
		{
			aMove=moveHistory.get(i);
			Log.v("DB", "Should replay move: "+aMove.moveStr);
			
			playedMove=new Move(Move.MOVE_PLAYER1);
			playedMove.moveStr=aMove.moveStr;
			
			Log.v("DB", "Calling playerHumanMove()");
			engine.playHumanMove(playedMove);
		}

		Log.v("DB", "Checking timeBasedResult()");
		
		// Both checks run with the skip flag set: checkTimeExpired(true) does not increase the win
		// counters, and checkEngineResult(true) posts arg2 = 1, so a result found again on reload
		// is not counted twice.
		checkTimeExpired(true);
		
		Log.v("DB", "Checking moveBasedResult()");
		
		checkEngineResult(true);

		if(!gameOver)
		{
			Log.v("DB", "Checking whether computer needs to play");
			
			// In game mode 0, if the saved game stopped after a player-one move, the computer's
			// reply is started here.
			playComputerIfNeeded();
		}
	}

	/**
	 * Copies each layout cell view's window position and size into its Square, finding the views
	 * by tag "cell_row_col". If a tag is missing, the null view throws, and every square after it
	 * keeps its old bounds.
	 */
	private void resetPositions()
	{
		Log.d("BoardSurface", "Entering resetPoistions()");

		View square=null;
		
		try
		{
			int[] location=new int[2];
			for (int i = 0; i < 8; ++i)
			{
				for (int j = 0; j < 8; ++j)
				{
					square=baseLayout.findViewWithTag("cell_"+i+"_"+j);
					
					square.getLocationInWindow(location);
					
					squares[i][j].setBounds(location[0], location[1], square.getWidth(), square.getHeight());
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void saveMoveHistory()
	{
		Log.d("BoardSurface", "Entering saveAllMoves()");
		
		Move aMove=null;
		FileOutputStream fos=null;
		DataOutputStream dos=null;
		int size=0;
		try
		{
			// MODE_PRIVATE replaces the file's contents, writing the count first and then each
			// move in history order, which is the layout loadMoveHistory reads.
			fos=getContext().openFileOutput("StoredMoves", Context.MODE_PRIVATE);
			dos=new DataOutputStream(fos);

			size=moveHistory.size();
			Log.v("DB", "Total move count to write: "+size);

			dos.writeInt(size);

			for(int i=0;i<size;++i)
			{
				aMove=moveHistory.get(i);
				
				aMove.writeToStream(dos);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.v("DB", "Error encountered while saving moves ???");
		}
		finally
		{
			if(dos!=null)
			{
				try{ dos.close(); }catch(Exception e){}
			}
			
			if(fos!=null)
			{
				try{ fos.close(); }catch(Exception e){}
			}
		}
	}

	/**
	 * Writes the type and color of each square in row-major order, with -1, -1 for an empty
	 * square; loadBoardPieces reads this layout back and skips squares whose type is -1.
	 */
	private void saveBoardPieces()
	{
		Log.d("BoardSurface", "Entering saveBoardElements()");

		FileOutputStream fos=null;
		DataOutputStream dos=null;

		Piece aPiece=null;

		try
		{
			fos=getContext().openFileOutput("StoredElements", Context.MODE_PRIVATE);
			dos=new DataOutputStream(fos);

			for(int i=0;i<8;++i)
			{
				for(int j=0;j<8;++j)
				{
					aPiece=squares[i][j].getPiece();
					
					if(aPiece!=null)
					{
						dos.writeInt(aPiece.getType());
						dos.writeInt(aPiece.getColor());
					}
					else
					{
						dos.writeInt(-1);
						dos.writeInt(-1);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Log.v("DB", "Error encountered while saving board elements ???");
		}
		finally
		{
			if(dos!=null)
			{
				try{ dos.close(); }catch(Exception e){}
			}
			
			if(fos!=null)
			{
				try{ fos.close(); }catch(Exception e){}
			}
		}
	}

	private void switchToPlayerOneClock()
	{
		// Once the game is over, neither clock is restarted, so the clocks that pauseClocks
		// stopped stay stopped.
		if(gameOver==true)
			return;

		playerOneClock.start();
		playerTwoClock.pause();
	}

	private void switchToPlayerTwoClock()
	{
		if(gameOver==true)
			return;

		playerTwoClock.start();
		playerOneClock.pause();
	}

	/**
	 * Takes back one move, or in game mode 0 a computer move together with the human move before
	 * it. The first reverse animation starts here, and each later one starts from onGameEvent
	 * status 4.
	 */
	final void undoLastMove()
	{
		int moveCount=0;
		Move aMove=null;

		undoneMoves.clear();

		moveCount=moveHistory.size();

		if(moveCount>0)
		{
			aMove=moveHistory.get(moveHistory.size()-1);

			// If player two is human and the computer's opening move is the only entry, nothing is
			// taken back; undoneMoves stays empty and undoInProgress is reset below.
			if(settings.getGameMode()==0 && aMove.getMoveType()==Move.MOVE_COMPUTER)
			{
				// the last move was the computer's, so take back the human move before it as well
				if(isPlayerTwoHuman()==false || moveHistory.size()>1)
				{
					undoLastMoveRecord();
					undoLastMoveRecord();
				}
			}
			else
				undoLastMoveRecord();

			if(undoneMoves.size()>0)
				replayUndoneMove();
			else
				undoInProgress=false;
		}
	}

	/**
	 * Index 0 is the most recently played move still waiting, because undoLastMoveRecord appends
	 * in removal order. For example, history [h1, c1, h2, c2] gives undoneMoves [c2, h2], and c2
	 * is reverted first.
	 */
	private void replayUndoneMove()
	{
		Move aMove=null;

		aMove=undoneMoves.get(0);

		applyMoveEffects(aMove);
	}

	/**
	 * Runs after a forward move's animation. It converts the last history move's addresses to
	 * screen coordinates, using the same flips that were applied when the move was shown, and then
	 * lets applySpecialMove handle en passant and promotion.
	 */
	private void onMoveAnimationFinished()
	{
		Move aMove=null;
		String[] strings=null;
		int[] source=null;
		int[] dest=null;
		
		aMove=moveHistory.get(moveHistory.size()-1);

		Log.v("GCC", "Animation Finished for Move: "+aMove.toString());
		
		try
		{
			strings=splitMoveAddresses(aMove.moveStr);

			if(settings.getGameMode()==1)
			{
				if(aMove.getMoveType()==Move.MOVE_PLAYER2)
				{
					if(settings.isRotateBoard()==true)
					{
						strings[0]=Notation.flipAddress(strings[0]);
						strings[1]=Notation.flipAddress(strings[1]);
					}
				}
			}
			else
			{
				if(isPlayerTwoHuman()==true)
				{
					strings[0]=Notation.flipAddress(strings[0]);
					strings[1]=Notation.flipAddress(strings[1]);
				}
			}

			source=Notation.toCoordinates(strings[0]);
			dest=Notation.toCoordinates(strings[1]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		applySpecialMove(aMove, source, dest);
	}

	private void updateClockState()
	{
		// Starts player one's clock and pauses player two's when the color to move is player one's
		// color; otherwise the reverse.
		int turn = getCurrentPieceColor();
		int color = settings.getPlayerOneColor();

		if (color == turn)
			switchToPlayerOneClock();
		else
			switchToPlayerTwoClock();
	}

	/**
	 * Returns the Piece type codes used by initPieces: 1 knight, 3 rook, 5 bishop. Anything else,
	 * including 'q', gives 4, the queen.
	 */
	private int promotionPieceType(char p)
	{
		if (p == 'r')
			return 3;
		else if (p == 'n')
			return 1;
		else if (p == 'b')
			return 5;
		else
			return 4;
	}

	private int remainingSeconds(ChessClock c)
	{
		long seconds = c.getSeconds();
		
		if (settings.isMoveClock() == false)
			return (int) seconds;
		return (int) (settings.getInitialTime() * 60L - seconds);
	}

	private void placeBottomPieces(int color)
	{
		try
		{
			// Pawns go on row 6 and the back rank on row 7, which are the two rows nearest the
			// bottom of the screen.
			placeSidePieces(color, 6, 7);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void placeSidePieces(int color, int pawnRow, int pieceRow)
	{
		Piece aPiece=null;

		for(int i=0;i<8;++i)
		{
			aPiece=pawns[color][i];
			
			squares[pawnRow][i].setPiece(aPiece, false);
		}

		squares[pieceRow][0].setPiece(rooks[color][0], false);
		squares[pieceRow][1].setPiece(knights[color][0], false);
		squares[pieceRow][2].setPiece(bishops[color][0], false);

		// With game mode 0 and player-two color 1, the king and queen trade columns, which mirrors
		// the back rank to match the address flips used in that setup.
		if(settings.getGameMode()==0 && isPlayerTwoHuman()==true)
		{
			squares[pieceRow][3].setPiece(kings[color], false);
			squares[pieceRow][4].setPiece(queens[color], false);
		}
		else
		{
			squares[pieceRow][3].setPiece(queens[color], false);
			squares[pieceRow][4].setPiece(kings[color], false);
		}

		squares[pieceRow][5].setPiece(bishops[color][1], false);
		squares[pieceRow][6].setPiece(knights[color][1], false);
		squares[pieceRow][7].setPiece(rooks[color][1], false);
	}

	/**
	 * The items are listed Knight, Bishop, Rook, Queen. PromotionListener receives them with the
	 * destination square and player type, and BackKeyListener is attached for the back key.
	 */
	private void showPromotionDialog(int destRow, int destCol, BoardSurface board, int playerType)
	{
		CharSequence[] items = new CharSequence[]
			{ "Knight", "Bishop", "Rook", "Queen" };

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Promote pawn to which piece?");
		
		builder.setItems(items, new PromotionListener(this, items, playerType, board, destRow, destCol));
		builder.setOnKeyListener(new BackKeyListener(this));
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void drawBlackTurnIndicators(Canvas canvas)
	{
		// Each turn bitmap is drawn with its bottom edge on the anchor's y, because the anchor
		// marks the bottom of its label.
		canvas.drawBitmap(blackTurnSelectedBitmap, playerTwoTurnLocation[0], playerTwoTurnLocation[1] - blackTurnSelectedBitmap.getHeight(), null);

		canvas.drawBitmap(whiteTurnUnselectedBitmap, playerOneTurnLocation[0], playerOneTurnLocation[1] - whiteTurnUnselectedBitmap.getHeight(), null);
	}

	private void drawStatusMessage(Canvas canvas, Paint p)
	{
		int textWidth=0;

		float margin=5.0f;
		float y=0f;
		
		// While the game runs, the message becomes the en passant text if the last move was en
		// passant, is cleared if there are no moves, and otherwise keeps its current value.
		if (gameOver == false)
		{
			if (moveHistory.size() > 0)
			{
				if (moveHistory.get(moveHistory.size() - 1).ep == true)
					message = "En passent capture";
			}
			else
			{
				message = "";
			}
		}

		if (message == null || message.trim().equals("") == true)
			return;

		if (BitmapResources.getInstance().scale > 1.0f)
			margin=5.0f*BitmapResources.getInstance().scale;

		textWidth = (int)p.measureText(message);

		// Centers the text across messageWidth; for example, a 300 pixel label and 120 pixels of
		// text give x = 90. The margin above the label bottom grows with the bitmap scale when
		// that scale is above 1.
		textWidth = (messageWidth-textWidth)/2;

		y=messageY-Math.abs(p.descent() + margin);
		
		canvas.drawText(message, textWidth, y, p);
	}

	/**
	 * Undoes the side effect first: a promotion turns the piece back into a pawn on its square, or
	 * a castle sends the rook home. Then the moving piece itself animates back to its source.
	 */
	private void applyMoveEffects(Move aMove)
	{
		if(aMove.promoted!=0)
			revertPromotion(aMove);
		else if(aMove.castled!=0)
			animateCastleRook(aMove);

		animatePieceMove(aMove);
	}

	private void applySpecialMove(Move aMove, int[] source, int[] dest)
	{
		Square square=null;
		Piece aPiece=null;

		// In en passant the captured pawn stands on the source row in the destination column, and
		// aPiece stays null, so that square is emptied.
		if(aMove.ep==true)
		{
			Log.v("GCC", "Its an enpassent capture. Move data: "+aMove.toString());

			square=squares[source[0]][dest[1]];
		}
		else if(aMove.promoted!=0)
		{
			Log.v("GCC", "Handling promotion case...");
			
			// The fifth character of the move string is the chosen piece; for example, "e7e8n"
			// gives type 1. The new piece keeps the color of the pawn that arrived.
			int type=promotionPieceType(aMove.moveStr.charAt(4));
			int color=squares[dest[0]][dest[1]].getPiece().getColor();
			
			aPiece =new Piece(getContext(), type, color, cellWidth, cellHeight);
			square=squares[dest[0]][dest[1]];
		}
		else
		{
			return;
		}

		square.setPiece(aPiece, false);
	}

	/**
	 * Moves the castling rook with animation status 5; onGameEvent then checks the result again
	 * when that animation ends.
	 */
	void performCastling(String kingFrom, int castleType)
	{
		int[] source=new int[2];
		int[] dest=new int[2];

		computeCastlingSquares(kingFrom,castleType,source,dest);

		Square from=squares[source[0]][source[1]];
		Square to=squares[dest[0]][dest[1]];

		Piece aPiece=from.getPiece();

		from.setPiece(null, false);
		aPiece.setBoard(this);
		aPiece.setStatus(5);
		to.setPiece(aPiece, true);
	}

	/**
	 * Finds the rook's start and end squares from the king's address and the castle code. Codes 1
	 * and 3 use one rook and codes 2 and 4 the other. With the king on d instead of e (the
	 * mirrored setup), the corner files swap.
	 */
	private void computeCastlingSquares(String king, int castleType, int[] source, int[] dest)
	{
		String first="";
		String last="";

		try
		{
			Log.v("CASTLING", "King address is : "+king);

			if(king.equals("e8")==true)
			{
				if(castleType==3 || castleType==1)
				{
					first="h8";
					last="f8";
				}
				else if(castleType==4 || castleType==2)
				{
					first="a8";
					last="d8";
				}
			}
			else if(king.equals("e1")==true)
			{
				if(castleType==3 || castleType==1)
				{
					first="h1";
					last="f1";
				}
				else if(castleType==4 || castleType==2)
				{
					first="a1";
					last="d1";
				}
			}
			else if(king.equals("d8")==true)
			{
				if(castleType==3 || castleType==1)
				{
					first="a8";
					last="c8";
				}
				else if(castleType==4 || castleType==2)
				{
					first="h8";
					last="e8";
				}
			}
			else if(king.equals("d1")==true)
			{
				if(castleType==3 || castleType==1)
				{
					first="a1";
					last="c1";
				}
				else if(castleType==4 || castleType==2)
				{
					first="h1";
					last="e1";
				}
			}

			// In game mode 0 with player-two color 1 the board is drawn mirrored, so both
			// addresses are flipped to screen orientation.
			if(settings.getGameMode()==0 && isPlayerTwoHuman()==true)
			{
				first=Notation.flipAddress(first);
				last=Notation.flipAddress(last);
			}

			int[] firstCoords=Notation.toCoordinates(first);
			int[] lastCoords=Notation.toCoordinates(last);

			// When toCoordinates returns null, the caller's array keeps its previous contents.
			if(firstCoords!=null)
			{
				source[0]=firstCoords[0];
				source[1]=firstCoords[1];
			}

			if(lastCoords!=null)
			{
				dest[0]=lastCoords[0];
				dest[1]=lastCoords[1];
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private boolean isPawnPromoting(int destRow, int destCol)
	{
		boolean promoting=false;

		// Type 0 is the pawn code that initPieces uses. In game mode 0 a computer pawn promotes on
		// row 7 and a player-one pawn on row 0.
		if(selectedPiece.getType()==0)
		{
			int playerType=getCurrentPlayerType();
			
			if(settings.getGameMode()==0)
			{
				if (playerType==Move.MOVE_COMPUTER && destRow == 7)
					promoting = true;
				else if (playerType==Move.MOVE_PLAYER1 && destRow == 0)
					promoting = true;
			}
			else
			{
				// With the board rotated, any pawn reaching row 0 counts; without rotation, player
				// one promotes on row 0 and player two on row 7.
				if(settings.isRotateBoard()==true)
				{
					if(destRow==0)
					{
						promoting = true;
					}
				}
				else
				{
					if (playerType==Move.MOVE_PLAYER1 && destRow == 0)
						promoting = true;
					else if (playerType==Move.MOVE_PLAYER2 && destRow == 7)
						promoting = true;
				}
			}
		}
		
		return promoting;
	}

	private int[] squareAt(float x, float y)
	{
		int[] result=new int[2];
		
		// Integer division of the offset from the board origin by the cell size. Results are
		// clamped to 7 for touches on the last few pixels past eight cells; for example,
		// boardWidth 605 gives cells of 75, so x = 602 gives 8, clamped to 7.
		result[0] = ((int) (y / cellHeight));
		result[1] = ((int) (x / cellWidth));

		if (result[0] > 7)
			result[0] = 7;

		if (result[1] > 7)
			result[1] = 7;
		
		return result;
	}

	private String formatClockTime(ChessClock clock)
	{
		long time=0L;
		
		time = clock.getSeconds();

		// With a move clock, shows the time left, initial minutes * 60 minus elapsed seconds;
		// otherwise shows the elapsed time.
		if (settings.isMoveClock() == false)
			return clock.format(time);
		
		return clock.format(settings.getInitialTime() * 60L - time);
	}

	private void placeTopPieces(int color)
	{
		try
		{
			placeSidePieces(color, 1, 0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Ends the game: plays the result sound, pauses both clocks, opens GameEndDialog with the
	 * result and sets the board message. The win counters change only when calledFromReceiver is
	 * 0.
	 */
	final void onGameEnded(int result, int calledFromReceiver)
	{
		Log.v("RESULT", "Notifying user with result: "+result);

		playResultSound(result);

		gameOver=true;
		
		updateHumanWon(result);
		pauseClocks();

		if(calledFromReceiver==0)
			updateGameCounters(result);
			
		Intent descIntent = new Intent(getContext(), GameEndDialog.class);
		descIntent.putExtra("GameResult", result);
		
		getContext().startActivity(descIntent);
		
		setGameMessage(result);
	}

	private void drawPieces(Canvas canvas)
	{
		Piece aPiece;

		for (int i = 0; i < 8; ++i)
		{
			for (int j = 0; j < 8; ++j)
			{
				aPiece = squares[i][j].getPiece();

				if (aPiece != null)
				{
					// updatePosition is called before each draw, so an animating piece advances
					// one step per frame and is drawn at its current position rather than at its
					// square.
					aPiece.updatePosition();

					if(aPiece.getBitmap()!=null)
					{
						canvas.drawBitmap(aPiece.getBitmap(), aPiece.getX(), aPiece.getY(), null);
					}
					else
					{
						Log.v("GCC", "Can't find bitmap for piece : "+aPiece.toString());
					}
				}
			}
		}
	}

	void commitHumanMove(Move move)
	{
		// The move is played into the engine and only then added to history. tryMoveSelected reads
		// castled from this same Move after the call.
		move.moveStr=pendingMoveString;

		engine.playHumanMove(move);
		moveHistory.add(move);

		Log.v("GCC", " >>>>>> Move data: "+move.toString());
	}

	private void checkEngineResult(boolean skipMessageBox)
	{
		int engineResult=0;
		
		if (gameOver == false)
		{
			engineResult = engine.getResultCode();
		}
		else
		{
			Log.v("GCC", "Game is already over. Byt Bye!");
			return;
		}

		// A nonzero result is posted to the handler rather than handled here: arg1 carries the
		// engine result, and arg2 is 1 when the caller asked to skip counting.
		if(engineResult!=0)
		{
			Message tmpMessage=new Message();
			tmpMessage.what=100;
			tmpMessage.arg1=engineResult;
			tmpMessage.arg2=(skipMessageBox?1:0);
			
			handler.sendMessage(tmpMessage);
		}
	}

	String[] splitMoveAddresses(String move)
	{
		String[] strings=null;

		strings=new String[2];
		
		// Uses only the first four characters, so a promotion suffix is ignored; for example,
		// "e7e8q" gives "e7" and "e8". A string shorter than four characters throws.
		strings[0] = move.substring(0, 2);
		strings[1] = move.substring(2, 4);

		Log.v("GCC", "Source adress: "+strings[0]+" Destination address: "+strings[1]);
		
		return strings;
	}

	/**
	 * Builds one king and queen, two each of rooks, bishops and knights, and eight pawns for the
	 * color, all sized to the current cells. That is why surfaceCreated calls it only after
	 * measuring.
	 */
	private void initPieces(int color)
	{
		Log.d("BoardSurface", "Entering initPieces("+color+")");

		kings[color] = new Piece(getContext(), 2, color, cellWidth, cellHeight);
		queens[color] = new Piece(getContext(), 4, color, cellWidth, cellHeight);

		for (int i = 0; i < rooks[color].length; ++i)
		{
			rooks[color][i] = new Piece(getContext(), 3, color, cellWidth, cellHeight);
		}

		for (int i = 0; i < bishops[color].length; ++i)
		{
			bishops[color][i] = new Piece(getContext(), 5, color, cellWidth, cellHeight);
		}

		for (int i = 0; i < knights[color].length; ++i)
		{
			knights[color][i] = new Piece(getContext(), 1, color, cellWidth, cellHeight);
		}

		for (int i = 0; i < pawns[color].length; ++i)
		{
			pawns[color][i] = new Piece(getContext(), 0, color, cellWidth, cellHeight);
		}
	}

	/**
	 * Turns the selected square and the tapped square into an engine move string, checks it with
	 * the engine, and either commits and animates it or drops the selection.
	 */
	private void tryMoveSelected(int i, int j)
	{
		Square selectedSquare=null;
		String[] strings=null;

		selectedSquare=selectedPiece.getSquare();
		strings=new String[2];

		strings[0]=selectedSquare.getAddress();
		strings[1]=squares[i][j].getAddress();

		int currPlayerType=getCurrentPlayerType();

		if(currPlayerType==Move.MOVE_PLAYER1)
		{
			// Player one's addresses are flipped in game mode 0 with player-two color 1, and
			// player two's are flipped when the board is rotated, so the engine always receives
			// addresses in its own orientation.
			if(settings.getGameMode()==0 && isPlayerTwoHuman()==true)
			{
				try
				{
					strings[0]=Notation.flipAddress(strings[0]);
					strings[1]=Notation.flipAddress(strings[1]);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			pendingMoveString=strings[0]+strings[1];
		}
		else if(currPlayerType==Move.MOVE_PLAYER2)
		{
			try
			{
				if(settings.isRotateBoard()==true)
					pendingMoveString=Notation.flipAddress(strings[0])+Notation.flipAddress(strings[1]);
				else					
					pendingMoveString=strings[0]+strings[1];
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		Log.v("GCC", "Current move String is: "+pendingMoveString);

		// For a promotion, legality is tested with a queen appended; the dialog then lets the
		// player pick the actual piece.
		if(isPawnPromoting(i, j)==true)
		{
			Log.v("GCC", "Check if the promotion is valid...");
			
			Move testMove=new Move(currPlayerType);
			testMove.moveStr=pendingMoveString+"q";
			
			if(engine.isMoveValid(testMove)==true)
			{
				Log.v("GCC", "Yes, its a valid move..."+testMove.toString());
				showPromotionDialog(i, j, this, currPlayerType);
			}
			else
			{
				Log.v("GCC", "No. its not a valid move..."+testMove.toString());
				selectedPiece.setSelected(false);
				selectedPiece = null;

				// Clearing this flag lets onTouch accept the next tap after a rejected move.
				waitingForComputer = false;
			}
		}
		else
		{
			Log.v("GCC", "No its not generating any promotion. So playing normal move...");
			
			Move testMove=new Move(currPlayerType);
			testMove.moveStr=pendingMoveString;
			
			if(engine.isMoveValid(testMove)==false)
			{
				if(selectedPiece!=null)
				{
					selectedPiece.setSelected(false);
					selectedPiece = null;

					waitingForComputer = false;
				}
			}
			else
			{
				Log.v("GCC", "You played: "+pendingMoveString);
				
				commitHumanMove(testMove);

				// performCastling receives strings[0], which in the game-mode-0 player-one case
				// has already been flipped to engine orientation above.
				if(testMove.castled!=0)
					performCastling(strings[0], testMove.castled);

				// The source square is emptied before the piece is set on the destination with
				// animation, and status 1 makes onGameEvent finish the move when the animation
				// ends.
				selectedSquare.setPiece(null, false);
				selectedPiece.setSelected(false); // turn off the selected piece
				selectedPiece.setBoard(this);
				selectedPiece.setStatus(1);
				squares[i][j].setPiece(selectedPiece, true);

				playMoveSound(testMove);
			}
		}
	}

	/**
	 * Draws names with win counts, both clocks and the turn indicators. When player one's color is
	 * not 1 the names and times are swapped, so the first slot always shows the side with color 1.
	 */
	private void drawHud(Canvas canvas)
	{
		int turn = -1;
		String name1="";
		String name2="";

		name1 = settings.getPlayerOneDisplayName(true) + " : " + settings.getPlayerOneWinCount();

		name2 = settings.getPlayerTwoDisplayName(true) + " : " + settings.getPlayerTwoWinCount();

		int color = settings.getPlayerOneColor();
		String time1 = "";
		String time2 = "";
		Paint p = new Paint();

		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setAntiAlias(true);

		p.setTextSize(fontSize);

		p.setColor(Color.rgb(220, 157, 98));
		
		// draw drop shadow for the text
		p.setShadowLayer(1f, 0.0f, -1f, Color.BLACK);

		turn = getCurrentPieceColor();

		if (color == 1)
		{
			time1 = formatClockTime(playerOneClock);
			time2 = formatClockTime(playerTwoClock);
		}
		else
		{
			time1 = formatClockTime(playerTwoClock);
			time2 = formatClockTime(playerOneClock);

			String backup = "";

			backup = name2;
			name2 = name1;
			name1 = backup;
		}

		canvas.drawText(name1, playerOneNameLocation[0], playerOneNameLocation[1]-Math.abs(p.descent()), p);
		// Player two's name and time are right-aligned by subtracting the text width from the
		// anchor x.
		canvas.drawText(name2, playerTwoNameLocation[0] - p.measureText(name2), playerTwoNameLocation[1]-Math.abs(p.descent()), p);

		canvas.drawText(time1, playerOneTimeLocation[0], playerOneTimeLocation[1]-Math.abs(p.descent()), p);
		canvas.drawText(time2, playerTwoTimeLocation[0] - p.measureText(time2), playerTwoTimeLocation[1]-Math.abs(p.descent()), p);

		if (turn == 1)
		{
			drawWhiteTurnIndicators(canvas);
		}
		else
		{
			drawBlackTurnIndicators(canvas);
		}

		drawStatusMessage(canvas, p);
	}

	void playMoveSound(Move move)
	{
		if(settings.isSoundEnabled()==true)
		{
			// Only one sound plays, chosen in this order: promotion, en passant, castle, capture
			// (any captured code other than 13), then a random plain move sound.
			if (move.promoted!=0)
			{
				SoundPlayer.getInstance().play("sound-promoted");
			}
			else if(move.ep==true)
			{
				SoundPlayer.getInstance().play("sound-enpassent");
			}
			else if(move.castled!=0)
			{
				SoundPlayer.getInstance().play("sound-castle");
			}
			else if (move.captured != 13)
			{
				SoundPlayer.getInstance().play("sound-captured");
			}
			else
			{
				playRandomMoveSound();
			}
		}
	}

	private void checkTimeExpired(boolean skipMessage)
	{
		Intent descIntent = null;
		int result=6;
		long remainingTime=0;
		
		// Applies only with a move clock. Player one is checked first, giving result 6 when that
		// time is used up, then player two, giving 7; for example, 5 minutes and 300 elapsed
		// seconds leave 0 and end the game.
		if (gameOver == false && settings.isMoveClock() == true)
		{
			remainingTime=settings.getInitialTime() * 60L - playerOneClock.getSeconds();
			
			if (remainingTime <= 0)
			{
				gameOver = true;

				pauseClocks();

				result=6;
				
				// skipMessage only stops the win counters from changing; the sound, dialog and
				// message still happen.
				if(skipMessage==false)
					updateGameCounters(result);

				playResultSound(result);

				descIntent = new Intent(getContext(), GameEndDialog.class);
			}
			else
			{
				remainingTime=settings.getInitialTime() * 60L - playerTwoClock.getSeconds();
				
				if (remainingTime <= 0)
				{
					gameOver = true;

					pauseClocks();

					result=7;
					
					if(skipMessage==false)
						updateGameCounters(result);

					playResultSound(result);

					descIntent = new Intent(getContext(), GameEndDialog.class);
				}
			}

			if(descIntent!=null)
			{
				descIntent.putExtra("GameResult", result);
				
				getContext().startActivity(descIntent);
				
				setGameMessage(result);
			}
		}
	}

	/**
	 * In mode 0 the first argument's color goes on top. invalidateGame passes player two's color
	 * there. Mode 1 always puts color 0 on top.
	 */
	private void setupBoard(int playerColor1, int playerColor2)
	{
		Log.d("BoardSurface", "setupBoard()");
		
		try
		{
			// The board is cleared first, so no pieces from an earlier game stay on squares the
			// new setup does not fill.
			clearBoard();

			if(settings.getGameMode()==0)
			{
				placeTopPieces(playerColor1);
				placeBottomPieces(playerColor2);
			}
			else
			{
				placeTopPieces(0);
				placeBottomPieces(1);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void drawWhiteTurnIndicators(Canvas canvas)
	{
		canvas.drawBitmap(whiteTurnSelectedBitmap, playerOneTurnLocation[0], playerOneTurnLocation[1] - whiteTurnSelectedBitmap.getHeight(), null);
		canvas.drawBitmap(blackTurnUnselectedBitmap, playerTwoTurnLocation[0], playerTwoTurnLocation[1] - blackTurnUnselectedBitmap.getHeight(), null);
	}

	/**
	 * Puts back the piece a move captured. It finds the square the captured piece stood on, using
	 * the same flips applied when the move was shown, and builds a new piece from the captured
	 * code.
	 */
	private void restoreCapturedPiece(Move move)
	{
		int[] coords=null;
		int captured=0;
		int type=0;
		int color=0;
		String[] strings=null;

		try
		{
			captured=move.captured;
			strings=splitMoveAddresses(move.moveStr);

			if(move.ep==true)
			{
				// the captured pawn stands beside the destination, on the source row
				if (settings.getGameMode() == 1)
				{
					if(move.getMoveType()==Move.MOVE_PLAYER1 && settings.isRotateBoard()==true)
					{
						strings[0]=Notation.flipAddress(strings[0]);
						strings[1]=Notation.flipAddress(strings[1]);
					}
				}
				else if(isPlayerTwoHuman()==true)
				{
					strings[0]=Notation.flipAddress(strings[0]);
					strings[1]=Notation.flipAddress(strings[1]);
				}

				int[] source=Notation.toCoordinates(strings[0]);
				int[] dest=Notation.toCoordinates(strings[1]);
				// Moves the restore square to the source row and destination column; for example,
				// e5d6 restores the pawn at d5.
				strings[1]=Notation.toAddress(source[0], dest[1]);
			}
			else
			{
				if(settings.getGameMode()==0)
				{
					if(isPlayerTwoHuman()==true)
					{
						strings[1]=Notation.flipAddress(strings[1]);
					}
				}
				else
				{
					if(move.getMoveType()==Move.MOVE_PLAYER1 && settings.isRotateBoard()==true)
					{
						strings[1]=Notation.flipAddress(strings[1]);
					}
				}
			}

			coords=Notation.toCoordinates(strings[1]);
			
			// Each pair of codes maps to one type: 1-2 give type 0, 3-4 type 1, 5-6 type 2, 7-8
			// type 3, 9-10 type 4 and 11-12 type 5, with odd codes color 1 and even codes color 0.
			// Any other code keeps type 0 and color 0.
			if (captured == 1)
			{
				type = 0;
				color = 1;
			}
			else if (captured == 2)
			{
				type = 0;
				color = 0;
			}
			else if (captured == 8)
			{
				type = 3;
				color = 0;
			}
			else if (captured == 7)
			{
				type = 3;
				color = 1;
			}
			else if (captured == 12)
			{
				type = 5;
				color = 0;
			}
			else if (captured == 11)
			{
				type = 5;
				color = 1;
			}
			else if (captured == 4)
			{
				type = 1;
				color = 0;
			}
			else if (captured == 3)
			{
				type = 1;
				color = 1;
			}
			else if (captured == 10)
			{
				type = 4;
				color = 0;
			}
			else if (captured == 9)
			{
				type = 4;
				color = 1;
			}
			else if (captured == 6)
			{
				type = 2;
				color = 0;
			}
			else if (captured == 5)
			{
				type = 2;
				color = 1;
			}

			Piece abandonedPiece=null;
			Square square=null;

			square=squares[coords[0]][coords[1]];
			// The restored piece is sized from the square's own width and height rather than from
			// the cell fields.
			abandonedPiece = new Piece(getContext(), type, color, square.getWidth(), square.getHeight());
			
			square.setPiece(abandonedPiece, false);
		}
		catch (Exception ex)
		{
			Log.v("GCC", "Error encountered while restoring the captured piece.");
			ex.printStackTrace();
		}
	}

	/**
	 * Scans all 64 squares and returns true on the first piece that is still animating.
	 */
	private boolean hasPieceInMotion(int color)
	{
		Piece aPiece=null;

		for(int i=0;i<8;++i)
		{
			for(int j=0;j<8;++j)
			{
				aPiece=squares[i][j].getPiece();
				
				if(aPiece!=null && aPiece.isMoving()==true)
				{
					return true;
				}
			}
		}

		return false;
	}

	private void playResultSound(int result)
	{
		if(settings.isSoundEnabled()==false)
			return;

		switch(result)
		{
			// Results 2 and 3 play the losing sound only in game mode 0 when player one holds the
			// given color; otherwise they play the winning sound. Results 1, 4, 5 and 6 always
			// lose, 7 always wins, and any other result is silent.
			case 2:
				if (settings.getPlayerOneColor() == 1 && settings.getGameMode() == 0)
					SoundPlayer.getInstance().play("sound-lost");
				else
					SoundPlayer.getInstance().play("sound-won");
				break;
			case 3:
				if (settings.getPlayerOneColor() == 0 && settings.getGameMode() == 0)
					SoundPlayer.getInstance().play("sound-lost");
				else
					SoundPlayer.getInstance().play("sound-won");
				break;
			case 7:
				SoundPlayer.getInstance().play("sound-won");
				break;
			case 1:
			case 4:
			case 5:
			case 6:
				SoundPlayer.getInstance().play("sound-lost");
				break;
		}
	}

	/**
	 * During undo, the rook animates from its castled square back to its corner with status 7.
	 * Coordinates are flipped for a rotated player-one move in game mode 1.
	 */
	private void animateCastleRook(Move move)
	{
		int[] source=new int[2];
		int[] dest=new int[2];

		try
		{
			String[] strings=splitMoveAddresses(move.moveStr);
			
			computeCastlingSquares(strings[0], move.castled, source, dest);

			if(settings.getGameMode()==1 && move.getMoveType()==Move.MOVE_PLAYER1 && settings.isRotateBoard()==true)
			{
				dest=Notation.flipCoordinates(dest[0], dest[1]);
				source=Notation.flipCoordinates(source[0], source[1]);
			}

			// move the rook back from its castled square to its original square
			Piece p=squares[dest[0]][dest[1]].getPiece();

			p.setBoard(this);
			p.setStatus(7);

			squares[dest[0]][dest[1]].setPiece(null, false);
			squares[source[0]][source[1]].setPiece(p, true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Mirrors every piece to the opposite square in two passes. Each piece is first parked as the
	 * target's pending piece and only then applied, so a piece moved onto a square not yet visited
	 * is neither overwritten nor moved twice.
	 */
	void updatePieceStates(int shouldMove)
	{
		int[] destination=null;

		try
		{
			for(int i=0;i<8;++i)
			{
				for(int j=0;j<8;++j)
				{
					Square square=squares[i][j];
					Piece aPiece=square.getPiece();

					if(aPiece!=null)
					{
						destination=Notation.flipCoordinates(i, j);

						aPiece.setBoard(this);
						aPiece.setStatus(shouldMove);
						square.setPiece(null, false);

						squares[destination[0]][destination[1]].setPendingPiece(aPiece);
					}
				}
			}

			for(int i=0;i<8;++i)
			{
				for(int j=0;j<8;++j)
				{
					squares[i][j].applyPendingPiece();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Moves the piece from the move's destination back to its source with status 4, which makes
	 * onGameEvent finish the undo. Addresses are flipped for the mirrored setup in game mode 0 or
	 * for a rotated player-one move in game mode 1.
	 */
	private void animatePieceMove(Move aMove)
	{
		try
		{
			int[] dest=null;
			int[] source=null;
			
			Piece aPiece=null;
			String[] strings = splitMoveAddresses(aMove.moveStr);
			String first="";
			String last="";

			if(settings.getGameMode()==0)
			{
				if(isPlayerTwoHuman()==false)
				{
					first=strings[1];
					last=strings[0];
				}
				else
				{
					first=Notation.flipAddress(strings[1]);
					last=Notation.flipAddress(strings[0]);
				}
			}
			else if(settings.getGameMode()==1)
			{
				if(aMove.getMoveType()!=Move.MOVE_PLAYER1 || settings.isRotateBoard()==false)
				{
					first=strings[1];
					last=strings[0];
				}
				else
				{
					first=Notation.flipAddress(strings[1]);
					last=Notation.flipAddress(strings[0]);
				}
			}

			dest=Notation.toCoordinates(first);
			source=Notation.toCoordinates(last);

			// move the piece back from its destination to its source square
			aPiece=squares[dest[0]][dest[1]].getPiece();
			aPiece.setBoard(this);
			aPiece.setStatus(4);

			squares[dest[0]][dest[1]].setPiece(null, false);
			squares[source[0]][source[1]].setPiece(aPiece, true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Swaps the promoted piece on the destination for a pawn of the same color without animation,
	 * so the following reverse animation carries a pawn back.
	 */
	private void revertPromotion(Move move)
	{
		Piece promotedPiece=null;
		Piece pawn=null;
		int[] pos=null;

		try
		{
			String first="";
			String[] strings=splitMoveAddresses(move.moveStr);
			
			if(settings.getGameMode()==0)
			{
				if(isPlayerTwoHuman()==false)
				{
					first=strings[1];
				}
				else
				{
					first=Notation.flipAddress(strings[1]);
				}
			}
			else if(settings.getGameMode()==1)
			{
				if(move.getMoveType()!=Move.MOVE_PLAYER1 || settings.isRotateBoard()==false)
				{
					first=strings[1];
				}
				else
				{
					first=Notation.flipAddress(strings[1]);
				}
			}

			pos=Notation.toCoordinates(first);

			promotedPiece=squares[pos[0]][pos[1]].getPiece();

			pawn = new Piece(getContext(), 0, promotedPiece.getColor(), cellWidth, cellHeight);

			squares[pos[0]][pos[1]].setPiece(pawn, false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Result 3 credits player two when player one's color is 0, otherwise player one; result 2
	 * credits player one unless player one's color is 1; 6 credits player two, 7 credits player
	 * one, and other results change nothing.
	 */
	private void updateGameCounters(int result)
	{
		if (result == 3)
		{
			if (settings.getPlayerOneColor() == 0)
			{
				settings.setPlayerTwoWinCount(settings.getPlayerTwoWinCount() + 1);
			}
			else
			{
				settings.setPlayerOneWinCount(settings.getPlayerOneWinCount() + 1);
			}
		}
		else if(result == 2)
		{
			if (settings.getPlayerOneColor() != 1)
			{
				settings.setPlayerOneWinCount(settings.getPlayerOneWinCount() + 1);
			}
			else
			{
				settings.setPlayerTwoWinCount(settings.getPlayerTwoWinCount() + 1);
			}
		}
		else if(result == 6)
		{
			settings.setPlayerTwoWinCount(settings.getPlayerTwoWinCount() + 1);
		}
		else if(result == 7)
		{
			settings.setPlayerOneWinCount(settings.getPlayerOneWinCount() + 1);
		}
	}

	/**
	 * Converts the turn from getCurrentPlayerType into a piece color. A computer turn, like any
	 * type other than the two players, returns player two's color.
	 */
	private int getCurrentPieceColor()
	{
		int playerType=getCurrentPlayerType();

		if(playerType==Move.MOVE_PLAYER1)
		{
			if(settings.getGameMode()==0)
			{
				return settings.getPlayerOneColor();
			}
			else
			{
				if(settings.getPlayerOneColor()==1)
					return settings.getPlayerOneColor();
				else
					return settings.getPlayerTwoColor();
			}
		}
		else if(playerType==Move.MOVE_PLAYER2)
		{
			if(settings.getPlayerOneColor()==1)
				return settings.getPlayerTwoColor();
			else
				return settings.getPlayerOneColor();
		}

		return settings.getPlayerTwoColor();
	}

	private int getCurrentPlayerType()
	{
		// With no moves yet, the computer moves first in game mode 0 when player two's color is 1.
		// After a player-one move comes the computer (mode 0) or player two; after any other move
		// comes player one.
		if(moveHistory.size()==0)
		{
			if(settings.getGameMode()==0 && isPlayerTwoHuman()==true)
				return Move.MOVE_COMPUTER;
			else
				return Move.MOVE_PLAYER1;
		}
		else if(moveHistory.get(moveHistory.size()-1).getMoveType()==Move.MOVE_PLAYER1)
		{
			if(settings.getGameMode()==0)
				return Move.MOVE_COMPUTER;
			else
				return Move.MOVE_PLAYER2;
		}

		return Move.MOVE_PLAYER1;
	}

	private void updateHumanWon(int result)
	{
		Log.d("BoardSurface", "Updating humanPlayerWon");
		Log.d("BoardSurface", "result = "+result+" playerOneColor = "+settings.getPlayerOneColor()+" gameMode  = "+settings.getGameMode());

		// The human lost only in game mode 0, on result 3 with player-one color 0 or on result 2
		// with color 1. Any other 2 or 3 sets humanWon to true, and other results leave it
		// unchanged.
		if (result == 3)
		{
			if (settings.getPlayerOneColor() == 0 && settings.getGameMode() == 0)
			{
				Log.d("BoardSurface", "Setting humanPlayerWon = false");
				humanWon = false;
				return;
			}
		}
		else if (result == 2)
		{
			if (settings.getPlayerOneColor() == 1 && settings.getGameMode() == 0)
			{
				Log.d("BoardSurface", "Setting humanPlayerWon = false");
				humanWon = false;
				return;
			}
		}
		else
		{
			return;
		}

		Log.d("BoardSurface", "Setting humanPlayerWon = true");
		humanWon = true;
	}

	private void startComputerMove(BoardSurface board)
	{
		// The flag is set before the thread starts, so onTouch refuses taps from that point on.
		computerThinking=true;
		
		new Thread(new ComputerMoveRunnable(this, board)).start();
	}

	private void measureLayout()
	{
		View boardTopFrame = baseLayout.findViewById(R.id.gameboard_playarea);
		boardTopFrame.getLocationInWindow(boardOrigin);

		View rightFrame = baseLayout.findViewById(R.id.gameboard_frame_right);

		int[] rightLoc = new int[2];
		rightFrame.getLocationInWindow(rightLoc);

		// The board width is taken as the horizontal gap between the play area and the right
		// frame, and the height equals the width.
		boardWidth = rightLoc[0] - boardOrigin[0];
		boardHeight = boardWidth;

		Log.v("GCC", "_________________score location. X:"+playerOneNameLocation[0]+" Y:"+playerOneNameLocation[1]);

		View whiteTurnLabel = baseLayout.findViewById(R.id.playerOneTurn);
		View blackTurnLabel = baseLayout.findViewById(R.id.playerTwoTurn);

		whiteTurnLabel.getLocationInWindow(playerOneTurnLocation);
		blackTurnLabel.getLocationInWindow(playerTwoTurnLocation);

		// Turn anchors are moved to the bottom of their labels, and player two's anchor is shifted
		// right so its bitmap ends at the label's right edge.
		playerOneTurnLocation[1] += whiteTurnLabel.getHeight();
		playerTwoTurnLocation[1] += blackTurnLabel.getHeight();

		playerTwoTurnLocation[0] += blackTurnLabel.getWidth() - BitmapResources.getInstance().blackTurnSelected.getWidth();

		boardTopFrame.setEnabled(false);

		Log.v("GCC", "______________board location. X:"+boardOrigin[0]+" Y:"+boardOrigin[1]);

		// scale the font relative to a 320 pixel wide screen
		fontSize = 14f * (getResources().getDisplayMetrics().widthPixels / 320f);

		TextView playerOneLabel=baseLayout.findViewById(R.id.game_id_playerone_name);
		TextView playerTwoLabel=baseLayout.findViewById(R.id.game_id_playertwo_name);
		TextView playerOneTimeLabel=baseLayout.findViewById(R.id.game_id_playerone_time);
		TextView playerTwoTimeLabel=baseLayout.findViewById(R.id.game_id_playertwo_time);
		
		playerOneLabel.getLocationInWindow(playerOneNameLocation);
		playerTwoLabel.getLocationInWindow(playerTwoNameLocation);
		playerOneTimeLabel.getLocationInWindow(playerOneTimeLocation);
		playerTwoTimeLabel.getLocationInWindow(playerTwoTimeLocation);

		float margin=10f;
		int imageMargin=0;
			
		if (BitmapResources.getInstance().scale > 1.0f)
			margin=10.0f*BitmapResources.getInstance().scale;
		// The margin is 10 pixels, scaled up when the bitmap scale is above 1; for example, a
		// scale of 1.5 gives 15. Player two's text is placed that far left of its turn bitmap, and
		// player one's that far right of the white bitmap.
		imageMargin=(int)margin;

		playerTwoNameLocation[0]=playerTwoTurnLocation[0]-imageMargin;
		playerTwoTimeLocation[0]=playerTwoTurnLocation[0]-imageMargin;
		playerOneNameLocation[0] = playerOneTurnLocation[0] + BitmapResources.getInstance().whiteTurnSelected.getWidth()+imageMargin;
		playerOneTimeLocation[0] = playerOneTurnLocation[0] + BitmapResources.getInstance().whiteTurnSelected.getWidth()+imageMargin;

		playerOneNameLocation[1] += playerOneLabel.getHeight();
		playerTwoNameLocation[1] += playerTwoLabel.getHeight();
		playerOneTimeLocation[1] += playerOneTimeLabel.getHeight();
		playerTwoTimeLocation[1] += playerTwoTimeLabel.getHeight();

		TextView messageLabel=baseLayout.findViewById(R.id.board_message);
		int[] location=new int[2];
		messageLabel.getLocationInWindow(location);
		
		messageY=location[1]+messageLabel.getHeight();
		messageWidth=messageLabel.getWidth();
		messageHeight=messageLabel.getHeight();
	}

	private void startComputerFirstIfNeeded()
	{
		// In game mode 0 with player-two color 1 and an empty history, the computer makes the
		// opening move.
		if (settings.getGameMode() == 0 && settings.getPlayerTwoColor() == 1)
		{
			if (moveHistory.size() == 0)
			{
				startComputerMove(this);
			}
		}
	}

	private void playComputerIfNeeded()
	{
		// Starts the computer's reply when the last move was player one's; used after a stored
		// game has been replayed.
		if (settings.getGameMode() == 0)
		{
			if (moveHistory != null && moveHistory.size() > 0 && moveHistory.get(moveHistory.size() - 1).getMoveType() == Move.MOVE_PLAYER1)
			{
				Log.v("DB", "Computer needs to play, calling playComputerMove");
				
				startComputerMove(this);
				
				waitingForComputer = false;
			}
		}
	}

	private void setGameMessage(int gameResult)
	{
		String msg="";

		// Maps each result code to its end message; any other code leaves the current message
		// unchanged.
		if(gameResult==4)
			msg="Draw by 50 Moves!";
		else if(gameResult==5)
			msg="Draw by Repetition";
		else if(gameResult==1)
			msg="Draw by Stalemate!";
		else if(gameResult==6 || gameResult==7)
			msg="Out of Time!";
		else if(gameResult==3 || gameResult==2)
			msg="Checkmate!";
		else
			return;

		message=msg;
	}

	private void clearBoard() throws ChessException
	{
		Square square=null;
		
		Log.d("BoardSurface", "cleanBoard()");
		
		for(int i=0;i<8;++i)
		{
			for(int j=0;j<8;++j)
			{
				square=squares[i][j];
				square.setPiece(null, false);
			}
		}
	}

	private void undoLastMoveRecord()
	{
		Move aMove=null;

		// Precondition: moveHistory is not empty. The last move is moved to the end of
		// undoneMoves.
		aMove=moveHistory.get(moveHistory.size()-1);

		moveHistory.remove(aMove);
		undoneMoves.add(aMove);
	}

	private void loadImages()
	{
		Bitmap tmpBitmap=null;
		
		Log.d("BoardSurface", "Entering initImages()");
		
		try
		{
			// boardBitmap is reloaded only when recycleBitmaps has cleared it. The play bitmap is
			// rescaled to boardWidth x boardHeight on every call, so the board must be measured
			// first; a zero size throws, the exception is caught, and onDraw skips drawing while
			// that bitmap is null.
			if(boardBitmap==null)
			{
				boardBitmap=((BitmapDrawable) getResources().getDrawable(R.drawable.gameboard_bg)).getBitmap();
			}
			
			tmpBitmap=((BitmapDrawable) getResources().getDrawable(R.drawable.gameboard_play)).getBitmap();
			boardPlayBitmapResized=Bitmap.createScaledBitmap(tmpBitmap, boardWidth, boardHeight, true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void initPositions()
	{
		Log.d("BoardSurface", "Entering initPositions()");

		try
		{
			for (int i = 0; i < 8; ++i)
			{
				for (int j = 0; j < 8; ++j)
				{
					// Replaces every Square with a new one, which drops any pieces the old squares
					// held.
					squares[i][j] = new Square(getContext(), i, j);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void initializeGame()
	{
		try
		{
			Log.d("BoardSurface", "Entering initializeObjects()");

			settings=GameSettings.getInstance(context);

			this.paint = new Paint();

			random=new Random();

			// The steps run in order inside one try block, so an exception stops everything after
			// it; for example, a failing engine setup leaves the move lists and clocks null.
			EngineFiles.prepare(getContext());
			String tablebase=EngineFiles.getDataPath(getContext());
			
			this.engine = new ChessEngine();

			if (BoardSurface.engineInitialized == false)
			{
				Log.d("BoardSurface", "Engine not initialized, initializing engine");
				
				engine.initEngine(tablebase);
				BoardSurface.engineInitialized = true;
			}
			else
			{
				Log.d("BoardSurface", "Engine already initialized, calling engine.newGame()");
				
				engine.newGame();
			}
			
			int moveTimeLimit=(int)settings.getTimeAddition();
			
			// With a move clock the engine gets the initial time and the per-move addition;
			// otherwise it gets the think time and no addition.
			if(settings.isMoveClock()==true)
			{
				int gameTime=(int)settings.getInitialTime();
				engine.setTimeConstraints(0, gameTime, moveTimeLimit);
			}
			else
			{
				int seconds=(int)settings.getThinkTime();
				engine.setTimeConstraints(0, seconds, 0);
			}
			
			moveHistory = new ArrayList<Move>();
			undoneMoves = new ArrayList<Move>();

			Log.d("BoardSurface", "initializeObjects() - getting bitmaps");

			blackTurnSelectedBitmap=BitmapResources.getInstance().blackTurnSelected;
			blackTurnUnselectedBitmap=BitmapResources.getInstance().blackTurnUnselected;
			whiteTurnSelectedBitmap=BitmapResources.getInstance().whiteTurnSelected;
			whiteTurnUnselectedBitmap=BitmapResources.getInstance().whiteTurnUnselected;
			
			boardBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.gameboard_bg)).getBitmap();
			
			// The clocks start from the times saveGame last stored, which invalidateGame resets to
			// 0.
			this.playerOneClock = new ChessClock(settings.getPlayerOneTime());
			this.playerTwoClock = new ChessClock(settings.getPlayerTwoTime());

			updateClockState();

			Log.v("GCC", "----------- PRINTING INITIAL BOARD -----------");

			if(showDebugBoard==true)
				engine.displayBoard(1);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private boolean hasAnyPieceInMotion()
	{
		if(hasPieceInMotion(0)==true)
			return true;
		
		if(hasPieceInMotion(1)==true)
			return true;

		return false;
	}

	final boolean isPlayerTwoHuman()
	{
		// Returns true exactly when player two's color is 1.
		if(settings.getPlayerTwoColor()==1)
			return true;
		
		return false;
	}

	public Matrix createScaleMatrix(Bitmap b)
	{
		int w=b.getWidth();
		int h=b.getHeight();
		
		int pageWidth=getResources().getDisplayMetrics().widthPixels;
		int pageHeight=getResources().getDisplayMetrics().heightPixels;
		
		// Scales each axis to the display independently; for example, a 480x800 bitmap on a
		// 720x1280 display gets factors 1.5 and 1.6.
		float scaleWidth=((float)pageWidth)/w;
		float scaleHeight=((float)pageHeight)/h;
		
		Matrix m=new Matrix();
		
		m.postScale(scaleWidth, scaleHeight);
		
		return m;
	}

	/**
	 * Each branch resets the status to 0 before acting. At the end, under the same lock, the
	 * message becomes "Check!" with its sound when the side to move is in check, and is otherwise
	 * cleared while the game runs.
	 */
	@Override
	public void onGameEvent(Piece piece)
	{
		synchronized(this)
		{
			// Status 2 marks the end of a computer move: special moves are finished, the clocks
			// switch, taps are allowed again, the result is checked, and player two's clock gets
			// the bonus with a move clock.
			if(piece.getStatus()==2)
			{
				piece.setStatus(0);
				
				Log.v("GCC", "Computer move over.");
				Log.v("GCC", "------------------------------------------");
			
				if(showDebugBoard==true)
					engine.displayBoard(1);
				
				onMoveAnimationFinished();
				
				updateClockState();

				waitingForComputer=false;
				
				checkEngineResult(false);
				
				if(settings.isMoveClock()==true)
				{
					playerTwoClock.addTime(settings.getTimeAddition()*1000L);
				}
			}
			else if(piece.getStatus()==5)
			{
				piece.setStatus(0);
				
				checkEngineResult(false);
			}
			else if(piece.getStatus()==7)
			{
				piece.setStatus(0);
				
				checkEngineResult(false);
			}
			else if(piece.getStatus()==1)
			{
				piece.setStatus(0);

				if(settings.isMoveClock()==true)
				{
					// The time bonus goes to the clock whose player's color matches the piece that
					// moved.
					if(piece.getColor()==settings.getPlayerOneColor())
						playerOneClock.addTime(settings.getTimeAddition()*1000L);
					else
						playerTwoClock.addTime(settings.getTimeAddition()*1000L);
				}
				
				selectedPiece=null;

				if (showDebugBoard==true)
					engine.displayBoard(1);
				
				onMoveAnimationFinished();
				
				updateClockState();

				checkEngineResult(false);

				// Game mode 0 then starts the computer's reply. In mode 1 with rotation,
				// waitingForComputer stays true here and message 3 is posted after 500 ms.
				if(gameOver==false)
				{
					if (settings.getGameMode() == 0)
					{
						startComputerMove(this);

						waitingForComputer = false;
					}
					else
					{
						if(settings.isRotateBoard()==true)
						{
							handler.sendEmptyMessageDelayed(3, 500L);
						}
						else
							waitingForComputer=false;
					}
				}
				else
					waitingForComputer=false;
			}
			else if(piece.getStatus()==3)
			{
				piece.setStatus(0);

				if(hasAnyPieceInMotion()==false)
					waitingForComputer = false;
			}
			else if(piece.getStatus()==4)
			{
				piece.setStatus(0);
				
				Move aMove=null;
				
				aMove=undoneMoves.get(0);

				// The captured piece is put back and the engine undoes the move before the entry
				// leaves the queue. In game mode 0 the next queued move then animates, so an undo
				// of two moves runs one after the other.
				if(aMove.captured!=13)
					restoreCapturedPiece(aMove);

				engine.undoMove(aMove);

				if (showDebugBoard==true)
					engine.displayBoard(1);
				
				undoneMoves.remove(0);

				if (settings.getGameMode() == 0)
				{
					if (undoneMoves.size() > 0)
						replayUndoneMove();
					else
						undoInProgress = false;
				}
				else
				{
					if(settings.isRotateBoard()==true)
					{
						// With rotation in game mode 1, undoInProgress stays true here and message
						// 6 is posted after 500 ms.
						handler.sendEmptyMessageDelayed(6, 500L);
					}
					else
						undoInProgress = false;
				}

				updateClockState();
			}
			else if(piece.getStatus()==6)
			{
				piece.setStatus(0);
				
				if(hasAnyPieceInMotion()==false)
					undoInProgress = false;
			}

			if (engine.isCurrentPlayerInCheck()==true && gameOver == false)
			{
				message = "Check!";

				if(settings.isSoundEnabled()==true)
					SoundPlayer.getInstance().play("sound-check");
			}
			else if (gameOver == false)
			{
				message = "";
			}
		}
	}

	/**
	 * Only sets flags. The reset itself happens in invalidateGame when the surface is next
	 * created.
	 */
	public void startNewGame(boolean skipDatabaseUpdate)
	{
		Log.d("BoardSurface", "Entering startNewGame()");

		// humanWon still holds the finished game's outcome at this point, since invalidateGame
		// clears it only later.
		if (humanWon)
		{
			Log.d("BoardSurface", "Calling for rating dialog");
			
			RatingPrompt.showRatingDialog(context);
		}

		newGameRequested = true;
		resetClocks=skipDatabaseUpdate;
	}

	/**
	 * Resets the engine, clocks, flags, move list and board under the lock. moveHistory is saved
	 * before it is cleared, so at this point the file still holds the previous game's moves.
	 */
	public void invalidateGame()
	{
		Log.d("BoardSurface", "Entering invalidateGame()");

		synchronized (this)
		{
			gameCounter++;

			drawEnabled=false;
			
			engine.clearGameBoard();
			engine.newGame();

			saveMoveHistory();

			// The stored times are zeroed, so the next initializeGame starts both clocks from 0.
			settings.setPlayerOneTime(0L);
			settings.setPlayerTwoTime(0L);

			settings.setGameSaved(false);

			// resetClocks, set from startNewGame, keeps the clocks running as they are but zeroes
			// both win counters.
			if (resetClocks == false)
			{
				playerOneClock.reset();
				playerTwoClock.reset();
			}

			message = "";

			updateClockState();

			moveHistory.clear();

			drawEnabled=true;
			undoInProgress=false;
			waitingForComputer=false;
			computerThinking=false;
			
			startPending=false;

			if (resetClocks)
			{
				settings.setPlayerOneWinCount(0);
				settings.setPlayerTwoWinCount(0);
			}

			resetClocks=false;
			
			newGameRequested=false;
			
			// Player two's color goes first, so in game mode 0 player two's pieces are placed at
			// the top.
			setupBoard(settings.getPlayerTwoColor(), settings.getPlayerOneColor());//start the new game from a fresh new board every time

			gameOver=false;
			humanWon=false;
			
			settings.setGameSaved(false);
		}
		// Called after leaving the lock, so the computer's opening search begins only once the
		// reset is complete.
		startComputerFirstIfNeeded();
	}

	public void loadGame()
	{
		Log.d("BoardSurface", "Entering loadGame()");
		
		Log.v("GAMEPAUSE", "Loading game.......");
		
		// History is loaded before pieces. Both need initPositions to have built the squares, and
		// the pieces need measured cells.
		loadMoveHistory();
		loadBoardPieces();
	}

	public void pauseGame()
	{
		Log.d("BoardSurface", "Entering pause()");
		
		// Saves only when the surface exists and a game has begun, which onTouch marks on the
		// first move attempt; both clocks are paused in every case.
		if(surfaceReady==true && settings.isGameSaved()==true)
		{
			Log.d("BoardSurface", "pause() - calling saveGame");
			
			saveGame();
		}
		
		pauseClocks();
	}

	public void noop()
	{
		
	}

	public void recycleBitmaps()
	{
		Log.d("BoardSurface", "Entering recycleBitmaps()");

		// Only the references are cleared, so the next surfaceCreated reloads the bitmaps and
		// onDraw skips the board until then.
		if(boardBitmap!=null)
		{
			boardBitmap=null;
		}
		
		if(boardPlayBitmapResized!=null)
		{
			boardPlayBitmapResized=null;
		}
		
		System.gc();//tell gc it should clean up
	}

	/**
	 * Rebuilds a saved game: fresh engine position, then the stored moves and pieces, then the
	 * moves replayed into the engine, and finally the clock matching the side to move.
	 */
	public void resetStoredGame()
	{
		Log.d("BoardSurface", "Entering resetStoredGame()");

		engine.clearGameBoard();
		engine.newGame();
		
		loadGame();
		
		replayMoveHistory();
		
		if(showDebugBoard==true)
			engine.displayBoard(1);
		
		updateClockState();
	}

	public void refreshClocks()
	{
		updateClockState();
	}

	public void saveGame()
	{
		long playerOneThinkingTime=0;//in milliseconds
		long playerTwoThinkingTime=0;//in milliseconds
		
		Log.d("BoardSurface", "Entering saveGame()");

		saveMoveHistory();
		saveBoardPieces();

		// Game mode 0 stores elapsedTime, the player-one snapshot from the last onDraw, while mode
		// 1 reads the clock directly. Seconds become milliseconds; for example, 95 seconds is
		// stored as 95000.
		if (settings.getGameMode() == 0)
		{
			playerOneThinkingTime=elapsedTime;
		}
		else
		{
			playerOneThinkingTime=playerOneClock.getSeconds()*1000L;//in milliseconds
		}

		playerTwoThinkingTime=playerTwoClock.getSeconds()*1000L;//in milliseconds

		settings.setPlayerOneTime(playerOneThinkingTime);
		settings.setPlayerTwoTime(playerTwoThinkingTime);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		synchronized (this)
		{
			// The board is drawn only when both bitmaps are loaded and not recycled and the
			// surface is ready. The background is stretched to the display, and the play area is
			// drawn at boardOrigin, then the pieces, then the HUD.
			if(drawEnabled==true && boardBitmap!=null && boardBitmap.isRecycled()==false && boardPlayBitmapResized!=null && boardPlayBitmapResized.isRecycled()==false && surfaceReady==true)
			{
				if(canvas!=null)
				{
					canvas.drawBitmap(boardBitmap,createScaleMatrix(boardBitmap),null);
				
					canvas.drawBitmap(boardPlayBitmapResized, boardOrigin[0], boardOrigin[1], null);

					drawPieces(canvas);

					drawHud(canvas);
				}
			}

			// Clocks advance and time expiry is checked on every call while the game runs, even
			// when nothing is drawn.
			if(gameOver==false)
			{
				if(playerOneClock!=null)
				{
					playerOneClock.update();
					elapsedTime=playerOneClock.getSeconds()*1000L;
				}
				
				if(playerTwoClock!=null)
					playerTwoClock.update();
				
				checkTimeExpired(false);
			}
		}
	}

	@Override
	protected void onFinishInflate()
	{
		Log.d("BoardSurface", "Entering onFinishInflate()");
		
		// Surface callbacks and the touch listener are registered here, after inflation, rather
		// than in the constructors.
		getHolder().addCallback(this);
		setOnTouchListener(this);

		Log.v("GCC", "Finished inflating ...");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (surfaceReady == false || gameOver == true)
			return false;

		synchronized (this)
		{
			if (undoInProgress == true ||
				waitingForComputer == true ||computerThinking==true)
				return false;
			
			// Only ACTION_UP acts, but every event reaching the end returns true, so the whole
			// gesture is consumed.
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				int[] coords = null;
				int x = 0;
				int y = 0;

				Log.v("GCC", " Touch x: " + event.getX() + " y: " + event.getY());

				x = (int) event.getX();
				y = (int) event.getY();

				// Taps outside the board square are rejected before squareAt, so squareAt never
				// sees a negative offset.
				if (x < boardOrigin[0] || x > (boardOrigin[0] + boardWidth) || y < boardOrigin[1]
						|| y > (boardOrigin[1] + boardHeight))
				{
					waitingForComputer = false;
					return false;
				}

				coords = squareAt(event.getX() - boardOrigin[0], event.getY() - boardOrigin[1]);

				Log.v("GCC", " You selected Row: " + coords[0] + " and column " + coords[1]);
				
				x = coords[0];
				y = coords[1];

				if (x < 0 || x > 7)// means clicked outside of the board playarea
				{
					waitingForComputer = false;
					return false;
				}

				if (y < 0 || y > 7)// means clicked outside of the board
				{
					waitingForComputer = false;
					return false;
				}

				int currPlayerType=getCurrentPlayerType();
				int playerIdentifier=-1;

				// Only human turns are handled. Game mode 0 takes the side's color from settings,
				// while mode 1 gives color 1 to player one and color 0 to player two.
				if(currPlayerType==Move.MOVE_PLAYER1 || currPlayerType==Move.MOVE_PLAYER2)
				{
					if(settings.getGameMode()==0)
					{
						if(currPlayerType==Move.MOVE_PLAYER1)
							playerIdentifier=settings.getPlayerOneColor();
						else
							playerIdentifier=settings.getPlayerTwoColor();
					}
					else
					{
						if(currPlayerType==Move.MOVE_PLAYER1)
							playerIdentifier=1;
						else
							playerIdentifier=0;
					}

					if ((selectedPiece == null && squares[x][y].getPiece() != null
							&& squares[x][y].getPiece().getColor() == playerIdentifier))
					{
						selectedPiece = squares[x][y].getPiece();
						selectedPiece.setSelected(true);

						waitingForComputer = false;
					}
					else if (selectedPiece != null && selectedPiece.isMoving() == false)
					{
						waitingForComputer = true;

						tryMoveSelected(x, y);

						// The first move attempt marks the game as saved, which lets pauseGame
						// store it and stops surfaceCreated from starting a new game.
						if(settings.isGameSaved()==false)//game has just started
							settings.setGameSaved(true);
					}
				}
			}

			return true;
		}
	}

	public void onUndoClicked()
	{
		Log.v("GCC", "Undo clicked...");

		if(gameOver==true)
			return;
		
		synchronized (this)
		{
			if (waitingForComputer == false && undoInProgress==false)
			{
				if (moveHistory.size() > 0)
				{
					undoInProgress = true;
					
					// In game mode 0, while the computer is still searching, the search is
					// cancelled instead of starting an undo; undoInProgress is already set by
					// then.
					if (settings.getGameMode() == 0 && computerThinking==true)
					{
						Log.v("GCC", "Computer is still thinking, so cancel search called.");
						engine.cancelSearch();
					}
					else
						undoLastMove();
				}
			}
		}
	}

	/**
	 * Must be called before the surface is created, since measureLayout and resetPositions look up
	 * views in this layout.
	 */
	public void setBaseLayout(RelativeLayout baseLayout)
	{
		this.baseLayout = baseLayout;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height)
	{
		Log.d("BoardSurface", "Surface changed with width: " + width + " height: " + height);

		this.surfaceWidth = width;
		this.surfaceHeight = height;

		// Cell sizes and square bounds are recomputed, but existing pieces keep the size they were
		// created with.
		measureLayout();

		this.cellWidth = boardWidth / 8;
		this.cellHeight = this.cellWidth;

		Log.d("BoardSurface", "surfaceChanged() - calling resetPositions()");

		resetPositions();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		synchronized (this)
		{
			Log.d("BoardSurface", "Surface created with width: " + getWidth() + " height: " + getHeight());

			this.surfaceWidth = getWidth();
			this.surfaceHeight = getHeight();
			measureLayout();

			this.cellWidth = boardWidth / 8;
			this.cellHeight = this.cellWidth;

			// Pieces are created after cellWidth is known and before a stored game is loaded, so
			// placed and restored pieces use the current cell size.
			initPieces(1);

			initPieces(0);

			// Cleared before the stored game is replayed, so a result that the replay finds stands.
			gameOver = false;
			humanWon = false;

			if(surfaceReady==false)
			{
				Log.d("BoardSurface", "surfaceCreated() - in !surfaceCreated block");

				loadImages();

				initPositions();

				if(settings.isGameSaved()==true)
				{
					Log.d("BoardSurface", "surfaceCreated() - resetting stored game");

					resetStoredGame();
				}
			}

			resetPositions();
			
			timeBonus=settings.getTimeAddition();

			// A Java thread cannot be started twice. If the old thread has not terminated, only
			// its running flag is set again, and the start call that then throws
			// IllegalThreadStateException is caught.
			if(canvasThread!=null && canvasThread.getState()!=Thread.State.TERMINATED)
			{
				Log.d("BoardSurface", "surfaceCreated() - canvasThread was not null or terminated, setting canvas thread to running and starting it");

				canvasThread.setRunning(true);
				
				try
				{
					canvasThread.start();
				}
				catch(IllegalThreadStateException ex)
				{
					ex.printStackTrace();
					Log.w("BoardSurface", "Illegal thread state exception encountered while trying to start canvas thread");
				}
			}
			else
			{
				Log.d("BoardSurface", "surfaceCreated() - canvasThread was null or thread state was terminated, creating new canvas thread and starting it");
				
				canvasThread= new CanvasThread(getHolder(), this);
				canvasThread.setRunning(true);
				canvasThread.start();
			}

			// A new game is started when one was requested through startNewGame or when no game
			// is marked saved. This runs after the draw thread has started.
			if(newGameRequested==true || settings.isGameSaved()==false)
			{
				Log.d("BoardSurface", "surfaceCreated() - shouldStartNewGame: "+newGameRequested+" settings.gameSaveStatus(): "+settings.isGameSaved());
				Log.d("BoardSurface", "surfaceCreated() - calling invalidateGame()");
				
				invalidateGame();
			}

			// Set last, after any restore or reset, so taps and saving stay disabled until the
			// board is ready.
			surfaceReady=true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d("BoardSurface", "Entering surfaceDestroyed()");

		synchronized(this)
		{
			// The stop flag is set under the lock, but the join below happens after the lock is
			// released, so a thread that needs this object's lock to finish its current frame can
			// still get it.
			canvasThread.setRunning(false);
			
			recycleBitmaps();
			
			this.surfaceReady=false;
			
			if(engine!=null && computerThinking==true)
			{
				engine.cancelSearch();
			}
		}
		
		// wait for the canvas thread to finish before the surface goes away
		while(canvasThread!=null)
		{
			try
			{
				Log.d("BoardSurface", "Waiting for canvasThread to join");
				
				// The join is retried after each interruption until it completes; canvasThread is
				// then set to null, so the next surfaceCreated builds a new thread.
				canvasThread.join();
				
				canvasThread=null;
			}
			catch(InterruptedException e)
			{
				
			}
		}
		
		Log.v("BoardSurface", "surfaceDestroyed() - Surface Destroyed ...");
	}
}
