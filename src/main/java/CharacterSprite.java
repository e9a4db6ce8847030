/*
 * Moves one grid actor over a Level whose tiles are 11 by 9 pixels, and draws it through clip
 * windows onto a 128 by 111 pixel view. Input calls startMove or queueMove to claim the next tile,
 * and each tick then runs the timers and calls advance, which slides the pixel offset back to
 * zero. For type 20, tick also calls stepPath, which carries a point along the facing direction
 * until it meets a blocked tile, a spawner slot, the actor at index 1, the map edge, or runs out
 * of steps. continueMove pushes objects ahead and, when nothing moves, runs the type's own action.
 * Lives are static, so every instance shares one count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterSprite {
	private GameCallback listener;
	private Level map;
	private int actorType;
	private int tileX;
	private int tileY;
	private int offsetX;
	private int offsetY;
	private Image normalImage;
	private Image markerImage;
	private Image highlightImage;
	private int frameWidth;
	private int frameHeight;
	private int[] path;
	private boolean moving;
	private boolean queued;
	private boolean needsRedraw;
	private int queuedDirection;
	private long lastMoveTime;
	private int frameIndex;
	private int direction;
	private int animTick;
	private boolean hurt;
	private int hurtTime;
	private int animPhase;
	private boolean bellVisible;
	private int bellTimer;
	private boolean showArrival;
	private int arrivalTimer;
	private boolean showLand;
	private int landTimer;
	private int landX;
	private int landY;
	/**
	 * Shared by all sprites; hit lowers it and calls showResult(0) once it drops below 1.
	 */
	private static int lives = 0;

	public static int getLives() {
		return lives;
	}

	public static void setLives(int n) {
		lives = n;
	}

	/**
	 * Only type 20 gets the extra images and the four-slot path array. Every use of path,
	 * showArrival, showLand or bellVisible is reached only for that type, so other types never
	 * touch the null array.
	 */
	public CharacterSprite(GameCallback callback, Level level, int type, Image sprite, Image bell, Image glow) {
		listener = callback;
		map = level;
		actorType = type;
		normalImage = sprite;
		frameWidth = 13;
		frameHeight = 19;

		if (type == 20) {
			markerImage = bell;
			highlightImage = glow;
			path = new int[4];
		}
	}

	/**
	 * A tile of -1,-1 means not yet placed until setTile runs; stepPath relies on this for the
	 * actor at index 1. path[3] of -1 means no path point is active.
	 */
	public void reset() {
		tileX = -1;
		tileY = -1;
		offsetX = 0;
		offsetY = 0;
		direction = 0;

		if (actorType == 20) {
			path[3] = -1;
		}

		moving = false;
		needsRedraw = true;
		queued = false;
		lastMoveTime = System.currentTimeMillis();
		frameIndex = 0;
		animTick = 0;
		hurt = false;
		hurtTime = 0;
		animPhase = 0;
		bellVisible = false;
		bellTimer = 0;
		showArrival = false;
		arrivalTimer = 0;
		showLand = false;
		landTimer = 0;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setTile(int col, int row) {
		tileX = col;
		tileY = row;
	}

	/**
	 * While hurt, further hits are ignored and false is returned. The hurt state ends only when
	 * tick has added up more than 3500.
	 */
	public boolean hit() {
		if (hurt) {
			return false;
		}

		lives--;

		if (lives < 1) {
			listener.showResult(0);
		}

		hurt = true;
		return true;
	}

	/**
	 * A press in a new direction only turns the sprite and restarts the timer. A second press in
	 * the same direction acts only after at least 100 ms. If the tile ahead can be pushed, the
	 * sprite stays put; otherwise it claims that tile.
	 */
	public void startMove(int dir) {
		if (moving || queued) {
			return;
		}

		if (direction == dir) {
			if (System.currentTimeMillis() - lastMoveTime < 100L) {
				return;
			}

			int col = tileX;
			int row = tileY;
			int shiftX = 0;
			int shiftY = 0;

			switch (dir) {
				case 0: // DIR_DOWN
					row++;
					shiftY = -9;
					// After the first push succeeds, the loop keeps calling moveObject on each
					// following tile while it returns true.
					if (map.moveObject(col, row, dir, false)) {
						while (map.moveObject(col, ++row, dir, false)) {
						}
						lastMoveTime = System.currentTimeMillis();
						needsRedraw = true;
						return;
					}
					break;
				case 1: // DIR_UP
					row--;
					shiftY = 9;
					if (map.moveObject(col, row, dir, false)) {
						while (map.moveObject(col, --row, dir, false)) {
						}
						lastMoveTime = System.currentTimeMillis();
						needsRedraw = true;
						return;
					}
					break;
				case 2: // DIR_RIGHT
					col++;
					shiftX = -11;
					if (map.moveObject(col, row, dir, false)) {
						while (map.moveObject(++col, row, dir, false)) {
						}
						lastMoveTime = System.currentTimeMillis();
						needsRedraw = true;
						return;
					}
					break;
				case 3: // DIR_LEFT
					col--;
					shiftX = 11;
					if (map.moveObject(col, row, dir, false)) {
						while (map.moveObject(--col, row, dir, false)) {
						}
						lastMoveTime = System.currentTimeMillis();
						needsRedraw = true;
						return;
					}
					break;
			}

			// When blocked, needsRedraw makes the next advance show the standing frame 0.
			if (map.isBlocked(10, col, row)) {
				needsRedraw = true;
				return;
			}

			// The tile changes at once, but the offset puts the sprite back where it was drawn.
			// Example: moving right from column 3 sets column 4 with offsetX -11, which is pixel
			// 33 as before; advance then gives -7, -3 and +1, so the step ends after three calls.
			tileX = col;
			tileY = row;
			offsetX = shiftX;
			offsetY = shiftY;
			// While needsRedraw stays false, advance keeps cycling walking frames, even after the
			// step ends.
			needsRedraw = false;
			moving = true;
			byte tile = map.getTile(col, row);

			// Tiles 28 and 29 are turned into 9 and counted as a bonus when the step starts, not
			// when it ends.
			if (tile == 28 || tile == 29) {
				map.setTile(col, row, (byte) 9);
				listener.incrementBonus();
			}
		} else {
			lastMoveTime = System.currentTimeMillis();
			direction = dir;
		}
	}

	/**
	 * Unlike startMove, this has no delay, does not turn or push, and slides the sprite along
	 * queuedDirection, so the facing stays as it was.
	 */
	public void queueMove(int dir) {
		if (moving || queued) {
			return;
		}

		int col = tileX;
		int row = tileY;
		int shiftX = 0;
		int shiftY = 0;

		switch (dir) {
			case 0:
				row++;
				shiftY = -9;
				break;
			case 1:
				row--;
				shiftY = 9;
				break;
			case 2:
				col++;
				shiftX = -11;
				break;
			case 3:
				col--;
				shiftX = 11;
				break;
		}

		if (!map.isBlocked(10, col, row)) {
			tileX = col;
			tileY = row;
			offsetX = shiftX;
			offsetY = shiftY;
			queuedDirection = dir;
			queued = true;
			needsRedraw = true;
			byte tile = map.getTile(col, row);

			if (tile == 28 || tile == 29) {
				map.setTile(col, row, (byte) 9);
				listener.incrementBonus();
			}
		}
	}

	public void requestRedraw() {
		needsRedraw = true;
	}

	/**
	 * Tries to push along the facing direction exactly as startMove does. Only when the first push
	 * fails does the type-specific action run.
	 */
	public void continueMove() {
		int col = tileX;
		int row = tileY;

		switch (direction) {
			case 0: // DIR_DOWN
				if (map.moveObject(col, ++row, 0, false)) {
					while (map.moveObject(col, ++row, 0, false)) {
					}
					return;
				}
				break;
			case 1: // DIR_UP
				if (map.moveObject(col, --row, 1, false)) {
					while (map.moveObject(col, --row, 1, false)) {
					}
					return;
				}
				break;
			case 2: // DIR_RIGHT
				if (map.moveObject(++col, row, 2, false)) {
					while (map.moveObject(++col, row, 2, false)) {
					}
					return;
				}
				break;
			case 3: // DIR_LEFT
				if (map.moveObject(--col, row, 3, false)) {
					while (map.moveObject(--col, row, 3, false)) {
					}
					return;
				}
				break;
		}

		switch (actorType) {
			case 20:
				// Only one path point may be active, and it may not start while an arrival or
				// landing marker is still showing.
				if (path[3] >= 0 || showArrival || showLand) {
					break;
				}

				// path holds pixel x, pixel y, direction and steps left. A count of 7 allows eight
				// stepPath calls of 6 pixels. The start offsets are the ones drawSprite uses for
				// the highlight.
				path[2] = direction;
				path[3] = 7;

				switch (direction) {
					case 0: // DIR_DOWN
						path[0] = tileX * 11 + offsetX + 4;
						path[1] = tileY * 9 + offsetY + 1;
						break;
					case 1: // DIR_UP
						path[0] = tileX * 11 + offsetX + 6;
						path[1] = tileY * 9 + offsetY - 3;
						break;
					case 2: // DIR_RIGHT
						path[0] = tileX * 11 + offsetX + 10;
						path[1] = tileY * 9 + offsetY + 0;
						break;
					case 3: // DIR_LEFT
						path[0] = tileX * 11 + offsetX + 0;
						path[1] = tileY * 9 + offsetY + 0;
						break;
				}

				bellVisible = true;
				// The event keyed 17, 0 carries the point's row. stepPath updates it and tick
				// removes it when the arrival or landing timer runs out.
				map.pushEvent(17, 0, path[1] / 9);
				break;
			case 21:
				switch (direction) {
					case 0: // DIR_DOWN
						col = tileX;
						row = tileY + 1;
						break;
					case 1: // DIR_UP
						col = tileX;
						row = tileY - 1;
						break;
					case 2: // DIR_RIGHT
						col = tileX + 1;
						row = tileY;
						break;
					case 3: // DIR_LEFT
						col = tileX - 1;
						row = tileY;
						break;
				}

				// Type 21 acts on the tile next to the sprite in the facing direction.
				map.placeSlot(col, row);
				break;
		}
	}

	/**
	 * While hurt, animPhase flips on each call and drawSprite hides the sprite when it is 0, so
	 * the sprite blinks every other tick.
	 */
	public void tick(int elapsed) {
		if (hurt) {
			animPhase = ++animPhase % 2;
			hurtTime += elapsed;

			if (hurtTime > 3500) {
				hurt = false;
				hurtTime = 0;
				animPhase = 0;
			}
		}

		if (bellVisible) {
			bellTimer += elapsed;

			if (bellTimer > 150) {
				bellVisible = false;
				bellTimer = 0;
			}
		}

		if (showArrival) {
			arrivalTimer += elapsed;

			if (arrivalTimer > 150) {
				showArrival = false;
				arrivalTimer = 0;
				map.removeEvent(17, 0);
			}
		}

		if (showLand) {
			landTimer += elapsed;

			if (landTimer > 200) {
				showLand = false;
				landTimer = 0;
				map.removeEvent(17, 0);
			}
		}

		advance();

		if (actorType == 20 && path[3] >= 0) {
			stepPath();
		}
	}

	/**
	 * Each call moves the offset 4 pixels toward zero; the step ends once the sign reaches or
	 * passes zero. Walking frames follow animTick 0 to 3 as frames 1, 1, 2, 2.
	 */
	private void advance() {
		boolean stopped = false;

		if (moving || queued) {
			int arriveDir = direction;

			if (queued) {
				arriveDir = queuedDirection;
			}

			switch (arriveDir) {
				case 0: // DIR_DOWN
					offsetY += 4;
					if (offsetY >= 0) {
						stopped = true;
					}
					break;
				case 1: // DIR_UP
					offsetY -= 4;
					if (offsetY <= 0) {
						stopped = true;
					}
					break;
				case 2: // DIR_RIGHT
					offsetX += 4;
					if (offsetX >= 0) {
						stopped = true;
					}
					break;
				case 3: // DIR_LEFT
					offsetX -= 4;
					if (offsetX <= 0) {
						stopped = true;
					}
					break;
			}
		}

		if (stopped) {
			moving = false;
			queued = false;
			offsetX = 0;
			offsetY = 0;
			// The arrival hooks run only once, on the call that ends the step.
			map.updateButtons(actorType, tileX, tileY);

			if (map.startSpeakingAt(tileX, tileY)) {
				needsRedraw = true;
			}
		}

		if (!moving && needsRedraw) {
			frameIndex = 0;
			animTick = 0;
		} else {
			animTick = ++animTick % 4;

			if (animTick < 2) {
				frameIndex = 1;
			} else {
				frameIndex = 2;
			}
		}
	}

	/**
	 * The blocked test uses the cell before this move, while the actor tests match either the old
	 * or the new cell.
	 */
	private void stepPath() {
		int oldCol = path[0] / 11;
		int oldRow = path[1] / 9;

		switch (path[2]) {
			case 0: // DIR_DOWN
				path[1] += 6;
				break;
			case 1: // DIR_UP
				path[1] -= 6;
				break;
			case 2: // DIR_RIGHT
				path[0] += 6;
				break;
			case 3: // DIR_LEFT
				path[0] -= 6;
				break;
		}

		int newCol = path[0] / 11;
		int newRow = path[1] / 9;

		if (newRow != oldRow) {
			map.replaceEvent(17, 0, newRow);
		}

		if (map.isBlocked(17, oldCol, oldRow)) {
			path[3] = -1;

			// Snaps the point to the centre of the cell it was in, along the axis it was
			// travelling.
			if (path[2] == 2 || path[2] == 3) {
				path[0] = oldCol * 11 + 5;
			} else {
				path[1] = oldRow * 9 + 4;
			}

			showArrival = true;
			return;
		}

		Spawner[] spawners = map.getSpawners();

		for (int sp = 0; sp < spawners.length; sp++) {
			int spawnerType = spawners[sp].getType();
			MazeActor[] actors = spawners[sp].getSlots();

			for (int slot = 0; slot < actors.length; slot++) {
				int actorTileX = actors[slot].getCol();
				int actorTileY = actors[slot].getRow();
				int subX = actors[slot].getOffsetX();
				int subY = actors[slot].getOffsetY();
				// Integer division truncates toward zero. A slot's offset counts as a neighbouring
				// cell only once it reaches 6 pixels in x or 5 in y; for example, subX -7 gives
				// -1.
				int shiftX = subX / 6;
				int shiftY = subY / 5;
				int absX = actorTileX + shiftX;
				int absY = actorTileY + shiftY;

				if ((absX == oldCol && absY == oldRow) || (absX == newCol && absY == newRow)) {
					path[3] = -1;

					// This slot is emptied and its event key, sp in the high 16 bits and slot in
					// the low, is removed. An object is then added at the slot's pixel position
					// and the landing marker shows there.
					if (spawnerType == MazeActor.CREATURE_DINOBABY) {
						actors[slot].setPosition(-1, -1);
						map.removeEvent(11, sp << 16 | slot);
						map.addObject(0, absX * 11, absY * 9, -1, sp);
						landX = absX;
						landY = absY;
						showLand = true;
					} else {
						// Other slots are aligned to their tile, and the point snaps onto the slot
						// along the travel axis.
						actors[slot].alignToTile();

						if (path[2] == 2 || path[2] == 3) {
							path[0] = actors[slot].getCol() * 11 + actors[slot].getOffsetX() + 5;
						} else {
							path[1] = actors[slot].getRow() * 9 + actors[slot].getOffsetY();
						}

						showArrival = true;
					}

					return;
				}
			}
		}

		CharacterSprite[] actors = map.getActors();
		int playerTileX = actors[1].getTileX();
		int playerTileY = actors[1].getTileY();

		// A negative tile means the actor at index 1 has not been placed, so it is skipped.
		if (playerTileX >= 0) {
			int playerOffX = actors[1].getOffsetX();
			int playerOffY = actors[1].getOffsetY();
			int playerShiftX = playerOffX / 6;
			int playerShiftY = playerOffY / 5;
			int playerCol = playerTileX + playerShiftX;
			int playerRow = playerTileY + playerShiftY;

			if ((playerCol == oldCol && playerRow == oldRow) || (playerCol == newCol && playerRow == newRow)) {
				path[3] = -1;

				if (path[2] == 2 || path[2] == 3) {
					path[0] = actors[1].getTileX() * 11 + actors[1].getOffsetX() + 5;
				} else {
					path[1] = actors[1].getTileY() * 9 + actors[1].getOffsetY();
				}

				showArrival = true;
				return;
			}
		}

		// Running out of steps shows the arrival marker. Leaving the map clears the path without
		// any marker.
		path[3]--;

		if (path[3] < 0) {
			showArrival = true;
		} else if (path[0] < 0 || path[0] >= map.getMapWidth() * 11 || path[1] < 0 || path[1] >= map.getMapHeight() * 9) {
			path[3] = -1;
		}
	}

	/**
	 * Centres the 13 by 19 frame in the view, then clamps to the map. Example: column 10 with no
	 * offset gives 110 - 1 - 57 = 52.
	 */
	public void centerCamera() {
		int camX = tileX * 11 + offsetX - 1 - (128 - frameWidth) / 2;
		int camY = tileY * 9 + offsetY - 12 - (111 - frameHeight) / 2;

		if (camX < 0) {
			camX = 0;
		} else if (camX > map.getMapWidth() * 11 - 128) {
			camX = map.getMapWidth() * 11 - 128;
		}

		if (camY < 0) {
			camY = 0;
		} else if (camY > map.getMapHeight() * 9 - 111) {
			camY = map.getMapHeight() * 9 - 111;
		}

		map.setView(camX, camY);
	}

	public void drawSprite(Graphics g) {
		int screenX = tileX * 11 + offsetX - map.getViewX();
		int screenY = tileY * 9 + offsetY - map.getViewY();
		int drawX = screenX - 1;
		int drawY = screenY - 12;
		// The frame is drawn 1 pixel left of and 12 pixels above the tile's pixel position.
		boolean onScreen = drawX > -frameWidth && drawX < 128 && drawY > -frameHeight && drawY < 111;

		if (hurt && animPhase == 0) {
			onScreen = false;
		}

		// When facing up, the sprite is drawn after the highlight so it sits on top; in every
		// other direction it is drawn first.
		if (onScreen && direction != 1) {
			setClipRect(g, drawX, drawY, frameWidth, frameHeight);
			// The sheet has one column per frame and one row per direction; the clip shows a
			// single cell.
			g.drawImage(normalImage, drawX - frameIndex * frameWidth, drawY - direction * frameHeight, Graphics.TOP | Graphics.LEFT);
		}

		if (bellVisible) {
			switch (direction) {
				case 0:
					screenX += 4;
					screenY += 1;
					break;
				case 1:
					screenX += 6;
					screenY -= 3;
					break;
				case 2:
					screenX += 10;
					screenY += 0;
					break;
				case 3:
					screenX += 0;
					screenY += 0;
					break;
			}

			// Centres the 15 by 15 highlight on the point.
			screenX -= 7;
			screenY -= 7;
			setClipRect(g, screenX, screenY, 15, 15);
			g.drawImage(highlightImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
		}

		if (onScreen && direction == 1) {
			setClipRect(g, drawX, drawY, frameWidth, frameHeight);
			g.drawImage(normalImage, drawX - frameIndex * frameWidth, drawY - direction * frameHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Only one marker is drawn, in this order: arrival, then landing, then an active path point.
	 * Arrival and landing show the highlight sheet shifted by 30 and 15 pixels.
	 */
	public void drawMarker(Graphics g) {
		int screenX;
		int screenY;

		if (showArrival) {
			screenX = path[0] - map.getViewX() - 5;
			screenY = path[1] - map.getViewY() - 5;
			setClipRect(g, screenX, screenY, 11, 11);
			g.drawImage(highlightImage, screenX - 30, screenY, Graphics.TOP | Graphics.LEFT);
		} else if (showLand) {
			screenX = landX * 11 - map.getViewX() - 2;
			screenY = landY * 9 - map.getViewY() - 6;
			setClipRect(g, screenX, screenY, 15, 15);
			g.drawImage(highlightImage, screenX - 15, screenY, Graphics.TOP | Graphics.LEFT);
		} else if (actorType == 20 && path[3] >= 0) {
			screenX = path[0] - map.getViewX() - 4;
			screenY = path[1] - map.getViewY() - 4;
			setClipRect(g, screenX, screenY, 8, 8);
			g.drawImage(markerImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Trims the left and top edges at 0 and the bottom at 111; the right edge is left as given.
	 * Example: x -4 with width 13 becomes x 0 with width 9.
	 */
	private void setClipRect(Graphics g, int x, int y, int w, int h) {
		if (x < 0) {
			w += x;
			x = 0;
		}

		if (y < 0) {
			h += y;
			y = 0;
		}

		if (y + h > 111) {
			h = 111 - y;
		}

		g.setClip(x, y, w, h);
	}
}
