package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.CtxActionListener;
import com.pelvaro.client.gui.ICACanvas;
import com.pelvaro.client.util.BeatTimer;
import com.pelvaro.client.util.Timer;
import com.pelvaro.client.util.TimerUser;

/**
 * Tracks changed screen areas on a 32 by 32 grid, one int per grid row with one bit per column,
 * and paints them in blocks on each timer tick.
 */
abstract class GridPainter implements TimerUser, CtxActionListener
{
	private static final int NROFGRIDCOLS = 32;
	private static final int NROFGRIDROWS = 32;
	
	private static final int REFRESH_RATE_INCREMENT = 5;

	private static final int TICK_PROPORTION_DENOMENATOR = 4;

	private BeatTimer paintTimer;
	private int refreshRate = 0;
	private int ticks = 0;
	private boolean dynamicRefreshRate = false;

	private final int[] dirtyRows = new int[NROFGRIDROWS];
	private volatile boolean gridDirty = false;
	private boolean locked = false;

	int lowestFrameRate = Integer.MAX_VALUE;

	protected ICACanvas canvas;
	protected final int height;
	protected final int width;
	protected final int lineSkip;
	protected final FrameBuffer buffer;
	private final int gridColSize;
	private final int gridRowSize;

	protected GridPainter(FrameBuffer buffer, int width, int lineSkip, int height, ICACanvas canvas)
	{
		this.canvas = canvas;
		this.height = height;
		this.width = width;
		this.lineSkip = lineSkip;
		this.buffer = buffer;

		// Cell sizes round up so that 32 cells always cover the surface; a width of 1000 gives
		// 32-pixel columns and a height of 768 gives 24-pixel rows.
		gridColSize = (width + NROFGRIDCOLS - 1) / NROFGRIDCOLS;
		gridRowSize = (height + NROFGRIDROWS - 1) / NROFGRIDROWS;

		if (canvas != null)
		{
			canvas.setActionListener(this);
		}
	}

	/**
	 * Always returns a GridPainterAndroid; cm and allowGP2 do not affect the result.
	 */
	static GridPainter createGridPainter(FrameBuffer buffer, ColorModel cm, int width, int height, ICACanvas canvas, boolean allowGP2)
	{
		return new GridPainterAndroid(buffer, width, height, canvas);
	}

	public final int getLineSkip()
	{
		return lineSkip;
	}

	/**
	 * Stops the timer and detaches from the canvas; canvas is null afterwards.
	 */
	synchronized void close()
	{
		if (paintTimer != null)
		{
			paintTimer.endTimer();
			paintTimer = null;
		}

		if (canvas != null)
		{
			canvas.clearActionListener();
			canvas = null;
		}
	}

	/**
	 * Zero switches to a dynamic rate starting at 10; any other value is used as given.
	 */
	public final void setRefreshRate(int rate)
	{
		// 0 means 'dynamic refresh rate'
		if (rate == 0)
		{
			dynamicRefreshRate = true;
			rate = 10;
		}
		else
		{
			dynamicRefreshRate = false;
		}

		updateRefreshRate(rate);
	}

	private final synchronized void updateRefreshRate(int refreshRate)
	{
		if (this.refreshRate != refreshRate)
		{
			this.refreshRate = refreshRate;

			// The rate must not be zero here because setRefreshRate maps zero to 10. A rate of 10
			// gives a period of 100.
			final int refreshTime = 1000/refreshRate;

			if (paintTimer == null)
			{
				paintTimer = new BeatTimer(this, refreshTime, "TW repaint timer");
				paintTimer.start();
			}
			else
			{
				paintTimer.updateInterval(refreshTime);
			}
		}
	}

	private final synchronized void tickWork()
	{
		if (dynamicRefreshRate)
		{
			ticks++;

			// re-evaluate the refresh rate once enough ticks have passed
			if (paintTimer != null && ticks > (refreshRate >> 1))
			{
				// While dynamic, the rate stays between 5 and 10. With no missed ticks it grows by
				// half, so 6 becomes 9.
				final int missed = paintTimer.getAndClearMissedTicks();
				int fps = refreshRate;

				if (missed == 0)
				{
					// Increase by half when no frames were missed
					fps = Math.min((fps >> 1) + fps, 10);
				}
				else if (missed <= (ticks / TICK_PROPORTION_DENOMENATOR))
				{
					// Increase by constant amount if below tolerance
					fps = Math.min(refreshRate + REFRESH_RATE_INCREMENT, 10);
				}
				else
				{
					// Decrease if missed ticks proportion exceeds the limit
					fps = Math.max(fps - missed, 5);
				}

				ticks = 0;
				updateRefreshRate(fps);
			}
		}
	}

	/**
	 * Marks a rectangle of pixels as modified and in need of painting
	 */
	final void newPixels(int x, int y, int width, int height)
	{
		if (x < 0)
		{
			x = 0;
		}
		if (y < 0)
		{
			y = 0;
		}

		// Clipping keeps c2 and r2 inside the grid for rectangles that overlap the surface.
		if (x + width > this.width) width = this.width - x;
		if (y + height > this.height) height = this.height - y;

		// determine the grid columns and rows affected
		int c1 = x / gridColSize;
		// Columns c1..c2 become bits c1..c2, so columns 2..4 give 0x1c. Using 2 << c2 makes c2 =
		// 31 wrap to 0, and subtracting 1 then sets all 32 bits.
		int c2 = (x + width - 1) / gridColSize;
		int r1 = y / gridRowSize;
		int r2 = (y + height - 1) / gridRowSize;

		// assemble a bit pattern to identify those columns
		int d = ((2 << c2) - 1) ^ ((1 << c1) - 1);

		// mark those rows with the pattern
		markNew(r1, r2, d);
	}

	/**
	 * Only rows r1..r2 are touched. When the grid was clean the other rows are already zero,
	 * because copyAndCleanDirtyRows clears them, so assigning gives the same result as OR-ing.
	 */
	protected final synchronized void markNew(int r1, int r2, int pattern)
	{
		int[] dRows = dirtyRows;

		if (!gridDirty || pattern == 0xffffffff)
		{
			// if the grid is not already dirty, or the pattern fills
			// the entire row, the dirty rows mask can be set directly
			// to the pattern
			for (int row = r1; row <= r2; row++)
			{
				dRows[row] = pattern;
			}
		}
		else
		{
			// the grid is already dirty, so just add the pattern to
			// any existing dirty rows mask
			for (int row = r1; row <= r2; row++)
			{
				dRows[row] |= pattern;
			}
		}

		// mark the grid dirty
		gridDirty = true;
	}

	final void flush()
	{
		if (gridDirty && (!locked))
		{
			paintDirtyRegion();
		}
	}

	/**
	 * The copy is taken under the lock so marking can continue while painting. Returns null while
	 * the grid is clean or locked.
	 */
	protected final synchronized int[] copyAndCleanDirtyRows()
	{
		int[] result;

		if (gridDirty && (!locked))
		{
			gridDirty     = false;
			result        = dirtyRows.clone();

			for (int i = 0; i < NROFGRIDROWS; i++)
			{
				dirtyRows[i] = 0;
			}
		}
		else
		{
			// return null to indicate no dirty region
			result = null;
		}

		return result;
	}

	/**
	 * Splits each row mask into runs of set bits. Each run is merged downward with the following
	 * rows that contain it, so one flushBlock covers a rectangle of cells.
	 */
	public final void paintDirtyRegion()
	{
		final int[] dRows = copyAndCleanDirtyRows();
		if (dRows != null)
		{
			for (int y = 0; y < NROFGRIDROWS; y++)
			{
				int w = dRows[y];
				int r1 = 0;

				while (w != 0)
				{
					// find first occurance of bit
					while ((w & 0xf) == 0)
					{
						w >>>= 4;
						r1 += 4;
					}
					while ((w & 0x1) == 0)
					{
						w >>>= 1;
						r1++;
					}

					// r2 keeps the start of the run, and r1 ends one past its last bit.
					int r2 = r1++;
					w >>>= 1;

					// find the end of the run of set bits
					while ((w & 0xf) == 0xf)
					{
						w >>>= 4;
						r1 += 4;
					}
					while ((w & 0x1) == 0x1)
					{
						w >>>= 1;
						r1 += 1;
					}

					int x1 = r2;
					int x2 = r1;

					// generate the bit pattern for the columns
					long p = 1L << x2;
					// Computed in long because x2 can be 32, where an int shift would wrap. Bits 3
					// to 5 give 64 - 8 = 56.
					p -= 1L << x1;
					int q = (int) p;

					// scan for subsequent rows with the same bit pattern
					int y1 = y + 1;
					while (y1 < NROFGRIDROWS && (dRows[y1] & q) == q)
					{
						// Clearing the merged bits keeps a later row from painting the same cells
						// again; dRows is a private copy.
						dRows[y1] ^= q;
						y1++;
					}

					int i2 = x1 * gridColSize;
					int j2 = x2 * gridColSize;
					int i3 = y * gridRowSize;
					int j3 = y1 * gridRowSize;

					// clip regions that are too big
					if (j2 > width)
					{
						j2 = width;
					}
					if (j3 > height)
					{
						j3 = height;
					}

					// sanity check
					int srcW = j2 - i2;
					// Rounded-up cells can start past the edge. A width of 33 gives 2-pixel
					// columns, so column 17 starts at 34 and its clipped width is -1.
					int srcH = j3 - i3;
					if (srcW > 0 && srcH > 0)
					{
						flushBlock(i2, i3, srcW, srcH);
					}
				}
			}
		}
	}

	/**
	 * Pending changes are painted before the rate is re-evaluated.
	 */
	@Override
	public final void tick(Timer t)
	{
		flush();
		tickWork();
	}

	/**
	 * While locked, flush and copyAndCleanDirtyRows do nothing and marks keep accumulating.
	 */
	public final void setLock(boolean lock)
	{
		this.locked = lock;
	}

	protected abstract void flushBlock(int x, int y, int width, int height);
}
