/*
 * Runs one maze creature of one of four kinds as a tile-based state machine. Each update advances
 * timers, calls think while the creature is inactive to choose its next step, and calls animate
 * while it is active to slide the sprite between tiles and time each phase. The active flag passes
 * control between them: think or move sets it, and animate clears it when a step, pause or attack
 * ends, so the next update thinks again. Position is a tile column and row plus a pixel offset, on
 * 11 by 9 pixel tiles, and movement stays inside the Spawner's rectangle on tiles the Level does
 * not report blocked.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MazeActor {

	/**
	 * Kind codes. The constructor and every switch key frame size, block id, behaviour and drawing
	 * offsets on these values. Any other value gets a zero-sized frame, and its think does
	 * nothing.
	 */
	public static final int CREATURE_HANDSTROLLER = 33;
	public static final int CREATURE_DINOBABY = 30;
	public static final int CREATURE_LASERBEAR = 31;
	public static final int CREATURE_BEANBOT = 32;
	/**
	 * All kinds share these state codes, but each kind's animate gives them its own meaning. IDLE
	 * is always the slide into the tile move just entered. RISING ends a step: DINOBABY first sits
	 * for 800 ms, and LASERBEAR and HANDSTROLLER count it as a failed step. MOVING_HORIZONTALLY is
	 * a timed pause before acting. DEAD is DINOBABY's 500 ms blocked pause, or HANDSTROLLER's
	 * sinking removal.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_MOVING_HORIZONTALLY = 2;
	private static final int STATE_CHASE = 4;
	private static final int STATE_CHASE_SHOOT = 7;
	private static final int STATE_SHOOT_PAUSE = 8;
	private static final int STATE_WANDER = 5;
	private static final int STATE_MOVING_VERTICALLY = 6;
	private static final int STATE_RISING = 1;
	private static final int STATE_DEAD = 3;
	/**
	 * Level asked for tiles, blocking, the two actors and the view scroll.
	 */
	private Level board;
	/**
	 * Gives the rectangle this creature may move in, and takes back the slot when a HANDSTROLLER
	 * removes itself.
	 */
	private Spawner area;
	/**
	 * Passed back to the Spawner when a HANDSTROLLER removes itself.
	 */
	private int slot;
	private int kind;
	private int col;
	private int row;
	/**
	 * Pixel offset of the sprite from its tile. move sets it one tile back toward the previous
	 * tile, and animate walks it to zero.
	 */
	private int offsetX;
	private int offsetY;
	private int dir;
	private Image sprite;
	private int frameW;
	private int frameH;
	private boolean active;
	/**
	 * Milliseconds toward the next walk-frame flip. It runs apart from timer, so frame cycling
	 * does not disturb phase timing.
	 */
	private int animTimer;
	/**
	 * Phase timer in milliseconds. Most phases count it up to a limit, but MOVING_VERTICALLY
	 * counts it down from 2000.
	 */
	private int timer;
	private int state;
	private int frame;
	/**
	 * Meaning differs by kind. DINOBABY counts how many more target changes it will ignore. For
	 * LASERBEAR it is a countdown in ms during which actors are not targeted. For HANDSTROLLER it
	 * is the ms since the last tile scan.
	 */
	private int patience;
	/**
	 * Target tile, -1 when there is none. LASERBEAR and HANDSTROLLER test targetCol alone to
	 * decide whether they hold a target.
	 */
	private int targetCol;
	private int targetRow;
	/**
	 * Counts failed or blocked steps and is cleared by every successful move. DINOBABY reacts once
	 * it is above 0; LASERBEAR and HANDSTROLLER react once it is above 30.
	 */
	private int stuckCount;
	private Random rng;
	/**
	 * DINOBABY's current axis toward its target: true for columns, false for rows.
	 */
	private boolean horizontal;
	private int turnTimer;
	/**
	 * BEANBOT only: set when the last step sidestepped into the current direction, and read once
	 * by the next think.
	 */
	private boolean turnQueued = false;
	/**
	 * BEANBOT only: while set, think keeps going forward while the far side stays open, until the
	 * near side closes.
	 */
	private boolean reversing = false;
	/**
	 * True when HANDSTROLLER's target was drawn at random. Reaching such a target does not start
	 * the tile-clearing pause.
	 */
	private boolean targetRandom;
	/**
	 * HANDSTROLLER's position, 0 to 8, in its no-target loop; clockwise picks which way the loop
	 * is walked.
	 */
	private int turnStep;
	private boolean clockwise;
	/**
	 * Pixels the HANDSTROLLER sprite has sunk during removal. draw uses it both to lower the image
	 * and to inset the clip.
	 */
	private int dyingTicks;

	/**
	 * Frame sizes must match the sprite sheet, because draw cuts frames out of it by frameW and
	 * frameH. LASERBEAR starts on frame 1 because its walk cycle uses frames 1 and 2. The
	 * constructor leaves active false, so the first update calls think.
	 */
	public MazeActor(Level board, Spawner area, int slot, int kind, int col, int row, int dir, Image sprite) {
		this.board = board;
		this.area = area;
		this.slot = slot;
		this.kind = kind;
		this.col = col;
		this.row = row;
		this.dir = dir;
		this.sprite = sprite;
		switch (this.kind) {
		case CREATURE_DINOBABY: {
			this.frameW = 11;
			this.frameH = 13;
			this.frame = 0;
			break;
		}
		case CREATURE_LASERBEAR: {
			this.frameW = 18;
			this.frameH = 20;
			this.frame = 1;
			break;
		}
		case CREATURE_BEANBOT: {
			this.frameW = 13;
			this.frameH = 19;
			this.frame = 0;
			break;
		}
		case CREATURE_HANDSTROLLER: {
			this.frameW = 17;
			this.frameH = 22;
			this.frame = 0;
			break;
		}
		default:
			break;
		}
		// Seeded from the clock, so random choices vary between runs. Creatures built in the same
		// millisecond get the same sequence.
		this.rng = new Random(System.currentTimeMillis());
	}

	/**
	 * Puts the creature back to inactive IDLE with no target, so the next update calls think. It
	 * keeps position, direction, frame, horizontal and BEANBOT's turnQueued and reversing flags as
	 * they are.
	 */
	public void reset() {
		this.active = false;
		this.offsetX = 0;
		this.offsetY = 0;
		this.state = 0;
		this.animTimer = 0;
		this.timer = 0;
		this.patience = 0;
		// -1 makes LASERBEAR and HANDSTROLLER treat their next found target as new, with a pause
		// first. It also makes DINOBABY's first target differ, so patience drops from 0 to -1 and
		// the target is taken at once.
		this.targetCol = -1;
		this.targetRow = -1;
		this.stuckCount = 0;
		this.turnStep = 0;
		this.dyingTicks = 0;
	}

	public int getCol() {
		return this.col;
	}

	public int getRow() {
		return this.row;
	}

	public int getOffsetX() {
		return this.offsetX;
	}

	public int getOffsetY() {
		return this.offsetY;
	}

	public int getDirection() {
		return this.dir;
	}

	/**
	 * A negative column also makes the creature inactive. HANDSTROLLER passes (-1, -1) when it
	 * takes itself off the board.
	 */
	public void setPosition(int col, int row) {
		this.col = col;
		this.row = row;
		if (col < 0) {
			this.active = false;
		}
	}

	public int getKind() {
		return this.kind;
	}

	/**
	 * Only LASERBEAR reacts. It snaps to the nearest tile by rounding the offset at about half a
	 * tile (more than 5 of 11 pixels across, more than 4 of 9 down), then spins in place for 2000
	 * ms. Example: col 4 with offsetX 7 becomes col 5 with offset 0, which moves the drawn sprite
	 * 4 pixels right.
	 */
	public void alignToTile() {
		if (this.kind == CREATURE_LASERBEAR) {
			this.state = MazeActor.STATE_MOVING_VERTICALLY;
			this.timer = 2000;
			this.turnTimer = 0;
			this.active = true;
			if (this.offsetX > 5) {
				this.col++;
			} else if (this.offsetX < -5) {
				this.col--;
			}
			if (this.offsetY > 4) {
				this.row++;
			} else if (this.offsetY < -4) {
				this.row--;
			}
			this.offsetX = 0;
			this.offsetY = 0;
		}
	}

	/**
	 * delta is the elapsed milliseconds that every timer in this class is advanced by.
	 */
	public void update(int delta) {
		switch (this.kind) {
		case CREATURE_DINOBABY: {
			if (!this.active) {
				// Attend 600 ms avant de réfléchir, sauf pendant un déplacement
				this.timer += delta;
				// A DINOBABY that has just turned, in MOVING_HORIZONTALLY, thinks again without
				// the 600 ms wait, so the move after a turn comes right after the 500 ms facing
				// pause.
				if ((this.timer < 600) && (this.state != MazeActor.STATE_MOVING_HORIZONTALLY)) {
					break;
				}
				this.timer = 0;
				this.think();
			}
			break;
		}
		case CREATURE_LASERBEAR: {
			// While this countdown is above zero, LASERBEAR's think skips the actor search. It is
			// set to 3000 after more than 30 failed steps.
			if (this.patience > 0) {
				this.patience -= delta;
			}
			if (!this.active) {
				this.think();
			}
			break;
		}
		case CREATURE_BEANBOT: {
			if (!this.active) {
				this.think();
			}
			break;
		}
		case CREATURE_HANDSTROLLER: {
			// HANDSTROLLER's think rescans the area for tiles once this passes 1000, then sets it
			// back to zero.
			this.patience += delta;
			if (!this.active) {
				this.think();
			}
			break;
		}
		default:
			break;
		}
		// Comes after think, so a step chosen in this call starts animating in the same call.
		if (this.active) {
			this.animate(delta);
		}
	}

	/**
	 * Called only while the creature is inactive. Each kind's branch picks the next step or phase
	 * and sets active to true, and animate carries it out.
	 */
	private void think() {
		int areaX = this.area.getAreaX();
		int areaY = this.area.getAreaY();
		int areaW = this.area.getAreaW();
		int areaH = this.area.getAreaH();
		switch (this.kind) {
		case CREATURE_DINOBABY: {
			// Actors are marked with -1 when they are outside the area or standing on tile 10;
			// only the others can be chosen.
			CharacterSprite[] actors = this.board.getActors();
			int x0 = actors[0].getTileX();
			int y0 = actors[0].getTileY();
			int x1 = actors[1].getTileX();
			int y1 = actors[1].getTileY();
			//Vérifie si l'acteur est dans la zone et sur une case autre que 10
			if ((x0 < areaX) || (y0 < areaY) || (x0 >= (areaX + areaW)) || (y0 >= (areaY + areaH))
					|| (this.board.getTile(x0, y0) == 10)) {
				x0 = -1;
				y0 = -1;
			}
			if ((x1 < areaX) || (y1 < areaY) || (x1 >= (areaX + areaW)) || (y1 >= (areaY + areaH))
					|| (this.board.getTile(x1, y1) == 10)) {
				x1 = -1;
				y1 = -1;
			}
			if (((x0 >= 0) || (x1 >= 0)) && (this.stuckCount <= 0)) {
				// Au moins un des acteurs est dans la zone
				int dx0, dy0, d0, dx1, dy1, d1;
				// Vecteur de déplacement entre l'acteur 0 et cette créature
				dx0 = x0 - this.col;
				dy0 = y0 - this.row;
				// Distance^2 entre l'acteur 0 et cette créature
				d0 = (dx0 * dx0) + (dy0 * dy0);
				// Vecteur entre l'acteur 1 et cette créature
				dx1 = x1 - this.col;
				dy1 = y1 - this.row;
				// Distance^2 entre l'acteur 1 et cette créature
				d1 = (dx1 * dx1) + (dy1 * dy1);
				// Example: creature at (5,5), actor 0 at (8,5) gives d0 = 9, and actor 1 at (5,7)
				// gives d1 = 4, so actor 1 is chosen. On a tie, actor 0 stays the target.
				if ((x0 < 0) || ((x1 >= 0) && (d1 < d0))) {
					// L'acteur 1 est seul dans la zone ou plus proche de cette créature
					x0 = x1;
					y0 = y1;
				}
				// Else : No need to change
			} else {
				// Aucun acteur n'est dans la zone ou la créature est bloquée
				// Choisit une cible aléatoire sur l'axe perpendiculaire à la direction actuelle
				x0 = this.col;
				y0 = this.row;
				if ((this.dir == 0) || (this.dir == 1)) {//se déplace Verticalement
					// A random column on the creature's row, skipping its own column where it can.
					// Example: areaX 0, areaW 5, col 2: draws 0, 1, 2, 3, 4 give 0, 1, 3, 4, 4. So
					// the last column is twice as likely, and the own column comes up only when it
					// is the area's last column.
					x0 = areaX + (Math.abs(this.rng.nextInt()) % areaW);
					if ((x0 >= this.col) && ((x0 + 1) < (areaX + areaW))) {
						x0++;
					}
				} else {//se déplace Horizontalement
					y0 = areaY + (Math.abs(this.rng.nextInt()) % areaH);
					if ((y0 >= this.row) && ((y0 + 1) < (areaY + areaH))) {
						y0++;
					}
				}
			}
			// patience falls only when the candidate differs from the held target. From the 2 set
			// at each commit, the target switches on the third differing think.
			if ((this.targetCol != x0) || (this.targetRow != y0)) {
				this.patience--;
			}
			// A blocked step forces an immediate commit, so the random target picked above takes
			// effect at once.
			if ((this.patience < 0) || (this.stuckCount > 0)) {
				this.patience = 2;
				this.stuckCount = 0;
				this.targetCol = x0;
				this.targetRow = y0;
				// Picks the axis with the greater distance; a tie picks rows. Example: from (2,2)
				// to (7,4), dx 5 beats dy 2, so it moves horizontally.
				if (Math.abs(this.targetCol - this.col) > Math.abs(this.targetRow - this.row)) {
					this.horizontal = true;
				} else {
					this.horizontal = false;
				}
			}
			int dx = this.targetCol - this.col;
			int dy = this.targetRow - this.row;
			// If already lined up on the chosen axis, switch to the other, so a nonzero distance
			// is never left untraveled while the other is zero.
			if (this.horizontal && (dx == 0)) {
				this.horizontal = false;
			}
			if (!this.horizontal && (dy == 0)) {
				this.horizontal = true;
			}
			// Each step takes two thinks. The first only turns to face the target and enters
			// MOVING_HORIZONTALLY for a 500 ms pause. The second tries to move one tile in that
			// direction.
			if (this.state != MazeActor.STATE_MOVING_HORIZONTALLY) {
				this.state = MazeActor.STATE_MOVING_HORIZONTALLY;
				if (this.horizontal) {
					if (dx < 0) {
						this.dir = 3;
					} else {
						this.dir = 2;
					}
				} else {
					if (dy < 0) {
						this.dir = 1;
					} else {
						this.dir = 0;
					}
				}
			} else {
				// The area edge is checked first, because move only asks the Level about blocking
				// and would let the creature leave the rectangle.
				boolean canContinue = true;
				switch (this.dir) {
				case 0: {
					if ((this.row + 1) >= (areaY + areaH)) {
						canContinue = false;
					}
					break;
				}
				case 1: {
					if ((this.row - 1) < areaY) {
						canContinue = false;
					}
					break;
				}
				case 2: {
					if ((this.col + 1) >= (areaX + areaW)) {
						canContinue = false;
					}
					break;
				}
				case 3: {
					if ((this.col - 1) < areaX) {
						canContinue = false;
					}
					break;
				}
				default:
					break;
				}
				// When move fails, the next tile is compared with both actors' tiles to see
				// whether an actor is in the way.
				if (canContinue && !this.move(this.dir)) {
					canContinue = false;
					int nextCol = this.col;
					int nextRow = this.row;
					switch (this.dir) {
					case 0: {
						nextRow++;
						break;
					}
					case 1: {
						nextRow--;
						break;
					}
					case 2: {
						nextCol++;
						break;
					}
					case 3: {
						nextCol--;
						break;
					}
					default:
						break;
					}
					int otherX0 = actors[0].getTileX();
					int otherY0 = actors[0].getTileY();
					int otherX1 = actors[1].getTileX();
					int otherY1 = actors[1].getTileY();
					int actorIndex = -1;
					if ((nextCol == otherX0) && (nextRow == otherY0)) {
						actorIndex = 0;
					} else if ((nextCol == otherX1) && (nextRow == otherY1)) {
						actorIndex = 1;
					}
					// Only an actor that stands on a tile other than 10 is pushed, in the
					// creature's own direction. The Level event for that actor is replaced only
					// when the push changed the actor's row.
					if ((actorIndex >= 0) && (this.board.getTile(nextCol, nextRow) != 10)) {
						int oldY = actors[actorIndex].getTileY();
						actors[actorIndex].queueMove(this.dir);
						int newY = actors[actorIndex].getTileY();
						
						if (oldY != newY) {
							// L'acteur poussé a changé de ligne
							this.board.replaceEvent(10, actorIndex, newY);
						}
					}
				}
				// A blocked step enters DEAD, pushed actor or not. animate waits 500 ms and raises
				// stuckCount, so the next think picks a random target and commits to it at once.
				if (!canContinue) {
					this.state = MazeActor.STATE_DEAD;
				}
			}
			this.active = true;
			break;
		}
		// BEANBOT follows walls. On each think it first tries to sidestep to one side of its
		// direction, and since move rewrites dir, it then travels the new way. Otherwise it keeps
		// going forward, and when both fail it turns and ends the step in RISING. Every path
		// either moves or sets RISING, so it never stalls.
		case CREATURE_BEANBOT: {
			switch (this.dir) {
			case 0: {
				// For dir 0 (down), a flag queued by the sidestep from dir 3 checks the right-hand
				// tile. If it is open and inside the area, reversing starts, so the creature
				// follows the wall it was hugging around its end.
				if (this.turnQueued) {
                    if (!this.board.isBlocked(11, this.col + 1, this.row)
                            && this.col + 1 < areaX + areaW) {// Effectue un tournant lorsque cela est possible.
                        this.reversing = true;
                    }
                    this.turnQueued = false;
				}
				// While reversing, it keeps stepping down as long as the left tile stays open, and
				// stops reversing once the right side closes. If the left is closed it turns up;
				// if down fails it faces left. Both of those end in RISING.
				if (this.reversing) {
                    if (!this.board.isBlocked(11, this.col - 1, this.row)
                            && this.col - 1 >= areaX) {// Effectue un tour inversé si possible.
                    	if ((this.row + 1) < (areaY + areaH) && this.move(0)) {
                            if (this.board.isBlocked(11, this.col + 1, this.row)
                                    || this.col + 1 >= areaX + areaW) {// Continuation du tournant terminée.
                                this.reversing = false;
                            }
                        } else { // Aucun moyen de continuer. Changer de direction.
                        	this.reversing = false;
                        	this.dir = 3;
                        	this.state = MazeActor.STATE_RISING;
                    	}
                    }
				else { // Démarrer une direction opposée
                	this.reversing = false;
                	this.dir = 1;
                	this.state = MazeActor.STATE_RISING;
                	
				} break;
				}
				// Normal step for dir 0: sidestep right and arm turnQueued for dir 2, else step
				// down, else face left and end the step.
				if ((this.col + 1) < (areaX + areaW) && this.move(2)) {
					this.turnQueued = true;
				} else if ((this.row + 1) < (areaY + areaH) && this.move(0)) {
					break;
				} else {
					this.dir = 3;
					this.state = MazeActor.STATE_RISING;
				}
				break;
			}
			// Mirror of dir 0 for up: the sidestep goes left, the reverse check looks right, and
			// failing both it faces right.
			case 1: {
				if (this.turnQueued) {
                    if (!this.board.isBlocked(11, this.col - 1, this.row)
                            && this.col - 1 >= areaX) {// Effectue un tournant lorsque cela est possible.
                        this.reversing = true;
                    }
                    this.turnQueued = false;
				}
				if (this.reversing) {
                    if (!this.board.isBlocked(11, this.col + 1, this.row)
                            && this.col + 1 < areaX + areaW) {// Effectue un tour inversé si possible.
                    	if ((this.row - 1) >= areaY && this.move(1)) {
                            if (this.board.isBlocked(11, this.col - 1, this.row)
                                    || this.col - 1 < areaX) {// Continuation du tournant terminée.
                                this.reversing = false;
                            }
                        } else { // Aucun moyen de continuer. Changer de direction.
                        	this.reversing = false;
                        	this.dir = 2;
                        	this.state = MazeActor.STATE_RISING;
                    	}
                    }
				else { // Démarrer une direction opposée
                	this.reversing = false;
                	this.dir = 0;
                	this.state = MazeActor.STATE_RISING;
                	
				} break;
				}
				if ((this.col - 1) >= areaX && this.move(3)) {
					this.turnQueued = true;
				} else if ((this.row - 1) >= areaY && this.move(1)) {
					break;
				} else {
					this.dir = 2;
					this.state = MazeActor.STATE_RISING;
				}
				break;
			}
			// Mirror for right: the sidestep goes up, the reverse check looks down, and failing
			// both it faces down.
			case 2: {
				if (this.turnQueued) {
                    if (!this.board.isBlocked(11, this.col, this.row - 1)
                            && this.row - 1 >= areaY) {// Effectue un tournant lorsque cela est possible.
                        this.reversing = true;
                    }
                    this.turnQueued = false;
				}
				if (this.reversing) {
                    if (!this.board.isBlocked(11, this.col, this.row + 1)
                            && this.row + 1 < areaY + areaH) {// Effectue un tour inversé si possible.
                    	if ((this.col + 1) < areaX + areaW && this.move(2)) {
                            if (this.board.isBlocked(11, this.col, this.row - 1)
                                    || this.row - 1 < areaY) {// Continuation du tournant terminée.
                                this.reversing = false;
                            }
                        } else { // Aucun moyen de continuer. Changer de direction.
                        	this.reversing = false;
                        	this.dir = 0;
                        	this.state = MazeActor.STATE_RISING;
                    	}
                    }
				else { // Démarrer une direction opposée
                	this.reversing = false;
                	this.dir = 3;
                	this.state = MazeActor.STATE_RISING;
                	
				} break;
				}
				if ((this.row - 1) >= areaY && this.move(1)) {
					this.turnQueued = true;
				} else if ((this.col + 1) < areaX + areaW && this.move(2)) {
					break;
				} else {
					this.dir = 0;
					this.state = MazeActor.STATE_RISING;
				}
				break;
			}
			// Mirror for left: the sidestep goes down, the reverse check looks up, and failing
			// both it faces up.
			case 3: {
				if (this.turnQueued) {
                    if (!this.board.isBlocked(11, this.col, this.row + 1)
                            && this.row + 1 < areaY + areaH) {// Effectue un tournant lorsque cela est possible.
                        this.reversing = true;
                    }
                    this.turnQueued = false;
				}
				if (this.reversing) {
                    if (!this.board.isBlocked(11, this.col, this.row - 1)
                            && this.row - 1 >= areaY) {// Effectue un tour inversé si possible.
                    	if ((this.col - 1) >= areaX && this.move(3)) {
                            if (this.board.isBlocked(11, this.col, this.row + 1)
                                    || this.row + 1 >= areaY + areaH) {// Continuation du tournant terminée.
                                this.reversing = false;
                            }
                        } else { // Aucun moyen de continuer. Changer de direction.
                        	this.reversing = false;
                        	this.dir = 1;
                        	this.state = MazeActor.STATE_RISING;
                    	}
                    }
				else { // Démarrer une direction opposée
                	this.reversing = false;
                	this.dir = 2;
                	this.state = MazeActor.STATE_RISING;
                	
				} break;
				}
				if ((this.row + 1) < (areaY + areaH) && this.move(0)) {
					this.turnQueued = true;
				} else if ((this.col - 1) >= areaX && this.move(3)) {
					break;
				} else {
					this.dir = 1;
					this.state = MazeActor.STATE_RISING;
				}
				break;
			}
			default:
				break;
			}
			// Set even when the step ended in RISING; animate then clears it at once, so the next
			// update rethinks without a pause.
			this.active = true;
			break;
		}
		case CREATURE_LASERBEAR: {
			boolean noTarget = false;
			// Records whether the previous think held no target. The target is then rebuilt from
			// scratch on every think.
			if (this.targetCol < 0) {
				noTarget = true;
			}
			this.targetCol = -1;
			this.targetRow = -1;
			// More than 30 failed steps in a row turn off targeting for 3000 ms of patience.
			// Failed steps are counted in RISING and cleared by any successful move.
			if (this.stuckCount > 30) {
				this.patience = 3000;
				this.stuckCount = 0;
			} else if (this.patience <= 0) {
				CharacterSprite[] actors = this.board.getActors();
				// Only squared distances under 10000 count. Because the test is strict and actor 0
				// comes first, a tie keeps actor 0.
				int best = 10000;
				for (int idx = 0; idx < 2; idx++) {
					int x = actors[idx].getTileX();
					int y = actors[idx].getTileY();
					if ((x >= areaX) && (y >= areaY) && (x < (areaX + areaW)) && (y < (areaY + areaH))
							&& (this.board.getTile(x, y) != 10)) {
						int dx = x - this.col;
						int dy = y - this.row;
						int d = (dx * dx) + (dy * dy);
						if (d < best) {
							best = d;
							this.targetCol = x;
							this.targetRow = y;
						}
					}
				}
			}
			if (this.targetCol >= 0) {
				boolean hit = false;
				// A target found this think only makes the creature face it along the longer axis,
				// with rows on a tie, and pause 500 ms. Chasing and the faster animation start on
				// the next think.
				if (noTarget) {
					this.state = MazeActor.STATE_MOVING_HORIZONTALLY;
					int dx = this.targetCol - this.col;
					int dy = this.targetRow - this.row;
					if (Math.abs(dx) > Math.abs(dy)) {
						if (dx > 0) {
							this.dir = 2;
						} else {
							this.dir = 3;
						}
					} else if (dy > 0) {
						this.dir = 0;
					} else {
						this.dir = 1;
					}
				} else {
					// When the target is one tile away in a straight line and not on tile 10, the
					// creature faces it and starts a shot instead of moving.
					if (this.board.getTile(this.targetCol, this.targetRow) != 10) {
						if ((this.col == this.targetCol) && ((this.row + 1) == this.targetRow)) {
							this.dir = 0;
							this.state = MazeActor.STATE_CHASE_SHOOT;
							hit = true;
						} else if ((this.col == this.targetCol) && ((this.row - 1) == this.targetRow)) {
							this.dir = 1;
							this.state = MazeActor.STATE_CHASE_SHOOT;
							hit = true;
						} else if (((this.col + 1) == this.targetCol) && (this.row == this.targetRow)) {
							this.dir = 2;
							this.state = MazeActor.STATE_CHASE_SHOOT;
							hit = true;
						} else if (((this.col - 1) == this.targetCol) && (this.row == this.targetRow)) {
							this.dir = 3;
							this.state = MazeActor.STATE_CHASE_SHOOT;
							hit = true;
						}
					}
					// Greedy step. It tries the longer axis first, then the shorter one toward the
					// target, falling back to down when dy is 0 and right when dx is 0. If both
					// fail, RISING ends the step and counts it as failed.
					if (!hit) {
						int dx = this.targetCol - this.col;
						int dy = this.targetRow - this.row;
						if (Math.abs(dx) > Math.abs(dy)) {
							if (dx < 0) {
								if (!this.move(3)) {
									if (dy < 0) {
										if (!this.move(1)) {
											this.state = MazeActor.STATE_RISING;
										}
									} else if (!this.move(0)) {
										this.state = MazeActor.STATE_RISING;
									}
								}
							} else if (!this.move(2)) {
								if (dy < 0) {
									if (!this.move(1)) {
										this.state = MazeActor.STATE_RISING;
									}
								} else if (!this.move(0)) {
									this.state = MazeActor.STATE_RISING;
								}
							}
						} else if (dy < 0) {
							if (!this.move(1)) {
								if (dx < 0) {
									if (!this.move(3)) {
										this.state = MazeActor.STATE_RISING;
									}
								} else if (!this.move(2)) {
									this.state = MazeActor.STATE_RISING;
								}
							}
						} else if (!this.move(0)) {
							if (dx < 0) {
								if (!this.move(3)) {
									this.state = MazeActor.STATE_RISING;
								}
							} else if (!this.move(2)) {
								this.state = MazeActor.STATE_RISING;
							}
						}
					}
				}
			} else {
				// No target: it keeps walking straight. The isBlocked test matches the one move
				// makes for this kind and adds the area bound, so the move succeeds. At a wall or
				// area edge, WANDER picks a new direction after 1200 ms.
				switch (this.dir) {
				case 0: {
					if (!this.board.isBlocked(15, this.col, this.row + 1) && ((this.row + 1) < (areaY + areaH))) {
						this.move(0);
					} else {
						this.state = MazeActor.STATE_WANDER;
					}
					break;
				}
				case 1: {
					if (!this.board.isBlocked(15, this.col, this.row - 1) && ((this.row - 1) >= areaY)) {
						this.move(1);
					} else {
						this.state = MazeActor.STATE_WANDER;
					}
					break;
				}
				case 2: {
					if (!this.board.isBlocked(15, this.col + 1, this.row) && ((this.col + 1) < (areaX + areaW))) {
						this.move(2);
					} else {
						this.state = MazeActor.STATE_WANDER;
					}
					break;
				}
				case 3: {
					if (!this.board.isBlocked(15, this.col - 1, this.row) && ((this.col - 1) >= areaX)) {
						this.move(3);
					} else {
						this.state = MazeActor.STATE_WANDER;
					}
					break;
				}
				default:
					break;
				}
			}
			this.active = true;
			break;
		}
		case CREATURE_HANDSTROLLER: {
			boolean noTarget = false;
			if (this.targetCol < 0) {
				noTarget = true;
			}
			// Each time more than 1000 ms have built up, it scans every tile of the area for value
			// 31 and aims for the nearest. If none is found, the old target stays. The scan costs
			// areaW * areaH getTile calls.
			if (this.patience > 1000) {
				this.patience = 0;
				int best = 10000;
				for (int y = areaY; y < (areaY + areaH); y++) {
					for (int x = areaX; x < (areaX + areaW); x++) {
						if (this.board.getTile(x, y) == 31) {
							int dx = x - this.col;
							int dy = y - this.row;
							int d = (dx * dx) + (dy * dy);
							if (d < best) {
								best = d;
								this.targetCol = x;
								this.targetRow = y;
								this.targetRandom = false;
							}
						}
					}
				}
			}
			// After more than 30 failed steps it aims at a random tile in the area. targetRandom
			// stops that tile from starting the 2000 ms clearing pause, until a later scan finds a
			// tile 31.
			if (this.stuckCount > 30) {
				this.stuckCount = 0;
				this.targetCol = areaX + (Math.abs(this.rng.nextInt()) % areaW);
				this.targetRow = areaY + (Math.abs(this.rng.nextInt()) % areaH);
				this.targetRandom = true;
			}
			if (this.targetCol >= 0) {
				// A newly found target only starts CHASE, a 1000 ms pause. Later thinks take
				// greedy steps in the same order as LASERBEAR's.
				if (noTarget) {
					this.state = MazeActor.STATE_CHASE;
				} else {
					int dx = this.targetCol - this.col;
					int dy = this.targetRow - this.row;
					if (Math.abs(dx) > Math.abs(dy)) {
						if (dx < 0) {
							if (!this.move(3)) {
								if (dy < 0) {
									if (!this.move(1)) {
										this.state = MazeActor.STATE_RISING;
									}
								} else if (!this.move(0)) {
									this.state = MazeActor.STATE_RISING;
								}
							}
						} else if (!this.move(2)) {
							if (dy < 0) {
								if (!this.move(1)) {
									this.state = MazeActor.STATE_RISING;
								}
							} else if (!this.move(0)) {
								this.state = MazeActor.STATE_RISING;
							}
						}
					} else if (dy < 0) {
						if (!this.move(1)) {
							if (dx < 0) {
								if (!this.move(3)) {
									this.state = MazeActor.STATE_RISING;
								}
							} else if (!this.move(2)) {
								this.state = MazeActor.STATE_RISING;
							}
						}
					} else if (!this.move(0)) {
						if (dx < 0) {
							if (!this.move(3)) {
								this.state = MazeActor.STATE_RISING;
							}
						} else if (!this.move(2)) {
							this.state = MazeActor.STATE_RISING;
						}
					}
				}
			} else {
			// No target yet. Step 0 moves in the first open direction among down, left and up, and
			// otherwise tries right. With clockwise set, steps 1 to 8 move left, up, up, right,
			// right, down, down, left, tracing a small loop. The other setting walks the same
			// table backward with the opposite moves. If the preferred move fails, the alternative
			// flips clockwise; if both fail, turnStep stays the same.
			switch (this.turnStep) {
			case 0: {
				if (this.move(0)) {
					this.turnStep = 1;
				} else if (this.move(3)) {
					this.turnStep = 3;
				} else if (this.move(1)) {
					this.turnStep = 5;
				} else {
					this.move(2);
					this.turnStep = 7;
				}
				this.clockwise = true;
				break;
			}
			case 1: {
				if (this.clockwise) {
					if (this.move(3)) {
						this.turnStep = 2;
						break;
					}
					if (this.move(2)) {
						this.turnStep = 8;
						this.clockwise = false;
					}
				} else {
					if (this.move(2)) {
						this.turnStep = 8;
						break;
					}
					if (this.move(3)) {
						this.turnStep = 2;
						this.clockwise = true;
					}
				}
				break;
			}
			case 2: {
				if (this.clockwise) {
					if (this.move(1)) {
						this.turnStep = 3;
						break;
					}
					if (this.move(2)) {
						this.turnStep = 1;
						this.clockwise = false;
					}
				} else {
					if (this.move(2)) {
						this.turnStep = 1;
						break;
					}
					if (this.move(1)) {
						this.turnStep = 3;
						this.clockwise = true;
					}
				}
				break;
			}
			case 3: {
				if (this.clockwise) {
					if (this.move(1)) {
						this.turnStep = 4;
						break;
					}
					if (this.move(0)) {
						this.turnStep = 2;
						this.clockwise = false;
					}
				} else {
					if (this.move(0)) {
						this.turnStep = 2;
						break;
					}
					if (this.move(1)) {
						this.turnStep = 4;
						this.clockwise = true;
					}
				}
				break;
			}
			case 4: {
				if (this.clockwise) {
					if (this.move(2)) {
						this.turnStep = 5;
						break;
					}
					if (this.move(0)) {
						this.turnStep = 3;
						this.clockwise = false;
					}
				} else {
					if (this.move(0)) {
						this.turnStep = 3;
						break;
					}
					if (this.move(2)) {
						this.turnStep = 5;
						this.clockwise = true;
					}
				}
				break;
			}
			case 5: {
				if (this.clockwise) {
					if (this.move(2)) {
						this.turnStep = 6;
						break;
					}
					if (this.move(3)) {
						this.turnStep = 4;
						this.clockwise = false;
					}
				} else {
					if (this.move(3)) {
						this.turnStep = 4;
						break;
					}
					if (this.move(2)) {
						this.turnStep = 6;
						this.clockwise = true;
					}
				}
				break;
			}
			case 6: {
				if (this.clockwise) {
					if (this.move(0)) {
						this.turnStep = 7;
						break;
					}
					if (this.move(3)) {
						this.turnStep = 5;
						this.clockwise = false;
					}
				} else {
					if (this.move(3)) {
						this.turnStep = 5;
						break;
					}
					if (this.move(0)) {
						this.turnStep = 7;
						this.clockwise = true;
					}
				}
				break;
			}
			case 7: {
				if (this.clockwise) {
					if (this.move(0)) {
						this.turnStep = 8;
						break;
					}
					if (this.move(1)) {
						this.turnStep = 6;
						this.clockwise = false;
					}
				} else {
					if (this.move(1)) {
						this.turnStep = 6;
						break;
					}
					if (this.move(0)) {
						this.turnStep = 8;
						this.clockwise = true;
					}
				}
				break;
			}
			case 8: {
				if (this.clockwise) {
					if (this.move(3)) {
						this.turnStep = 1;
						break;
					}
					if (this.move(1)) {
						this.turnStep = 7;
						this.clockwise = false;
					}
				} else {
					if (this.move(1)) {
						this.turnStep = 7;
						break;
					}
					if (this.move(3)) {
						this.turnStep = 1;
						this.clockwise = true;
					}
				}
				break;
			}
			default:
				break;
			}
			}
			// Set even when no step was taken, so animate still runs this update.
			this.active = true;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Steps one tile unless the Level reports that tile blocked for this kind's id: 15 for
	 * DINOBABY and LASERBEAR, 11 otherwise. It does not check the area, so callers must. On
	 * success it sets dir, enters IDLE, sets active, clears stuckCount and moves the offset one
	 * tile back (9 pixels vertically, 11 horizontally), so the sprite starts at the old tile and
	 * animate slides it over.
	 */
	private boolean move(int direction) {
		int blockId = 11;
		if ((this.kind == CREATURE_DINOBABY) || (this.kind == CREATURE_LASERBEAR)) {
			blockId = 15;
		}
		switch (direction) {
		case 0: {//"Bas"
			if (this.board.isBlocked(blockId, this.col, this.row + 1)) {
				return false;
			}
			this.row++;
			this.offsetX = 0;
			this.offsetY = -9;
			break;
		}
		case 1: {//"Haut"
			if (this.board.isBlocked(blockId, this.col, this.row - 1)) {
				return false;
			}
			this.row--;
			this.offsetX = 0;
			this.offsetY = 9;
			break;
		}
		case 2: {//"Droite"
			if (this.board.isBlocked(blockId, this.col + 1, this.row)) {
				return false;
			}
			this.col++;
			this.offsetX = -11;
			this.offsetY = 0;
			break;
		}
		case 3: {//"Gauche"
			if (this.board.isBlocked(blockId, this.col - 1, this.row)) {
				return false;
			}
			this.col--;
			this.offsetX = 11;
			this.offsetY = 0;
			break;
		}
		default:
			break;
		}
		this.dir = direction;
		this.state = MazeActor.STATE_IDLE;
		this.active = true;
		this.stuckCount = 0;
		return true;
	}

	private void animate(int delta) {
		switch (this.kind) {
		case CREATURE_DINOBABY: {
			switch (this.state) {
			// Hop of 2 pixels per call, without using delta. A horizontal hop lifts the sprite on
			// a parabola. Example moving right: offsetX -9, -7, -5, -3, -1 gives offsetY 0, -2,
			// -3, -1, 0, and offsetX 1 ends the hop at 0.
			case MazeActor.STATE_IDLE: {
				this.frame = 2;
				boolean finished = false;
				switch (this.dir) {
				case 0: {
					this.offsetY += 2;
					if (this.offsetY >= 0) {
						finished = true;
					}
					break;
				}
				case 1: {
					this.offsetY -= 2;
					if (this.offsetY <= 0) {
						finished = true;
					}
					break;
				}
				case 2: {
					this.offsetX += 2;
					if (this.offsetX >= 0) {
						finished = true;
					}
					if (-this.offsetX > 5) {
						this.offsetY = this.offsetX + 11;
					} else {
						this.offsetY = -this.offsetX;
					}
					this.offsetY = -((this.offsetY * this.offsetY) / 8);
					break;
				}
				case 3: {
					this.offsetX -= 2;
					if (this.offsetX <= 0) {
						finished = true;
					}
					if (this.offsetX > 5) {
						this.offsetY = 11 - this.offsetX;
					} else {
						this.offsetY = this.offsetX;
					}
					this.offsetY = -((this.offsetY * this.offsetY) / 8);
					break;
				}
				default:
					break;
				}
				if (finished) {
					this.offsetX = 0;
					this.offsetY = 0;
					this.state = MazeActor.STATE_RISING;
				}
				break;
			}
			// After landing it sits for 800 ms and goes inactive. update then adds its own 600 ms
			// before the next think.
			case MazeActor.STATE_RISING: {
				this.frame = 1;
				this.timer += delta;
				if (this.timer > 800) {
					this.timer = 0;
					this.frame = 0;
					this.active = false;
				}
				break;
			}
			// Facing pause after a turn: 500 ms, then think runs at once, because update skips the
			// 600 ms wait in this state.
			case MazeActor.STATE_MOVING_HORIZONTALLY: {
				this.frame = 1;
				this.timer += delta;
				if (this.timer > 500) {
					this.timer = 0;
					this.active = false;
				}
				break;
			}
			// Blocked pause: 500 ms, then stuckCount makes the next think pick a random target.
			case MazeActor.STATE_DEAD: {
				this.frame = 0;
				this.timer += delta;
				if (this.timer > 500) {
					this.timer = 0;
					this.stuckCount++;
					this.active = false;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case CREATURE_LASERBEAR: {
			// Holding a target doubles both the slide speed and the walk-frame rate. A horizontal
			// tile takes 11 steps of 50 ms instead of 100 ms.
			int moveInterval = 100;
			int frameInterval = 250;
			if (this.targetCol >= 0) {
				moveInterval = 50;
				frameInterval = 125;
			}
			switch (this.state) {
			case MazeActor.STATE_IDLE: {
				this.timer += delta;
				if (this.timer > moveInterval) {
					// Subtracting the interval keeps leftover time, but each call moves at most
					// one pixel.
					this.timer -= moveInterval;
					switch (this.dir) {
					case 0: {
						this.offsetY++;
						if (this.offsetY >= 0) {
							this.active = false;
						}
						break;
					}
					case 1: {
						this.offsetY--;
						if (this.offsetY <= 0) {
							this.active = false;
						}
						break;
					}
					case 2: {
						this.offsetX++;
						if (this.offsetX >= 0) {
							this.active = false;
						}
						break;
					}
					case 3: {
						this.offsetX--;
						if (this.offsetX <= 0) {
							this.active = false;
						}
						break;
					}
					default:
						break;
					}
				}
				if (!this.active) {
					this.offsetX = 0;
					this.offsetY = 0;
				}
				this.animTimer += delta;
				if (this.animTimer > frameInterval) {
					this.animTimer -= frameInterval;
					// Toggles the frame between 1 and 2: from 1 it passes 0, 1, 2, and from 2 it
					// passes 1, 0, 1. Frame 0 is kept for the shooting pose.
					this.frame--;
					this.frame = ++this.frame % 2;
					this.frame++;
				}
				break;
			}
			case MazeActor.STATE_RISING: {
				// A failed step. The creature rethinks on the next update, and the step counts
				// toward the 30 that trigger the 3000 ms patience.
				this.active = false;
				this.stuckCount++;
				this.animTimer += delta;
				if (this.animTimer > frameInterval) {
					this.animTimer -= frameInterval;
					this.frame--;
					this.frame = ++this.frame % 2;
					this.frame++;
				}
				break;
			}
			case MazeActor.STATE_MOVING_HORIZONTALLY: {
				this.timer += delta;
				if (this.timer > 500) {
					this.timer = 0;
					this.active = false;
				}
				break;
			}
			// Every 1200 ms it picks a random starting direction and takes the first open one in
			// the cycle right, down, left, up, treating the area edge as blocked. If all four are
			// closed, the direction just before the start is used.
			case MazeActor.STATE_WANDER: {
				this.animTimer += delta;
				if (this.animTimer > 250) {
					this.animTimer -= 250;
					this.frame--;
					this.frame = ++this.frame % 2;
					this.frame++;
				}
				this.timer += delta;
				if (this.timer > 1200) {
					this.timer = 0;
					boolean blockedRight = this.board.isBlocked(15, this.col + 1, this.row);
					boolean blockedDown = this.board.isBlocked(15, this.col, this.row + 1);
					boolean blockedLeft = this.board.isBlocked(15, this.col - 1, this.row);
					boolean blockedUp = this.board.isBlocked(15, this.col, this.row - 1);
					int areaX = this.area.getAreaX();
					int areaY = this.area.getAreaY();
					int areaW = this.area.getAreaW();
					int areaH = this.area.getAreaH();
					if ((this.col + 1) >= (areaX + areaW)) {
						blockedRight = true;
					}
					if ((this.row + 1) >= (areaY + areaH)) {
						blockedDown = true;
					}
					if ((this.col - 1) < areaX) {
						blockedLeft = true;
					}
					if ((this.row - 1) < areaY) {
						blockedUp = true;
					}
					// Only dir changes here. The next think walks straight if that way is open, or
					// comes back to WANDER.
					switch (Math.abs(this.rng.nextInt()) % 4) {
					case 0: {
						if (!blockedRight) {
							this.dir = 2;
						} else if (!blockedDown) {
							this.dir = 0;
						} else if (!blockedLeft) {
							this.dir = 3;
						} else {
							this.dir = 1;
						}
						break;
					}
					case 1: {
						if (!blockedDown) {
							this.dir = 0;
						} else if (!blockedLeft) {
							this.dir = 3;
						} else if (!blockedUp) {
							this.dir = 1;
						} else {
							this.dir = 2;
						}
						break;
					}
					case 2: {
						if (!blockedLeft) {
							this.dir = 3;
						} else if (!blockedUp) {
							this.dir = 1;
						} else if (!blockedRight) {
							this.dir = 2;
						} else {
							this.dir = 0;
						}
						break;
					}
					case 3: {
						if (!blockedUp) {
							this.dir = 1;
						} else if (!blockedRight) {
							this.dir = 2;
						} else if (!blockedDown) {
							this.dir = 0;
						} else {
							this.dir = 3;
						}
						break;
					}
					default:
						break;
					}
					this.active = false;
				}
				break;
			}
			// Spin set up by alignToTile. Every 100 ms the facing turns down, left, up, right,
			// then down again, until the 2000 ms countdown runs out.
			case MazeActor.STATE_MOVING_VERTICALLY: {
				this.animTimer += delta;
				if (this.animTimer > 250) {
					this.animTimer -= 250;
					this.frame--;
					this.frame = ++this.frame % 2;
					this.frame++;
				}
				this.turnTimer += delta;
				if (this.turnTimer > 100) {
					this.turnTimer -= 100;
					switch (this.dir) {
					case 0: {
						this.dir = 3;
						break;
					}
					case 1: {
						this.dir = 2;
						break;
					}
					case 2: {
						this.dir = 0;
						break;
					}
					case 3: {
						this.dir = 1;
						break;
					}
					default:
						break;
					}
				}
				this.timer -= delta;
				if (this.timer < 0) {
					this.timer = 0;
					this.active = false;
				}
				break;
			}
			// After 400 ms the shot lands only if the targeted actor still stands on the target
			// tile. When hit() returns true, a dialog starts only for the actor the Level does not
			// report as active, and only while lives remain.
			case MazeActor.STATE_CHASE_SHOOT: {
				this.timer += delta;
				if (this.timer > 400) {
					this.timer = 0;
					CharacterSprite[] actors = this.board.getActors();
					int x0 = actors[0].getTileX();
					int y0 = actors[0].getTileY();
					int x1 = actors[1].getTileX();
					int y1 = actors[1].getTileY();
					if ((this.targetCol == x0) && (this.targetRow == y0)) {
						if (actors[0].hit()) {
							if ((0 != this.board.getActiveActor())
									&& (CharacterSprite.getLives() > 0)) {
								this.board.startDialog(0);
							}
						}
					} else if ((this.targetCol == x1) && (this.targetRow == y1)) {
						if (actors[1].hit()) {
							if ((1 != this.board.getActiveActor())
									&& (CharacterSprite.getLives() > 0)) {
								this.board.startDialog(1);
							}
						}
					}
					this.state = MazeActor.STATE_SHOOT_PAUSE;
					this.frame = 0;
				}
				break;
			}
			// Holds shooting frame 0 for 1000 ms, then returns to walk frame 1 facing a random
			// direction.
			case MazeActor.STATE_SHOOT_PAUSE: {
				this.timer += delta;
				if (this.timer > 1000) {
					this.timer = 0;
					this.frame = 1;
					this.dir = Math.abs(this.rng.nextInt()) % 4;
					this.active = false;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		// Slides one pixel per 50 ms, so a tile takes 550 ms across or 450 ms down. Walk frames 0
		// and 1 swap every 300 ms in every state.
		case CREATURE_BEANBOT: {
			switch (this.state) {
			case MazeActor.STATE_IDLE: {
				this.timer += delta;
				if (this.timer > 50) {
					this.timer -= 50;
					switch (this.dir) {
					case 0: {
						this.offsetY++;
						if (this.offsetY >= 0) {
							this.active = false;
						}
						break;
					}
					case 1: {
						this.offsetY--;
						if (this.offsetY <= 0) {
							this.active = false;
						}
						break;
					}
					case 2: {
						this.offsetX++;
						if (this.offsetX >= 0) {
							this.active = false;
						}
						break;
					}
					case 3: {
						this.offsetX--;
						if (this.offsetX <= 0) {
							this.active = false;
						}
						break;
					}
					default:
						break;
					}
				}
				// Snap exactly onto the tile once the offset reaches zero.
				if (!this.active) {
					this.offsetX = 0;
					this.offsetY = 0;
				}
				break;
			}
			// Ends the step at once, so the next update calls think again.
			case MazeActor.STATE_RISING: {
				this.active = false;
				break;
			}
			default:
				break;
			}
			this.animTimer += delta;
			if (this.animTimer > 300) {
				this.animTimer -= 300;
				this.frame = ++this.frame % 2;
			}
			break;
		}
		case CREATURE_HANDSTROLLER: {
			switch (this.state) {
			// Same 50 ms slide as BEANBOT, with frames swapping every 170 ms.
			case MazeActor.STATE_IDLE: {
				this.timer += delta;
				if (this.timer > 50) {
					this.timer -= 50;
					switch (this.dir) {
					case 0: {
						this.offsetY++;
						if (this.offsetY >= 0) {
							this.active = false;
						}
						break;
					}
					case 1: {
						this.offsetY--;
						if (this.offsetY <= 0) {
							this.active = false;
						}
						break;
					}
					case 2: {
						this.offsetX++;
						if (this.offsetX >= 0) {
							this.active = false;
						}
						break;
					}
					case 3: {
						this.offsetX--;
						if (this.offsetX <= 0) {
							this.active = false;
						}
						break;
					}
					default:
						break;
					}
				}
				if (!this.active) {
					this.offsetX = 0;
					this.offsetY = 0;
					// Arriving on a target found by the scan keeps the creature active and starts
					// the 2000 ms stay before that tile is cleared.
					if ((this.col == this.targetCol) && (this.row == this.targetRow) && !this.targetRandom) {
						this.active = true;
						this.state = MazeActor.STATE_MOVING_HORIZONTALLY;
					}
				}
				this.animTimer += delta;
				if (this.animTimer > 170) {
					this.animTimer -= 170;
					this.frame = ++this.frame % 2;
				}
				break;
			}
			case MazeActor.STATE_RISING: {
				this.active = false;
				this.stuckCount++;
				this.animTimer += delta;
				if (this.animTimer > 170) {
					this.animTimer -= 170;
					this.frame = ++this.frame % 2;
				}
				break;
			}
			// Here the frame swaps on every call, not on a timer. After 2000 ms the Level resets
			// the tile under the creature and removal begins.
			case MazeActor.STATE_MOVING_HORIZONTALLY: {
				this.frame = ++this.frame % 2;
				this.timer += delta;
				if (this.timer > 2000) {
					this.timer = 0;
					this.animTimer = 0;
					this.board.resetTile(this.col, this.row);
					this.state = MazeActor.STATE_DEAD;
				}
				break;
			}
			// Every 50 ms the sprite sinks one more pixel. Once past frameH + 2, which is 25 ticks
			// for the 22-pixel frame, the creature leaves the board and returns its slot to the
			// Spawner.
			case MazeActor.STATE_DEAD: {
				this.frame = ++this.frame % 2;
				this.animTimer += delta;
				if (this.animTimer > 50) {
					this.animTimer -= 50;
					this.dyingTicks++;
					if (this.dyingTicks > (this.frameH + 2)) {
						this.setPosition(-1, -1);
						this.area.removeSlotEvent(this.slot);
						this.area.releaseSlot();
					}
				}
				break;
			}
			// 1000 ms pause after a target is first found; the next think begins greedy steps.
			case MazeActor.STATE_CHASE: {
				this.animTimer += delta;
				if (this.animTimer > 170) {
					this.animTimer -= 170;
					this.frame = ++this.frame % 2;
				}
				this.timer += delta;
				if (this.timer > 1000) {
					this.timer = 0;
					this.active = false;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Converts tile to screen: 11 pixels per column and 9 per row, plus the slide offset, minus
	 * the Level's view scroll, plus a per-kind base that raises the taller sprite above its tile.
	 */
	public void draw(Graphics graphics) {
		int baseX = 0;
		int baseY = 0;
		switch (this.kind) {
		case CREATURE_DINOBABY: {
			baseX = 0;
			baseY = -5;
			break;
		}
		case CREATURE_LASERBEAR: {
			baseX = -4;
			baseY = -12;
			break;
		}
		case CREATURE_BEANBOT: {
			baseY = -14;
			baseX = -1;
			break;
		}
		case CREATURE_HANDSTROLLER: {
			baseX = -3;
			baseY = -16;
			break;
		}
		default:
			break;
		}
		int screenX = (this.col * 11) + this.offsetX - this.board.getViewX() + baseX;
		int screenY = (this.row * 9) + this.offsetY - this.board.getViewY() + baseY;
		// Skips sprites lying wholly outside the 128 by 111 pixel view.
		if ((screenX <= -this.frameW) || (screenX >= 128) || (screenY <= -this.frameH) || (screenY >= 111)) {
			return;
		}
		// The clip box moves down by up to 2 pixels while the image is drawn dyingTicks pixels
		// lower, so a HANDSTROLLER being removed sinks out through the bottom of its box.
		int clipInset = 2;
		if (this.dyingTicks < clipInset) {
			clipInset = this.dyingTicks;
		}
		int clipW = this.frameW;
		int clipH = this.frameH;
		int clipX = screenX;
		int clipY = screenY;
		// Trims the clip at the left and top screen edges and at row 111; the right edge is not
		// trimmed.
		if (clipX < 0) {
			clipX = 0;
			clipW += screenX;
		}
		if (clipY < 0) {
			clipY = 0;
			clipH += screenY;
		}
		if ((clipY + clipH) > 111) {
			clipH = 111 - clipY;
		}
		graphics.setClip(clipX, clipY + clipInset, clipW, clipH);
		// The sheet holds frames side by side, so shifting the image left by frame * frameW places
		// the wanted frame in the clip. DINOBABY and LASERBEAR also stack one row per direction,
		// picked by shifting up dir * frameH. Example: LASERBEAR on frame 2 facing left (dir 3)
		// draws the sheet at screenX - 36, screenY - 60.
		int spriteX = screenX - (this.frame * this.frameW);
		if ((this.kind == CREATURE_DINOBABY) || (this.kind == CREATURE_LASERBEAR)) {
			screenY -= (this.dir * this.frameH);
		}
		graphics.drawImage(this.sprite, spriteX, screenY + this.dyingTicks,
				Graphics.TOP | Graphics.LEFT);
	}
}
