/*
 * Writes the binary files the game loads into the directory given as the first argument: a keyed
 * config file, one text pack per numbered texts file, one silent MIDI record in each of r2 to r4,
 * and r5 with the scene graph and vector sprites. Every file except the config goes through block,
 * which puts an offset table in front of the records so any record can be found by index. Sprites
 * are built by Seq and Frame, where frame() adds a Frame that rect and line calls fill with
 * drawing pieces before Seq.bytes() serialises the whole sequence. sceneGraph lays out menus,
 * frame lists and conditions behind an action table, using menu, row, option and text for the menu
 * records.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Build tool, not part of the game: writes the data blocks the game reads (config "p", the
 * language packs "l<n>_0", the scene graph, sprites and sounds in "r<n>") into the classes output.
 * Usage: java tools/PackData.java target/classes.
 */
public class PackData {

    /**
     * DataOutputStream.write keeps only the low byte, so this fills a one-byte slot that holds no
     * action or entry, as in menu rows, soft keys, condition records and the per-frame bytes of a
     * Seq header.
     */
    static final int NONE = 255;

    /**
     * args[0] must name the output directory; the texts are read from a tools directory relative
     * to the working directory.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        File here = new File("tools");
        writeConfig(new File(out, "p"));
        // Languages are numbered from 0 and the loop stops at the first missing texts file, so
        // with texts_0 and texts_2 only l0_0 is written.
        for (int lang = 0; new File(here, "texts_" + lang + ".txt").exists(); lang++) {
            write(new File(out, "l" + lang + "_0"), textBlock(new File(here, "texts_" + lang + ".txt")));
        }
        // r2, r3 and r4 each get a one-record block holding the same silent MIDI bytes.
        byte[] silence = silentMidi();
        for (int block = 2; block <= 4; block++) {
            write(new File(out, "r" + block), block(new byte[][] {silence}));
        }
        write(new File(out, "r5"), block(gameRecords()));
    }

    // ---- Blocks ----

    static byte[] block(byte[][] records) throws IOException {
        // Layout: total byte length, record count, each record's start offset from the block's
        // first byte, then the records back to back. With records of 5 and 0 bytes, head is 16,
        // the offsets are 16 and 21 and the total is 21; an empty record gets the same offset as
        // the one after it.
        int head = 8 + 4 * records.length;
        int total = head;
        for (int i = 0; i < records.length; i++) {
            total += records[i].length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeInt(total);
        dos.writeInt(records.length);
        int start = head;
        for (int i = 0; i < records.length; i++) {
            dos.writeInt(start);
            start += records[i].length;
        }
        for (int i = 0; i < records.length; i++) {
            dos.write(records[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * Replaces any existing file with exactly these bytes.
     */
    static void write(File file, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(data);
        fos.close();
    }

    // ---- Config and texts ----

    static void writeConfig(File file) throws IOException {
        // Each entry is a one-byte key followed by its value as a UTF string with a two-byte
        // length; no count or terminator is written, so the file ends right after the last value.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        String[][] config = {
            {"2", "12"},
            {"5", "http://localhost/games?g=1!.!nolink"},
            {"16", "1"},
            {"23", "1"}
        };
        // The key string is parsed and only its low byte written, so "16" becomes the byte 16.
        for (int i = 0; i < config.length; i++) {
            dos.write(Integer.parseInt(config[i][0]));
            dos.writeUTF(config[i][1]);
        }
        write(file, bytes.toByteArray());
    }

    /** Each line of the text file is "id text"; ids that are missing are empty texts. */
    static byte[] textBlock(File file) throws IOException {
        // The TreeMap keeps texts in id order; the TreeSet sorts characters and drops duplicates,
        // so the table lists each distinct character once, in char order.
        TreeMap texts = new TreeMap();
        TreeSet chars = new TreeSet();
        List lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            // Lines with no space, or with one at the start, are skipped; the text is everything
            // after the first space, so it may hold further spaces. A repeated id keeps its last
            // text, and a non-numeric id throws NumberFormatException.
            int space = line.indexOf(' ');
            if (space > 0) {
                String text = line.substring(space + 1);
                texts.put(Integer.valueOf(line.substring(0, space)), text);
                for (int c = 0; c < text.length(); c++) {
                    chars.add(Character.valueOf(text.charAt(c)));
                }
            }
        }
        StringBuffer table = new StringBuffer();
        for (Iterator i = chars.iterator(); i.hasNext();) {
            table.append(((Character) i.next()).charValue());
        }
        // Each character is stored as a one-byte index into this table, which can only address 256
        // entries.
        if (table.length() > 256) {
            throw new IOException("more than 256 characters in " + file);
        }
        // The record count is the highest id plus one; lastKey throws NoSuchElementException when
        // no line was kept.
        byte[][] records = new byte[((Integer) texts.lastKey()).intValue() + 1][];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // Record 0 is two zero bytes and the character table as a UTF string, so a text given id 0
        // is never written.
        dos.write(0);
        dos.write(0);
        dos.writeUTF(table.toString());
        records[0] = bytes.toByteArray();
        for (int id = 1; id < records.length; id++) {
            String text = (String) texts.get(Integer.valueOf(id));
            // Each character becomes its table index, so index 200 is stored as the byte -56 and
            // must be read back unsigned; ids with no line give empty records.
            records[id] = new byte[text == null ? 0 : text.length()];
            for (int c = 0; c < records[id].length; c++) {
                records[id][c] = (byte) table.toString().indexOf(text.charAt(c));
            }
        }
        return block(records);
    }

    /** A type 0 MIDI file whose only track ends at once. */
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    // ---- Records of r5 ----

    static byte[][] gameRecords() throws IOException {
        // r5 always has 38 records; any index not set below stays an empty array and so shares its
        // offset with the next record.
        byte[][] r = new byte[38][];
        for (int i = 0; i < r.length; i++) {
            r[i] = new byte[0];
        }
        r[0] = sceneGraph();
        r[3] = moreGamesLayout();
        r[4] = splash();
        // scroll arrows: up (5-7) and down (8-10), each idle, pressed, scrolling
        for (int dir = 0; dir < 2; dir++) {
            // Up arrows have the tip on row 0 and the base on row 4, down arrows the reverse, so
            // one arrow method draws both directions.
            int tip = dir == 0 ? 0 : 4;
            int base = dir == 0 ? 4 : 0;
            r[5 + 3 * dir] = arrow(tip, base, new int[] {0}, new int[] {0xFFFFFF00});
            // The pressed and scrolling states alternate two colours at 100 and 150 ms per frame;
            // the idle state has one frame.
            r[6 + 3 * dir] = arrow(tip, base, new int[] {100, 100}, new int[] {0xFFFFFFFF, 0xFFFFFF00});
            r[7 + 3 * dir] = arrow(tip, base, new int[] {150, 150}, new int[] {0xFFFFFF00, 0xFFFF8000});
        }
        r[0x0D] = cursor(0xFFFFFFFF);
        r[0x0E] = cursor(0xFFFF6000);
        // The triangle spans x -4 to 4 inside a box starting at -4 and 9 wide; its two 300 ms
        // frames differ only in colour.
        Seq marker = new Seq(-4, 0, 9, 5);
        marker.frame(300).line(0xFFFF0000, -4, 0, 4, 0).line(0xFFFF0000, -4, 0, 0, 4).line(0xFFFF0000, 4, 0, 0, 4);
        marker.frame(300).line(0xFFFFFF00, -4, 0, 4, 0).line(0xFFFFFF00, -4, 0, 0, 4).line(0xFFFFFF00, 4, 0, 0, 4);
        r[0x0F] = marker.bytes();
        r[0x10] = icon(0xFFFFD000);
        r[0x14] = icon(0xFF909090);
        r[0x13] = icon(0xFF3070FF);
        // One empty frame: the record carries only the 16 x 16 header.
        Seq iconSize = new Seq(0, 0, 16, 16);
        iconSize.frame(0);
        r[0x11] = iconSize.bytes();
        Seq pick = new Seq(0, 0, 16, 16);
        // The second frame is empty, so the outline shows for 200 ms and is gone for 200 ms.
        pick.frame(200).line(0xFFFFFFFF, 1, -1, 20, -1).line(0xFFFFFFFF, 20, -1, 20, 17)
                .line(0xFFFFFFFF, 20, 17, 1, 17).line(0xFFFFFFFF, 1, 17, 1, -1);
        pick.frame(200);
        r[0x20] = pick.bytes();
        Seq gold = new Seq(0, 0, 16, 16);
        gold.frame(150).rect(0xFFFFE040, 3, 0, 16, 16);
        gold.frame(150).rect(0xFFFFC000, 5, 2, 12, 12);
        r[0x16] = gold.bytes();
        Seq score = new Seq(0, 0, 16, 16);
        score.frame(150).rect(0xFFFF4040, 3, 0, 16, 16);
        score.frame(150).rect(0xFFC02020, 5, 2, 12, 12).line(0xFFFFFFFF, 7, 8, 15, 8);
        r[0x15] = score.bytes();
        r[0x17] = digits();
        Seq shot = new Seq(-1, -4, 3, 6);
        shot.frame(80).rect(0xFFFFFF40, -1, -4, 3, 6);
        shot.frame(80).rect(0xFFFFFFFF, -1, -4, 3, 6);
        r[0x18] = shot.bytes();
        r[0x19] = tile(0xFF3C8C3C, 0xFF44A044);
        r[0x1A] = tile(0xFF347A34, 0xFF3C8C3C);
        r[0x1B] = tile(0xFF5A4632, 0xFF6A5640);
        r[0x1C] = tile(0xFF5A4632, 0xFF3C8C3C);
        r[0x1E] = tile(0xFF2E5A2E, 0xFF3C8C3C);
        r[0x1D] = tile(0xFF5A4632, 0xFF3C8C3C);
        r[0x1F] = tile(0xFF707070, 0xFF808080);
        r[0x21] = tower(0xFFFFD000, 0xFF806000);
        r[0x22] = tower(0xFF909090, 0xFF404040);
        r[0x23] = tower(0xFF3070FF, 0xFF102060);
        r[0x24] = wall();
        // The two 250 ms frames move body, feet and eyes by one pixel.
        Seq enemy = new Seq(0, 0, 32, 24);
        enemy.frame(250).rect(0xFFA02080, 8, 4, 16, 14).rect(0xFF601050, 9, 18, 4, 5).rect(0xFF601050, 19, 18, 4, 5)
                .rect(0xFFFFFFFF, 11, 8, 3, 3).rect(0xFFFFFFFF, 18, 8, 3, 3);
        enemy.frame(250).rect(0xFFA02080, 8, 5, 16, 14).rect(0xFF601050, 11, 19, 4, 4).rect(0xFF601050, 17, 19, 4, 4)
                .rect(0xFFFFFFFF, 11, 9, 3, 3).rect(0xFFFFFFFF, 18, 9, 3, 3);
        r[0x25] = enemy.bytes();
        return r;
    }

    static byte[] splash() throws IOException {
        // Each frame redraws all earlier layers and adds one, so the picture builds up over three
        // frames; durations of 600 and 900 exceed 255, which makes bytes() write every duration as
        // two bytes.
        Seq s = new Seq(-40, -30, 80, 60);
        s.frame(600).rect(0xFF3C8C3C, -40, -30, 80, 60);
        s.frame(600).rect(0xFF3C8C3C, -40, -30, 80, 60).rect(0xFF707070, -40, 14, 80, 16);
        s.frame(900).rect(0xFF3C8C3C, -40, -30, 80, 60).rect(0xFF707070, -40, 14, 80, 16)
                .rect(0xFF3070FF, -8, -14, 16, 24).line(0xFFFFFFFF, 0, -14, 0, -26);
        return s.bytes();
    }

    /**
     * durations and colours are parallel, one frame per entry; each frame draws the base and the
     * two sides meeting at the tip.
     */
    static byte[] arrow(int tip, int base, int[] durations, int[] colours) throws IOException {
        Seq s = new Seq(0, 0, 9, 5);
        for (int i = 0; i < durations.length; i++) {
            s.frame(durations[i]).line(colours[i], 0, base, 8, base).line(colours[i], 0, base, 4, tip)
                    .line(colours[i], 8, base, 4, tip);
        }
        return s.bytes();
    }

    static byte[] cursor(int colour) throws IOException {
        // f is filled after both frames exist, which works because frame() returns the Frame held
        // by the sequence and bytes() reads frames only when called. f draws two nested outlines,
        // inset by i, and g one outline, so the border changes thickness every 200 ms.
        Seq s = new Seq(-16, 0, 32, 24);
        Frame f = s.frame(200);
        Frame g = s.frame(200);
        for (int i = 0; i < 2; i++) {
            f.line(colour, -16 + i, i, 15 - i, i).line(colour, 15 - i, i, 15 - i, 23 - i)
                    .line(colour, 15 - i, 23 - i, -16 + i, 23 - i).line(colour, -16 + i, 23 - i, -16 + i, i);
        }
        g.line(colour, -16, 0, 15, 0).line(colour, 15, 0, 15, 23).line(colour, 15, 23, -16, 23).line(colour, -16, 23, -16, 0);
        return s.bytes();
    }

    /** Frame 0 available, frame 1 spent. */
    static byte[] icon(int colour) throws IOException {
        Seq s = new Seq(0, 0, 16, 16);
        s.frame(100).rect(colour, 3, 2, 16, 14);
        // The spent frame greys the box and draws a diagonal across it.
        s.frame(100).rect(0xFF505050, 3, 2, 16, 14).line(0xFF202020, 3, 2, 18, 15);
        return s.bytes();
    }

    static byte[] tile(int colour, int detail) throws IOException {
        // The only frame has duration 0, so the tile is static; 32 x 24 is the same box tower,
        // wall and enemy use.
        Seq s = new Seq(0, 0, 32, 24);
        s.frame(0).rect(colour, 0, 0, 32, 24).rect(detail, 6, 5, 3, 2).rect(detail, 20, 15, 4, 2);
        return s.bytes();
    }

    static byte[] tower(int colour, int dark) throws IOException {
        Seq s = new Seq(0, 0, 32, 24);
        // The dark rect is two pixels larger on each side than the coloured one, and the line
        // rises from the top of the coloured rect to y 0.
        s.frame(0).rect(dark, 5, 3, 22, 19).rect(colour, 7, 5, 18, 15).line(dark, 16, 5, 16, 0);
        return s.bytes();
    }

    /** Frames 0-3 a standing wall (3 left, 2 right, 1 both neighbours down), 4 a broken one. */
    static byte[] wall() throws IOException {
        Seq s = new Seq(0, 0, 32, 24);
        // Frames are added in type order, so frame index equals type and the broken wall lands at
        // index 4; type 0 gets no edge band, types 1 and 3 a left band, types 1 and 2 a right
        // band.
        for (int type = 0; type < 4; type++) {
            Frame f = s.frame(100).rect(0xFFA04020, 0, 4, 32, 16).line(0xFF602010, 0, 12, 31, 12)
                    .line(0xFF602010, 16, 4, 16, 12).line(0xFF602010, 8, 12, 8, 19).line(0xFF602010, 24, 12, 24, 19);
            if (type == 1 || type == 3) {
                f.rect(0xFF602010, 0, 4, 3, 16);
            }
            if (type == 1 || type == 2) {
                f.rect(0xFF602010, 29, 4, 3, 16);
            }
        }
        s.frame(100).rect(0xFF603020, 2, 14, 8, 6).rect(0xFF603020, 14, 16, 6, 4).rect(0xFF603020, 24, 13, 6, 7);
        return s.bytes();
    }

    /** Ten seven-segment digits, 5 x 9; each frame's value is its glyph width. */
    static byte[] digits() throws IOException {
        // Letters a to g index ends: a top, b upper right, c lower right, d bottom, e lower left,
        // f upper left, g middle; digit 7 is "abc", the top and the right side. Frame index equals
        // the digit.
        String[] segments = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
        int[][] ends = {{0, 0, 4, 0}, {4, 0, 4, 4}, {4, 4, 4, 8}, {0, 8, 4, 8}, {0, 4, 0, 8}, {0, 0, 0, 4}, {0, 4, 4, 4}};
        Seq s = new Seq(0, 0, 5, 9);
        for (int d = 0; d < 10; d++) {
            Frame f = s.frame(100);
            f.value = 5;
            for (int i = 0; i < segments[d].length(); i++) {
                int[] e = ends[segments[d].charAt(i) - 'a'];
                f.line(0xFFFFFFFF, e[0], e[1], e[2], e[3]);
            }
        }
        return s.bytes();
    }

    /** One panel per entry of config 5: rows style, title text, alignment, body text. */
    static byte[] moreGamesLayout() throws IOException {
        // Written as a one-byte panel count and then four ints per panel; the two panels differ
        // only in their text ids.
        int[][] panels = {{3, 275, 3, 276}, {3, 277, 3, 278}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.write(panels.length);
        for (int i = 0; i < panels.length; i++) {
            for (int j = 0; j < 4; j++) {
                dos.writeInt(panels[i][j]);
            }
        }
        return bytes.toByteArray();
    }

    // ---- Sequences ----

    static class Frame {
        /**
         * duration is in ms, value is one byte written per frame, and count is the number of
         * pieces, written ahead of them.
         */
        int duration;
        int value;
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(pieces);
        int count;

        /**
         * Piece tag 2, the colour int, then x, y, w and h as single bytes, so -40 is stored as 216
         * and must be read signed.
         */
        Frame rect(int colour, int x, int y, int w, int h) throws IOException {
            dos.write(2);
            dos.writeInt(colour);
            dos.write(x);
            dos.write(y);
            dos.write(w);
            dos.write(h);
            count++;
            return this;
        }

        /**
         * Piece tag 4, the colour int, then both end points as single bytes, truncated the same
         * way as in rect.
         */
        Frame line(int colour, int x, int y, int x2, int y2) throws IOException {
            dos.write(4);
            dos.writeInt(colour);
            dos.write(x);
            dos.write(y);
            dos.write(x2);
            dos.write(y2);
            count++;
            return this;
        }
    }

    static class Seq {
        /**
         * Written into the header as single bytes.
         */
        int originX, originY, width, height;
        Vector frames = new Vector();

        Seq(int originX, int originY, int width, int height) {
            this.originX = originX;
            this.originY = originY;
            this.width = width;
            this.height = height;
        }

        /** A duration of 0 holds the frame forever. */
        Frame frame(int duration) {
            // The Frame is returned so pieces can be chained or added later; later pieces still
            // count because bytes() reads the frames only when it is called.
            Frame f = new Frame();
            f.duration = duration;
            frames.addElement(f);
            return f;
        }

        /**
         * Layout: a flag byte, the frame count, 1, 0, origin x and y, width, height, 0, one NONE
         * byte per frame, the durations, a 0, then for each frame its value, two zero bytes, its
         * piece count as a short and its pieces.
         */
        byte[] bytes() throws IOException {
            // One duration over 255 anywhere makes every duration two bytes, with flag 2; with all
            // frames at 100 ms each duration takes one byte and the flag is 0.
            boolean wide = false;
            for (int i = 0; i < frames.size(); i++) {
                wide |= ((Frame) frames.elementAt(i)).duration > 255;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.write(wide ? 2 : 0);
            dos.write(frames.size());
            dos.write(1);
            dos.write(0);
            dos.write(originX);
            dos.write(originY);
            dos.write(width);
            dos.write(height);
            dos.write(0);
            for (int i = 0; i < frames.size(); i++) {
                dos.write(NONE);
            }
            for (int i = 0; i < frames.size(); i++) {
                if (wide) {
                    dos.writeShort(((Frame) frames.elementAt(i)).duration);
                } else {
                    dos.write(((Frame) frames.elementAt(i)).duration);
                }
            }
            dos.write(0);
            for (int i = 0; i < frames.size(); i++) {
                Frame f = (Frame) frames.elementAt(i);
                dos.write(f.value);
                dos.write(0);
                dos.write(0);
                dos.writeShort(f.count);
                dos.write(f.pieces.toByteArray());
            }
            return bytes.toByteArray();
        }
    }

    // ---- Scene graph ----

    static final int MENUS = 24, FRAME_LISTS = 18, CONDITIONS = 12;

    /** Action -> scene; -1 changes no scene. */
    static final int[] ACTIONS = {
        0, 45, 26, 36, 10, 46, 40, -1, -1, -1,
        -1, 40, 4, 27, 2, 3, 9, -1, -1, -1,
        -1, -1, -1, 4, 4, 24, 24, 7, 23, 30,
        5, 25, 43, 40, 8, 7, 28, 31, 32
    };

    /**
     * Scene ids 0-23 are menus, 24-41 frame lists and 42-53 conditions; each id gets one group
     * byte and one record.
     */
    static byte[] sceneGraph() throws IOException {
        int total = MENUS + FRAME_LISTS + CONDITIONS;
        int[] group = new int[total];
        byte[][] records = new byte[total][];
        // Group -1 is written as the byte 255, and an empty record still gets its own offset
        // entry.
        for (int i = 0; i < total; i++) {
            group[i] = -1;
            records[i] = new byte[0];
        }
        // soft keys: select 0, OK 1, yes 2, exit 3, back 5, no 7
        group[0] = 0;
        // Each row pairs a text id with an action index into ACTIONS: row(15, 2) runs action 2,
        // which ACTIONS maps to scene 26.
        records[0] = menu(0, 3, 3, 3, 1, 0, NONE, 3, 3, new Object[] {
            row(-1, 29), row(15, 2), row(11, 1), row(-1, NONE), row(34, NONE), row(-1, NONE), row(12, 12),
            row(15, 13), row(-1, NONE), row(13, 14), row(16, 30), row(14, 15), row(-1, NONE)});
        group[2] = 1;
        records[2] = menu(1, 1, 3, 13, 1, 5, NONE, -1, NONE, new Object[] {
            text(40), text(41), text(42), text(43), text(-1), text(44), text(-1), text(45)});
        group[3] = 0;
        records[3] = menu(1, 3, 3, 14, 1, 5, NONE, -1, NONE, new Object[] {text(31), text(32), text(33)});
        group[4] = 0;
        records[4] = menu(0, 3, 3, 12, 1, 0, NONE, 5, NONE, new Object[] {
            option(17, 19), row(-1, NONE), row(-1, NONE), row(-1, NONE), row(20, 16), row(21, 28)});
        group[5] = 0;
        records[5] = menu(1, 3, 3, 16, 1, 5, NONE, -1, NONE, new Object[] {text(68)});
        // Scenes 7 and 8 keep group -1.
        records[7] = menu(0, 3, 3, 25, 1, 0, NONE, -1, NONE, new Object[] {row(6, 25), row(8, 26)});
        records[8] = menu(0, 3, 3, 27, 1, 0, NONE, -1, NONE, new Object[0]);
        group[9] = 0;
        records[9] = menu(0, 3, 3, 27, 1, 0, NONE, 5, NONE, new Object[0]);
        group[10] = 2;
        records[10] = menu(0, 3, 3, 9, 1, 0, NONE, 5, 11, new Object[] {
            row(22, 11), option(17, 7), row(-1, NONE), row(-1, NONE), row(-1, NONE), row(23, 6), row(13, 14), row(24, 0)});
        group[23] = 0;
        // Soft key 2 runs action 24, which ACTIONS maps to scene 4; key 7 has no action.
        records[23] = menu(1, 3, 3, 21, 1, 2, 24, 7, NONE, new Object[] {text(26)});
        // frame lists: scene -> group and the action that -2 follows
        int[][] lists = {{24, 4, 31}, {25, 4, 32}, {26, 0, -1}, {27, 0, -1}, {28, 3, 0}, {30, 3, -1},
            {31, 3, 33}, {32, 3, 0}, {36, -1, -1}, {40, 2, -1}};
        for (int i = 0; i < lists.length; i++) {
            group[lists[i][0]] = lists[i][1];
            // A list with no follow action is the single byte 0; one with an action is 1 and then
            // the action byte.
            records[lists[i][0]] = lists[i][2] == -1 ? new byte[] {0} : new byte[] {1, (byte) lists[i][2]};
        }
        // Each condition slot first gets two NONE bytes, so those not in the table below run no
        // action either way.
        for (int i = MENUS + FRAME_LISTS; i < total; i++) {
            records[i] = new byte[] {(byte) NONE, (byte) NONE};
        }
        // conditions: scene, action if true, action if false
        int[][] conditions = {{42, 34, 35}, {43, 36, 0}, {45, 37, 33}, {46, 38, 0}};
        for (int i = 0; i < conditions.length; i++) {
            records[conditions[i][0]] = new byte[] {(byte) conditions[i][1], (byte) conditions[i][2]};
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // A count byte and a 0, then one short per action; -1 is written as 0xFFFF and must be
        // read signed.
        dos.write(ACTIONS.length);
        dos.write(0);
        for (int i = 0; i < ACTIONS.length; i++) {
            dos.writeShort(ACTIONS[i]);
        }
        // Then a 5, the three section sizes and one group byte per scene.
        dos.write(5);
        dos.write(MENUS);
        dos.write(FRAME_LISTS);
        dos.write(CONDITIONS);
        for (int i = 0; i < total; i++) {
            dos.write(group[i]);
        }
        // Offsets count from the start of this record: the bytes so far, the two-byte offset table
        // and the byte written after it. With 39 actions and 54 scenes dos.size() is 2 + 78 + 4 +
        // 54 = 138, so the first record starts at 138 + 108 + 1 = 247.
        int offset = dos.size() + 2 * total + 1;
        for (int i = 0; i < total; i++) {
            dos.writeShort(offset);
            offset += records[i].length;
        }
        dos.write(42);
        for (int i = 0; i < total; i++) {
            dos.write(records[i]);
        }
        return bytes.toByteArray();
    }

    static byte[] menu(int layoutMode, int align, int style, int title, int titleAlign, int key0, int action0,
            int key1, int action1, Object[] items) throws IOException {
        // Layout: item count, layout mode, alignment, style, title text id as an int, five zero
        // bytes, title alignment, each soft key followed by its action byte, then the items as
        // given, which must be byte arrays from row, option or text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.write(items.length);
        dos.write(layoutMode);
        dos.write(align);
        dos.write(style);
        dos.writeInt(title);
        dos.write(new byte[5]);
        dos.write(titleAlign);
        dos.write(key0);
        dos.write(action0);
        dos.write(key1);
        dos.write(action1);
        for (int i = 0; i < items.length; i++) {
            dos.write((byte[]) items[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * Kind 0: text id, 15 zero bytes and the action byte, 21 bytes in all.
     */
    static byte[] row(int textId, int action) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.write(0);
        dos.writeInt(textId);
        dos.write(new byte[15]);
        dos.write(action);
        return bytes.toByteArray();
    }

    /** An Off / On row. */
    static byte[] option(int textId, int action) throws IOException {
        // Kind 1: text id, 20 zero bytes, a 2, text ids 18 and 19, ten zero bytes and the action
        // byte, 45 bytes in all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.write(1);
        dos.writeInt(textId);
        dos.write(new byte[20]);
        dos.write(2);
        dos.writeInt(18);
        dos.writeInt(19);
        dos.write(new byte[10]);
        dos.write(action);
        return bytes.toByteArray();
    }

    static byte[] text(int textId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // Kind 4: text id and five zero bytes with no action byte, 10 bytes in all.
        dos.write(4);
        dos.writeInt(textId);
        dos.write(new byte[5]);
        return bytes.toByteArray();
    }
}
