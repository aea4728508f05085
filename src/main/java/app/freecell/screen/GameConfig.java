package app.freecell.screen;

/** Constant tables used by the game. */
public abstract class GameConfig
{
	/** Fallback values for the version code. */
	public static final int versionCodes[] = new int[] { 24, 2131689655 };

	/**
	 * Three ascending sizes; cardWidths below holds the same number of entries in the same order.
	 */
	public static final int screenSizes[] = new int[] { 480, 720, 1080 };

	public static final int cardWidths[] = new int[] { 70, 112, 167 };

	/** Package names of the other card games. */
	public static final String gamePackages[] = new String[] { "com.karmangames.spider", "com.karmangames.solitaire", "com.karmangames.hearts",  "com.karmangames.spades", "com.karmangames.canasta",
														"com.karmangames.euchre", "com.karmangames.pinochle" };
}
