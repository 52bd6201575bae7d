public final class PathFinder
{
	public PathFinder()
	{
		slotStates = new short[100][4];
		stuck = new boolean[100];
	}

	private boolean isBlocked(int i, int j, int k)
	{
		boolean ret = true;
		if(i < 0 || j < 0 || i >= grid.length || j >= grid[0].length)
			return ret;
		int l = grid[i][j];
		if(l == 0)
			ret = false;
		else
		if(l > 0 && l < 13000)
			ret = true;
		else
		{
			// cells from 13000 upward hold a unit index
			l -= 0x32c8;
			switch(k)
			{
			case 0:
				ret = true;
				break;

			case 1:
			case 2:
				ret = GameWorld.units[l][4] != GameWorld.playerSide;
				break;

			case 3:
				ret = GameWorld.units[l][4] == GameWorld.playerSide;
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

	public static void setCursor(int i, int j)
	{
		cursorX = i;
		cursorY = j;
	}

	public final void init(short aword0[][], int i, int j, int k)
	{
		grid = aword0;
		paths = new int[i][];
		pathIndex = new int[i];
		pathHeads = new int[i << 1];
		setCursor(j, k);
	}

	public static void clearPath(int i)
	{
		paths[i] = null;
		pathIndex[i] = 0;
		int j = i << 1;
		pathHeads[j] = -1;
		pathHeads[j + 1] = -1;
	}

	// Eight-way direction of the step at the given path position
	private static byte getTurn(int i, int j)
	{
		int k = 0;
		int l = j + 1;
		int i1 = j;
		if(j == (paths[i].length >> 1) - 1)
		{
			l = j;
			i1 = j - 1;
		}
		if(i1 == -1)
			return 0;
		int j1 = i1 << 1;
		int k1 = l << 1;
		int l1 = paths[i][k1] - paths[i][j1];
		int i2 = paths[i][k1 + 1] - paths[i][j1 + 1];
		if(l1 == 0 && i2 == -1)
			k = 0;
		else
		if(l1 == 1 && i2 == -1)
			k = 1;
		else
		if(l1 == 1 && i2 == 0)
			k = 2;
		else
		if(l1 == 1 && i2 == 1)
			k = 3;
		else
		if(l1 == 0 && i2 == 1)
			k = 4;
		else
		if(l1 == -1 && i2 == 1)
			k = 5;
		else
		if(l1 == -1 && i2 == 0)
			k = 6;
		else
		if(l1 == -1 && i2 == -1)
			k = 7;
		return (byte)k;
	}

	static boolean isDone(int i)
	{
		return pathIndex[i] == -1;
	}

	public static boolean isAtEnd(int i)
	{
		boolean flag = false;
		if(paths[i] != null)
		{
			int j = pathIndex[i];
			flag = j == (paths[i].length >> 1) - 1;
		}
		return flag;
	}

	private boolean isWalkable(int i, int j, int k)
	{
		boolean flag = false;
		if(i < 0 || j < 0 || i >= grid.length || j >= grid[0].length)
			return true;
		int l = grid[i][j];
		if(l == 0)
			flag = false;
		else
		if(l > 0 && l < 13000)
			flag = true;
		else
		{
			l -= 0x32c8;
			switch(k)
			{
			case 0:
				flag = true;
				break;

			case 2:
				flag = GameWorld.units[l][4] != GameWorld.playerSide;
				break;

			case 3:
				flag = GameWorld.units[l][4] == GameWorld.playerSide;
				break;

			case 4:
				flag = false;
				break;

			default:
				flag = false;
				break;
			}
		}
		return flag;
	}

	public static void resetSlot(int i)
	{
		paths[i] = null;
		pathIndex[i] = 0;
		int j = i << 1;
		pathHeads[j] = -1;
		pathHeads[j + 1] = -1;
	}

	public final short[] nextStep(int i, int j)
	{
		int k = i << 1;
		short a1[] = new short[2];
		short word0 = (short)pathHeads[k];
		short word1 = (short)pathHeads[k + 1];
		if(paths[i] == null)
		{
			a1[0] = word0;
			a1[1] = word1;
			return a1;
		}
		if(isDone(i))
		{
			a1[0] = word0;
			a1[1] = word1;
			return a1;
		}
		int l = pathIndex[i];
		if(l == (paths[i].length >> 1) - 1)
		{
			a1[0] = word0;
			a1[1] = word1;
			pathIndex[i] = -1;
			return a1;
		}
		int i1 = l + 1 << 1;
		int j1 = paths[i][i1];
		int k1 = paths[i][i1 + 1];
		boolean flag = false;
		byte byte0 = getTurn(i, l);
		// a diagonal step may not cut between two occupied cells
		if(byte0 == 1 && isWalkable(word0 + 1, word1, j) && isWalkable(word0, word1 - 1, j) || byte0 == 3 && isWalkable(word0 + 1, word1, j) && isWalkable(word0, word1 + 1, j) || byte0 == 5 && isWalkable(word0 - 1, word1, j) && isWalkable(word0, word1 + 1, j) || byte0 == 7 && isWalkable(word0 - 1, word1, j) && isWalkable(word0, word1 - 1, j))
			flag = true;
		if(isWalkable(j1, k1, j) || flag)
		{
			a1[0] = word0;
			a1[1] = word1;
			return a1;
		} else
		{
			a1[0] = (short)j1;
			a1[1] = (short)k1;
			int l1 = i << 1;
			pathHeads[l1] = (short)j1;
			pathHeads[l1 + 1] = (short)k1;
			pathIndex[i]++;
			return a1;
		}
	}

	public static boolean setGoal(int i, int j, int k)
	{
		if(i < 0)
		{
			return false;
		} else
		{
			paths[i] = null;
			pathIndex[i] = 0;
			int l = i << 1;
			pathHeads[l] = j;
			pathHeads[l + 1] = k;
			return true;
		}
	}

	public final int findPath(int slotIdx, int targetX, int targetY, int mode)
	{
		if(slotIdx < 0)
		{
			return 0;
		} else
		{
			slot = slotIdx;
			int l = slotIdx << 1;
			int headX = pathHeads[l];
			int headY = pathHeads[l + 1];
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
				System.arraycopy(pathPoints, 0, paths[slotIdx], 0, len);
				pathIndex[slotIdx] = 0;
				return len >> 1;
			}
			paths[slotIdx] = null;
			pathIndex[slotIdx] = 0;
			return 0;
		}
	}

	private int computePath(int i, int j, int k, int l, int i1)
	{
		startX = i;
		startY = j;
		goalX = k;
		goalY = l;
		plan(i1);
		return pathPoints.length >> 1;
	}

	// Walks around the obstacle in both rotations at once; returns 1 or -1 for
	// the walker that reaches the block exit first, 0 if neither does
	private int walkWall(int i, int j)
	{
		int l = (i + 3) % 4;
		int i1 = originX;
		int j1 = originY;
		int k1 = originX;
		int l1 = originY;
		int i2 = 0;
		int k3 = i;
		int j4 = l;
		boolean flag = true;
		boolean flag1 = true;
		while(i2++ <= 40) 
		{
			if(flag)
			{
				if(i1 == blockX && j1 == blockY)
					return 1;
				int i3 = k3;
				do
				{
					k3 = (k3 + 3) % 4;
					int i4 = 0;
					int k4 = 0;
					if(k3 == 0)
						i4--;
					else
					if(k3 == 1)
						k4--;
					else
					if(k3 == 2)
						i4++;
					else
					if(k3 == 3)
						k4++;
					i1 += i4;
					j1 += k4;
					if(i1 >= 0 && j1 >= 0 && i1 < grid.length && j1 < grid[0].length && i3 != k3)
					{
						if(isBlocked(i1, j1, j))
						{
							i1 -= i4;
							j1 -= k4;
						} else
						{
							k3 = (k3 + 2) % 4;
							break;
						}
					} else
					if(i3 != k3)
					{
						flag = false;
						break;
					} else
					{
						k3 = (k3 + 2) % 4;
						break;
					}
				} while(true);
			}
			if(flag1)
			{
				if(k1 == blockX && l1 == blockY)
					return -1;
				int l3 = j4;
				do
				{
					j4 = (j4 + 1) % 4;
					int l4 = 0;
					int i5 = 0;
					if(j4 == 0)
						l4--;
					else
					if(j4 == 1)
						i5--;
					else
					if(j4 == 2)
						l4++;
					else
					if(j4 == 3)
						i5++;
					k1 += l4;
					l1 += i5;
					if(k1 >= 0 && l1 >= 0 && k1 < grid.length && l1 < grid[0].length && l3 != j4)
					{
						if(isBlocked(k1, l1, j))
						{
							k1 -= l4;
							l1 -= i5;
						} else
						{
							j4 = (j4 + 2) % 4;
							break;
						}
					} else
					if(l3 != j4)
					{
						flag1 = false;
						break;
					} else
					{
						j4 = (j4 + 2) % 4;
						break;
					}
				} while(true);
			}
			if(!flag && !flag1)
				break;
		}
		return 0;
	}

	private boolean followWall(int i, int j)
	{
		int k = -1;
		int l = originX;
		int i1 = originY;
		short aword0[] = slotStates[slot];
		int j1 = 0;
		if(wallSide == 1)
			i = (i + 3) % 4;
		while(l != blockX || i1 != blockY)
		{
			while(true)
			{
				if(j1++ > 20)
					return false;
				int k1 = 0;
				int l1 = 0;
				if(i == 0)
					k1--;
				else
				if(i == 1)
					l1--;
				else
				if(i == 2)
					k1++;
				else
				if(i == 3)
					l1++;
				if(l + k1 < 0 || i1 + l1 < 0 || l + k1 >= grid.length || i1 + l1 >= grid[0].length)
				{
					stuck[slot] = true;
					return false;
				}
				if(!isBlocked(l + k1, i1 + l1, j))
				{
					if(k == i)
					{
						if(!updateState(5, l, i1))
						{
							if(aword0[2] != l || aword0[3] != i1)
							{
								updateState(4, l, i1);
								stuck[slot] = true;
								return false;
							}
							updateState(3, 0, 0);
						}
						if(updateState(0, l, i1))
							return true;
					}
					l += k1;
					i1 += l1;
					if(wallSide == 1)
						i = (i + 1) % 4;
					else
						i = (i + 3) % 4;
				} else
				{
					int k2 = 1;
					if(wallSide == 1)
						k2 = 3;
					i = (i + k2) % 4;
					if(k != i)
						continue;
				}
				k = i;
				break;
			}
		}
		updateState(0, -2, -2);
		return true;
	}

	private boolean scanLine(boolean flag, int i, boolean flag1)
	{
		int j = 0;
		int ai[] = new int[200];
		boolean flag2 = false;
		int k = startX;
		int l = startY;
		ai[j++] = k;
		ai[j++] = l;
		do
		{
			int i1 = k;
			int j1 = l;
			int k1 = goalX - k;
			int l1 = goalY - l;
			if(k1 < 0)
				k1 = -k1;
			if(l1 < 0)
				l1 = -l1;
			if(k1 > l1)
			{
				k += goalX <= k ? -1 : 1;
			} else
			{
				l += goalY <= l ? -1 : 1;
			}
			ai[j++] = k;
			ai[j++] = l;
			if(!flag)
			{
				if(!flag2)
				{
					if(isBlocked(k, l, i))
					{
						flag2 = true;
						originX = i1;
						blockX = i1;
						originY = j1;
						blockY = j1;
					}
				} else
				if(flag1)
				{
					if(!isBlocked(k, l, i) && isBlocked(i1, j1, i))
					{
						blockX = k;
						blockY = l;
					}
				} else
				if(!isBlocked(k, l, i))
				{
					blockX = k;
					blockY = l;
					break;
				}
			}
		} while(k != goalX || l != goalY);
		if(flag)
		{
			pathPoints = new int[j];
			System.arraycopy(ai, 0, pathPoints, 0, j);
		}
		return flag2;
	}

	// Maintains the slot's waypoint (entries 0-1) and pending waypoint (entries 2-3);
	// the first argument selects the operation
	private boolean updateState(int i, int j, int k)
	{
		short aword0[] = slotStates[slot];
		if(i == 0)
		{
			if(aword0[0] == -1)
			{
				aword0[0] = (short)j;
				aword0[1] = (short)k;
				return false;
			}
			aword0[2] = (short)j;
			aword0[3] = (short)k;
			return true;
		}
		if(i == 5)
		{
			if(aword0[0] == -2)
				return false;
			if(aword0[0] == j && aword0[1] == k)
				aword0[0] = -1;
			if(aword0[0] == -1)
				return true;
			if(aword0[2] == j && aword0[3] == k)
				return false;
			if(aword0[2] == -1)
				return true;
			return false;
		}
		if(i == 4)
		{
			aword0[0] = aword0[2];
			aword0[1] = aword0[3];
			aword0[2] = (short)j;
			aword0[3] = (short)k;
			if(aword0[2] > -1)
				return false;
		} else
		if(i == 2)
		{
			aword0[0] = aword0[2];
			aword0[1] = aword0[3];
		} else
		if(i == 3 || aword0[0] <= -2)
		{
			aword0[0] = -1;
			aword0[1] = -1;
		}
		aword0[2] = -1;
		aword0[3] = -1;
		return true;
	}

	private void plan(int i)
	{
		short aword0[] = slotStates[slot];
		boolean flag = true;
		if(!scanLine(false, i, true))
		{
			updateState(0, -2, -2);
			stuck[slot] = false;
		} else
		{
			flag = false;
			int l = goalX - startX;
			int i1 = goalY - startY;
			direction = l > 0 ? (i1 > 0 ? 3 : 2) : (i1 > 0 ? 0 : 1);
			stuck[slot] = false;
			wallSide = 0;
			if(originX != blockX || originY != blockY)
				wallSide = walkWall(direction, i);
			if(wallSide == 0)
			{
				scanLine(false, i, false);
				l = goalX - startX;
				i1 = goalY - startY;
				direction = l > 0 ? (i1 > 0 ? 3 : 2) : (i1 > 0 ? 0 : 1);
				wallSide = walkWall(direction, i);
			}
			if(wallSide != 0)
				followWall(direction, i);
			else
				updateState(0, -2, -2);
		}
		if(!flag && aword0[0] > -1 && aword0[1] > -1)
		{
			goalX = aword0[0];
			goalY = aword0[1];
			if(goalX == startX && goalY == startY && aword0[2] > -1 && aword0[3] > -1)
			{
				goalX = aword0[2];
				goalY = aword0[3];
			}
		}
		scanLine(true, i, true);
	}

	public final void markStuck(int i)
	{
		slot = i;
		updateState(3, 0, 0);
		stuck[i] = true;
	}

	private short grid[][];
	public static int pathPoints[];
	public static int cursorX;
	public static int cursorY;
	public static int startX;
	public static int startY;
	public static int goalX;
	public static int goalY;
	static int paths[][];
	static int pathIndex[];
	static int pathHeads[];
	private short slotStates[][];
	public int slot;
	private static int originX;
	private static int originY;
	private static int blockX;
	private static int blockY;
	private static int direction;
	private int wallSide;
	private boolean stuck[];
}
