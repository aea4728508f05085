/*
 * Runs one FreeCell game on a timer. tick is called again and again with a step; it counts
 * delayTicks down and then acts according to gameState: dealing, in game, showing hints or you
 * win. Player actions such as moveCards, autoMoveFromPile and undoMove change the CardRules game
 * and call scheduleNext, which sets the next pause and the idle flag that lets tick look for an
 * automatic move. When tick finds the game solved it waits, then enters YOU_WIN, where endLevel
 * adds the result to the shared GameStats record and buildStatusText compares it with par values
 * saved just before. writeState and readState store the state byte, then the game only when one
 * has started.
 */
package app.freecell.screen;

import com.karmangames.freecell.MainActivity;
import com.karmangames.freecell.R;
import com.karmangames.freecell.utils.BoardSizes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.board.BaseScreen;
import app.board.CanvasFragment;
import app.board.UiCommand;
import solitaire.model.CardPile;
import solitaire.model.CardRules;
import solitaire.model.FreeCellPile;
import solitaire.model.Move;
import solitaire.model.MoveList;
import solitaire.model.SolitaireGame;
import solitaire.model.TableauPile;

/** Coordinates a FreeCell session and bridges it with the screen UI. */
public class GameController extends BaseScreen
{
	// Game states
	static final int NOT_STARTED = 0, IN_GAME = 1, SHOWING_HINTS = 2, YOU_WIN = 3, DEALING = 4;
	// Deal modes
	static final int DEAL_MODE_REGULAR = 0, DEAL_MODE_TOURNAMENT = 1;

	/**
	 * Every rule check and move goes through this object; it is replaced by setGame and by
	 * readState.
	 */
	private CardRules game;
	/**
	 * Points at activity.stats; it is refreshed in startNewLevel, endLevel, restartLevel and
	 * readState.
	 */
	public GameStats currentRecord;

	/**
	 * While delayTicks is positive, tick only subtracts step and returns. For example, after
	 * scheduleNext(true, true, true) sets 100, tick(16) counts down on seven calls (100, 84, …, 4,
	 * -12) and acts on the eighth.
	 */
	public int delayTicks, gameState;
	/**
	 * Time of the previous tick; only gaps between 1 and 999 ms are added to the game clock, so a
	 * long pause between ticks is not counted.
	 */
	private long lastActionTime;
	/**
	 * idle is set by scheduleNext and lets tick search for an automatic move; solved is set once
	 * the game is solved and blocks moves and undo until tick enters YOU_WIN; cardsMoving comes
	 * from setCardsMoving.
	 */
	private boolean cardsMoving, idle, solved;
	/**
	 * Makes endLevel count a game's result once; startNewLevel and restartLevel clear it.
	 */
	protected boolean finished;
	/**
	 * The par values hold the previous bests, copied in endLevel before this game updates the
	 * record, for buildStatusText to compare against.
	 */
	private int dealMode, parCount, parMoves, parScore;
	private long parTime;

	public GameController(MainActivity a)
	{
		super(a);
		setGame(new CardRules());
	}

	public void setParScore(int parScore)
	{
		this.parScore = parScore;
	}

	public void setParCount(int parWinStreak)
	{
		parCount = parWinStreak;
	}

	public void setParTime(long parTime)
	{
		this.parTime = parTime;
	}

	public void setGame(CardRules g)
	{
		game = g;
	}

	/**
	 * Entering SHOWING_HINTS again while the hints show does not build them again. YOU_WIN relies on
	 * endLevel's finished guard to count the result once.
	 */
	public void setState(int n)
	{
		int oldState = gameState;
		gameState = n;

		switch (gameState)
		{
			case YOU_WIN:
				// endLevel runs before the dialog is dispatched, so the status text sees the
				// updated record and the par values.
				endLevel(true);
				activity.dispatch(UiCommand.DIALOG_GAME_OVER);
				break;

			case SHOWING_HINTS:
				if (oldState != SHOWING_HINTS)
				{
					game.startHints();
					// The first hint waits 1000 ticks before tick calls nextHint.
					delayTicks = 1000;
				}
				break;
		}
	}

	/**
	 * With a move, the number shown comes from maxMovableCards. Otherwise fc is shown directly.
	 */
	private void showMoveToast(Move m, int fc)
	{
		// No toast without an activity, or when there is no move and fc is zero or less; moveCards
		// passes -1 along with a move, so fc only matters when the move is null.
		if (activity == null || (m == null && fc <= 0))
			return;
		
		if (m != null)
		{
			int maxCards = TableauPile.maxMovableCards(getGame().getPiles(), m);
			activity.dispatch(UiCommand.SHOW_TOAST, CanvasFragment.replaceWithInt(getText(R.string.msg_max_cards), "%1$d", maxCards));
		}
		else
			activity.dispatch(UiCommand.SHOW_TOAST, CanvasFragment.replaceWithInt(getText(R.string.msg_max_cards), "%1$d", fc));
	}

	/**
	 * Offered only when automatic play is off, in regular mode, and canAutoFinish holds.
	 */
	public boolean canAutoComplete()
	{
		return !Settings.autoComplete && getDealMode() == DEAL_MODE_REGULAR && canAutoFinish();
	}

	protected synchronized void refreshTable()
	{
		game.newDeal();
		markGameChanged();
	}

	private boolean canAutoPlay()
	{
		// Automatic moves found by tick are applied only when this holds; otherwise
		// canAutoComplete may ask the player instead.
		return Settings.autoComplete || getDealMode() == DEAL_MODE_TOURNAMENT;
	}

	private boolean isIdle()
	{
		return idle;
	}

	public void startDelay()
	{
		// With delayTicks at 1, one tick clears the wait and the next one runs the DEALING case.
		setState(DEALING);
		delayTicks = 1;
	}

	public synchronized void startNewLevel(boolean forced)
	{
		// An abandoned game is recorded as a loss; if its result was already counted, the finished
		// guard makes this do nothing.
		if (forced)
			endLevel(false);

		currentRecord = getCurrentRecord();
		GameStats.clearSession(activity, currentRecord);
		// gamesPlayed is counted when a game starts; endLevel later raises it to at least
		// gamesWon.
		currentRecord.gamesPlayed++;
		finished = false;
		
		getGame().setPaused(false);
		refreshTable();
		
		if (findGameFragment() != null)
			findGameFragment().newGame = true;
		
		setDealMode(DEAL_MODE_REGULAR);
		
		activity.logEvent("level_start", "level", currentRecord.gamesPlayed);
		if (getGame().tutorial)
			activity.logEvent("tutorial_begin");
		
		startDelay();
		
		activity.settings.markChanged();
		activity.settings.save();
		
		activity.settings.markChanged();
		// This replaces the 1 set by startDelay with 100 and sets idle, so tick looks for an
		// automatic move once dealing ends.
		scheduleNext(true, true, true);
	}

	/**
	 * With a single legal move from the pile, that move is played with a 100 pause; with several,
	 * game.chooseMove picks one and a 500 pause follows. Both cases set idle.
	 */
	public synchronized void autoMoveFromPile(int pileIndex)
	{
		if (solved)
			return;
		
		CardPile p = game.getPile(pileIndex);
		if (p == null)
			return;

		p.findMoves(game.getPiles());
		MoveList moves = p.getMoves();
		int n = moves.size();
		if (n > 0)
		{
			if (n == 1)
			{
				Move m = moves.get(0);
				if (!game.isInvalid(m))
				{
					game.applyMove(m, true, this.activity.sounds);
					scheduleNext(true, true, true);
				}
			}
			else
			{
				Move m = game.chooseMove(p, moves);
				if (!game.isInvalid(m))
				{
					game.applyMove(m, true, this.activity.sounds);
					scheduleNext(true, true, false);
				}
			}
		}
	}

	public synchronized boolean tick(int step)
	{
		// The clock stops once the game is won; lastActionTime is still updated on every tick.
		if (gameState != YOU_WIN)
		{
			long l = System.currentTimeMillis() - lastActionTime;
			if (l > 0 && l < 1000)
				getGame().addElapsedTime(l);
		}
		lastActionTime = System.currentTimeMillis();
		
		// Still waiting
		if (delayTicks > 0)
		{
			delayTicks -= step;
			return false;
		}

		switch (gameState)
		{
			case SHOWING_HINTS:
				// The hints wait while cards are moving.
				if (cardsMoving)
					return false;

				// Each hint is shown for 1000 ticks; when nextHint returns false, the hints end
				// and play resumes.
				if (game.nextHint())
					delayTicks = 1000;
				else
					setState(IN_GAME);
				break;

			case DEALING:
				setState(IN_GAME);
				// After dealing, game logic waits a further 50.
				delayTicks = 50;
				break;

			case IN_GAME:
				// solved was found on an earlier idle tick that also set a 100 wait; only now does
				// the game enter YOU_WIN.
				if (this.solved)
				{
					solved = false;
					setState(YOU_WIN);
					return false;
				}
				if (game.tutorial)
				{
					if (cardsMoving)
						return false;
					
					// A value of zero or more is the pile to auto-move from; a negative value is
					// the number of moves to undo. For example, -2 undoes two moves and then waits
					// 1000.
					int n = game.computeNextStage();
					if (n < 0)
					{
						delayTicks = 1000;
						
						for (int i = 0; i < -n; i++)
							game.undoLastMove();
						
						findGameFragment().needsRedraw = true;
						return false;
					}
					else
						autoMoveFromPile(n);
					return false;
				}

				// While cards move before any move has been made, the automatic search is skipped.
				boolean replayMove = (cardsMoving && getGame().getMoveCount() == 0);
				if (isIdle() && !replayMove)
				{
					// Clears idle and the delay, so the next search happens only after some move
					// calls scheduleNext again.
					scheduleNext(false, false, false);
					Move m = game.findAutoMove(true, -1);
					if (m != null)
					{
						if (canAutoPlay())
						{
							game.applyMove(m, true, this.activity.sounds);
							scheduleNext(true, true, true);
						}
					}
					else if (game.isSolved())
					{
						solved = true;
						delayTicks = 100;
					}
					
					// The autocomplete question is dispatched on every idle pass while
					// canAutoComplete holds.
					if (canAutoComplete() && this.activity != null)
					{
						activity.dispatch(UiCommand.DIALOG_ASK_AUTOCOMPLETE);
					}
				}
				break;
		}
		return false;
	}

	public synchronized void finishTutorialStage()
	{
		if (!game.tutorial)
			return;
		
		// Plays each remaining move of the stage at once, until computeNextStage returns a
		// negative value.
		for (int n = game.computeNextStage(); n >= 0; n = game.computeNextStage())
			autoMoveFromPile(n);

		delayTicks = 1000;
		
		game.advanceStage();
		
		// If advancing the stage ended the tutorial, the wait is dropped and its completion is
		// logged.
		if (!game.tutorial)
		{
			delayTicks = 0;
			activity.logEvent("tutorial_complete");
		}
		findGameFragment().needsRedraw = true;
	}

	public synchronized void previousTutorialStage()
	{
		if (!game.tutorial)
			return;
		
		game.retreatStage();
		// A negative result after stepping back means that many moves are undone.
		int n = game.computeNextStage();
		if (n < 0)
		{
			delayTicks = 1000;
			
			for (int i = 0; i < -n; i++)
				game.undoLastMove();
			
			findGameFragment().needsRedraw = true;
		}
	}

	public boolean isGameOver()
	{
		return gameState == YOU_WIN;
	}

	protected void endLevel(boolean win)
	{
		if (finished)
			return;
		finished = true;

		// Get up-to-date record
		currentRecord = getCurrentRecord();
		if (win)
			currentRecord.gamesWon++;
		
		int newScore = getGame().computeScore();
		currentRecord.totalScore += newScore;
		// The par values are copied before this game's result changes the bests below.
		setParScore(currentRecord.bestScore);
		setParTime(currentRecord.bestTime);
		setParMoves(currentRecord.fewestMoves);
		setParCount(currentRecord.bestWinStreak);
		
		long newTime = getGame().getElapsedTime();
		int newMoves = getGame().getMoveCount();
		
		currentRecord.totalMoves += newMoves;
		currentRecord.totalTime += newTime;
		currentRecord.totalFoundationCards += getGame().getPoints();
		
		if (win)
		{
			currentRecord.bestScore = Math.max(currentRecord.bestScore, newScore);
			// A bestTime or fewestMoves of zero or less means none is recorded yet, so the first
			// win sets it directly.
			if (currentRecord.bestTime <= 0)
				currentRecord.bestTime = newTime;
			else
				currentRecord.bestTime = Math.min(currentRecord.bestTime, newTime);
			
			if (currentRecord.fewestMoves <= 0)
				currentRecord.fewestMoves = newMoves;
			else
				currentRecord.fewestMoves = Math.min(currentRecord.fewestMoves, newMoves);
			
			currentRecord.winMoves += newMoves;
			currentRecord.winScore += newScore;
			currentRecord.winTime += newTime;
		}

		currentRecord.recordResult(win);
		
		// Keeps gamesPlayed at least gamesWon.
		if (currentRecord.gamesPlayed < currentRecord.gamesWon)
			currentRecord.gamesPlayed = currentRecord.gamesWon;
		
		if (findGameFragment() != null)
		{
			activity.analytics.setUserProperty("screen_orientation", findGameFragment().isPortraitLayout() ? "vertical" : "horizontal");
		}
		
		// Rounds the shorter screen side to the nearest multiple of 120: 720 gives (780 / 120) *
		// 120 = 720, and 1000 gives (1060 / 120) * 120 = 960.
		activity.analytics.setUserProperty("screen_min_side", String.valueOf(((Math.min(CanvasFragment.screenWidth, CanvasFragment.screenHeight) + 60) / 120) * 120));
		
		int gamesFinished[] = new int[] { 3, 10, 30, 100 };
		int n = 0;
		// Finds the largest threshold that is not above the total wins: 12 wins stop at n = 2 and
		// report "10", while fewer than 3 wins set nothing.
		for (n = 0; n < gamesFinished.length && gamesFinished[n] <= activity.stats.gamesWon; n++)
		{
		}
		if (n > 0)
			activity.analytics.setUserProperty("games_finished", String.valueOf(gamesFinished[n - 1]));
		
		activity.analytics.setUserProperty("cards_style", String.valueOf(Settings.cardsStyle));
		
		// Finds the index of the background in backgrounds, or -1 when it is absent.
		n = BoardSizes.backgrounds.length - 1;
		while (n >= 0 && BoardSizes.backgrounds[n] != Settings.background)
			n--;
		
		// A negative background is reported as a photo; otherwise the index is reported, or -1
		// when it is not in the list.
		activity.analytics.setUserProperty("background", Settings.background < 0 ? "photo" : String.valueOf(n));
		
		activity.analytics.setUserProperty("status_bar", Settings.statusBarShown ? "show" : "hide");
		activity.analytics.setUserProperty("navigation_bar", Settings.navigationBarShown ? "show" : "hide");
		activity.analytics.setUserProperty("highlight_low_cards", Settings.highlightLowCards ? "on" : "off");
		activity.analytics.setUserProperty("dim_unmovable_cards", Settings.dimUnmovableCards ? "on" : "off");
		
		activity.analytics.setUserProperty("show_score", Settings.showScore ? "on" : "off");
		activity.analytics.setUserProperty("show_moves", Settings.showMoves ? "on" : "off");
		activity.analytics.setUserProperty("show_timer", Settings.showTimer ? "on" : "off");
		
		// The time is sent in whole seconds.
		activity.logEvent("level_end", "won", win ? "yes" : "no", "level", currentRecord.gamesPlayed, "moves", getGame().getMoveCount(), "score", newScore, "time", newTime / 1000L);
	}

	/**
	 * Plays the largest legal move from fromPile to toPile whose card count fits within
	 * maxGroupSize. If no move fits but the target could take cards from the source, a toast shows
	 * the limit.
	 */
	public synchronized void moveCards(int fromPile, int numCards, int toPile)
	{
		if (toPile < 0 || solved)
			return;
		
		CardPile p = game.getPile(fromPile);
		if (p == null)
			return;

		CardPile p2 = game.getPile(toPile);
		// True when the target pile exists and is empty.
		boolean singleCard = (p2 != null && p2.getCount() == 0);
		
		// Sources other than tableau piles move one card at a time.
		int maxGroupSize = 1;
		if (p instanceof TableauPile)
		{
			CardPile[] piles = game.getPiles();
			int emptyFreeCells = 0, columnFactor = 1;

			for (CardPile pile : piles)
			{
				if (pile.getCount() == 0)
				{
					if (pile instanceof FreeCellPile)
						emptyFreeCells++;
					else if (pile instanceof TableauPile)
						columnFactor *= 2;
				}
			}
			
			// Each empty free cell adds one card and each empty column doubles the count; an empty
			// target column does not count itself. For example, with 2 empty cells and 1 empty
			// column, a non-empty target gives 3 * 2 = 6, and the empty column as target gives 3 *
			// 1 = 3.
			maxGroupSize = (emptyFreeCells + 1) * ((p2 instanceof TableauPile && p2.getCount() == 0) ? columnFactor / 2 : columnFactor);
			maxGroupSize = Math.min(maxGroupSize, p.getCount());
		}
		
		// The source's count minus numCards. It ends the search early for an empty target, and
		// below it decides whether the limit toast is shown.
		int remainingCards = p.getCount() - numCards;

		// Find all moves satisfying requirements on the number of moved cards
		Move bestMove = null;
		p.findMoves(game.getPiles());
		MoveList moves = p.getMoves();
		int n = moves.size();
		if (n > 0)
		{
			for (int i = 0; i < n; i++)
			{
				Move m = moves.get(i);
				if (m.getSource() == fromPile && m.getTarget() == toPile)
				{
					if (m.getCardCount() > maxGroupSize)
						continue;
						
					if (bestMove == null)
						bestMove = m;
					else
					{
						// Of the moves that fit, the one with the most cards wins; on a tie the
						// first one found stays.
						if (bestMove.getCardCount() < m.getCardCount())
							bestMove = m;
					}

					if (singleCard && bestMove.getCardCount() == remainingCards)
						break;
				}
			}
			
			if (bestMove != null)
			{
				game.applyMove(bestMove, true, activity.sounds);
				scheduleNext(true, true, false);
				
				// Show a hint about the limit on the number of moved cards
				if (remainingCards > bestMove.getCardCount() && remainingCards > maxGroupSize)
					showMoveToast(bestMove, -1);
			}
		}

		if (bestMove == null && maxGroupSize > 0)
		{
			if (p2 != null)
			{
				// Count possible moves to see whether the toast should be shown
				if (p2.countMovableFrom(p) > 0)
				{
					showMoveToast(null, maxGroupSize);
				}
			}
		}
	}

	public synchronized boolean canAutoFinish()
	{
		return (gameState == IN_GAME && game.canAutoFinish());
	}

	/**
	 * Each line gets the new-best marker when it beats its par. For moves and time, that means no
	 * par (zero or less) or a lower value; for score and win streak, a strictly higher one. The
	 * streak line appears only when a record is set.
	 */
	public String buildStatusText()
	{
		StringBuffer sb = new StringBuffer();

		int moves = getGame().getMoveCount();
		sb.append(activity.getString(R.string.text_you_win));
		sb.append("\n\n");
		sb.append(String.format(getText(R.string.text_status_moves), moves));
		if (getParMoves() <= 0 || moves < getParMoves())
		{
			sb.append(" ");
			sb.append(getText(R.string.text_new_best));
		}
		sb.append("\n");
		
		int score = getGame().computeScore();
		boolean scoreExceeded = (score > getParScore());
		
		long time = getGame().getElapsedTime();
		boolean timeExceeded = (getParTime() <= 0 || time < getParTime());
		
		sb.append(String.format(getText(R.string.text_status_score), score));
		if (scoreExceeded)
		{
			sb.append(" ");
			sb.append(getText(R.string.text_new_best));
		}
		
		sb.append("\n");
		sb.append(CanvasFragment.replaceAllOccurrences(getText(R.string.text_status_time), "%1$d", SolitaireGame.formatElapsed(time)));
		if (timeExceeded)
		{
			sb.append(" ");
			sb.append(getText(R.string.text_new_best));
		}

		// Show win streak information if there is a record
		if (currentRecord != null)
		{
			sb.append("\n");
			sb.append(String.format(getText(R.string.text_win_streak), currentRecord.currentStreak));
			if (currentRecord.currentStreak > getParCount())
			{
				sb.append(" ");
				sb.append(getText(R.string.text_new_best));
			}
		}
		
		sb.append("\n\n");
		sb.append(activity.getString(R.string.text_play_again));
		sb.append("\n\n");

		return sb.toString();
	}

	public int getDealMode()
	{
		return dealMode;
	}

	public GameStats getCurrentRecord()
	{
		return activity.stats;
	}

	public int getParMoves()
	{
		return parMoves;
	}

	public int getParScore()
	{
		return parScore;
	}

	public int getParCount()
	{
		return parCount;
	}

	public long getParTime()
	{
		return parTime;
	}

	public CardRules getGame()
	{
		return game;
	}

	public boolean isPlaying()
	{
		return gameState != NOT_STARTED && gameState != YOU_WIN;
	}

	public synchronized void readState(DataInputStream s) throws Exception
	{
		// Reads the layout that writeState writes: one state byte, then the game only when it has
		// started.
		gameState = s.readByte();

		if (gameState != NOT_STARTED)
		{
			setGame(new CardRules());
			game.readState(s);
			currentRecord = getCurrentRecord();
		}
	}

	public synchronized void undoMove()
	{
		if (solved)
			return;
		game.undoLastMove();
	}

	/**
	 * The move count is read once because every undo lowers it. undoMove does nothing while
	 * solved is set. gameState is set directly, without setState.
	 */
	public synchronized void restartLevel()
	{
		currentRecord = getCurrentRecord();
		finished = false;
		
		int undos = getGame().getMoveCount();
		for (int i = 0; i < undos; i++)
		{
			undoMove();
		}

		// Sets idle with a 100 wait, so tick looks for automatic moves again.
		scheduleNext(true, true, true);
		
		getGame().setPaused(false);
		getGame().setElapsedTime(0);
		setDealMode(DEAL_MODE_REGULAR);
		gameState = IN_GAME;
	}

	public synchronized void writeState(DataOutputStream s) throws IOException
	{
		s.writeByte(gameState);
		if (gameState != NOT_STARTED)
		{
			game.writeState(s);
		}
	}

	public void setDealMode(int dm)
	{
		dealMode = dm;
		if (dealMode == DEAL_MODE_TOURNAMENT)
		{
			scheduleNext(true, true, false);
		}
	}

	/**
	 * When the cards come to rest during a tutorial, it waits 300 before a stage move, or 1000
	 * before an undo.
	 */
	public void setCardsMoving(boolean moving)
	{
		if (game.tutorial && cardsMoving && !moving && gameState == IN_GAME)
		{
			int n = game.computeNextStage();
			delayTicks = (n >= 0 ? 300 : 1000);
		}
		
		// When the cards come to rest in play and no moves are left, the player is told.
		if (cardsMoving && !moving && gameState == IN_GAME && game.noMovesLeft())
		{
			activity.dispatch(UiCommand.SHOW_TOAST, R.string.msg_no_moves);
		}

		cardsMoving = moving;
	}

	public void scheduleNext(boolean moveMade, boolean pause, boolean immediate)
	{
		// A pause waits 100 when immediate and 500 otherwise; no pause means zero. moveMade
		// becomes idle, which lets tick search for automatic moves.
		if (pause)
			delayTicks = (immediate ? 100 : 500);
		else
			delayTicks = 0;
		
		idle = moveMade;
	}

	public void setParMoves(int parMoves)
	{
		this.parMoves = parMoves;
	}
}
