/*
 * Runs a pool of maxCount MazeActor slots that appear at one tile of a Level, driven by update
 * once per frame with elapsed milliseconds. Types LASERBEAR and BEANBOT put slot 0 on the tile at
 * once. Every other type reserves a free slot, marks the tile, waits out timed delays and checks
 * that no player, triggered object or actor of any spawner is on the tile before activating it.
 * Each active actor is reported to the level as an event of kind 11, keyed by ownerId in the upper
 * 16 bits and slot index in the lower, carrying its current row. count tracks reserved and live
 * actors against maxCount and drops only through releaseSlot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Spawner {
    private int tileX, tileY;
    private int type, ownerId;
    /**
     * timer counts down in milliseconds; it is reused for the first-spawn wait, the spawn delays
     * and the respawn gap.
     */
    private int timer, respawnTime, areaX;
    private int maxCount, count, spawnIndex;
    private int areaY, areaW, areaH;
    private MazeActor[] slots;
    private Level level;
    /**
     * True from the moment a slot is reserved until its actor is placed.
     */
    private boolean spawning;

    public Spawner(Level level, int ownerId, int tileX, int tileY,
                   int spawnType, int maxCount, int areaX, int areaY, int areaW, int areaH,
                   int respawnTime, Image image) {
        this.level = level;
        this.ownerId = ownerId;
        this.tileX = tileX;
        this.tileY = tileY;
        type = spawnType;
        this.maxCount = maxCount;
        spawning = false;
        // The first slot search happens after one second.
        timer = 1000;
        slots = new MazeActor[maxCount];
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaW = areaW;
        this.areaH = areaH;
        this.respawnTime = respawnTime;
        count = 0;
        for (int i = 0; i < slots.length; i++) {
            // Slots start with -1 position arguments; update treats a slot whose column is below
            // zero as free.
            slots[i] = new MazeActor(this.level, this, i, type, -1, -1, 0, image);
        }
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public int getAreaX() {
        return areaX;
    }

    public int getAreaY() {
        return areaY;
    }

    public int getAreaW() {
        return areaW;
    }

    public int getAreaH() {
        return areaH;
    }

    public int getType() {
        return type;
    }

    public MazeActor[] getSlots() {
        return slots;
    }

    public void clearSlots() {
        // update and drawSlot index slots, so neither may run after this.
        slots = null;
    }

    public void releaseSlot() {
        // Frees room under maxCount so another spawn can begin.
        count--;
    }

    public void removeSlotEvent(int index) {
        // Example: ownerId 3, index 2 gives key 0x30002; index must stay below 65536 to keep the
        // two fields apart.
        int key = (ownerId << 16) | index;
        level.removeEvent(11, key);
    }

    public void update(int elapsedTimeMs) {
        // types 31 and 32 are placed immediately, without a spawn delay
        if (type == MazeActor.CREATURE_LASERBEAR ||
                type == MazeActor.CREATURE_BEANBOT) {
            // Only slot 0 is used here, so these types place at most maxCount actors until
            // releaseSlot lowers count.
            if (count < maxCount) {
                count++;
                slots[0].reset();
                slots[0].setPosition(tileX, tileY);
                int key = (ownerId << 16) | 0;
                level.pushEvent(11, key, tileY);
            }
        } else {
            if (spawning) {
                timer -= elapsedTimeMs;
                if (timer < 0) {
                    // The reservation step set this tile to 26, so the first expiry normally lands
                    // in the else branch: the tile becomes 27 and another second passes. A spawn
                    // therefore takes at least two one-second delays, unless something else
                    // changes the tile.
                    if (level.getTile(tileX, tileY) != 26) {
                        // spawn delay is finished.
                        boolean canSpawn = true;
                        // check to see if players are occupying target position; if so, disable players
                        CharacterSprite[] players = level.getActors();
                        // Both players are checked, so both can be hit in the same frame; DINOBABY
                        // spawns only wait and do not hit.
                        if (tileX == players[0].getTileX() && tileY == players[0].getTileY()) {
                            if (type != MazeActor.CREATURE_DINOBABY) {
                                players[0].hit();
                            }
                            timer = 1000; // hold off a second
                            canSpawn = false;
                        }
                        if (tileX == players[1].getTileX() && tileY == players[1].getTileY()) {
                            if (type != MazeActor.CREATURE_DINOBABY) {
                                players[1].hit();
                            }
                            timer = 1000; // hold off a second
                            canSpawn = false;
                        }
                        if (level.triggerObject(tileX, tileY)) {
                            timer = 1000;
                            canSpawn = false;
                        }
                        // check to see if existing sprites from any spawner block target tile
                        Spawner[] spawners = level.getSpawners();
                        // Every spawner is scanned, this one included; free slots have a negative
                        // column and cannot match. The local slots hides the field, and break
                        // leaves the inner loop while canSpawn stops the outer one.
                        for (int i = 0; canSpawn && i < spawners.length; i++) {
                            MazeActor[] slots = spawners[i].getSlots();
                            for (int j = 0; canSpawn && j < slots.length; j++) {
                                int col = slots[j].getCol();
                                int row = slots[j].getRow();
                                if (tileX == col && tileY == row) {
                                    timer = 1000; // hold off a second
                                    canSpawn = false;
                                    break;
                                }
                            }
                        }
                        if (canSpawn) {
                            spawning = false;
                            // After a successful spawn the next slot search waits respawnTime
                            // milliseconds.
                            timer = respawnTime;
                            slots[spawnIndex].reset();
                            slots[spawnIndex].setPosition(tileX, tileY);
                            level.setTile(tileX, tileY, (byte) 25);
                            int key = (ownerId << 16) | spawnIndex;
                            level.pushEvent(11, key, tileY);
                        }
                    } else {
                        timer = 1000;
                        level.setTile(tileX, tileY, (byte) 27);
                    }
                }
            } else if (count < maxCount) {
                timer -= elapsedTimeMs;
                if (timer < 0) {
                    // look for an empty slot to spawn into
                    for (int i = 0; i < slots.length; i++) {
                        int col = slots[i].getCol();
                        if (col < 0) {
                            // count active locations to control max spawns
                            spawning = true;
                            timer = 1000;
                            level.setTile(tileX, tileY, (byte) 26);
                            spawnIndex = i;
                            // count rises at reservation, not activation, so a pending spawn
                            // already counts toward maxCount.
                            count++;
                            break;
                        }
                    }
                }
            }
        }
        // allow actors to move
        for (int i = 0; i < slots.length; i++) {
            int col = slots[i].getCol();
            if (col >= 0) {
                // report row changes of active actors to the level
                int oldRow = slots[i].getRow();
                slots[i].update(elapsedTimeMs);
                int newRow = slots[i].getRow();
                // Only a row change is reported, so the level's event for each slot always carries
                // that actor's current row.
                if (newRow != oldRow) {
                    int key = (ownerId << 16) | i;
                    level.replaceEvent(11, key, newRow);
                }
            }
        }
    }

    public void drawSlot(Graphics g, int slot) {
        // No bounds check; slot must be between 0 and maxCount - 1.
        slots[slot].draw(g);
    }

}
