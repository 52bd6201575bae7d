/**
 * Plans and walks per-slot paths on an occupancy grid indexed [x][y]. findPath traces a line from
 * the slot's head to a target. If that line crosses an obstacle, walkWall picks a side to go
 * round, followWall stores a corner as the waypoint, and the line to that waypoint is stored
 * instead. nextStep then moves the head one stored point per call. The slot arrays and most
 * scratch fields are static and shared by all instances, so init must run first.
 */
public final class PathFinder
{
	/**
	 * Sized for 100 slots whatever init receives; waypoints start zeroed, so they read as cell
	 * (0,0) until clearWaypoints runs.
	 */
	public PathFinder()
	{
		slotWaypoints = new short[100][4];
		stuck = new boolean[100];
	}

	/**
	 * Planning test: cells off the grid and values 1 to 12999 block, 0 never does, and a unit cell
	 * blocks according to blockMode and the unit's side.
	 */
	private boolean isBlocked(int probeX, int probeY, int blockMode)
	{
		boolean ret = true;
		// Bounds come from the array lengths, with grid[0] standing for every column's height.
		if(probeX < 0 || probeY < 0 || probeX >= grid.length || probeY >= grid[0].length)
			return ret;
		int occupant = grid[probeX][probeY];
		if(occupant == 0)
			ret = false;
		else
		if(occupant > 0 && occupant < 13000)
			ret = true;
		else
		{
			// cells from 13000 upward hold a unit index
			occupant -= 13000;
			// Mode 0 blocks on any unit, modes 1 and 2 on units whose entry 4 differs from
			// playerSide, mode 3 on units on playerSide, and other modes on none; e.g. 13005 in
			// mode 3 tests unit 5.
			switch(blockMode)
			{
			case 0:
				ret = true;
				break;

			case 1:
			case 2:
				ret = GameWorld.units[occupant][4] != GameWorld.playerSide;
				break;

			case 3:
				ret = GameWorld.units[occupant][4] == GameWorld.playerSide;
				break;

			case 4:
				ret = false;
				break;

			default:
				ret = false;
				break;
			}
		}
		return ret;
	}

	public static void setGridSize(int sizeX, int sizeY)
	{
		gridWidth = sizeX;
		gridHeight = sizeY;
	}

	/**
	 * The grid is kept by reference, and the static slot arrays are replaced for every instance;
	 * heads start at (0,0) because new arrays are zeroed.
	 */
	public final void init(short occupancyGrid[][], int slotCount, int sizeX, int sizeY)
	{
		grid = occupancyGrid;
		paths = new int[slotCount][];
		pathIndex = new int[slotCount];
		pathHeads = new int[slotCount << 1];
		setGridSize(sizeX, sizeY);
	}

	/**
	 * With the head at (-1,-1), findPath returns 0 and nextStep returns (-1,-1) until setStart
	 * runs.
	 */
	public static void clearPath(int pathSlot)
	{
		paths[pathSlot] = null;
		pathIndex[pathSlot] = 0;
		int headOffset = pathSlot << 1;
		pathHeads[headOffset] = -1;
		pathHeads[headOffset + 1] = -1;
	}

	// Eight-way direction of the step at the given path position
	private static byte getStepDirection(int pathSlot, int pointIndex)
	{
		int heading = 0;
		int toPoint = pointIndex + 1;
		int fromPoint = pointIndex;
		// The last point has no successor, so the step into it is used instead; a one-point path
		// gives fromPoint -1 and heading 0.
		if(pointIndex == (paths[pathSlot].length >> 1) - 1)
		{
			toPoint = pointIndex;
			fromPoint = pointIndex - 1;
		}
		if(fromPoint == -1)
			return 0;
		int fromOffset = fromPoint << 1;
		int toOffset = toPoint << 1;
		int deltaX = paths[pathSlot][toOffset] - paths[pathSlot][fromOffset];
		int deltaY = paths[pathSlot][toOffset + 1] - paths[pathSlot][fromOffset + 1];
		// Headings 0 to 7 stand for deltas (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0),
		// (-1,-1); any other delta stays 0. E.g. (3,5) to (4,4) gives heading 1.
		if(deltaX == 0 && deltaY == -1)
			heading = 0;
		else
		if(deltaX == 1 && deltaY == -1)
			heading = 1;
		else
		if(deltaX == 1 && deltaY == 0)
			heading = 2;
		else
		if(deltaX == 1 && deltaY == 1)
			heading = 3;
		else
		if(deltaX == 0 && deltaY == 1)
			heading = 4;
		else
		if(deltaX == -1 && deltaY == 1)
			heading = 5;
		else
		if(deltaX == -1 && deltaY == 0)
			heading = 6;
		else
		if(deltaX == -1 && deltaY == -1)
			heading = 7;
		return (byte)heading;
	}

	/**
	 * pathIndex becomes -1 when nextStep is called with the head already on the last point.
	 */
	static boolean isDone(int pathSlot)
	{
		return pathIndex[pathSlot] == -1;
	}

	public static boolean isAtEnd(int pathSlot)
	{
		boolean atEnd = false;
		if(paths[pathSlot] != null)
		{
			int pointIndex = pathIndex[pathSlot];
			atEnd = pointIndex == (paths[pathSlot].length >> 1) - 1;
		}
		return atEnd;
	}

	/**
	 * Walking test, as isBlocked except that mode 1 falls to the default, so in mode 1 units block
	 * planning but not a step.
	 */
	private boolean isStepBlocked(int probeX, int probeY, int blockMode)
	{
		boolean blocked = false;
		if(probeX < 0 || probeY < 0 || probeX >= grid.length || probeY >= grid[0].length)
			return true;
		int occupant = grid[probeX][probeY];
		if(occupant == 0)
			blocked = false;
		else
		if(occupant > 0 && occupant < 13000)
			blocked = true;
		else
		{
			occupant -= 13000;
			switch(blockMode)
			{
			case 0:
				blocked = true;
				break;

			case 2:
				blocked = GameWorld.units[occupant][4] != GameWorld.playerSide;
				break;

			case 3:
				blocked = GameWorld.units[occupant][4] == GameWorld.playerSide;
				break;

			case 4:
				blocked = false;
				break;

			default:
				blocked = false;
				break;
			}
		}
		return blocked;
	}

	public static void resetSlot(int pathSlot)
	{
		paths[pathSlot] = null;
		pathIndex[pathSlot] = 0;
		int headOffset = pathSlot << 1;
		pathHeads[headOffset] = -1;
		pathHeads[headOffset + 1] = -1;
	}

	/**
	 * Returns the head's new cell, or its current one when there is no path, the path is done or
	 * the step is blocked. E.g. with head (2,2), path (2,2),(3,2),(3,3) at index 0 and (3,2) free,
	 * the head moves to (3,2) and the index becomes 1.
	 */
	public final short[] nextStep(int pathSlot, int blockMode)
	{
		int headOffset = pathSlot << 1;
		short stepCell[] = new short[2];
		short currentX = (short)pathHeads[headOffset];
		short currentY = (short)pathHeads[headOffset + 1];
		if(paths[pathSlot] == null)
		{
			stepCell[0] = currentX;
			stepCell[1] = currentY;
			return stepCell;
		}
		if(isDone(pathSlot))
		{
			stepCell[0] = currentX;
			stepCell[1] = currentY;
			return stepCell;
		}
		int pointIndex = pathIndex[pathSlot];
		// At the last point one more call returns the head unchanged and marks the slot done.
		if(pointIndex == (paths[pathSlot].length >> 1) - 1)
		{
			stepCell[0] = currentX;
			stepCell[1] = currentY;
			pathIndex[pathSlot] = -1;
			return stepCell;
		}
		// Because + binds tighter than <<, this is the x entry of point pointIndex + 1.
		int nextOffset = pointIndex + 1 << 1;
		int nextX = paths[pathSlot][nextOffset];
		int nextY = paths[pathSlot][nextOffset + 1];
		boolean cornerBlocked = false;
		byte heading = getStepDirection(pathSlot, pointIndex);
		// a diagonal step may not cut between two occupied cells
		if(heading == 1 && isStepBlocked(currentX + 1, currentY, blockMode) && isStepBlocked(currentX, currentY - 1, blockMode) || heading == 3 && isStepBlocked(currentX + 1, currentY, blockMode) && isStepBlocked(currentX, currentY + 1, blockMode) || heading == 5 && isStepBlocked(currentX - 1, currentY, blockMode) && isStepBlocked(currentX, currentY + 1, blockMode) || heading == 7 && isStepBlocked(currentX - 1, currentY, blockMode) && isStepBlocked(currentX, currentY - 1, blockMode))
			cornerBlocked = true;
		// A refused step changes neither head nor index, so the next call retries it.
		if(isStepBlocked(nextX, nextY, blockMode) || cornerBlocked)
		{
			stepCell[0] = currentX;
			stepCell[1] = currentY;
			return stepCell;
		} else
		{
			stepCell[0] = (short)nextX;
			stepCell[1] = (short)nextY;
			int writeOffset = pathSlot << 1;
			pathHeads[writeOffset] = (short)nextX;
			pathHeads[writeOffset + 1] = (short)nextY;
			pathIndex[pathSlot]++;
			return stepCell;
		}
	}

	/**
	 * Only the path and head change; waypoints and the stuck flag are kept.
	 */
	public static boolean setStart(int pathSlot, int positionX, int positionY)
	{
		if(pathSlot < 0)
		{
			return false;
		} else
		{
			paths[pathSlot] = null;
			pathIndex[pathSlot] = 0;
			int headOffset = pathSlot << 1;
			pathHeads[headOffset] = positionX;
			pathHeads[headOffset + 1] = positionY;
			return true;
		}
	}

	/**
	 * Returns the number of stored points including the start, or 0 for a negative slot or head or
	 * a head already on the target. The path may end at a waypoint short of the target. E.g. (0,0)
	 * to (3,1) on a clear grid stores (0,0),(1,0),(2,0),(2,1),(3,1) and returns 5.
	 */
	public final int findPath(int slotIdx, int targetX, int targetY, int mode)
	{
		if(slotIdx < 0)
		{
			return 0;
		} else
		{
			slot = slotIdx;
			int headOffset = slotIdx << 1;
			int headX = pathHeads[headOffset];
			int headY = pathHeads[headOffset + 1];
			if(headX == targetX && headY == targetY)
				return 0;
			if(headX < 0 || headY < 0)
				return 0;
			int ret = computePath(headX, headY, targetX, targetY, mode);
			if(ret < 0)
				return ret;
			if(ret > 0)
			{
				int len = pathPoints.length;
				paths[slotIdx] = new int[len];
				// The copy is needed because the static pathPoints is replaced by the next plan.
				System.arraycopy(pathPoints, 0, paths[slotIdx], 0, len);
				pathIndex[slotIdx] = 0;
				return len >> 1;
			}
			paths[slotIdx] = null;
			pathIndex[slotIdx] = 0;
			return 0;
		}
	}

	private int computePath(int fromX, int fromY, int toX, int toY, int blockMode)
	{
		startX = fromX;
		startY = fromY;
		goalX = toX;
		goalY = toY;
		plan(blockMode);
		return pathPoints.length >> 1;
	}

	// Walks around the obstacle in both rotations at once; returns 1 or -1 for
	// the walker that reaches the block exit first, 0 if neither does
	private int walkWall(int startDirection, int blockMode)
	{
		// Directions are 0 for -x, 1 for -y, 2 for +x and 3 for +y. The right walker tries them in
		// falling order and the left in rising order, each search starting next to the way it
		// came, so the two trace opposite sides.
		int leftStartDirection = (startDirection + 3) % 4;
		int rightX = originX;
		int rightY = originY;
		int leftX = originX;
		int leftY = originY;
		int stepCount = 0;
		int rightDirection = startDirection;
		int leftDirection = leftStartDirection;
		boolean rightWalking = true;
		boolean leftWalking = true;
		// At most 41 rounds are run; if neither walker reaches the exit within them, 0 is
		// returned.
		while(stepCount++ <= 40) 
		{
			if(rightWalking)
			{
				if(rightX == exitX && rightY == exitY)
					return 1;
				int rightBack = rightDirection;
				do
				{
					rightDirection = (rightDirection + 3) % 4;
					int rightStepX = 0;
					int rightStepY = 0;
					if(rightDirection == 0)
						rightStepX--;
					else
					if(rightDirection == 1)
						rightStepY--;
					else
					if(rightDirection == 2)
						rightStepX++;
					else
					if(rightDirection == 3)
						rightStepY++;
					rightX += rightStepX;
					rightY += rightStepY;
					// If only the way back is left, the walker steps back; leaving the grid in any
					// other direction stops it for good.
					if(rightX >= 0 && rightY >= 0 && rightX < grid.length && rightY < grid[0].length && rightBack != rightDirection)
					{
						if(isBlocked(rightX, rightY, blockMode))
						{
							rightX -= rightStepX;
							rightY -= rightStepY;
						} else
						{
							rightDirection = (rightDirection + 2) % 4;
							break;
						}
					} else
					if(rightBack != rightDirection)
					{
						rightWalking = false;
						break;
					} else
					{
						rightDirection = (rightDirection + 2) % 4;
						break;
					}
				} while(true);
			}
			if(leftWalking)
			{
				if(leftX == exitX && leftY == exitY)
					return -1;
				int leftBack = leftDirection;
				do
				{
					leftDirection = (leftDirection + 1) % 4;
					int leftStepX = 0;
					int leftStepY = 0;
					if(leftDirection == 0)
						leftStepX--;
					else
					if(leftDirection == 1)
						leftStepY--;
					else
					if(leftDirection == 2)
						leftStepX++;
					else
					if(leftDirection == 3)
						leftStepY++;
					leftX += leftStepX;
					leftY += leftStepY;
					if(leftX >= 0 && leftY >= 0 && leftX < grid.length && leftY < grid[0].length && leftBack != leftDirection)
					{
						if(isBlocked(leftX, leftY, blockMode))
						{
							leftX -= leftStepX;
							leftY -= leftStepY;
						} else
						{
							leftDirection = (leftDirection + 2) % 4;
							break;
						}
					} else
					if(leftBack != leftDirection)
					{
						leftWalking = false;
						break;
					} else
					{
						leftDirection = (leftDirection + 2) % 4;
						break;
					}
				} while(true);
			}
			if(!rightWalking && !leftWalking)
				break;
		}
		return 0;
	}

	/**
	 * Walks the edge on wallSide's side from origin toward exit and stores corners as waypoints.
	 * Returns false after 21 probes, and also marks the slot stuck when the walk would leave the
	 * grid or the waypoints cannot advance.
	 */
	private boolean followWall(int walkDirection, int blockMode)
	{
		int lastDirection = -1;
		int walkX = originX;
		int walkY = originY;
		short slotWaypoint[] = slotWaypoints[slot];
		int attemptCount = 0;
		if(wallSide == 1)
			walkDirection = (walkDirection + 3) % 4;
		while(walkX != exitX || walkY != exitY)
		{
			while(true)
			{
				if(attemptCount++ > 20)
					return false;
				int stepX = 0;
				int stepY = 0;
				if(walkDirection == 0)
					stepX--;
				else
				if(walkDirection == 1)
					stepY--;
				else
				if(walkDirection == 2)
					stepX++;
				else
				if(walkDirection == 3)
					stepY++;
				if(walkX + stepX < 0 || walkY + stepY < 0 || walkX + stepX >= grid.length || walkY + stepY >= grid[0].length)
				{
					stuck[slot] = true;
					return false;
				}
				if(!isBlocked(walkX + stepX, walkY + stepY, blockMode))
				{
					// The first probe after a move found the turned direction free, so the edge
					// bends here and this cell is a corner.
					if(lastDirection == walkDirection)
					{
						// If action 5 rejects the corner, a differing pending entry is promoted,
						// this corner is made pending and the slot is marked stuck; an equal
						// pending entry clears both.
						if(!updateWaypoints(5, walkX, walkY))
						{
							if(slotWaypoint[2] != walkX || slotWaypoint[3] != walkY)
							{
								updateWaypoints(4, walkX, walkY);
								stuck[slot] = true;
								return false;
							}
							updateWaypoints(3, 0, 0);
						}
						// Action 0 fills the waypoint and the walk goes on; a second corner fills
						// the pending entry and ends the walk.
						if(updateWaypoints(0, walkX, walkY))
							return true;
					}
					walkX += stepX;
					walkY += stepY;
					if(wallSide == 1)
						walkDirection = (walkDirection + 1) % 4;
					else
						walkDirection = (walkDirection + 3) % 4;
				} else
				{
					// A blocked probe turns away and probes again from the same cell, until a full
					// turn returns to the last direction.
					int turnAmount = 1;
					if(wallSide == 1)
						turnAmount = 3;
					walkDirection = (walkDirection + turnAmount) % 4;
					if(lastDirection != walkDirection)
						continue;
				}
				lastDirection = walkDirection;
				break;
			}
		}
		updateWaypoints(0, -2, -2);
		return true;
	}

	/**
	 * Steps one axis at a time along the larger remaining distance, using y on ties. When storing,
	 * the points are copied to pathPoints unchecked; otherwise the scan sets origin and exit and
	 * returns whether any cell, the goal included, blocks.
	 */
	private boolean scanLine(boolean storePath, int blockMode, boolean useLastExit)
	{
		int pointCount = 0;
		// Holds 100 points, so start and goal must be fewer than 100 axis steps apart.
		int linePoints[] = new int[200];
		boolean hitObstacle = false;
		int lineX = startX;
		int lineY = startY;
		linePoints[pointCount++] = lineX;
		linePoints[pointCount++] = lineY;
		do
		{
			int previousX = lineX;
			int previousY = lineY;
			int distanceX = goalX - lineX;
			int distanceY = goalY - lineY;
			if(distanceX < 0)
				distanceX = -distanceX;
			if(distanceY < 0)
				distanceY = -distanceY;
			if(distanceX > distanceY)
			{
				lineX += goalX <= lineX ? -1 : 1;
			} else
			{
				lineY += goalY <= lineY ? -1 : 1;
			}
			linePoints[pointCount++] = lineX;
			linePoints[pointCount++] = lineY;
			if(!storePath)
			{
				if(!hitObstacle)
				{
					// Origin and exit both become the last free cell before the first obstacle;
					// exit stays there if nothing free follows.
					if(isBlocked(lineX, lineY, blockMode))
					{
						hitObstacle = true;
						originX = previousX;
						exitX = previousX;
						originY = previousY;
						exitY = previousY;
					}
				} else
				if(useLastExit)
				{
					// Moves exit to each free cell that directly follows a blocked one, so it ends
					// past the last obstacle.
					if(!isBlocked(lineX, lineY, blockMode) && isBlocked(previousX, previousY, blockMode))
					{
						exitX = lineX;
						exitY = lineY;
					}
				} else
				if(!isBlocked(lineX, lineY, blockMode))
				{
					exitX = lineX;
					exitY = lineY;
					break;
				}
			}
		} while(lineX != goalX || lineY != goalY);
		if(storePath)
		{
			pathPoints = new int[pointCount];
			System.arraycopy(linePoints, 0, pathPoints, 0, pointCount);
		}
		return hitObstacle;
	}

	// Maintains the slot's waypoint (entries 0-1) and pending waypoint (entries 2-3);
	// the first argument selects the operation
	private boolean updateWaypoints(int waypointAction, int pointX, int pointY)
	{
		// An entry of -1 is empty, and -2 is written when planning ends without a corner. Action 0
		// fills the waypoint if it is empty (returning false), else the pending entry (returning
		// true). Action 5 tests a candidate corner, actions 4 and 2 promote the pending entry, and
		// action 3 empties the waypoint.
		short slotWaypoint[] = slotWaypoints[slot];
		if(waypointAction == 0)
		{
			if(slotWaypoint[0] == -1)
			{
				slotWaypoint[0] = (short)pointX;
				slotWaypoint[1] = (short)pointY;
				return false;
			}
			slotWaypoint[2] = (short)pointX;
			slotWaypoint[3] = (short)pointY;
			return true;
		}
		if(waypointAction == 5)
		{
			// Checked in order: a waypoint of -2 gives false; a waypoint equal to the candidate is
			// emptied, and an empty waypoint gives true; a pending entry equal to the candidate
			// gives false, an empty one true, anything else false.
			if(slotWaypoint[0] == -2)
				return false;
			if(slotWaypoint[0] == pointX && slotWaypoint[1] == pointY)
				slotWaypoint[0] = -1;
			if(slotWaypoint[0] == -1)
				return true;
			if(slotWaypoint[2] == pointX && slotWaypoint[3] == pointY)
				return false;
			if(slotWaypoint[2] == -1)
				return true;
			return false;
		}
		if(waypointAction == 4)
		{
			slotWaypoint[0] = slotWaypoint[2];
			slotWaypoint[1] = slotWaypoint[3];
			slotWaypoint[2] = (short)pointX;
			slotWaypoint[3] = (short)pointY;
			// A real new pending cell returns false; a negative one falls through and is emptied.
			if(slotWaypoint[2] > -1)
				return false;
		} else
		if(waypointAction == 2)
		{
			slotWaypoint[0] = slotWaypoint[2];
			slotWaypoint[1] = slotWaypoint[3];
		} else
		if(waypointAction == 3 || slotWaypoint[0] <= -2)
		{
			slotWaypoint[0] = -1;
			slotWaypoint[1] = -1;
		}
		slotWaypoint[2] = -1;
		slotWaypoint[3] = -1;
		return true;
	}

	/**
	 * A clear line is stored as it is. Otherwise the obstacle side is sought with the exit past
	 * the last obstacle, then, failing that, past the first, and followWall sets the waypoint the
	 * line aims at.
	 */
	private void plan(int blockMode)
	{
		short slotWaypoint[] = slotWaypoints[slot];
		boolean lineClear = true;
		if(!scanLine(false, blockMode, true))
		{
			updateWaypoints(0, -2, -2);
			stuck[slot] = false;
		} else
		{
			lineClear = false;
			int deltaX = goalX - startX;
			int deltaY = goalY - startY;
			// The goal's quadrant picks the direction: dx > 0 gives 3 if dy > 0, else 2; otherwise
			// it is 0 if dy > 0, else 1. E.g. (5,5) to (8,2) gives 2, which is +x.
			direction = deltaX > 0 ? (deltaY > 0 ? 3 : 2) : (deltaY > 0 ? 0 : 1);
			stuck[slot] = false;
			wallSide = 0;
			// An origin equal to the exit means the line never left the obstacle, so only the
			// second scan is tried.
			if(originX != exitX || originY != exitY)
				wallSide = walkWall(direction, blockMode);
			if(wallSide == 0)
			{
				scanLine(false, blockMode, false);
				deltaX = goalX - startX;
				deltaY = goalY - startY;
				direction = deltaX > 0 ? (deltaY > 0 ? 3 : 2) : (deltaY > 0 ? 0 : 1);
				wallSide = walkWall(direction, blockMode);
			}
			if(wallSide != 0)
				followWall(direction, blockMode);
			else
				updateWaypoints(0, -2, -2);
		}
		// Only a waypoint with both coordinates 0 or more retargets the line; a waypoint on the
		// start cell yields to a pending entry that is set.
		if(!lineClear && slotWaypoint[0] > -1 && slotWaypoint[1] > -1)
		{
			goalX = slotWaypoint[0];
			goalY = slotWaypoint[1];
			if(goalX == startX && goalY == startY && slotWaypoint[2] > -1 && slotWaypoint[3] > -1)
			{
				goalX = slotWaypoint[2];
				goalY = slotWaypoint[3];
			}
		}
		// The stored line is not checked here; nextStep tests each cell as it is entered.
		scanLine(true, blockMode, true);
	}

	/**
	 * Empties both waypoint entries and marks the slot stuck.
	 */
	public final void clearWaypoints(int pathSlot)
	{
		slot = pathSlot;
		updateWaypoints(3, 0, 0);
		stuck[pathSlot] = true;
	}

	private short grid[][];
	/**
	 * The last planned line as x,y pairs, shared by all instances.
	 */
	public static int pathPoints[];
	public static int gridWidth;
	public static int gridHeight;
	public static int startX;
	public static int startY;
	/**
	 * May be replaced by a waypoint during plan.
	 */
	public static int goalX;
	public static int goalY;
	static int paths[][];
	/**
	 * The index of the path point the head is on, or -1 once the path is done.
	 */
	static int pathIndex[];
	/**
	 * Head x at slot*2 and y at slot*2+1.
	 */
	static int pathHeads[];
	/**
	 * Per slot, the waypoint x,y followed by the pending x,y.
	 */
	private short slotWaypoints[][];
	public int slot;
	/**
	 * The last free cell before the obstacle, where the wall walks start.
	 */
	private static int originX;
	private static int originY;
	/**
	 * The free cell past the obstacle that the wall walks aim for.
	 */
	private static int exitX;
	private static int exitY;
	private static int direction;
	/**
	 * 1 for the right side, -1 for the left, and 0 when neither walker reached the exit.
	 */
	private int wallSide;
	/**
	 * Set when wall following cannot continue or by clearWaypoints, and cleared at the start of
	 * each plan.
	 */
	private boolean stuck[];
}
