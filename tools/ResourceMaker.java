import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files (not packaged into the game):
 *   java tools/ResourceMaker.java src/main/resources
 *
 * /en        byte count, then count strings (writeUTF). getText(i) is
 *            strings[i], GameMIDlet.getLabel(i) is strings[i + 20], the level
 *            speeches use the text ids from 62 on.
 * /en.hlp    one writeUTF string: the help text.
 * /graphics.dat  13 PNGs back to back, each padded to the size that
 *            GameCallback.loadImage expects with a tEXt chunk before IEND.
 * /splash.png, /title.png  the splash and title screens.
 * /level.bin byte level count, one int per level (bytes from the end of that
 *            int to the level's data), then the levels: short w, short h,
 *            w*h tile bytes, byte spawners, byte message spots, two unused
 *            bytes, short record count, then records of short 0, byte kind:
 *            0 header: short time (s), byte floor (0..2), short bear A x, y,
 *              bear B x, y, door x, y, byte next level
 *            1 spawner: short x, y, byte creature kind (0..3), byte count,
 *              short area x, y, w, h, byte respawn (s)
 *            2 message spot: short x, y (-1, -1: played by the code), byte n,
 *              n times byte mode (0..4), short text id
 *            3 hatch: short x, y          4 stone: short x, y
 *            Coordinates are inner ones; the code adds a border of water.
 * All art is a flat placeholder fill, one colour per image (per tile in the
 * tile strip).
 */
public class ResourceMaker
{
    static final String[] STRINGS = {
        "Resume", "Help", "High Scores", "Exit", "Options", "Back", "", "", "", "",
        "New Game", "About", "On", "Off", "Sound ", "", "", "", "Menu", "Select",
        "Level", "", "", "", "World", "The bears were caught!", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "Time is up!", "Try again", "Time bonus", "Bonus", "Lives bonus",
        "Total", "Level complete!", "Score", "New high score!",
        // 62.. speeches
        "Bruno: The keeper left the gate open. Time for a breakout!",
        "Bella: The door only opens when we both stand beside it.",
        "Bruno: I push stones and ring my bell. Bella lifts hatches and sets vents.",
        "Push a stone into the water and it makes a bridge.",
        "A pit breaks a stone. Bella lifts a hatch with 5.",
        "Red tiles turn a rolling stone.",
        "Bruno: We are out! Smell that fresh air.",
        "Bella: No more cages for us. Thanks for playing!"
    };

    static final String HELP = "Get both bears out of each level before the clock runs out. "
        + "The door opens when Bruno and Bella both stand beside it.\n"
        + "Keys: arrows or 2, 4, 6, 8 move the bear, 5 acts, 0 switches bear, "
        + "the soft key opens the menu.\n"
        + "Bruno pushes stones and throws his bell, which turns a dino into a stone "
        + "and stuns a laser bear. Bella lifts hatches and sets vents that block the way.\n"
        + "A stone pushed into the water makes a bridge; pits break stones and red "
        + "tiles turn them. Yellow tiles give a bonus. Green tiles are safe: "
        + "creatures ignore a bear there. A bear hit by a creature costs a life.";

    // image sizes in pixels and the byte size each must have in graphics.dat
    static final int[][] IMAGES = {
        {72, 11, 482, 0xb0b0b0}, {33, 15, 397, 0x603010}, {50, 15, 373, 0xffffc0},
        {33, 52, 491, 0xe06020}, {54, 80, 1338, 0xc00000}, {26, 19, 352, 0x00c0c0},
        {34, 22, 358, 0xff60ff}, {109, 10, 461, 0xffffff}, {39, 76, 1011, 0x8b4513},
        {39, 76, 1174, 0xe0c090}, {75, 24, 891, 0xffd0a0}, {10, 22, 200, 0x2c73a3}
    };

    // tiles 0..35: water (3 floors x 3), ground, safe, pit, walls,
    // one-way, spawner, bonus, unused, bridge, deflectors
    static final int[] TILES = {
        0x2060c0, 0x1850b0, 0x1040a0, 0x207090, 0x186080, 0x105070, 0x3040a0, 0x283890, 0x203080,
        0x70a040, 0xa0e070, 0x202020, 0x808080, 0x888888, 0x909090, 0x787878, 0x707070, 0x989898,
        0xa0a0a0, 0x686868, 0x606060, 0xa8a8a8, 0xb0b0b0, 0xd08030, 0xd0a030, 0x8040a0, 0x9050b0,
        0xa060c0, 0xf0e040, 0xe0d030, 0x70a040, 0x806040, 0xc04040, 0xd05050, 0xb03030, 0xe06060
    };

    // A, B: bears; D: door; S: stone; H: hatch; M: message spot; @: spawner;
    // on ground. ~ water, . ground, , safe, o pit, # wall, = 23, ! 24, $ bonus,
    // a..d deflectors 32..35
    static final String[][] MAPS = {
        {"##########", "#...D..M.#", "#........#", "#....$...#", "#........#",
         "#~~A.B#..#", "#..S.....#", "#..~..,,.#", "#@......$#", "##########"},
        {"##########", "#...D...M#", "#.......H#", "#.o..$...#", "#.S......#",
         "#~~A.B#=.#", "#...S..!.#", "#......H.#", "#@.....o$#", "##########"},
        {"##########", "#...D...M#", "#.......b#", "#aS..$...#", "#........#",
         "#~~A.B#..#", "#.......S#", "#c......d#", "#@.....,$#", "##########"}
    };

    public static void main(String[] args)
    throws Exception
    {
        File dir = new File(args[0]);

        DataOutputStream out = open(dir, "en");
        out.writeByte(STRINGS.length);
        for (int i = 0; i < STRINGS.length; ++i)
            out.writeUTF(STRINGS[i]);
        out.close();

        out = open(dir, "en.hlp");
        out.writeUTF(HELP);
        out.close();

        out = open(dir, "graphics.dat");
        for (int i = 0; i < IMAGES.length; ++i)
            out.write(png(IMAGES[i][0], IMAGES[i][1], IMAGES[i][2], new int[] {IMAGES[i][3]}, 1));
        out.write(png(66, 54, 1496, TILES, 6));
        out.close();

        out = open(dir, "splash.png");
        out.write(png(96, 64, 0, new int[] {0x2aafeb}, 1));
        out.close();

        out = open(dir, "title.png");
        out.write(png(128, 111, 0, new int[] {0x005b79}, 1));
        out.close();

        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        int[] starts = new int[30];
        for (int i = 0; i < 30; ++i)
        {
            starts[i] = levels.size();
            level(new DataOutputStream(levels), i);
        }
        out = open(dir, "level.bin");
        out.writeByte(30);
        for (int i = 0; i < 30; ++i)
            out.writeInt(4 * (30 - i - 1) + starts[i]);
        levels.writeTo(out);
        out.close();
    }

    static DataOutputStream open(File dir, String name)
    throws Exception
    {
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    /**
     * A PNG of w x h pixels in cells of w / across pixels, one colour each,
     * padded to size bytes when size is not 0.
     */
    static byte[] png(int w, int h, int size, int[] colours, int across)
    throws Exception
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int cw = w / across;
        int ch = h / (colours.length / across);
        for (int y = 0; y < h; ++y)
            for (int x = 0; x < w; ++x)
                img.setRGB(x, y, colours[(y / ch) * across + x / cw]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        byte[] raw = bytes.toByteArray();
        if (size == 0)
            return raw;
        if (raw.length + 20 > size)
            throw new IllegalStateException("PNG of " + raw.length + " bytes exceeds " + size);

        // insert a tEXt chunk before IEND (the last 12 bytes)
        byte[] text = new byte[size - raw.length - 12];
        System.arraycopy("Comment".getBytes("ISO-8859-1"), 0, text, 0, 7);
        for (int i = 8; i < text.length; ++i)
            text[i] = ' ';
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(chunk);
        data.writeInt(text.length);
        data.writeBytes("tEXt");
        data.write(text);
        CRC32 crc = new CRC32();
        crc.update(chunk.toByteArray(), 4, text.length + 4);
        data.writeInt((int) crc.getValue());

        ByteArrayOutputStream padded = new ByteArrayOutputStream();
        padded.write(raw, 0, raw.length - 12);
        chunk.writeTo(padded);
        padded.write(raw, raw.length - 12, 12);
        return padded.toByteArray();
    }

    /**
     * Level i: world i / 5 uses map i / 10, floor i / 5 % 3 and the creature
     * kind (i + 2) % 4. Level 0 has the intro speech, level 29 the outro.
     */
    static void level(DataOutputStream out, int i)
    throws Exception
    {
        String[] map = MAPS[i / 10];
        int floor = i / 5 % 3;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream rec = new DataOutputStream(records);
        int count = 3;
        int spots = 1;
        int[] pos = new int[10];

        out.writeShort(10);
        out.writeShort(10);
        for (int y = 0; y < 10; ++y)
            for (int x = 0; x < 10; ++x)
            {
                char c = map[y].charAt(x);
                int tile = "~.,o#=!$abcd".indexOf(c);
                tile = tile < 0 ? 9 : new int[] {floor * 3, 9, 10, 11, 12, 23, 24, 28, 32, 33, 34, 35}[tile];
                out.writeByte(tile);

                int at = "AB@DM".indexOf(c);
                if (at >= 0)
                {
                    pos[at * 2] = x;
                    pos[at * 2 + 1] = y;
                }
                if (c == 'H' || c == 'S')
                {
                    rec.writeShort(0);
                    rec.writeByte(c == 'H' ? 3 : 4);
                    rec.writeShort(x);
                    rec.writeShort(y);
                    ++count;
                }
            }

        // message spots
        if (i == 0)
            spot(rec, -1, -1, new int[] {0, 62, 1, 63, 0, 64});
        if (i == 29)
            spot(rec, -1, -1, new int[] {0, 68, 1, 69});
        spot(rec, pos[8], pos[9], new int[] {2, 65 + i / 10});
        if (i == 0 || i == 29)
        {
            ++count;
            ++spots;
        }

        // spawner: one creature (dino and hand stroller two) in columns 1
        // to 3 of rows 7 and 8
        int kind = (i + 2) % 4;
        rec.writeShort(0);
        rec.writeByte(1);
        rec.writeShort(pos[4]);
        rec.writeShort(pos[5]);
        rec.writeByte(kind);
        rec.writeByte(kind == 1 || kind == 2 ? 1 : 2);
        rec.writeShort(1);
        rec.writeShort(7);
        rec.writeShort(3);
        rec.writeShort(2);
        rec.writeByte(5);

        out.writeByte(1);
        out.writeByte(spots);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(count);

        // header
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(90 + 10 * (i % 5));
        out.writeByte(floor);
        out.writeShort(pos[0]);
        out.writeShort(pos[1]);
        out.writeShort(pos[2]);
        out.writeShort(pos[3]);
        out.writeShort(pos[6]);
        out.writeShort(pos[7]);
        out.writeByte(i + 1);
        records.writeTo(out);
    }

    static void spot(DataOutputStream rec, int x, int y, int[] texts)
    throws Exception
    {
        rec.writeShort(0);
        rec.writeByte(2);
        rec.writeShort(x);
        rec.writeShort(y);
        rec.writeByte(texts.length / 2);
        for (int j = 0; j < texts.length; j += 2)
        {
            rec.writeByte(texts[j]);
            rec.writeShort(texts[j + 1]);
        }
    }
}
