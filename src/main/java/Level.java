/*
 * Runs one level of a tile-based maze game on a MIDP device. It loads the level from the
 * /level.bin resource into a byte tile map with a five-cell border, then drives two actors,
 * creature spawners, pushed objects, placed vents, hatches, message spots and a goal door. begin()
 * builds all per-level state; update and paint return early until begin has created the tile
 * buffer. Tiles are 11 by 9 pixels and are drawn into a 13 by 14 tile ring buffer that is patched
 * as the camera scrolls; sprites are then drawn in the order of an events list kept sorted by tile
 * row. Objects live in a flat int array whose type and timer fields form a small state machine,
 * advanced each update by tickObjects, moveObjects and slideObjects, while isBlocked answers
 * passability for every kind of mover.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {
    /**
     * Object types fill the first int of each objects[] record. Types 1 to 7 are the moving forms
     * that moveObjects and slideObjects handle, types 6 to 9 are removed by tickObjects within two
     * updates, and 10 is a burst that lasts 100 ms. The EVENT codes tag events[] entries for paint
     * order and are also the caller argument of isBlocked. Object types and event codes are
     * compared in separate places, so their shared value 10 does not clash.
     */
    private static final int OBJ_STONE = 0, OBJ_EGG = 1, OBJ_RIGHT = 2, OBJ_LEFT = 3, OBJ_DOWN = 4, OBJ_UP = 5,
        OBJ_STONEBROKEN = 6, OBJ_EGGBROKEN = 7, OBJ_STONEOPEN = 8, OBJ_EGGOPEN = 9,
        OBJ_STONELETHAL = 10,
        EVENT_CHARACTER = 10, EVENT_ENEMY = 11, EVENT_OBJECT = 12, EVENT_SLOT = 13, EVENT_MESSAGE = 14, EVENT_DOOR = 16, EVENT_MARKER = 17;
    private GameCallback game;
    private byte[] tileMap;
    private int mapWidth, mapHeight;
    /**
     * viewX and viewY are the camera's top-left pixel in map space. viewTileX and viewTileY record
     * the tile the ring buffer was last painted for, and -1 forces a full repaint.
     */
    private int viewX = 0, viewY = 0, viewTileX, viewTileY;
    private Image[] background;
    private Graphics bufferGraphics;
    private Image[] tileImages;
    private Image markerImage, effectsImage, doorImage;
    private Image[] creatureImages;
    /**
     * objects holds six ints per record: type (-1 when free), pixel x, pixel y, direction (0 down,
     * 1 up, 2 right, 3 left), the index of the owning spawner or -1, and a timer in ms. hatches
     * and vents hold x,y tile pairs, with -1 for an empty pair. In the slot numbers used by events
     * and dragSlot, vents are 0 to 5 and hatches are 6 and up.
     */
    private int[] objects, hatches, vents;
    /**
     * Number of vents in use; placeSlot and the removal in update keep them packed at the front of
     * vents[].
     */
    private int ventCount;
    /**
     * Three ints per message spot: tile x, tile y and an active flag, which stays 1 until
     * advanceSpeech finishes the spot. messages[i] lists (dialog mode, text id) pairs for spot i.
     */
    private int[] messageSpots;
    private int[][] messages;
    /**
     * Paint list of three-int entries (event type, element number, tile row), kept sorted by row
     * and ended by the first entry whose type is negative. For EVENT_ENEMY the element number
     * packs the spawner index into the high 16 bits and the slot index into the low 16.
     */
    private int[] events;
    private CharacterSprite[] actors;
    /**
     * Index into actors of the actor that onKey steers and the camera follows.
     */
    private int activeActor;
    private Spawner[] spawners;
    /**
     * goalX, goalY is the door cell, which isBlocked reports as solid for every caller. floorTile
     * is the base floor code; setTile also uses floorTile + 1 and floorTile + 2 as variants.
     */
    private int goalX, goalY, floorTile;
    /**
     * timeLeft is in milliseconds. startLevel names the level the next begin() loads, and
     * loadLevel replaces it with a number read from the level data.
     */
    private int timeLeft, currentLevel, startLevel;
    /**
     * buttonA is set while the actor with key 20 stands orthogonally next to the door, and buttonB
     * for the other key; see updateButtons.
     */
    private boolean buttonA, buttonB;
    /**
     * tickAccum gathers time toward the 150 ms tile animation step. animPhase runs from 19 down to
     * 0 and shifts the wave used for tiles 28/29 and for message-spot bobbing. blinkTimer and
     * frame (0 to 7) step every 100 ms for the door effects.
     */
    private int tickAccum, animPhase, blinkTimer, frame;
    private MessageBox dialog;
    /**
     * Spot index and message-pair index of the running conversation, -1 before the first one.
     */
    private int messageIndex = -1, messageStep = -1;
    /**
     * While true, update only advances speakTimer, so the level clock, actors and objects stand
     * still.
     */
    private boolean speaking;
    private int speakTimer;
    /**
     * Hint shown by startDialog; update clears it after 1000 ms.
     */
    private boolean showingHint;
    private int hintTimer;
    /**
     * Actor-switch blink: paintEvents draws the marker around the new active actor during the
     * first 500 ms and again from 800 ms until update ends the switch at 1000 ms.
     */
    private boolean switchingActor;
    private int switchTimer;
    private boolean cameraMoving;
    /**
     * Camera pan after an actor switch: view = panStart + pan delta * panSteps / 20, with panSteps
     * counting down to 0 in stepCamera.
     */
    private int panDx, panDy, panStartX, panStartY, panSteps;
    /**
     * ghostX/ghostY mark a just-placed vent that is drawn highlighted. dragX/dragY mark a slot
     * chosen for removal, and dragSlot is its slot number. dragTimer counts ms while either is
     * pending; update acts on both after 300 ms.
     */
    private int ghostX, ghostY, dragX, dragY, dragTimer, dragSlot;
    private boolean finished;
    /**
     * finishTimer counts ms since the level was finished and drives the exit animation. playTime
     * counts up to 3000 ms after begin, when the level music starts.
     */
    private int finishTimer, playTime;

    /**
     * Builds the fixed-size pools and the two actors, which are kept for the life of this Level.
     * Only actor 0 receives the marker and effects images. The pools start zero-filled; begin runs
     * resetState before any level data is read, which marks every record empty with -1.
     */
    public Level(GameCommandHandler handler, GameCallback game, Image arrowImage, Image markerImage, Image doorImage, Image effectsImage, Image actorA, Image actorB, Image sideImage, Image[] tileImages) {
        this.game = game;
        this.markerImage = markerImage;
        this.doorImage = doorImage;
        this.effectsImage = effectsImage;
        this.tileImages = tileImages;
        this.startLevel = 0;
        // 60 ints hold 10 object records; addObject doubles the array when all are taken.
        objects = new int[60]; 
        hatches = new int[10];
        // Six vent pairs: five that stay, plus room for a new vent while the oldest waits 300 ms
        // for removal (see placeSlot).
        vents = new int[12];
        // 20 event entries; pushEvent doubles the array once the last entry is used.
        events = new int[60];
        actors = new CharacterSprite[2];
        // updateButtons tells the actors apart by the keys 20 and 21, the same numbers passed
        // here.
        actors[0] = new CharacterSprite(game, this, 20, actorA, this.markerImage, this.effectsImage);
        actors[1] = new CharacterSprite(game, this, 21, actorB, null, null);
        tickAccum = 0;
        animPhase = 0;
        frame = 0;
        blinkTimer = 0;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.dialog = new MessageBox(font, 124, 58, sideImage, arrowImage);
    }

    public void setStartLevel(int level) {
        this.startLevel = level;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public synchronized void begin() {
        try {
            // currentLevel is taken before loadLevel overwrites startLevel with the level's
            // follow-up number.
            currentLevel = startLevel;
            CharacterSprite.setLives(3);
            showingHint = false;
            speaking = false;
            buttonA = false;
            buttonB = false;
            // Must run before loadLevel so that pushEvent and addObject find entries marked -1. It
            // also drops the old spawners and buffer, so update and paint return early until the
            // buffer is rebuilt below.
            resetState();
            System.gc();
            actors[0].reset();
            actors[1].reset();
            ghostX = -1;
            ghostY = -1;
            dragX = -1;
            dragY = -1;
            switchingActor = false;
            cameraMoving = false;
            finished = false;
            finishTimer = 0;
            // The resource is read strictly in sequence; loadLevel skips forward to the wanted
            // level's block.
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/level.bin"));
            loadLevel(input, startLevel);
            input.close();
            // viewTileX = -1 makes the next paintView redraw the whole buffer instead of one edge.
            resetView();
            System.gc();
            background = new Image[1];
            // The 13 by 14 tile buffer (143 by 126 pixels) covers the 128 by 111 view at any
            // sub-tile offset: 128 + 10 = 138 fits in 143 and 111 + 8 = 119 fits in 126.
            background[0] = Image.createImage(11 * 13, 9 * 14);
            bufferGraphics = background[0].getGraphics();
            // This runs after bufferGraphics exists because setTile draws into it whenever the
            // cell lies in the current window, which after resetView is the window starting at
            // tile -1.
            for (int i = 0; i < spawners.length; i++) {
                int col = spawners[i].getTileX();
                int row = spawners[i].getTileY();
                int kind = spawners[i].getType();
                // Tile 25 lets characters, enemies, objects and markers pass in isBlocked but
                // refuses EVENT_SLOT, so no vent can be placed on these spawner cells.
                if (kind == MazeActor.CREATURE_DINOBABY || kind == MazeActor.CREATURE_HANDSTROLLER) {
                    setTile(col, row, (byte)25);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when loading threw, since the catch above only prints the exception.
        actors[this.activeActor].centerCamera();
        if (currentLevel == 0) {
            // Level 0 opens with the message spot stored at -1,-1. loadLevel leaves negative spot
            // coordinates unshifted, so only this call can match such a spot.
            startSpeakingAt(-1, -1);
        }
        Music.playTrack(6);
        // update starts the level's music track once playTime reaches 3000 ms.
        playTime = 0;
    }

    /**
     * Reads one level from a stream laid out as a leading byte, a table of four-byte ints, then
     * level blocks. It reads the int found at table entry index and skips that many further bytes.
     * After that come the playable width and height, one byte per playable cell, header counts,
     * and a list of typed records. Every stored tile coordinate gets +5 for the border. An unknown
     * record kind throws IllegalArgumentException, which begin catches.
     */
    private void loadLevel(DataInputStream input, int index) throws Exception {
        input.readByte();
        input.skip(index * 4);
        int length = input.readInt();
        input.skip(length);
        // +10 adds a five-cell border on each side. For example, a stored 20 by 15 area becomes a
        // 30 by 25 map whose playable cells run from 5 to 24 across and 5 to 19 down.
        mapWidth = input.readShort() + 10;
        mapHeight = input.readShort() + 10;
        // The array is reused when the size matches; otherwise it is released and collected before
        // the new one is allocated, so old and new need not be held at once.
        if (this.tileMap == null || this.tileMap.length != mapWidth * mapHeight) {
            this.tileMap = null;
            System.gc();
            this.tileMap = new byte[mapWidth * mapHeight];
        }
        // Only the interior is read here; the header record fills the border afterwards, which
        // also overwrites any border left from a reused array.
        for (int row = 5; row < mapHeight - 5; row++) {
            for (int col = 5; col < mapWidth - 5; col++) {
                this.tileMap[row * mapWidth + col] = input.readByte();
            }
        }
        // The spawner and message-spot counts size the arrays below; the two bytes after them are
        // read and ignored.
        short spawnerCount = input.readByte();
        short spotCount = input.readByte();
        input.readByte();
        input.readByte();
        spawners = new Spawner[spawnerCount];
        if (creatureImages == null) {
            creatureImages = new Image[4];
        }
        messageSpots = new int[spotCount * 3];
        messages = new int[spotCount][];
        int spawnerIndex = 0, spotIndex = 0, hatchIndex = 0;
        // Each record starts with a short that is read and ignored, followed by a kind byte that
        // selects the layout below.
        int count = input.readShort();
        for (int i = 0; i < count; i++) {
            input.readShort();
            int kind = input.readByte();
            switch (kind) {
                // Header record: time limit, floor tile, both actor cells, the door cell and the
                // follow-up level number, each pushed as a paint event at its row.
                case 0 : {
                    // Stored in seconds; for example, 90 becomes 90000 ms.
                    this.timeLeft = input.readShort() * 1000;
                    this.floorTile = input.readByte();
                    // Floor code 1 maps to tile 3 and 2 maps to tile 6; any other value is used as
                    // the tile code itself.
                    if (this.floorTile == 1) {
                        this.floorTile = 3;
                    } else if (this.floorTile == 2) {
                        this.floorTile = 6;
                    }
                    // Every cell within five of an edge gets the floor tile, so movers reaching
                    // the border see floor rather than stale data.
                    for (int y = 0; y < mapHeight; y++) {
                        for (int x = 0; x < mapWidth; x++) {
                            if (y < 5 || y >= mapHeight - 5 || x < 5 || x >= mapWidth - 5) {
                                this.tileMap[y * mapWidth + x] = (byte)this.floorTile;
                            }
                        }
                    }
                    int x1 = input.readShort() + 5;
                    int y1 = input.readShort() + 5;
                    this.activeActor = 0;
                    actors[0].setTile(x1, y1);
                    pushEvent(EVENT_CHARACTER, 0, y1);
                    int x2 = input.readShort() + 5;
                    int y2 = input.readShort() + 5;
                    actors[1].setTile(x2, y2);
                    pushEvent(EVENT_CHARACTER, 1, y2);
                    this.goalX = input.readShort() + 5;
                    this.goalY = input.readShort() + 5;
                    pushEvent(EVENT_DOOR, 0, this.goalY);
                    // Overwrites the level number that begin copied into currentLevel, so the next
                    // begin loads the level this byte names.
                    this.startLevel = input.readByte();
                    break;
                }
                // Spawner record: home cell, creature kind 0 to 3, maximum count, roaming
                // rectangle and respawn delay.
                case 1 : {
                    int col = input.readShort() + 5;
                    int row = input.readShort() + 5;
                    byte creatureKind = input.readByte();
                    byte maxCount = input.readByte();
                    int areaX = input.readShort() + 5;
                    int areaY = input.readShort() + 5;
                    short areaW = input.readShort();
                    short areaH = input.readShort();
                    // Respawn delay is stored in seconds and converted to ms.
                    int respawnTime = input.readByte() * 1000;
                    // Each creature kind's image is loaded once per level, from image number 3 +
                    // kind; resetState clears the cache.
                    if (creatureImages[creatureKind] == null) {
                        creatureImages[creatureKind] = game.loadImage(3 + creatureKind);
                    }
                    // Kind 0 keeps the CREATURE_DINOBABY default, as do any unlisted kinds.
                    int slotType = MazeActor.CREATURE_DINOBABY;
                    switch (creatureKind) {
                        case 1 : 
                            slotType = MazeActor.CREATURE_LASERBEAR; break;
                        case 2 : 
                            slotType = MazeActor.CREATURE_BEANBOT; break;
                        case 3 : 
                            slotType = MazeActor.CREATURE_HANDSTROLLER; break;
                    }
                    spawners[spawnerIndex] = new Spawner(this, spawnerIndex, col, row, slotType, maxCount, areaX, areaY, areaW, areaH, respawnTime, creatureImages[creatureKind]);
                    spawnerIndex++;
                    break;
                }
                // Message-spot record. Negative coordinates are kept as stored, so a spot at -1,-1
                // stays there and can only be opened by startSpeakingAt(-1, -1).
                case 2 : {
                    int sx = input.readShort();
                    int sy = input.readShort();
                    if (sx >= 0) {
                        sx += 5;
                    }
                    if (sy >= 0) {
                        sy += 5;
                    }
                    messageSpots[spotIndex * 3 + 0] = sx;
                    messageSpots[spotIndex * 3 + 1] = sy;
                    // Spots start active; advanceSpeech clears the flag when the last message has
                    // been read.
                    messageSpots[spotIndex * 3 + 2] = 1;
                    int messageCount = input.readByte();
                    messages[spotIndex] = new int[messageCount * 2];
                    for (int j = 0; j < messageCount; j++) {
                        int mode = input.readByte();
                        int textId = input.readShort();
                        messages[spotIndex][j * 2 + 0] = mode;
                        messages[spotIndex][j * 2 + 1] = textId;
                    }
                    pushEvent(EVENT_MESSAGE, spotIndex, sy);
                    spotIndex++;
                    break;
                }
                // Hatch record. Hatches get slot numbers 6 and up, which keeps them apart from
                // vents 0 to 5 in events and paintSlot.
                case 3 : {
                    int hx = input.readShort() + 5;
                    int hy = input.readShort() + 5;
                    hatches[hatchIndex * 2 + 0] = hx;
                    hatches[hatchIndex * 2 + 1] = hy;
                    pushEvent(EVENT_SLOT, 6 + hatchIndex, hy);
                    hatchIndex++;
                    break;
                }
                case 4 : {
                    // Java evaluates arguments from left to right, so the first short read is the
                    // column and the second the row. Both become pixels at 11 and 9 per tile, and
                    // the source -1 means no spawner owns the stone.
                    addObject(OBJ_STONE, (input.readShort() + 5) * 11, (input.readShort() + 5) * 9, -1, -1);
                    break;
                }
                default : throw new IllegalArgumentException("objectType == " + kind + " not supported");
            }
        }
        // Kind 0's image is loaded even when no spawner uses it, because paintObject draws
        // creature objects (types 2 to 5) from creatureImages[0].
        if (creatureImages[0] == null) {
            creatureImages[0] = game.loadImage(3);
        }
    }

    private void resetView() {
        viewTileX = -1;
        viewTileY = -1;
    }

    public int getViewX() {
        return viewX;
    }

    public int getViewY() {
        return viewY;
    }

    public void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    public CharacterSprite[] getActors() {
        return actors;
    }

    public int getActiveActor() {
        return activeActor;
    }

    public Spawner[] getSpawners() {
        return spawners;
    }

    /**
     * Out-of-range cells give -1; isBlocked treats that as blocked, and moveObjects turns a moving
     * object into a burst when the cell ahead is negative.
     */
    public byte getTile(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return tileMap[x + y * mapWidth];
        }
        return -1;
    }

    /**
     * Writes one tile and keeps floor variants in step with their neighbours. It picks the variant
     * for a floor tile from the tiles above and to the left, repaints the buffer cell if it is in
     * the window, then corrects the right and lower neighbours through recursive setTile calls.
     */
    public void setTile(int x, int y, byte tile) {
        // Example with floorTile 3: placing 3 under a tile from 9 to 35 gives 4, and if the tile
        // to the left is also in 9 to 35 this becomes 5.
        if (tile == this.floorTile) {
            byte above = getTile(x, y - 1);
            if ((above >= 9 && above <= 35)) {
                tile = (byte)(this.floorTile + 1);
            }
        }
        if (tile == this.floorTile + 1) {
            byte left = getTile(x - 1, y);
            if ((left >= 9 && left <= 35)) {
                tile = (byte)(this.floorTile + 2);
            }
        }
        tileMap[x + y * mapWidth] = tile;
        // The buffer window is the 13 by 14 tiles starting at viewTileX, viewTileY. Map cell (x,
        // y) always sits at buffer pixel ((x % 13) * 11, (y % 14) * 9), matching the ring layout
        // paintView uses.
        if (x >= viewTileX && x < viewTileX + 13 && y >= viewTileY && y < viewTileY + 14) {
            Graphics graphics = bufferGraphics;
            int px = (x % 13) * 11; 
            int py = (y % 14) * 9;
            graphics.drawImage(tileImages[tile], px, py, Graphics.LEFT | Graphics.TOP);
        }
        // Tiles 9 and 31 shift the floor tile to their right from +1 to +2 and the one below from
        // floor to +1. Placing a floor variant undoes those shifts on the same two neighbours.
        if (tile == 9 || tile == 31) {
            if (getTile(x + 1, y) == this.floorTile + 1) {
                setTile(x + 1, y, (byte)(this.floorTile + 2));
            }
            if (getTile(x, y + 1) == this.floorTile) {
                setTile(x, y + 1, (byte)(this.floorTile + 1));
            }
        } else {
            if (tile == this.floorTile || tile == this.floorTile + 1 || tile == this.floorTile + 2) {
                if (getTile(x + 1, y) == this.floorTile + 2) {
                    setTile(x + 1, y, (byte)(this.floorTile + 1));
                }
                byte below = getTile(x, y + 1);
                if (below == this.floorTile + 1 || below == this.floorTile + 2) {
                    setTile(x, y + 1, (byte)this.floorTile);
                }
            }
        }
    }

    public int getTimeLeft() {
        return this.timeLeft;
    }

    public void setTimeLeft(int time) {
        this.timeLeft = time;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public void resetTile(int x, int y) {
        // The floor variant is chosen again by setTile from the neighbours.
        setTile(x, y, (byte)this.floorTile);
    }

    /**
     * Returns true when the cell at x, y is blocked for the given caller.
     */
    public boolean isBlocked(int caller, int x, int y) {
        // Checks run in order: map edge, the caller's tile rule, the door, objects, hatches and
        // vents, message spots, spawner slots, then actors. The first match returns. For
        // EVENT_CHARACTER and EVENT_ENEMY callers the slot and actor checks can also damage an
        // actor.
        byte tile;
        tile = getTile(x, y);
        if (tile < 0) return true;
        // Each caller code allows its own tile set. For example, tile 25 passes every caller
        // except EVENT_SLOT, and only EVENT_OBJECT accepts tiles 0 to 8, which are refused by the
        // character, enemy and slot rules.
        switch (caller) {
            case EVENT_CHARACTER :
                if ((tile < 9 || tile > 11) && (tile < 25 || tile > 29) && tile != 31) return true;
                break;
            case EVENT_ENEMY :
            case 15 :
                if (tile != 9 && (tile < 25 || tile > 29) && tile != 31) return true;
                break;
            case EVENT_OBJECT :
                if (tile >= 12 && tile <= 22) return true;
                break;
            case EVENT_SLOT :
                if ((tile < 9 || tile > 11) && tile != 31) return true;
                break;
            case EVENT_MARKER :
                if (tile > 11 && (tile < 25 || tile > 29) && tile != 31) return true;
                break;
        }
        if (x == this.goalX && y == this.goalY) {
            return true;
        } else if (caller != EVENT_OBJECT) {
            int count = objects.length / 6;
            for (int i = 0; i < count; i++) {
                int type = objects[i * 6];
                int objectX = objects[i * 6 + 1];
                int objectY = objects[i * 6 + 2];
                if (type >= 0) {
                    int col = objectX / 11;
                    int row = objectY / 9;
                    if (x == col && y == row) {
                        return true;
                    }
                }
            }
        }
        // Slot placement ignores existing hatches and vents here because placeSlot has already
        // checked for them.
        if (caller != EVENT_SLOT) {
            int count = hatches.length / 2;
            for (int i = 0; i < count; i++) {
                int hatchX = hatches[i * 2 + 0];
                int hatchY = hatches[i * 2 + 1];
                if (x == hatchX && y == hatchY) {
                    return true;
                }
            }
            int count2 = this.vents.length / 2;
            for (int i2 = 0; i2 < count2; i2++) {
                int ventX = this.vents[i2 * 2 + 0];
                int ventY = this.vents[i2 * 2 + 1];
                if (x == ventX && y == ventY) {
                    return true;
                }
            }
        }
        // Only active message spots refuse a new vent; a spot that has been read no longer blocks.
        if (caller == EVENT_SLOT) {
            int count = messageSpots.length / 3;
            for (int i = 0; i < count; i++) {
                int spotX = messageSpots[i * 3];
                int spotY = messageSpots[i * 3 + 1];
                if (messageSpots[i * 3 + 2] == 1 && x == spotX && y == spotY) {
                    return true;
                }
            }
        }
        // Markers and objects ignore creatures and actors; moveObjects handles their collisions
        // itself.
        if (caller == EVENT_MARKER || caller == EVENT_OBJECT) {
            return false;
        }
        // A character asking to enter a cell held by a creature other than the two harmless kinds
        // gets hit() on the active actor as a side effect.
        for (int spawnerIndex = 0; spawnerIndex < spawners.length; spawnerIndex++) {
            MazeActor[] slots = spawners[spawnerIndex].getSlots();
            for (int slotIndex = 0; slotIndex < slots.length; slotIndex++) {
                int slotX = slots[slotIndex].getCol();
                int slotY = slots[slotIndex].getRow();
                int slotType = slots[slotIndex].getKind();
                if (x == slotX && y == slotY) {
                    if (caller == EVENT_CHARACTER && slotType != MazeActor.CREATURE_DINOBABY && slotType != MazeActor.CREATURE_LASERBEAR) {
                        actors[this.activeActor].hit();
                    }
                    return true;
                }
                int offsetX = slots[slotIndex].getOffsetX();
                int offsetY = slots[slotIndex].getOffsetY();
                // A slot that has moved at least 6 pixels sideways or 5 pixels vertically also
                // fills the neighbouring cell. For example, offsetX 7 gives dx 1, -7 gives -1 and
                // 5 gives 0, since Java integer division truncates toward zero.
                int dx = offsetX / (11 - 5);
                int dy = offsetY / (9 - 4);
                if (x == slotX + dx && y == slotY + dy) {
                    if (caller == EVENT_CHARACTER && slotType != MazeActor.CREATURE_DINOBABY && slotType != MazeActor.CREATURE_LASERBEAR) {
                        actors[this.activeActor].hit();
                    }
                    return true;
                }
            }
        }
        for (int actorIndex = 0; actorIndex < 2; actorIndex++) {
            int actorX = this.actors[actorIndex].getTileX();
            int actorY = this.actors[actorIndex].getTileY();
            if (x == actorX && y == actorY) {
                // For an enemy caller, hit() is called on whichever actor stands there. The hint
                // dialog opens only when hit() returns true for the actor not being steered and
                // lives remain.
                if (caller == EVENT_ENEMY && this.actors[actorIndex].hit() && actorIndex != activeActor) {
                    if (CharacterSprite.getLives() > 0) {
                        startDialog(actorIndex);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void addObject(int type, int x, int y, int direction, int source) {
        // The first free record (type -1) is reused; the event is pushed at the object's tile row
        // y / 9.
        int index = this.objects.length / 6;
        boolean placed = false;
        for (int i = 0; i < index; i++) {
            if (this.objects[i * 6] < 0) {
                this.objects[i * 6] = type;
                this.objects[i * 6 + 1] = x;
                this.objects[i * 6 + 2] = y;
                this.objects[i * 6 + 3] = direction;
                this.objects[i * 6 + 4] = source;
                // The timer has three stages: 20000 and up, 10000 to 19999, and below 10000. Each
                // hit drops the object to the next stage, and paintObject picks frames 0, 1 and 2
                // by stage.
                this.objects[i * 6 + 5] = 30000;
                pushEvent(EVENT_OBJECT, i, y / 9);
                placed = true;
                break;
            }
        }
        if (!placed) {
            index = this.objects.length / 6;
            // When every record is taken the array doubles and the new half is set to -1. For
            // example, 60 ints become 120 and the new object goes in record 10.
            int[] copy = new int[this.objects.length * 2];
            for (int i = 0; i < this.objects.length; i++) {
                copy[i] = this.objects[i];
            }
            for (int i = this.objects.length; i < copy.length; i++) {
                copy[i] = -1;
            }
            this.objects = copy;
            this.objects[index * 6] = type;
            this.objects[index * 6 + 1] = x;
            this.objects[index * 6 + 2] = y;
            this.objects[index * 6 + 3] = direction;
            this.objects[index * 6 + 4] = source;
            this.objects[index * 6 + 5] = 30000;
            pushEvent(EVENT_OBJECT, index, y / 9);
        }
    }

    /**
     * Finds a live object whose rounded cell, ((x + 5) / 11, (y + 4) / 9), equals x, y; for
     * example, pixel x 50 rounds to column 5 while floor division gives 4. It returns true when
     * such an object exists. With probe set it changes nothing; otherwise it pushes the object in
     * direction, or wears it down a stage if it cannot move.
     */
    public boolean moveObject(int x, int y, int direction, boolean probe) {
        int count = objects.length / 6;
        for (int i = 0; i < count; i++) {
            int type = objects[i * 6];
            int objectX = objects[i * 6 + 1];
            int objectY = objects[i * 6 + 2];
            if (type >= 0) {
                int col = (objectX + 5) / 11;
                int row = (objectY + 4) / 9;
                if (col == x && row == y) {
                    if (!probe) {
                        boolean valid = false;
                        if (type < 2) {
                            int dx = x;
                            int dy = y;
                            switch (direction) {
                                case 0 : 
                                    dy++; break;
                                case 1 : 
                                    dy--; break;
                                case 2 : 
                                    dx++; break;
                                case 3 : 
                                    dx--; break;
                            }
                            // valid means the push cannot go ahead. Either the next cell is
                            // blocked for objects, or it holds a tile from 23, 24 or 32 to 35 that
                            // refuses entry from this direction.
                            if (isBlocked(EVENT_OBJECT, dx, dy)) {
                                valid = true;
                            } else {
                                short tile = getTile(dx, dy);
                                switch (tile) {
                                    case 23 : 
                                        if (direction == 3 || direction == 2) valid = true; 
                                        break;
                                    case 24 : 
                                        if (direction == 1 || direction == 0) valid = true; 
                                        break;
                                    case 32 :
                                        if (direction == 2 || direction == 0) valid = true; 
                                        break;
                                    case 33 :
                                        if (direction == 3 || direction == 0) valid = true; 
                                        break;
                                    case 34 :
                                        if (direction == 2 || direction == 1) valid = true; 
                                        break;
                                    case 35 :
                                        if (direction == 3 || direction == 1) valid = true; 
                                        break;
                                }
                            }
                        }
                        // A blocked push wears the object down. Below 10000 it is removed and its
                        // spawner gets a slot back; otherwise the timer drops to 9999 or 19999,
                        // the top of the next lower stage.
                        if (valid) {
                            int timer = objects[i * 6 + 5];
                            if (timer < 10000) {
                                objects[i * 6] = -1; // EMPTY
                                removeEvent(EVENT_OBJECT, i);
                                int source = objects[i * 6 + 4];
                                if (source >= 0) {
                                    spawners[source].releaseSlot();
                                }
                            } else if (timer < 20000) {
                                objects[i * 6 + 5] = 9999;
                            } else {
                                objects[i * 6 + 5] = 19999;
                            }
                        } else {
                            // The object becomes type 1 (moving) with the given direction. The
                            // coordinate across the motion is snapped to the grid so it slides
                            // along one row or column; for example, a push right in row 4 sets y
                            // to 36.
                            objects[i * 6] = 1;
                            objects[i * 6 + 3] = direction;
                            if (direction != 1 && direction != 0) {
                                objects[i * 6 + 2] = y * 9;
                            } else {
                                objects[i * 6 + 1] = x * 11;
                            }
                        }
                    }
                    return true;
                }    
            }
        }
        return false;
    }
    
    /**
     * Wears down a resting type 0 object whose floor-division cell is x, y, and returns true if
     * one was found. Unlike moveObject it also changes the type, to 7 or 6, which tickObjects then
     * removes within two updates.
     */
    public boolean triggerObject(int x, int y) {
        int count = objects.length / 6;
        for (int i = 0; i < count; i++) {
            int type = objects[i * 6];
            int objectX = objects[i * 6 + 1] / 11;
            int objectY = objects[i * 6 + 2] / 9;
            if (type == OBJ_STONE && x == objectX && y == objectY) {
                int timer = objects[i * 6 + 5];
                if (timer < 10000) {
                    objects[i * 6] = -1; // EMPTY
                    removeEvent(EVENT_OBJECT, i);
                    int source = objects[i * 6 + 4];
                    if (source >= 0) {
                        spawners[source].releaseSlot();
                    }
                } else if (timer < 20000) {
                    objects[i * 6] = OBJ_EGGBROKEN;
                    objects[i * 6 + 5] = 9999;
                } else {
                    objects[i * 6] = OBJ_STONEBROKEN;
                    objects[i * 6 + 5] = 19999;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * key identifies an actor: 20 sets buttonA, any other key sets buttonB. x, y is that actor's
     * cell. The level finishes when one actor stands orthogonally next to the door while the
     * other's flag is already set. For example, actor 20 arrives first and sets buttonA, then
     * actor 21 arrives and finishes the level. Leaving the door clears only the leaving actor's
     * own flag.
     */
    public void updateButtons(int key, int x, int y) {
        if (this.finished) {
            return;
        }
        if (x == this.goalX - 1 && y == this.goalY || x == this.goalX + 1 && y == this.goalY
                || x == this.goalX && y == this.goalY - 1 || x == this.goalX && y == this.goalY + 1) {
            if (key == 20 && this.buttonB || key == 21 && this.buttonA) {
                finished = true;
                actors[0].requestRedraw();
                actors[1].requestRedraw();
            } else if (key == 20) {
                this.buttonA = true;
            } else {
                this.buttonB = true;
            }
        } else if (key == 20) {
            this.buttonA = false;
        } else {
            this.buttonB = false;
        }
    }

    /**
     * type is an actor index and selects the dialog layout. The hint text is number 1, and it
     * closes after 1000 ms in update; the text is shown with no scroll arrows.
     */
    public void startDialog(int type) {
        speaking = false;
        showingHint = true;
        hintTimer = 0;
        switch (type) {
            case 0 : 
                dialog.setMode(MessageBox.COLOR_OPEN_RIGHT_ALIGNED); break;
            case 1 : 
                dialog.setMode(MessageBox.COLOR_CENTER_ALIGNED); break;
        }
        dialog.setText(GameMIDlet.getText(1), false, false, false);
    }

    public void stopDialog() {
        speaking = false;
        showingHint = false;
    }

    /**
     * Opens the first message of the active spot at tileX, tileY and returns true, or returns
     * false if no active spot is there. The next-arrow is shown only when the spot has more than
     * one message.
     */
    public boolean startSpeakingAt(int tileX, int tileY) {
        int count = messageSpots.length / 3;
        for (int i = 0; i < count; i++) {
            int x = messageSpots[i * 3];
            int y = messageSpots[i * 3 + 1];
            if (messageSpots[i * 3 + 2] == 1 && x == tileX && y == tileY) {
                speaking = true;
                speakTimer = 0;
                messageIndex = i;
                messageStep = 0;
                dialog.setMode(messages[messageIndex][messageStep * 2]);
                boolean hasNext = messages[messageIndex].length / 2 > 1;
                dialog.setText(GameMIDlet.getText(messages[messageIndex][messageStep * 2 + 1]), false, hasNext, false);
                return true;
            }
        }
        return false;
    }
    
    public boolean advanceSpeech() {
        // Key presses during the first 500 ms after startSpeakingAt are swallowed. speakTimer is
        // not reset between messages, so this applies only to the first message.
        if (speaking && speakTimer < 500) {
            return true;
        }
        // Returns true while the dialog still has text or has just moved on to the next message,
        // and false once the last message has been closed.
        boolean autoScrolling = dialog.scrollDown();
        if (!autoScrolling) {
            messageStep++;
            if (messageStep >= messages[messageIndex].length / 2) {
                speaking = false;
                // A cleared flag stops the spot from matching startSpeakingAt and from blocking
                // vents; removing its event stops it being painted.
                messageSpots[messageIndex * 3 + 2] = 0;
                removeEvent(EVENT_MESSAGE, messageIndex);
            } else {
                dialog.setMode(messages[messageIndex][messageStep * 2]);
                boolean hasNext = messageStep < messages[messageIndex].length / 2 - 1;
                dialog.setText(GameMIDlet.getText(messages[messageIndex][messageStep * 2 + 1]), true, hasNext, false);
                autoScrolling = true;
            }
        }
        return autoScrolling;
    }

    public void rewindSpeech() {
        // Scrolls up within the current text first; only at the top does it step back a message,
        // and the previous-arrow is hidden on message 0.
        boolean autoScrolling = dialog.scrollUp();
        if (!autoScrolling && messageStep > 0) {
            messageStep--;
            dialog.setMode(messages[messageIndex][messageStep * 2]);
            boolean hasPrev = true;
            if (messageStep == 0) hasPrev = false;
            boolean hasNext = false;
            if (messageStep < messages[messageIndex].length / 2 - 1) hasNext = true;
            dialog.setText(GameMIDlet.getText(messages[messageIndex][messageStep * 2 + 1]), hasPrev, hasNext, true);
        }
    }

    /**
     * Keys 0 to 3 move the active actor (0 and 1 vertically), 4 requests a redraw, 5 continues a
     * move and 6 switches actors. Input is ignored while the camera pans and after the level is
     * finished; during a conversation only 5 and 0 (advance) and 1 (rewind) act.
     */
    public synchronized void onKey(int key) { 
        if (cameraMoving) {
            return;
        }
        if (speaking) {
            if (key == 5 || key == 0) {
                advanceSpeech();
            } else if (key == 1) {
                rewindSpeech();
            }
            return;
        }
        if (finished) {
            return;
        }
        switch (key) {
            case 0 :
                // Only vertical moves change the actor's row, so only they re-sort its paint
                // event.
                int row = actors[activeActor].getTileY();
                actors[activeActor].startMove(0);
                int newRow = actors[activeActor].getTileY();
                if (newRow != row) {
                    replaceEvent(EVENT_CHARACTER, activeActor, newRow);
                }
                break;
            case 1 :
                row = actors[activeActor].getTileY();
                actors[activeActor].startMove(1);
                newRow = actors[activeActor].getTileY();
                if (newRow != row) {
                    replaceEvent(EVENT_CHARACTER, activeActor, newRow);
                }
                break;
            case 2 :
                actors[activeActor].startMove(2);
                break;
            case 3 :
                actors[activeActor].startMove(3);
                break;
            case 4 :
                actors[activeActor].requestRedraw();
                break;
            case 5 :
                actors[activeActor].continueMove();
                break;
            case 6 :
                // Pan setup: centring on the new actor gives panStart, then centring on the
                // previous actor gives the pan delta. stepCamera therefore starts at the previous
                // view and moves to the new one. For example, actors 60 pixels apart horizontally
                // give panDx 60 and a 10-update pan.
                int previous = activeActor;
                activeActor = ++activeActor % 2;
                actors[activeActor].centerCamera();
                panStartX = getViewX();
                panStartY = getViewY();
                actors[previous].centerCamera();
                panDx = getViewX() - panStartX;
                panDy = getViewY() - panStartY;
                panSteps = 20;
                cameraMoving = true;
                switchingActor = true;
                switchTimer = 0;
                break;
        }
    }
    
    /**
     * The <code>pushEvent</code> method stores the given event element
     * in the <code>events[]</code> array right before the first element
     * larger than it, adjusting the size of the array when needed. The
     * events array is used for painting the elements in their correct
     * order.
     */

    public void pushEvent(int eventType, int elementNum, int elementPos) {
        boolean found = false;
        int count;
        // Moves forward until the insert point is found. From then on the new entry is swapped
        // into each position and the displaced entry is carried to the next, until an empty entry
        // takes the last one.
        count = events.length / 3;
        for (int i = 0; i < count; i++) {
            if (!found) {
                if (events[i * 3] < 0) {
                    found = true;
                } else if (events[i * 3 + 2] > elementPos) {
                    found = true;
                } else if (events[i * 3 + 2] == elementPos) {
                    // Ties on the same row are ordered (earliest first) slot and message, then
                    // object, enemy, character, door and marker. Because paintEvents draws in
                    // order, later entries appear on top. Slot and message entries go before every
                    // existing entry on their row.
                    switch (eventType) {
                        case EVENT_CHARACTER : 
                            if ((events[i * 3] == EVENT_DOOR) || (events[i * 3] == EVENT_MARKER)) {
                                found = true;
                            }
                            break;
                        case EVENT_ENEMY : 
                            if ((events[i * 3] == EVENT_CHARACTER) || (events[i * 3] == EVENT_DOOR) || (events[i * 3] == EVENT_MARKER)) {
                                found = true;
                            }
                            break;
                        case EVENT_OBJECT : 
                            if ((events[i * 3] == EVENT_ENEMY) || (events[i * 3] == EVENT_CHARACTER) || (events[i * 3] == EVENT_DOOR) || (events[i * 3] == EVENT_MARKER)) {
                                found = true;
                            }
                            break;
                        case EVENT_SLOT : 
                            found = true; break;
                        case EVENT_MESSAGE : 
                            found = true; break;
                        case EVENT_DOOR : 
                            if (events[i * 3] == EVENT_MARKER) {
                                found = true;
                            }
                            break;
                    }
                }
            }
            // Example with rows [3, 5, empty]: pushing row 4 stores it at index 1, carries the
            // row-5 entry to index 2, and stops on the empty entry it displaced.
            if (found) {
                int typeTemp = events[i * 3];
                int numTemp = events[i * 3 + 1];
                int posTemp = events[i * 3 + 2];
                events[i * 3 + 0] = eventType;
                events[i * 3 + 1] = elementNum;
                events[i * 3 + 2] = elementPos;
                eventType = typeTemp;
                elementNum = numTemp;
                elementPos = posTemp;
                if (eventType < 0) {
                    break;
                }
            }
        }
        // Doubling once the last entry is in use keeps a free entry at the end, so the next push
        // always has somewhere for its carried entry to go.
        if (events[events.length - 3] >= 0) {
            int[] temp;
            temp = new int[events.length * 2];
            for (int i = 0; i < events.length; i++) {
                temp[i] = events[i];
            }
            for (int i = events.length; i < temp.length; i++) {
                temp[i] = -1;
            }
            events = temp;
        }
    }
    
    /**
     * The <code>updateEvent</code> method changes 
     * the element number of the first event matching the given
     * <code>eventType</code> and <code>elementNum</code> in the 
     * <code>events[]</code> array.
     */

    private void updateEvent(int eventType, int elementNum, int position) {
        // Used when vents shift down. For example, after vent 1 is removed, the event for vent 2
        // becomes vent 1 so it paints the shifted pair.
        int count = events.length / 3;
        for (int i = 0; i < count; i++) {
            if (events[i * 3] == eventType && events[i * 3 + 1] == elementNum) {
                events[i * 3 + 1] = position;
                break; 
            }
        }
    }
    
    /**
     * The <code>removeEvent</code> method 
     * removes the specified event and its element
     * number from the <code>events[]</code> array
     * and moves the events beneath it up.
     */

    public void removeEvent(int eventType, int elementNum) {
        // Every entry after the match is copied from its successor until an empty entry is copied;
        // the last entry of the array is cleared. If nothing matches, the array is unchanged.
        boolean found = false;
        int count = events.length / 3;
        for (int i = 0; i < count; i++) {
            if (!found && events[i * 3] == eventType && events[i * 3 + 1] == elementNum) {
                found = true;
            }
            if (found) {
                int j = i + 1;
                if (j >= events.length / 3) {
                    events[i * 3 + 0] = -1;
                    events[i * 3 + 1] = -1;
                    events[i * 3 + 2] = -1;
                } else {
                    events[i * 3 + 0] = events[j * 3 + 0];
                    events[i * 3 + 1] = events[j * 3 + 1];
                    events[i * 3 + 2] = events[j * 3 + 2];
                }
                if (events[i * 3] < 0) {
                    return;
                }
            }
        }
    }

    public void replaceEvent(int eventType, int elementNum, int ypos) {
        // Removing and pushing again re-sorts an entry whose row changed; pushEvent alone would
        // leave a duplicate.
        removeEvent(eventType, elementNum);
        pushEvent(eventType, elementNum, ypos);
    }

    public void resetState() {
        // Marks every pool entry empty, lets each spawner release its slots, and drops the
        // per-level arrays and buffer. update and paint then return early until begin runs.
        for (int i = 0; i < events.length; i++) {
            events[i] = -1;
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i] = -1;
        }
        for (int i = 0; i < hatches.length; i++) {
            hatches[i] = -1;
        }
        for (int i = 0; i < vents.length; i++) {
            vents[i] = -1;
        }
        ventCount = 0;
        if (spawners != null) {
            for (int i = 0; i < spawners.length; i++) {
                spawners[i].clearSlots();
            }
        }
        spawners = null;
        messageSpots = null;
        messages = null;
        creatureImages = null;
        background = null;
        bufferGraphics = null;
    }

    public synchronized void update(int delta) {
        if (bufferGraphics == null) {
            return;
        }
        // Level music begins 3000 ms after begin: levels 0 to 9 use track 2, 10 to 19 track 3, and
        // the rest track 4.
        if (playTime < 3000) {
            playTime += delta;
            if (playTime >= 3000) {
                if (currentLevel < 10) {
                    Music.startTrack(2, -1);
                } else if (currentLevel < 20) {
                    Music.startTrack(3, -1);
                } else {
                    Music.startTrack(4, -1);
                }
            }
        }
        // During a conversation only speakTimer advances; the clock, animations, actors and
        // objects pause.
        if (speaking) {
            speakTimer += delta;
            return;
        }
        if (!finished) {
            // The clock runs at half speed; for example, a 60000 ms limit lasts 120 seconds of
            // updates. At zero it is pinned to 0 and showResult(1) is called.
            timeLeft -= delta / 2;
            if (timeLeft < 0) {
                timeLeft = 0;
                game.showResult(1);
            }
        }
        if (showingHint) {
            hintTimer += delta;
            if (hintTimer >= 1000) {
                showingHint = false;
            }
        }
        tickAccum += delta;
        // Subtracting 150 instead of resetting keeps leftover time, so a 400 ms delta steps the
        // animation once and carries 250 ms.
        if (tickAccum >= 150) {
            tickAccum = tickAccum - 150;
            animateBonusTiles();
        }
        if (switchingActor) {
            switchTimer += delta;
            if (switchTimer >= 1000) {
                switchingActor = false;
            }
        }
        if (finished) {
            finishTimer += delta;
            // After 2500 ms of the exit animation the result screen is requested and track 5
            // plays.
            if (finishTimer >= 2500) {
                actors[0].requestRedraw();
                actors[1].requestRedraw();
                game.showComplete(timeLeft);
                Music.playTrack(5);
            }
        }
        if (buttonA || buttonB || finished) {
            blinkTimer += delta;
            if (blinkTimer >= 100) {
                blinkTimer -= 100;
                frame = ++frame % 8;
            }
        }
        if (ghostX > 0 || dragX > 0) {
            dragTimer += delta;
        }
        // Removal takes effect 300 ms after placeSlot. A vent is removed by shifting later vent
        // pairs down one place and renumbering their events. For example, removing vent 1 of three
        // moves vent 2 into pair 1, and the cleared last pair keeps the vents packed. A hatch only
        // has its pair set to -1.
        if (dragTimer >= 300) {
            if (ghostX > 0) {
                ghostX = -1;
                ghostY = -1;
            }
            if (dragX > 0) {
                removeEvent(EVENT_SLOT, dragSlot);
                dragX = -1;
                dragY = -1;
                if (dragSlot < 6) {
                    for (int j = dragSlot; j < 5; j++) { 
                        vents[j * 2] = vents[(j + 1) * 2];
                        vents[j * 2 + 1] = vents[(j + 1) * 2 + 1];
                        updateEvent(EVENT_SLOT, j + 1, j);
                    }
                    vents[10] = -1; 
                    vents[11] = -1;
                    ventCount--; 
                } else {
                    hatches[(dragSlot - 6) * 2] = -1;
                    hatches[(dragSlot - 6) * 2 + 1] = -1;
                }
            }
        }
        actors[0].tick(delta);
        actors[1].tick(delta);
        // During a pan stepCamera moves the view; otherwise the camera follows the active actor.
        if (cameraMoving) {
            stepCamera();
        } else {
            actors[this.activeActor].centerCamera();
        }
        // Spawners freeze once the level is finished.
        if (!finished) {
            for (int i = 0; i < spawners.length; i++) {
                spawners[i].update(delta);
            }
        }
        updateObjects(delta);
    }
    
    /**
     * The <code>animateBonusTiles</code> method switches the visible
     * animated tiles 28 and 29 according to <code>animPhase</code>.
     */
 
    private void animateBonusTiles() {
        // animPhase counts down from 19 to 0. A tile becomes 29 when (x + y + animPhase) % 20 < 10
        // and 28 otherwise, giving a diagonal wave ten tiles wide that shifts one tile every 150
        // ms. For example, x + y = 15 with phase 19 gives 34 % 20 = 14, so the tile becomes 28.
        animPhase--;
        if (animPhase < 0) {
            animPhase = 19;
        }
        // Only the 13 by 14 tiles held in the buffer are animated; other 28/29 tiles keep their
        // value until they come into view.
        int x = viewTileX;
        int y = viewTileY;
        for (int i = 0; i < 14; i++) {
            for (int j = 0; j < 13; j++) {
                byte tile;
                if ((x + animPhase + y) % (10 * 2) < 10) {
                    tile = 29; 
                } else {
                    tile = 28; 
                }
                byte wtile = getTile(x, y);
                if (wtile == 28 || wtile == 29) {
                    setTile(x, y, tile);
                }
                x++;
            }
            x = viewTileX;
            y++;
        }
    }

    private void updateObjects(int delta) {
        // The order matters: timers and removals run first, moveObjects then resolves collisions
        // and turns, and slideObjects moves whatever is still moving by 5 pixels.
        tickObjects(delta);
        moveObjects();
        slideObjects();
    }

    /**
     * Advances object timers by one update. Types 0, 1 and 10 lose delta ms and are removed below
     * zero; 6 becomes 7 and 8 becomes 9, each with timer 9999; 7 and 9 are removed. Every removal
     * gives the owning spawner a slot back.
     */
    private void tickObjects(int delta) {
        int count = objects.length / 6;
        for (int i = 0; i < count; i++) {
            switch (objects[i * 6]) {
                case OBJ_STONE : 
                case OBJ_EGG : 
                case OBJ_STONELETHAL : 
                    objects[i * 6 + 5] -= delta;
                    if (objects[i * 6 + 5] < 0) {
                        objects[i * 6] = -1;
                        removeEvent(EVENT_OBJECT, i);
                        int source = objects[i * 6 + 4];
                        if (source >= 0) {
                            spawners[source].releaseSlot();
                        }
                    }
                    break;
                case OBJ_STONEBROKEN : 
                    objects[i * 6] = OBJ_EGGBROKEN;
                    objects[i * 6 + 5] = 9999;
                    break;
                case OBJ_EGGBROKEN :
                case OBJ_EGGOPEN : 
                    objects[i * 6] = -1; // EMPTY
                    removeEvent(EVENT_OBJECT, i);
                    int source = objects[i * 6 + 4];
                    if (source >= 0) {
                        spawners[source].releaseSlot();
                    }
                    break;
                case OBJ_STONEOPEN : 
                    objects[i * 6] = OBJ_EGGOPEN;
                    objects[i * 6 + 5] = 9999;
                    break;
            }
        }
    }

    /**
     * The <code>moveObjects</code> method checks every moving object
     * for collisions with spawner slots, characters, tiles and other
     * objects, and repeats itself when an object was stopped.
     */

    private void moveObjects() {
        boolean sorting = false;
        int count = objects.length / 6;
        for (int i = 0; i < count; i++) {
            int type = objects[i * 6];
            // Only types 1 to 7 move; 0, 8, 9 and 10 stay where they are.
            if (type > 0 && type < 8) {
                int objectX = objects[i * 6 + 1];
                int objectY = objects[i * 6 + 2];
                int direction = objects[i * 6 + 3];
                // x, y is the cell the object is leaving: floor division when moving down or
                // right, rounded up when moving up or left. For example, y 20 spans rows 2 and 3,
                // giving row 2 when moving down and row 3 when moving up.
                int x = objectX / 11;
                int y = objectY / 9;
                if (direction == 1) {
                    y = (objectY + 9 - 1) / 9;
                } else if (direction == 3) {
                    x = (objectX + 11 - 1) / 11;
                }
                int dx = 0, dy = 0;
                switch (direction) {
                    case 0 : dy = 1; break;
                    case 1 : dy = -1; break;
                    case 2 : dx = 1; break;
                    case 3 : dx = -1; break;
                }
                boolean moving = false;
                int count2 = spawners.length;
                for (int j = 0; j < count2; j++) {
                    MazeActor[] slots = spawners[j].getSlots();
                    int spawnerType = spawners[j].getType();
                    int count3 = slots.length;
                    for (int k = 0; k < count3; k++) {
                        int cellX = slots[k].getCol();
                        int cellY = slots[k].getRow();
                        int offsetX = slots[k].getOffsetX();
                        int offsetY = slots[k].getOffsetY();
                        int slotX = offsetX / (11 - 5);
                        int slotY = offsetY / (9 - 4);
                        // Against a CREATURE_DINOBABY slot in this cell or the next, the creature
                        // leaves its slot and its enemy event is removed. A new object of type 2
                        // to 5, chosen from the creature's direction, is added one cell ahead with
                        // the same direction and owned by spawner j. The moving object itself is
                        // left unchanged this update.
                        if (spawnerType == MazeActor.CREATURE_DINOBABY
                                && (x + dx == cellX + slotX && y + dy == cellY + slotY 
                                || x == cellX + slotX && y == cellY + slotY)) {
                            moving = true;
                            slots[k].setPosition(-1, -1);
                            removeEvent(EVENT_ENEMY, (j << 16) | k);
                            int newType = slots[k].getDirection();
                            switch (newType) {
                                case 0 : newType = OBJ_RIGHT; break;
                                case 1 : newType = OBJ_LEFT; break;
                                case 2 : newType = OBJ_DOWN; break;
                                case 3 : newType = OBJ_UP; break;
                            }
                            addObject(newType, objectX + 11 * dx, objectY + 9 * dy, direction, j);
                            break;
                        } else if (x == cellX + slotX && y == cellY + slotY) {
                            moving = true;
                            slots[k].alignToTile();
                            objects[i * 6] = OBJ_STONELETHAL;
                            objects[i * 6 + 5] = 100;
                            objects[i * 6 + 1] = x * 11;
                            objects[i * 6 + 2] = y * 9 ;
                            break;
                        }
                    }
                    if (moving) {
                        break;
                    }
                }
                count2 = 2;
                if (!moving) {
                    for (int j = 0; j < count2; j++) {
                        int cellX = actors[j].getTileX();
                        int cellY = actors[j].getTileY();
                        int offsetX = actors[j].getOffsetX();
                        int offsetY = actors[j].getOffsetY();
                        int charX = offsetX / (11 - 5);
                        int charY = offsetY / (9 - 4);
                        // Hitting an actor also bursts the object. The hint dialog opens only when
                        // hit() succeeds on the actor not being steered and lives remain.
                        if (x == cellX + charX && y == cellY + charY) {
                            moving = true;
                            if (actors[j].hit() 
                                    && j != activeActor) {
                                if (CharacterSprite.getLives() > 0) {
                                    startDialog(j);
                                }
                            }
                            break;
                        }
                    }
                    if (moving) {
                        objects[i * 6] = OBJ_STONELETHAL;
                        objects[i * 6 + 5] = 100;
                        objects[i * 6 + 1] = x * 11;
                        objects[i * 6 + 2] = y * 9;
                    }
                }
                if (!moving) {
                    // Tile effects use the rounded cell the object's centre is in, not the cell it
                    // is leaving.
                    x = (objectX + 5) / 11;
                    y = (objectY + 4) / 9;
                    short tile = getTile(x, y);
                    // Tiles 0 to 8 burst the object anywhere except the outermost ring of cells; a
                    // type 1 object also leaves tile 31 behind.
                    if ((tile >= 0 && tile <= 8)) {
                        if (((x > 0 && x < mapWidth - 1) && (y > 0 && y < mapHeight - 1))) {
                            moving = true;
                            objects[i * 6] = OBJ_STONELETHAL;
                            objects[i * 6 + 5] = 100;
                            objects[i * 6 + 1] = x * 11;
                            objects[i * 6 + 2] = y * 9;
                            if (type < 2) {
                                setTile(x, y, (byte)31);
                            }
                        }
                    } else if (tile == 11) {
                        if (type < 2) {
                            int timer = objects[i * 6 + 5];
                            if (timer < 10000) {
                                moving = true;
                                objects[i * 6] = -1; // EMPTY
                                removeEvent(EVENT_OBJECT, i);
                                int source = objects[i * 6 + 4];
                                if (source >= 0) {
                                    spawners[source].releaseSlot();
                                }
                            } else if (timer < 20000) {
                                objects[i * 6] = OBJ_EGGBROKEN;
                                type = OBJ_EGGBROKEN;
                                objects[i * 6 + 5] = 9999;
                            } else {
                                objects[i * 6] = OBJ_STONEBROKEN;
                                type = OBJ_STONEBROKEN;
                                objects[i * 6 + 5] = 19999;
                            }
                        }
                    } else if (tile == 32) {
                        if (direction == 1) {
                            objects[i * 6 + 3] = 2;
                            objects[i * 6 + 2] = y * 9;
                        } else if (direction == 3) {
                            objects[i * 6 + 3] = 0;
                            objects[i * 6 + 1] = x * 11;
                        }
                    } else if (tile == 33) {
                        if (direction == 2) {
                            objects[i * 6 + 3] = 0;
                            objects[i * 6 + 1] = x * 11;
                        } else if (direction == 1) {
                            objects[i * 6 + 3] = 3;
                            objects[i * 6 + 2] = y * 9;
                        }
                    } else if (tile == 34) {
                        if (direction == 0) {
                            objects[i * 6 + 3] = 2;
                            objects[i * 6 + 2] = y * 9;
                        } else if (direction == 3) {
                            objects[i * 6 + 3] = 1;
                            objects[i * 6 + 1] = x * 11;
                        }
                    } else if (tile == 35) {
                        if (direction == 0) {
                            objects[i * 6 + 3] = 3;
                            objects[i * 6 + 2] = y * 9;
                        } else if (direction == 2) {
                            objects[i * 6 + 3] = 1;
                            objects[i * 6 + 1] = x * 11;
                        }
                    }
                }
                // The leaving cell and the cell ahead are recomputed because a turn above may have
                // changed the direction or position.
                x = objects[i * 6 + 1] / 11;
                y = objects[i * 6 + 2] / 9;
                direction = objects[i * 6 + 3];
                if (direction == 1) {
                    y = (objects[i * 6 + 2] + 9 - 1) / 9;
                } else if (direction == 3) {
                    x = (objects[i * 6 + 1] + 11 - 1) / 11;
                }
                int nextX = x, nextY = y;
                switch (direction) {
                    case 0 : nextY += 1; break;
                    case 1 : nextY -= 1; break;
                    case 2 : nextX += 1; break;
                    case 3 : nextX -= 1; break;
                }
                // Moving off the map bursts the object.
                if (!moving && getTile(nextX, nextY) < 0) {
                    moving = true;
                    objects[i * 6] = OBJ_STONELETHAL;
                    objects[i * 6 + 5] = 100;
                    objects[i * 6 + 1] = x * 11;
                    objects[i * 6 + 2] = y * 9;
                }
                if (!moving) {
                    if (isBlocked(EVENT_OBJECT, nextX, nextY)) {
                        moving = true;
                    } else {
                        short tile = getTile(nextX, nextY);
                        switch (tile) {
                            case 23 : 
                                if (direction == 3 || direction == 2) moving = true; 
                                break;
                            case 24 : 
                                if (direction == 1 || direction == 0) moving = true; 
                                break;
                            case 32 :
                                if (direction == 2 || direction == 0) moving = true; 
                                break;
                            case 33 :
                                if (direction == 3 || direction == 0) moving = true; 
                                break;
                            case 34 :
                                if (direction == 2 || direction == 1) moving = true; 
                                break;
                            case 35 :
                                if (direction == 3 || direction == 1) moving = true; 
                                break;
                        }
                    }
                    // A stopped object changes type: 1 comes to rest as 0, 2 to 5 burst, 6 becomes
                    // 8 and 7 becomes 9. Each is snapped to the cell it is leaving. A stop sets
                    // sorting, which reruns the whole pass.
                    if (moving) {
                        if (type == OBJ_EGG) {
                            objects[i * 6] = OBJ_STONE;
                            sorting = true;
                            objects[i * 6 + 1] = x * 11;
                            objects[i * 6 + 2] = y * 9;
                        } else if (type < OBJ_STONEBROKEN) {
                            objects[i * 6] = OBJ_STONELETHAL;
                            objects[i * 6 + 5] = 100;
                            objects[i * 6 + 1] = x * 11;
                            objects[i * 6 + 2] = y * 9;
                        } else if (type == OBJ_STONEBROKEN) {
                            objects[i * 6] = OBJ_STONEOPEN;
                            sorting = true;
                            objects[i * 6 + 1] = x * 11;
                            objects[i * 6 + 2] = y * 9;
                        } else {
                            objects[i * 6] = OBJ_EGGOPEN;
                            sorting = true;
                            objects[i * 6 + 1] = x * 11;
                            objects[i * 6 + 2] = y * 9;
                        }
                    }
                }
                if (!moving) {
                    int objectCount = objects.length / 6;
                    for (int j = 0; j < objectCount; j++) {
                        int obstacleType = objects[j * 6];
                        int obstacleX = objects[j * 6 + 1];
                        int obstacleY = objects[j * 6 + 2];
                        int obstacleDir = objects[j * 6 + 3];
                        int cellX = (obstacleX + 5) / 11;
                        int cellY = (obstacleY + 4) / 9;
                        int obstacleTile = getTile(cellX, cellY);
                        // Collisions happen with resting types 0, 8 and 9 in the cell ahead, or
                        // with a moving object there going another way and not on a turning tile.
                        if (((obstacleType == OBJ_STONE || obstacleType == OBJ_STONEOPEN || obstacleType == OBJ_EGGOPEN)
                                && nextX == cellX && nextY == cellY)
                                || (obstacleType > 0 && obstacleType < 8
                                && nextX == cellX && nextY == cellY
                                && obstacleDir != direction
                                && (obstacleTile < 32 || obstacleTile > 35))) {
                            moving = true;
                            // Creature objects burst. Other movers pass their motion on: the mover
                            // stops in its cell (1 becomes 0, 6 becomes 8, 7 becomes 9), and the
                            // object hit is snapped to its cell and set moving the same way (0 or
                            // 1 becomes 1, 6 or 8 becomes 6, 7 or 9 becomes 7).
                            if (type > OBJ_EGG && type < OBJ_STONEBROKEN) {
                                objects[i * 6] = OBJ_STONELETHAL;
                                objects[i * 6 + 5] = 100;
                                objects[i * 6 + 1] = x * 11;
                                objects[i * 6 + 2] = y * 9;
                            } else {
                                sorting = true;
                                objects[i * 6 + 1] = x * 11;
                                objects[i * 6 + 2] = y * 9;
                                objects[j * 6 + 1] = nextX * 11;
                                objects[j * 6 + 2] = nextY * 9;
                                objects[j * 6 + 3] = direction;
                                if (type == OBJ_EGG) {
                                    objects[i * 6] = OBJ_STONE;
                                } else if (type == OBJ_STONEBROKEN) {
                                    objects[i * 6] = OBJ_STONEOPEN;
                                } else if (type == OBJ_EGGBROKEN) {
                                    objects[i * 6] = OBJ_EGGOPEN;
                                }
                                if (obstacleType == OBJ_STONE || obstacleType == OBJ_EGG) {
                                    objects[j * 6] = OBJ_EGG;
                                } else if (obstacleType == OBJ_STONEBROKEN || obstacleType == OBJ_STONEOPEN) {
                                    objects[j * 6] = OBJ_STONEBROKEN;
                                } else if (obstacleType == OBJ_EGGBROKEN || obstacleType == OBJ_EGGOPEN) {
                                    objects[j * 6] = OBJ_EGGBROKEN;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Each pass that stopped or handed off motion triggers another pass, so chains of pushes
        // resolve within one update; passes stop once nothing more changes that way.
        if (sorting) {
            moveObjects();
        }
    }

    /**
     * The <code>slideObjects</code> method moves every moving object
     * five pixels in its direction and re-sorts its event when it
     * changes row.
     */

    private void slideObjects() {
        int count = objects.length / 6;
        for (int i = 0; i < count; i++) {
            int type = objects[i * 6];
            int direction = objects[i * 6 + 3];
            if (type > 0 && type < 8) {
                // Objects move a fixed 5 pixels per update whatever delta is, so crossing an
                // 11-pixel tile takes three updates.
                int ypos = objects[i * 6 + 2] / 9;
                switch (direction) {
                    case 0 :
                        objects[i * 6 + 2] = objects[i * 6 + 2] + 5;
                        int newYpos = objects[i * 6 + 2] / 9;
                        // Only vertical moves can change the row, and a new row needs replaceEvent
                        // to keep paint order.
                        if (ypos != newYpos) {
                            replaceEvent(EVENT_OBJECT, i, newYpos);
                        }
                        break;
                    case 1 :
                        objects[i * 6 + 2] = objects[i * 6 + 2] - 5;
                        newYpos = objects[i * 6 + 2] / 9;
                        if (ypos != newYpos) {
                            replaceEvent(EVENT_OBJECT, i, newYpos);
                        }
                        break;
                    case 2 : 
                        objects[i * 6 + 1] = objects[i * 6 + 1] + 5; 
                        break;
                    case 3 : 
                        objects[i * 6 + 1] = objects[i * 6 + 1] - 5; 
                        break;
                }
            }
        }
    }
    
    /**
     * The <code>placeSlot</code> method selects an existing hatch or
     * vent at the given cell for removal, or places a new vent there
     * when the cell is free.
     */
    
    public void placeSlot(int x, int y) {
        // Only one placement or removal can be pending; further taps are ignored until update
        // handles it after 300 ms.
        if (ghostX > 0 || dragX > 0) {
            return;
        }
        int count = this.hatches.length / 2;
        for (int i = 0; i < count; i++) {
            int hatchX = this.hatches[i * 2];
            int hatchY = this.hatches[i * 2 + 1];
            // Tapping an existing hatch or vent marks it for removal instead of placing a vent.
            if (hatchX == x && hatchY == y) {
                this.dragX = x;
                this.dragY = y;
                this.dragSlot = 6 + i;
                this.dragTimer = 0;
                return;
            }
        }   
        int count2 = this.vents.length / 2;
        for (int j = 0; j < count2; j++) {
            int ventX = this.vents[j * 2 + 0];
            int ventY = this.vents[j * 2 + 1];
            if (ventX == x && ventY == y) {
                this.dragX = x;
                this.dragY = y;
                this.dragSlot = j;
                this.dragTimer = 0;
                return;
            }
        }
        // A refused cell gives no feedback and changes nothing.
        if (isBlocked(EVENT_SLOT, x, y)) {
            return;
        }
        // With five vents already in place, the new one goes in pair 5 and vent 0 is marked for
        // removal. For example, 300 ms later vent 0 is removed, the rest shift down, and five
        // vents remain.
        if (ventCount == 5) {
            dragX = this.vents[0];
            dragY = this.vents[1];
            dragSlot = 0;
        }
        this.vents[ventCount * 2 + 0] = x;
        this.vents[ventCount * 2 + 1] = y;
        pushEvent(EVENT_SLOT, ventCount, y);
        ghostX = x;
        ghostY = y;
        dragTimer = 0;
        ventCount++;
    }
    
    /**
     * This Method steps the camera back to the character that is being 
     * controlled.
     */
    private void stepCamera() {
        // Fixed point with 16 fractional bits: pan delta / 20 * panSteps. For example, panDx 100
        // with panSteps 7 gives (6553600 / 20) * 7 >> 16 = 35 pixels.
        int dx = (panDx << 16) / 20 * panSteps >> 16;
        int dy = (panDy << 16) / 20 * panSteps >> 16;
        setView(panStartX + dx, panStartY + dy);
        int ddx = Math.abs(panDx);
        int ddy = Math.abs(panDy);
        // Short pans, under 70 pixels on both axes, drop 2 steps per update, so they take 10
        // updates. Longer ones jump to step 7 and then drop 1 per update; paint shows a white
        // screen while panSteps is 5 to 7.
        if (ddx < 70 && ddy < 70) {
            panSteps -= 2;
        } else {
            panSteps--;
            if (panSteps > 7) {
                panSteps = 7;
            }
        }
        if (panSteps <= 0) {
            cameraMoving = false;
        }
    }
    
    public synchronized void paint(Graphics graphics) {
        if (bufferGraphics == null) {
            return;
        }
        // During the first steps of a long pan the view is filled white instead of drawn.
        if (panSteps >= 5 && panSteps <= 7) {
            int ddx = Math.abs(panDx);
            int ddy = Math.abs(panDy);
            if (ddx >= 70 || ddy >= 70) {
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, 128, 111);
                graphics.fillRect(0, 0, 128, 111);
                return;
            } 
        }
        paintView(graphics, 0, 0, 128, 111);
        paintEvents(graphics);
    }
    
    public synchronized void paintDialog(Graphics graphics) {
        if (speaking || showingHint) {
            dialog.drawMessage(graphics);
        }
    }

    /**
     * The <code>paintView</code> method paints everything the camera sees. 
     * The tile buffer is redrawn completely after a jump and only along
     * the new edge after a scroll of one tile.
     */

    private void paintView(Graphics graphics, int mX, int mY, int width, int height) {
        // The camera splits into a tile index and a pixel offset within the tile; for example,
        // viewX 30 gives tile 2 with offset 8.
        int nViewTileX = viewX / 11;
        int nViewTileY = viewY / 9;
        int offsetX = viewX % 11;
        int offsetY = viewY % 9;
        int dx = nViewTileX - viewTileX;
        int dy = nViewTileY - viewTileY;
        // The whole buffer is rebuilt on the first paint or after a jump of more than one tile.
        // Four regions are drawn: the part from the view's tile position to the buffer's right and
        // bottom edges, then the parts that wrap to the top, the left and the top-left corner. For
        // example, tile column 15 sits at buffer x 22, so 11 columns fill x 22 to 142 and the last
        // 2 wrap to x 0.
        if (viewTileX == -1 || dx > 1 || dx < -1 || dy > 1 || dy < -1) {
            Graphics g = this.bufferGraphics;
            int px = viewX - offsetX;
            int py = viewY - offsetY;
            px = px % background[0].getWidth();
            py = py % background[0].getHeight();
            int w = 13 - nViewTileX % 13;
            int h = 14 - nViewTileY % 14;
            paintRegion(g, px, py, nViewTileX, nViewTileY, w, h);
            paintRegion(g, px, py - (nViewTileY % 14) * 9, nViewTileX, nViewTileY + h, w, nViewTileY % 14);
            paintRegion(g, px - (nViewTileX % 13) * 11, py, nViewTileX + w, nViewTileY, nViewTileX % 13, h);
            paintRegion(g, px - (nViewTileX % 13) * 11, py - (nViewTileY % 14) * 9, nViewTileX + w, nViewTileY + h, nViewTileX % 13, nViewTileY % 14);
        } else if (dx != 0 || dy != 0) {
            Graphics g = this.bufferGraphics;
            int extraX = -1, extraY = -1;
            if (nViewTileX < viewTileX) {
                extraX = 0;
            } else if (nViewTileX > viewTileX) {
                extraX = 12;
            } 
            if (nViewTileY < viewTileY) {
                extraY = 0;
            } else if (nViewTileY > viewTileY) {
                extraY = 13;
            }
            if (extraX != -1) {
                int col = (nViewTileX + extraX) % mapWidth;
                int px = viewX - offsetX + extraX * 11;
                int py = viewY - offsetY;
                px %= background[0].getWidth();
                py %= background[0].getHeight();
                int index = col + nViewTileY * mapWidth;
                int count3 = 14;
                if (nViewTileY + count3 > mapHeight) {
                    count3 = mapHeight - nViewTileY;
                }
                int count4 = 14;
                for (int i = 0; i < count4; i++) {
                    byte tile = tileMap[index];
                    g.drawImage(tileImages[tile], px, py, Graphics.LEFT | Graphics.TOP);
                    index += mapWidth;
                    py += 9;
                    if (py >= background[0].getHeight()) py = 0;
                    // Once the strip runs past the map's last row, the index wraps to the top row
                    // so it stays inside the array.
                    if (i == count3 - 1) index %= mapWidth;
                }
            }
            if (extraY != -1) {
                int row = (nViewTileY + extraY) % mapHeight;
                int px = viewX - offsetX;
                int py = viewY - offsetY + extraY * 9;
                px %= background[0].getWidth();
                py %= background[0].getHeight();
                int index = nViewTileX + row * mapWidth;
                int count3 = 13;
                if (nViewTileX + count3 > mapWidth) {
                    count3 = mapWidth - nViewTileX;
                }
                int count4 = 13;
                for (int i = 0; i < count4; i++) {
                    byte tile = tileMap[index];
                    g.drawImage(tileImages[tile], px, py, Graphics.LEFT | Graphics.TOP);
                    index++;
                    px += 11;
                    if (px >= background[0].getWidth()) px = 0;
                    // Once the strip runs past the map's last column, the index steps back one row
                    // so it stays inside the array.
                    if (i == count3 - 1) index -= mapWidth;
                }
            }
        }
        viewTileX = nViewTileX;
        viewTileY = nViewTileY;
        int px = viewX - offsetX;
        int py = viewY - offsetY;
        px %= background[0].getWidth();
        py %= background[0].getHeight();
        // The buffer is blitted four times, offset by its own width and height, so the wrap seam
        // falls where it belongs on screen. For example, viewX 30 gives buffer x 22 and draws at
        // -30 and at 113; tile 2, at buffer x 22, lands at screen x -8.
        graphics.drawImage(background[0], mX - offsetX - px, mY - offsetY - py, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(background[0], mX - offsetX - px, mY - offsetY - py + background[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(background[0], mX - offsetX - px + background[0].getWidth(), mY - offsetY - py, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(background[0], mX - offsetX - px + background[0].getWidth(), mY - offsetY - py + background[0].getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    private void paintRegion(Graphics graphics, int xpos, int ypos, int nViewTileX, int nViewTileY, int w, int h) {
        int px = xpos;
        int py = ypos;
        int index;
        // A region that would run past the map's right or bottom edge is trimmed by one tile.
        if (nViewTileX + w > mapWidth) w--;
        if (nViewTileY + h > mapHeight) h--;
        px = xpos;
        py = ypos;
        index = nViewTileX + nViewTileY * mapWidth;
        int count = h;
        for (int i = 0; i < count; i++) {
            int px2 = px;
            int index2 = index;
            int j = 0;
            for (int count2 = w; j < count2; j++) {
                byte tile = tileMap[index2];
                graphics.drawImage(tileImages[tile], px2, py, Graphics.LEFT | Graphics.TOP);
                px2 += 11;
                index2++;
            }
            py += 9;
            index += mapWidth;
        }
    }

    /**
     * The <code>paintEvents</code> method paints the sorted events
     * whose rows lie in the viewport: characters, spawner slots,
     * objects, vents and hatches, message markers, the door and
     * the marker.
     */

    private void paintEvents(Graphics graphics) {
        // Stops at the first empty entry, since pushEvent and removeEvent keep the used entries
        // together at the front.
        int count = events.length / 3;
        for (int j = 0; j < count; j++) {
            if (events[j * 3] < 0) {
                return;
            }
            int type = events[j * 3];
            int num = events[j * 3 + 1];
            int ypos = events[j * 3 + 2];
            int vx = getViewX();
            int vy = getViewY();
            // Entries are drawn only for rows from the top visible row to 14 rows below it, one
            // row more than the view can touch.
            if (ypos < vy / 9 || ypos > vy / 9 + 13 + 1) {
                continue;
            }
            switch (type) {
                case EVENT_MARKER :
                    actors[0].drawMarker(graphics); 
                    break;
                case EVENT_DOOR :
                    paintDoor(graphics); 
                    break;
                case EVENT_CHARACTER :
                    // Exit sequence: the effect appears over actor 0 from 1500 ms and over actor 1
                    // from 2000 ms; each actor stops being drawn at 1600 and 2100 ms and is
                    // skipped entirely after 1700 and 2200 ms.
                    if (finishTimer > 1700 && num == 0 
                            || finishTimer > 2200 && num == 1) {
                        break;
                    }
                    if (switchingActor && num == activeActor && (switchTimer <= 500 || switchTimer >= 800)) {
                        int px = actors[num].getTileX() * 11 + actors[num].getOffsetX() - vx - 2;
                        int py = actors[num].getTileY() * 9 + actors[num].getOffsetY() - vy + 0;
                        setClip(graphics, px, py, 14, 11);
                        graphics.drawImage(markerImage, px - 8, py, Graphics.LEFT | Graphics.TOP);
                    }
                    if (this.finished 
                            && (finishTimer < 1600 && num == 0 
                            || finishTimer < 2100 && num == 1) 
                            || !this.finished) {
                        actors[num].drawSprite(graphics);
                    }
                    if (this.finished) {
                        if (finishTimer > 1500 && num == 0 
                                || finishTimer > 2000 && num == 1) {
                            int px = actors[num].getTileX() * 11 + actors[num].getOffsetX() - vx;
                            int py = actors[num].getTileY() * 9 + actors[num].getOffsetY() - vy;
                            int px1 = px - 2;
                            int py1 = py - 10;
                            setClip(graphics, px1, py1, 15, 15);
                            graphics.drawImage(effectsImage, px1 - 15, py1, Graphics.LEFT | Graphics.TOP);
                            int px2 = px + 0;
                            int py2 = py - 8;
                            setClip(graphics, px2, py2, 11, 11);
                            graphics.drawImage(effectsImage, px2 - 30, py2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    break;
                case EVENT_ENEMY :
                    // The enemy element number is unpacked into spawner index (high 16 bits) and
                    // slot index (low 16 bits).
                    spawners[num >> 16].drawSlot(graphics, num & 0xFFFF);
                    break;
                case EVENT_OBJECT :
                    paintObject(graphics, num);
                    break;
                case EVENT_SLOT :
                    paintSlot(graphics, num);
                    break;
                case EVENT_MESSAGE :
                    paintMessageSpot(graphics, num);
                    break;
            }
        }
    }
    
    /**
     * This Method paints the door at the goal of the level.
     */

    private void paintDoor(Graphics graphics) {
        // Door frames are 11 pixels apart in the sheet. buttonA shows frame 2 and buttonB frame 1;
        // once finished, frames 1 and 2 alternate every 200 ms because frame steps every 100 ms.
        // The door disappears 1200 ms after finishing.
        if (this.finishTimer > 1200) {
            return;
        }
        int px = this.goalX * 11 + 0;
        int py = this.goalY * 9 - 8;
        int px2 = px - viewX;
        int py2 = py - viewY;
        if (px2 > -11 && px2 < 128 && py2 > -15 && py2 < 111) {
            setClip(graphics, px2, py2, 11, 15);
            if (this.finished) {
                if (this.frame % 4 < 2) {
                    px2 -= 11;
                } else {
                    px2 -= 11 + 11;
                }
            } else if (this.buttonA) {
                px2 -= 11 + 11;
            } else if (this.buttonB) {
                px2 -= 11;
            } 
            graphics.drawImage(doorImage, px2, py2, Graphics.LEFT | Graphics.TOP);
        }
        if (this.buttonA || this.buttonB || this.finished) {
            int px3 = this.goalX * 11 - viewX;
            int py3 = this.goalY * 9 - viewY;
            if (this.finished) {
                if (this.frame % 2 == 0 
                        || finishTimer > 1000) {
                    int px1 = px3 - 2;
                    int py1 = py3 - 8;
                    setClip(graphics, px1, py1, 15, 15);
                    graphics.drawImage(effectsImage, px1 - 15, py1, Graphics.LEFT | Graphics.TOP);
                }
                if (finishTimer > 1000) {
                    int px2b = px3 + 0;
                    int py2b = py3 - 6;
                    setClip(graphics, px2b, py2b, 11, 11);
                    graphics.drawImage(effectsImage, px2b - 30, py2b, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // While waiting, the effect jumps between five positions on frames 0, 2, 4, 5 and
                // 7 and is hidden on frames 1, 3 and 6.
                switch (this.frame) {
                    case 0 : 
                        px3 += 3; py3 -= 4; break;
                    case 1 : 
                        return;
                    case 2 : 
                        px3 -= 5; py3 -= 9; break;
                    case 3 : 
                        return;
                    case 4 : 
                        px3 -= 3; py3 -= 7; break;
                    case 5 : 
                        px3 += 1; py3 -= 13; break;
                    case 6 : 
                        return;
                    case 7 : 
                        px3 -= 1; py3 -= 12; break;
                }
                if (px3 > -11 && px3 < 128 && py3 > -11 && py3 < 111) {
                    setClip(graphics, px3, py3, 11, 11);
                    graphics.drawImage(effectsImage, px3 - 30, py3, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * This Method paints one object of the <code>objects[]</code> array,
     * chosen by its type and timer.
     */

    private void paintObject(Graphics graphics, int index) {
        // Each sprite is drawn by clipping to its screen cell and shifting the whole sheet left so
        // the wanted frame falls inside the clip.
        int j = index;
        int type = objects[j * 6];
        if (type < 0) return;
        int objectX = this.objects[j * 6 + 1];
        int objectY = this.objects[j * 6 + 2];
        int px = objectX - viewX;
        int py = objectY - viewY;
        // Bursts use the 15-pixel effect frame at sheet x 15, drawn 2 pixels left of and 3 above
        // the object.
        if (type == OBJ_STONELETHAL) {
            px += 0 - 2;
            py += 0 - 3;
            if (px > -15 && px < 128 + 0 && py > -15 && py < 111) {
                setClip(graphics, px, py, 15, 15);
                graphics.drawImage(effectsImage, px - 15, py, Graphics.LEFT | Graphics.TOP);
            }
        } else if (type >= OBJ_RIGHT && type <= OBJ_UP) {
            px += 0;
            py += 0 - 5;
            int num = 0;
            switch (type) {
                case OBJ_RIGHT : num = 0; break;
                case OBJ_LEFT : num = 1; break;
                case OBJ_DOWN : num = 2; break;
                case OBJ_UP : num = 3; break;
            }
            if (px > -11 && px < 128 + 0 && py > -11 - 2 && py < 111) {
                setClip(graphics, px, py, 11, 11 + 2);
                px -= 11;
                graphics.drawImage(creatureImages[0], px , py - num * (11 + 2), Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Other objects pick a frame by timer stage: 0 at 20000 and up, 1 from 10000, and 2
            // below. Frames are 10 pixels wide starting at sheet x 42.
            int timer = this.objects[j * 6 + 5];
            int frame;
            if (timer < 10000) {
                frame = 2;
            } else if (timer < 20000) {
                frame = 1;
            } else {
                frame = 0;
            }
            px += 0;
            py += 0 - 4;
            if (px > -11 + 1 && px < 128 + 0 && py > -11 && py < 111) {
                setClip(graphics, px, py, 11 - 1, 11);
                graphics.drawImage(markerImage, px - frame * (11 - 1) - 42, py, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Types 6 to 9 get an extra overlay from the effects sheet on top of their frame.
        if (type >= OBJ_STONEBROKEN && type <= OBJ_EGGOPEN) {
            int objectX2 = this.objects[j * 6 + 1];
            int objectY2 = this.objects[j * 6 + 2];
            px = objectX2 - viewX;
            py = objectY2 - viewY;
            px += 0;
            py += 0 - 3;
            if (px > -11 && px < 128 + 0 && py > -11 && py < 111) {
                setClip(graphics, px, py, 11, 11);
                graphics.drawImage(effectsImage, px - 30, py, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * The <code>paintSlot</code> method paints a vent or a hatch.
     */

    private void paintSlot(Graphics graphics, int index) {
        int offsetX = 0;
        int offsetY = 0;
        int px, py;
        int j;
        // Slot numbers below 6 are vents; 6 and up are hatches at index - 6.
        if (index < 6) {
            px = this.vents[index * 2];
            py = this.vents[index * 2 + 1];
            j = index;
        } else {
            px = this.hatches[(j = index - 6) * 2];
            py = this.hatches[j * 2 + 1];
        }
        boolean highlighted = false;
        if (px == this.ghostX && py == this.ghostY || px == this.dragX && py == this.dragY) {
            highlighted = true;
        }
        int px2 = px * 11 + offsetX;
        int py2 = py * 9 + offsetY - 3;
        px = px2 - viewX;
        py = py2 - viewY;
        if (px > -10 && px < 128 && py > -11 && py < 111) {
            setClip(graphics, px, py, 10, 11);
            // Slots pending placement or removal use the frame at sheet x 22; others use the one
            // at x 32.
            if (!highlighted) 
                px -= 10;
            graphics.drawImage(markerImage, px - 22, py, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The <code>paintMessageSpot</code> method paints the bobbing marker
     * of a message spot.
     */

    private void paintMessageSpot(Graphics graphics, int index) {
        int j = index;
        int px = this.messageSpots[j * 3] * 11 + 1;
        int py = this.messageSpots[j * 3 + 1] * 9 - 8;
        px = px - viewX;
        py = py - viewY;
        int bob;
        // The bob follows the same wave as the animated tiles, lifting the marker 2 pixels for
        // half of each 20-step cycle.
        if ((this.messageSpots[j * 3] + this.animPhase + this.messageSpots[j * 3 + 1]) % (10 * 2) < 10) {
            bob = 0;
        } else {
            bob = 2;
        }
        py -= bob;
        if (px > -9 && px < 128 && py > -14 && py < 111) {
            setClip(graphics, px, py, 9, 14);
            graphics.drawImage(effectsImage, px - 41, py, Graphics.LEFT | Graphics.TOP);
        }
    }
    /**
     * Trims the clip at the left and top screen edges and at the view's bottom, y 111; the right
     * edge is left to the Graphics clip.
     */
    private void setClip(Graphics graphics, int x, int y, int width, int height) {
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (y + height > 111) {
            height = 111 - y;
        }
        graphics.setClip(x, y, width, height);
    }
}
