/*
 * Finds a route between two pixel positions on a tile grid, where a cell holding 1 is blocked. It
 * runs a breadth-first flood over eight neighbours, then reduces the route to pixel waypoints, one
 * at each turn. The search writes 1 into every cell it reaches in the map the caller passed, so
 * that array comes back changed unless findPath returned before searching.
 */
package unnamed;

import java.util.Vector;

public final class PathFinder {
	private byte width;

	private byte height;

	/**
	 * Indexed by direction number minus one: 1 is y-1, 2 is y+1, 3 is x-1, 4 is x+1, and 5 to 8
	 * are diagonals, which are taken without checking the two side cells.
	 */
	private byte[] dirDx = { 0, 0, -1, 1, -1, -1, 1, 1 };

	private byte[] dirDy = { -1, 1, 0, 0, -1, 1, 1, -1 };

	private byte[][] grid;

	private boolean found = false;

	private int depth = 1;
	private byte neighborIndex;
	private short currentCell;

	private int neighborCount = 8;
	private int lastCell;

	private byte x;
	private byte y;
	private byte startX;
	private byte startY;

	/**
	 * cellDepth[d] is the queue index of the last cell found at level d, so level d spans
	 * cellDepth[d-1]+1 to cellDepth[d]; the other arrays are indexed by queue position, with entry
	 * 0 being the start.
	 */
	private short[] cellDepth;
	private short[] parentCell;
	private byte[] dirIndex;
	private byte[] xs;
	private byte[] ys;

	private byte targetX;
	private byte targetY;

	private byte[] pathDirs;

	public PathFinder() {
	}

	/**
	 * Returns null if the target cell is off the map, blocked or unreachable; otherwise a Vector
	 * of int[]{x, y} pixel points that ends with (x2, y2) itself.
	 */
	public final Vector findPath(int x1, int y1, byte[][] map, int x2, int y2,
			int cellWidth, int cellHeight) {
		clearBuffers();

		this.x = this.startX = (byte) (x1 / cellWidth);
		this.y = this.startY = (byte) (y1 / cellHeight);
		this.targetX = (byte) (x2 / cellWidth);
		this.targetY = (byte) (y2 / cellHeight);
		this.width = (byte) map[0].length;
		this.height = (byte) map.length;

		if (this.targetX < 0 || this.targetX >= this.width) {
			return null;
		}

		if (this.targetY < 0 || this.targetY >= this.height) {
			return null;
		}

		if (map[this.targetY][this.targetX] == 1) {
			return null;
		}

		if (this.startX == this.targetX && this.startY == this.targetY) {
			Vector same = new Vector();
			same.addElement(new int[] { x2, y2 });
			return same;
		}

		this.grid = map;
		if (this.startX >= 0 && this.startX < this.width && this.startY >= 0 && this.startY < this.height) {
			this.grid[this.startY][this.startX] = 1;
		}

		// one slot per level, plus the empty level and the probe after it
		this.cellDepth = new short[this.width * this.height + 3];
		this.parentCell = new short[this.width * this.height];
		this.dirIndex = new byte[this.width * this.height];
		this.xs = new byte[this.width * this.height];
		this.ys = new byte[this.width * this.height];

		PathFinder finder = this;

		finder.depth = 1;
		finder.cellDepth[finder.depth] = 0;
		finder.cellDepth[finder.depth - 1] = -1;
		finder.xs[0] = finder.x;
		finder.ys[0] = finder.y;
		finder.found = false;
		finder.lastCell = 0;

		boolean flag = false;

		// breadth-first search; visited cells are marked as blocked in the grid
		while (!finder.found) {
			finder.depth++;
			finder.cellDepth[finder.depth] = finder.cellDepth[finder.depth - 1];

			flag = false;

			finder.currentCell = (short) (finder.cellDepth[finder.depth - 2] + 1);

			while (finder.currentCell <= finder.cellDepth[finder.depth - 1]) {
				finder.neighborIndex = 1;

				boolean canWalk;

				while (finder.neighborIndex <= finder.neighborCount) {
					PathFinder probe = finder;

					probe.x = (byte) (probe.xs[probe.currentCell]
							+ probe.dirDx[probe.neighborIndex - 1]);

					probe.y = (byte) (probe.ys[probe.currentCell]
							+ probe.dirDy[probe.neighborIndex - 1]);

					canWalk = true;
					if (probe.x >= probe.width || probe.x < 0) {
						canWalk = false;
					} else if (probe.y >= probe.height || probe.y < 0) {
						canWalk = false;
					} else if (probe.grid[probe.y][probe.x] == 1) {
						canWalk = false;
					}

					// Once the target is found, the rest of this level is still scanned but
					// nothing more is queued, and the outer loop stops after this level.
					if (canWalk && !finder.found) {
						finder.cellDepth[finder.depth]++;
						finder.lastCell = finder.cellDepth[finder.depth];
						finder.parentCell[finder.lastCell] = finder.currentCell;
						finder.dirIndex[finder.lastCell] = finder.neighborIndex;
						finder.xs[finder.lastCell] = finder.x;
						finder.ys[finder.lastCell] = finder.y;
						finder.grid[finder.y][finder.x] = 1;

						PathFinder check = finder;

						boolean isTarget = false;

						if (check.x == check.targetX && check.y == check.targetY) {
							int cell = check.lastCell;

							// A target at level depth is depth - 1 steps away; the steps are
							// stored last step first, and the final slot stays 0.
							check.pathDirs = new byte[check.depth];

							// walk back to the start collecting direction indices
							int i = 0;
							while (cell != 0) {
								check.pathDirs[i] = check.dirIndex[cell];
								cell = check.parentCell[cell];
								i++;
							}

							isTarget = true;
						}

						if (isTarget == true) {
							finder.found = true;
						}
					}
					// flag stays false only when this level had no cells, meaning the previous
					// level queued nothing, so the search ends with pathDirs still null.
					flag = true;
					finder.neighborIndex++;
				}

				finder.currentCell++;
			}

			if (!flag) {
				break;
			}

		}

		if (this.pathDirs == null) {
			clearBuffers();
			return null;
		}

		Vector points = new Vector();

		// Replays steps from the first down to index 1, emitting a cell centre wherever the next
		// step turns. Example: right, right, down is stored as {2, 4, 4, 0}; index 2 moves right
		// with no turn, index 1 moves right again and, since index 0 is down, adds that cell's
		// centre; the last step is replaced by (x2, y2).
		int i = this.pathDirs.length - 1;
		while (--i > 0) {
			if (this.pathDirs[i] > 0) {
				this.startX += dirDx[this.pathDirs[i] - 1];
				this.startY += dirDy[this.pathDirs[i] - 1];
			}

			// only emit a waypoint where the direction changes
			if (this.pathDirs[i] != this.pathDirs[i - 1]) {
				x1 = this.startX * cellWidth + (cellWidth >> 1);
				y1 = this.startY * cellHeight + (cellHeight >> 1);
				points.addElement(new int[] { x1, y1 });
			}
		}

		points.addElement(new int[] { x2, y2 });

		clearBuffers();

		return points;
	}

	private void clearBuffers() {
		this.grid = null;
		this.cellDepth = null;
		this.parentCell = null;
		this.dirIndex = null;
		this.xs = null;
		this.ys = null;
		this.pathDirs = null;
	}
}
