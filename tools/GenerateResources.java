/*
 * Writes every resource file the game reads into one flat folder (src/main/resources), in the
 * layouts its readers expect: plain placeholder art, legible fonts drawn from DejaVu, short MIDI
 * files, the game data and the string tables of the five languages.
 *
 * Run it from the project folder:  mvn -q compile exec:exec@resources
 * It reads the file names (AssetIndex), the image slots (LookupTables) and the glyph mapping
 * (GameScreen.encodeText) from the compiled game, and the image sizes from LookupTables.java.
 */

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import unnamed.AssetIndex;
import unnamed.GameScreen;
import unnamed.LookupTables;

/**
 * Keeps the output folder in a static field set once by main; every writer goes through write, so
 * each file takes the name AssetIndex gives its resource number.
 */
public class GenerateResources {

    static File out;

    public static void main(String[] args) throws Exception {
        // The first argument, when given, replaces the default folder; mkdirs creates missing
        // parents and does nothing if the folder exists.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        writeColors();
        writeAnimations();
        writeRegions();
        writeGameData();
        writeTracks();
        writeStrings();
        writeFonts();
        writeSounds();
        writeImages();
    }

    /**
     * Replaces the whole file of the given resource number; try-with-resources closes it even when
     * the write fails.
     */
    static void write(int resource, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, AssetIndex.fileNames[resource]))) {
            f.write(data);
        }
    }

    // ---------------------------------------------------------------------------- palette

    // color.dat: 47 RGB entries. Unlisted entries are grey.
    static final int[][] COLORS = {
        {0, 0x000000}, {1, 0x101848}, {2, 0x283040}, {3, 0x787878}, {4, 0xc8c8c8},
        {5, 0xff8c00}, {6, 0x00c8dc}, {7, 0xff40ff}, {8, 0x30c030}, {9, 0xffdc00},
        {13, 0x80808c}, {14, 0x202838}, {15, 0xffffff}, {20, 0xdc1e1e}, {27, 0x28c83c},
        {30, 0xfad200}, {32, 0xe62828}, {37, 0x969696}, {40, 0x6e6e6e}, {46, 0x0c0c1c}};

    static void writeColors() throws IOException {
        // 47 entries of 3 bytes make 141 bytes, red, green and blue in that order.
        byte[] data = new byte[141];
        for (int i = 0; i < 47; i++) {
            int rgb = 0x646464;
            // Scans the whole table for index i: index 15 gives ff ff ff, while an unlisted index
            // such as 10 stays 64 64 64 grey.
            for (int[] c : COLORS) if (c[0] == i) rgb = c[1];
            data[3 * i] = (byte) (rgb >> 16);
            data[3 * i + 1] = (byte) (rgb >> 8);
            data[3 * i + 2] = (byte) rgb;
        }
        write(2, data);
    }

    // ---------------------------------------------------------------------------- animations

    // One frame: command codes and their data shorts.
    static class Frame {
        /**
         * codes holds one entry per command code plus any colour index; data holds the shorts the
         * commands take.
         */
        List<Integer> codes = new ArrayList<>();
        List<Integer> data = new ArrayList<>();
        /**
         * count counts commands, not entries, so color adds two code entries but only one to
         * count.
         */
        int count;

        Frame cmd(int code, int... args) {
            codes.add(code);
            for (int a : args) data.add(a);
            count++;
            return this;
        }
        Frame box(int x, int y, int w, int h) { return cmd(2, x, y, w, h); }
        /**
         * The colour index goes into the code stream, not the data shorts.
         */
        Frame color(int index) { codes.add(10); codes.add(index); count++; return this; }
        Frame anchor(int x, int y) { return cmd(7, x, y); }
        Frame rect(int x, int y, int w, int h) { return cmd(3, x, y, w, h); }
        Frame fill(int x, int y, int w, int h) { return cmd(4, x, y, w, h); }
        Frame oval(int x, int y, int w, int h) { return cmd(6, x, y, w, h); }
    }

    static Frame frame() { return new Frame(); }

    // a box with an outline in the given colour, standing on its anchor point
    static Frame standing(int w, int h, int color) {
        // The box runs from -w/2 to w - w/2 across and from -h to 0 down, so the anchor is its
        // bottom centre: 44 x 32 gives box(-22, -32, 44, 32).
        return frame().box(-w / 2, -h, w, h).color(color).rect(-w / 2, -h, w, h);
    }

    static Frame[] repeat(Frame f, int n) {
        Frame[] frames = new Frame[n];
        // All n slots hold the same Frame object; writeAnimations stores identical frames once
        // anyway.
        Arrays.fill(frames, f);
        return frames;
    }

    // eight frames growing from 1/8 (frame 0, far away) to full size (frame 7)
    static Frame[] growing(int w, int h, int color) {
        Frame[] frames = new Frame[8];
        // Worked size: 46 x 34 gives 5 x 4 at frame 0 and 46 x 34 at frame 7; Math.max keeps every
        // frame at least 1 x 1.
        for (int f = 0; f < 8; f++) frames[f] = standing(Math.max(1, w * (f + 1) / 8), Math.max(1, h * (f + 1) / 8), color);
        return frames;
    }

    static void writeAnimations() throws IOException {
        Frame[][] sprites = new Frame[260][];
        Frame blank = frame().box(-8, -8, 16, 16);
        // Every one of the 260 sprites starts as eight blank 16 x 16 frames, the same array shared
        // by all defaults.
        Arrays.fill(sprites, repeat(blank, 8));
        // full-screen backgrounds of the menu screens
        sprites[206] = new Frame[] {frame().box(0, 0, 240, 320).color(1).fill(0, 0, 240, 320)};
        sprites[207] = new Frame[] {frame().box(0, 0, 240, 320).color(14).fill(0, 0, 240, 320)};
        sprites[208] = new Frame[] {frame().box(0, 0, 240, 320).color(0).fill(0, 0, 240, 320)};
        // layout frames: sizes and the anchor points that text is placed by
        // soft-key boxes: cap, middle (drawn twice, so wide enough to meet itself) and cap
        sprites[219] = repeat(frame().box(0, -13, 4, 13).color(0).fill(0, -13, 4, 13), 8);
        sprites[220] = repeat(frame().box(0, -13, 30, 13).color(0).fill(0, -13, 30, 13), 8);
        // Sharing the array gives sprite 221 the same key as 219, so both point at the same rows.
        sprites[221] = sprites[219];
        sprites[236] = repeat(frame().box(-73, 0, 146, 8), 8);
        sprites[237] = repeat(frame().box(-73, -6, 146, 13), 8);
        sprites[238] = repeat(frame().box(-27, -6, 28, 13).color(13).rect(-27, -6, 28, 13), 8);
        // The anchors are points that text is placed by, not drawn shapes.
        sprites[249] = repeat(frame().box(-73, 0, 146, 20).anchor(-68, 6).anchor(68, 6), 8);
        sprites[250] = repeat(frame().box(-73, 0, 146, 20).color(9).rect(-73, 0, 146, 20).anchor(-68, 6).anchor(68, 6), 8);
        sprites[241] = repeat(frame().box(-73, 0, 146, 44).anchor(0, 6).anchor(0, 18).anchor(0, 32), 8);
        sprites[222] = repeat(frame().box(-73, 0, 146, 54).anchor(0, 6).anchor(0, 20).anchor(0, 38), 8);
        sprites[252] = repeat(frame().box(-73, 0, 146, 48).anchor(0, 6).anchor(0, 22), 8);
        sprites[253] = repeat(frame().box(-73, 0, 146, 16).anchor(0, 4), 8);
        sprites[218] = repeat(frame().box(-73, 0, 146, 40).anchor(0, 6).anchor(0, 22), 8);
        sprites[217] = repeat(frame().box(-73, -60, 146, 60).anchor(0, -56), 8);
        sprites[216] = repeat(frame().box(-73, 0, 146, 120).anchor(0, 6).anchor(-66, 22).anchor(-66, 60).anchor(66, 84), 8);
        // Sprites 144 to 146 are identical, so the dedup below stores their frames once.
        for (int i = 144; i <= 146; i++) sprites[i] = repeat(frame().box(-30, -8, 60, 16).color(9).rect(-30, -8, 60, 16), 8);
        sprites[149] = repeat(frame().box(-40, -4, 80, 8).color(15).rect(-40, -4, 80, 8), 8);
        sprites[151] = repeat(frame().box(-2, -4, 4, 8).color(9).fill(-2, -4, 4, 8), 8);
        sprites[152] = sprites[151];
        sprites[173] = repeat(frame().box(-4, -8, 8, 8).color(9).fill(-4, -8, 8, 8), 8);
        // the race's dashboard, under the HUD at the bottom of the screen
        sprites[143] = new Frame[] {frame().box(-120, -35, 240, 35).color(2).fill(-120, -35, 240, 35)};
        // visible placeholders: the highlighted row, the round check mark, the price warning
        sprites[215] = repeat(frame().box(5, 0, 146, 11).color(15).rect(5, 0, 146, 11), 8);
        sprites[178] = repeat(frame().box(-4, 0, 8, 8).color(8).fill(-4, 0, 8, 8), 8);
        sprites[175] = repeat(frame().box(-8, -8, 16, 16).color(20).rect(-8, -8, 16, 16), 8);
        // menu cursors: the option row and picker arrows, the tuner category and level rows, the cup
        sprites[212] = repeat(frame().box(-3, -3, 6, 6).color(15).oval(-3, -3, 6, 6), 8);
        sprites[213] = sprites[212];
        sprites[257] = repeat(frame().box(-16, -12, 32, 24).color(15).rect(-16, -12, 32, 24), 8);
        sprites[259] = repeat(frame().box(-76, -12, 152, 12).color(15).rect(-76, -12, 152, 12), 8);
        sprites[136] = repeat(frame().box(-4, -8, 150, 16).color(15).rect(-4, -8, 150, 16), 8);
        // stat sliders: the track, and a bar up to the marker (the slider clips it on the left),
        // one colour for each upgrade level
        sprites[233] = repeat(frame().box(-93, -4, 93, 8).color(13).rect(-93, -4, 93, 8), 8);
        int[] levelColors = {4, 8, 9, 5, 20};
        for (int i = 0; i < 5; i++) sprites[228 + i] = repeat(frame().box(-93, -3, 93, 6).color(levelColors[i]).fill(-93, -3, 93, 6), 8);
        // start lights: frame f lights f + 1 lamps, green at the last
        sprites[161] = new Frame[4];
        for (int f = 0; f < 4; f++) {
            // Lamps are 10-pixel ovals 11 pixels apart, red (colour 20) while counting and green
            // (colour 27) in frame 3, when all four are lit.
            Frame lights = frame().box(-22, 0, 44, 10).color(f == 3 ? 27 : 20);
            for (int lamp = 0; lamp <= f; lamp++) lights.oval(-22 + 11 * lamp, 0, 10, 10);
            sprites[161][f] = lights;
        }
        // cars and track objects
        for (int i = 39; i <= 104; i++) sprites[i] = repeat(standing(44, 32, 5), 8);
        for (int i = 105; i <= 110; i++) sprites[i] = growing(46, 34, 6);
        for (int i = 179; i <= 186; i++) sprites[i] = growing(24, 40, i <= 180 ? 9 : 8);
        for (int i = 187; i <= 194; i++) sprites[i] = repeat(standing(8, 40, i == 190 || i >= 193 ? 15 : 7), 8);

        // Two shorts per sprite: the index of its first frame row and its frame count.
        short[] frameIndex = new short[520];
        List<Integer> rows = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        List<Integer> data = new ArrayList<>();
        // rowOf maps one frame's text to its packed code and data offsets; firstRowOf maps a whole
        // sprite's text to its first row.
        Map<String, Integer> rowOf = new HashMap<>();
        Map<String, Integer> firstRowOf = new HashMap<>();
        for (int s = 0; s < 260; s++) {
            Frame[] frames = sprites[s];
            String key = "";
            // The key joins the toString of each frame's lists, so sprites with identical frames
            // get equal keys.
            for (Frame f : frames) key += f.codes + "" + f.data + ";";
            Integer first = firstRowOf.get(key);
            if (first == null) {
                // rows holds four shorts per frame, so its size over 4 is the next row index.
                first = rows.size() / 4;
                firstRowOf.put(key, first);
                for (Frame f : frames) {
                    Integer start = rowOf.get(f.codes + "" + f.data);
                    if (start == null) {
                        // Packs the code offset into the high 16 bits and the data offset into the
                        // low 16; the caps below keep both within range.
                        start = codes.size() << 16 | data.size();
                        rowOf.put(f.codes + "" + f.data, start);
                        codes.addAll(f.codes);
                        data.addAll(f.data);
                    }
                    // Each row is four shorts: command count, 100, code offset, data offset.
                    rows.addAll(Arrays.asList(f.count, 100, start >> 16, start & 0xffff));
                }
            }
            // The first sprite, a blank, takes row 0 with 8 frames, and every later blank sprite
            // shares that entry.
            frameIndex[2 * s] = (short) (int) first;
            frameIndex[2 * s + 1] = (short) frames.length;
        }
        // The three sections have fixed sizes, 2808 shorts of rows (702 frames), 1996 code bytes
        // and 5336 data shorts, so anything bigger is refused before writing.
        if (rows.size() > 2808 || codes.size() > 1996 || data.size() > 5336) throw new IllegalStateException("animdata too big");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (short v : frameIndex) o.writeShort(v);
        // Each section is padded with zeros to its full size, so the file layout never changes.
        for (int i = 0; i < 2808; i++) o.writeShort(i < rows.size() ? rows.get(i) : 0);
        for (int i = 0; i < 1996; i++) o.writeByte(i < codes.size() ? codes.get(i) : 0);
        for (int i = 0; i < 5336; i++) o.writeShort(i < data.size() ? data.get(i) : 0);
        write(0, bytes.toByteArray());
    }

    // image.dat: 343 regions of one pixel; the placeholder animations draw none of them
    static void writeRegions() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Each region is 9 bytes, a byte then four shorts, 3087 bytes in all; the first byte
        // cycles as r % 231.
        for (int r = 0; r < 343; r++) {
            o.writeByte(r % 231);
            o.writeShort(0);
            o.writeShort(0);
            o.writeShort(1);
            o.writeShort(1);
        }
        write(4, bytes.toByteArray());
    }

    // ---------------------------------------------------------------------------- game data

    static void writeGameData() throws IOException {
        // tracks.bin: 11 tracks {name, file, theme}; the theme follows the cup that owns the track
        int[] themes = {1, 1, 1, 0, 2, 0, 0, 2, 2, 2, 2};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // One count byte, then three bytes per track; name and file of track i are both entry i.
        o.writeByte(11);
        for (int i = 0; i < 11; i++) {
            o.writeByte(i);
            o.writeByte(i);
            o.writeByte(themes[i]);
        }
        write(278, bytes.toByteArray());

        // events.bin: 3 cups {name, banner, header, rounds}, rounds {member, name, track, prize}
        int[][] cups = {{0, 0, 1, 3, 1, 0, 3000}, {4, 2, 3, 3, 5, 3, 6000}, {8, 4, 5, 5, 9, 6, 10000}};
        bytes = new ByteArrayOutputStream();
        o = new DataOutputStream(bytes);
        o.writeByte(3);
        for (int[] c : cups) {
            o.writeByte(c[0]);
            o.writeByte(c[1]);
            o.writeByte(c[2]);
            o.writeByte(c[3]);
            // Each round is the round number j, its name and track counted on from the cup's
            // first, and the prize as a short; the cups use tracks 0-2, 3-5 and 6-10.
            for (int j = 0; j < c[3]; j++) {
                o.writeByte(j);
                o.writeByte(c[4] + j);
                o.writeByte(c[5] + j);
                o.writeShort(c[6]);
            }
        }
        write(3, bytes.toByteArray());

        // cars.bin: 6 cars, each a little faster and dearer than the one before
        int[] costs = {10000, 14000, 18000, 22000, 26000, 30000};
        int[] accel = {60, 50, 42, 34, 26, 18};
        int[] top = {80, 140, 200, 260, 330, 400};
        bytes = new ByteArrayOutputStream();
        o = new DataOutputStream(bytes);
        o.writeByte(6);
        for (int i = 0; i < 6; i++) {
            // grade scales every row of car i: 1.0 for car 0 up to 1.25 for car 5.
            double grade = 1 + 0.05 * i;
            o.writeByte(i);
            o.writeByte(0);
            o.writeByte(0);
            o.writeInt(costs[i]);
            o.writeByte(i);
            // A 16.16 value rising from 45875 (0.70) for car 0 to 58982 (0.90) for car 5.
            o.writeInt((int) ((0.70 + 0.04 * i) * 65536));
            o.writeInt(65536);
            o.writeInt(65536);
            o.writeInt(65536);
            // Six rows follow, each an acceleration, a zero and a top speed in 16.16: for car 2
            // the first row's acceleration is 60 x 1.1 = 66, written as 66 << 16.
            o.writeByte(6);
            for (int j = 0; j < 6; j++) {
                o.writeInt((int) (accel[j] * grade * 65536));
                o.writeInt(0);
                o.writeInt((int) (top[j] * grade * 65536));
            }
        }
        write(1, bytes.toByteArray());

        // tunershop.bin: 4 kinds of upgrade, 4 levels each, x1.1 to x1.4
        bytes = new ByteArrayOutputStream();
        o = new DataOutputStream(bytes);
        o.writeByte(4);
        for (int k = 0; k < 4; k++) {
            // Kind k uses bytes 6k and 6k + 1 and then 6k + 2 to 6k + 5 for its levels, so the
            // four kinds cover 0-23 without overlap.
            o.writeByte(6 * k);
            o.writeByte(6 * k + 1);
            o.writeByte(k);
            o.writeByte(4);
            for (int j = 0; j < 4; j++) {
                o.writeByte(6 * k + 2 + j);
                o.writeInt(1500 * (j + 1));
                // Price 1500, 3000, 4500, 6000; factor 65536 + 6554 per level, 72090 (1.1) at
                // level 1 and 91752 (1.4) at level 4.
                o.writeInt(65536 + 6554 * (j + 1));
            }
        }
        write(10, bytes.toByteArray());
    }

    // trackdata_*.bin: straights (some on hills) between left and right curves of 800 units
    static void writeTracks() throws IOException {
        // Segment count of each of the 11 tracks.
        int[] segments = {19, 13, 15, 14, 15, 12, 11, 14, 17, 16, 16};
        int[] curves = {2, -2, 3, -1, 1, -3, 4, -4};
        int[] hills = {65536, 81920, 65536, 49152};
        for (int t = 0; t < 11; t++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeShort(segments[t]);
            // Each track begins the curve cycle at its own index and moves one step per curve, so
            // tracks take different curve orders.
            int curve = t;
            for (int i = 0; i < segments[t]; i++) {
                // Even segments are straights, and the last is forced straight: with 14 segments
                // the odd segment 13 becomes a straight.
                boolean straight = (i & 1) == 0 || i == segments[t] - 1;
                o.writeInt(straight ? 1000 : 800);
                o.writeInt(straight ? 0 : curves[curve++ % curves.length]);
                // Hills go only on straights that are neither first nor last; for track 0, segment
                // 2 takes hills[(1 + 0) % 4] = 81920, 1.25.
                o.writeInt(straight && i > 0 && i < segments[t] - 1 ? hills[(i / 2 + t) % hills.length] : 65536);
            }
            write(267 + t, bytes.toByteArray());
        }
    }

    // ---------------------------------------------------------------------------- strings

    // Each row: id, then English, French, Italian, German and Spanish. The numbered names (ROUND,
    // STAGE) are added in writeStrings; every other id is empty.
    static final Object[][] STRINGS = {
        {1, "Quit", "Quitter", "Esci", "Beenden", "Salir"},
        {3, "Language", "Langue", "Lingua", "Sprache", "Idioma"},
        {4, "English"}, {5, "Français"}, {6, "Italiano"}, {7, "Deutsch"}, {8, "Español"},
        {9, "Menu", "Menu", "Menu", "Menü", "Menú"},
        {10, "Next", "Suite", "Avanti", "Weiter", "Seguir"},
        {11, "Back", "Retour", "Indietro", "Zurück", "Atrás"},
        {12, "Resume", "Reprendre", "Riprendi", "Weiterfahren", "Continuar"},
        {13, "Exit game", "Quitter le jeu", "Esci dal gioco", "Spiel beenden", "Salir del juego"},
        {14, "Exit the game?", "Quitter le jeu ?", "Uscire dal gioco?", "Spiel beenden?", "¿Salir del juego?"},
        {15, "Quit race", "Abandonner", "Abbandona gara", "Rennen abbrechen", "Abandonar"},
        {16, "Quit this race? It will not count.", "Abandonner la course ? Elle ne comptera pas.",
            "Abbandonare la gara? Non verrà contata.", "Rennen abbrechen? Es wird nicht gewertet.",
            "¿Abandonar la carrera? No contará."},
        {17, "OK"},
        {18, "Play", "Jouer", "Gioca", "Start", "Jugar"},
        {19, "Select", "Choisir", "Scegli", "Wählen", "Elegir"},
        {20, "Exit", "Quitter", "Esci", "Ende", "Salir"},
        {21, "Skip", "Passer", "Salta", "Weiter", "Saltar"},
        {22, "Yes", "Oui", "Sì", "Ja", "Sí"},
        {23, "No", "Non", "No", "Nein", "No"},
        {24, "OK"},
        {25, "Cancel", "Annuler", "Annulla", "Abbruch", "Cancelar"},
        {30, "Length: ", "Longueur : ", "Lunghezza: ", "Länge: ", "Longitud: "},
        {31, "Quick race", "Course rapide", "Gara veloce", "Schnelles Rennen", "Carrera rápida"},
        {32, "Continue career", "Continuer carrière", "Continua carriera", "Karriere fortsetzen", "Seguir trayectoria"},
        {33, "New career", "Nouvelle carrière", "Nuova carriera", "Neue Karriere", "Nueva trayectoria"},
        {34, "Options", "Options", "Opzioni", "Optionen", "Opciones"},
        {35, "Paused", "Pause", "Pausa", "Pause", "Pausa"},
        {36, "About", "À propos", "Info", "Info", "Acerca de"},
        {37, "Help", "Aide", "Aiuto", "Hilfe", "Ayuda"},
        {38, "Street racing: buy cars, tune them and win three cups.",
            "Courses de rue : achetez des voitures, réglez-les et gagnez trois coupes.",
            "Corse su strada: compra auto, elaborale e vinci tre coppe.",
            "Straßenrennen: kaufe Autos, tune sie und gewinne drei Pokale.",
            "Carreras callejeras: compra coches, mejóralos y gana tres copas."},
        {39, "Version ", "Version ", "Versione ", "Version ", "Versión "},
        {40, "Thank you for playing!", "Merci d'avoir joué !", "Grazie per aver giocato!", "Danke fürs Spielen!",
            "¡Gracias por jugar!"},
        {41, "LEFT and RIGHT (4, 6) steer. The car accelerates by itself; DOWN (8) brakes. UP (2) turns nitro on and off. In a curve, FIRE (5) starts a drift: keep the marker centred with LEFT and RIGHT, then press FIRE again to cash in. The left soft key opens the menu.",
            "GAUCHE et DROITE (4, 6) dirigent. La voiture accélère seule ; BAS (8) freine. HAUT (2) allume et éteint le nitro. Dans un virage, FEU (5) lance une dérive : gardez le repère au centre avec GAUCHE et DROITE, puis appuyez encore sur FEU pour encaisser. La touche de gauche ouvre le menu.",
            "SINISTRA e DESTRA (4, 6) sterzano. L'auto accelera da sola; GIÙ (8) frena. SU (2) accende e spegne il nitro. In curva, FUOCO (5) avvia una derapata: tieni il segno al centro con SINISTRA e DESTRA, poi premi di nuovo FUOCO per incassare. Il tasto sinistro apre il menu.",
            "LINKS und RECHTS (4, 6) lenken. Das Auto beschleunigt von selbst; UNTEN (8) bremst. OBEN (2) schaltet Nitro ein und aus. In einer Kurve startet FEUER (5) einen Drift: halte die Marke mit LINKS und RECHTS in der Mitte und drücke FEUER erneut zum Kassieren. Die linke Taste öffnet das Menü.",
            "IZQUIERDA y DERECHA (4, 6) giran. El coche acelera solo; ABAJO (8) frena. ARRIBA (2) enciende y apaga el nitro. En una curva, FUEGO (5) inicia un derrape: mantén la marca en el centro con IZQUIERDA y DERECHA y pulsa FUEGO otra vez para cobrar. La tecla izquierda abre el menú."},
        {43, "How to play", "Comment jouer", "Come si gioca", "Spielanleitung", "Cómo jugar"},
        {45, "Enable sound?", "Activer le son ?", "Attivare l'audio?", "Ton einschalten?", "¿Activar el sonido?"},
        {46, "Do you really want to quit?", "Voulez-vous vraiment quitter ?", "Vuoi davvero uscire?",
            "Willst du wirklich beenden?", "¿Seguro que quieres salir?"},
        {47, "Loading", "Chargement", "Caricamento", "Laden", "Cargando"},
        {59, "Valley 1", "Vallée 1", "Valle 1", "Tal 1", "Valle 1"},
        {60, "Valley 2", "Vallée 2", "Valle 2", "Tal 2", "Valle 2"},
        {61, "Valley 3", "Vallée 3", "Valle 3", "Tal 3", "Valle 3"},
        {62, "Mountains 1", "Montagnes 1", "Montagne 1", "Berge 1", "Montañas 1"},
        {63, "Beach 1", "Plage 1", "Spiaggia 1", "Strand 1", "Playa 1"},
        {64, "Mountains 2", "Montagnes 2", "Montagne 2", "Berge 2", "Montañas 2"},
        {65, "Mountains 3", "Montagnes 3", "Montagne 3", "Berge 3", "Montañas 3"},
        {66, "Beach 2", "Plage 2", "Spiaggia 2", "Strand 2", "Playa 2"},
        {67, "Beach 3", "Plage 3", "Spiaggia 3", "Strand 3", "Playa 3"},
        {68, "Beach 4", "Plage 4", "Spiaggia 4", "Strand 4", "Playa 4"},
        {69, "Beach 5", "Plage 5", "Spiaggia 5", "Strand 5", "Playa 5"},
        {70, "Skyline GT-R"}, {71, "BMW M3 2008"}, {72, "Chevy C6"}, {73, "Corolla"}, {74, "Nissan 350Z"},
        {75, "Mustang"},
        {76, "Sound", "Son", "Audio", "Ton", "Sonido"},
        {77, "Vibration", "Vibreur", "Vibrazione", "Vibration", "Vibración"},
        {78, "Markers", "Repères", "Indicatori", "Marker", "Marcadores"},
        {79, "On", "Oui", "Sì", "An", "Sí"},
        {80, "Off", "Non", "No", "Aus", "No"},
        {81, "Lap ", "Tour ", "Giro ", "Runde ", "Vuelta "},
        {82, "Time ", "Temps ", "Tempo ", "Zeit ", "Tiempo "},
        {83, "Pos ", "Pos ", "Pos ", "Pos ", "Pos "},
        {86, "Final lap", "Dernier tour", "Ultimo giro", "Letzte Runde", "Última vuelta"},
        {87, "Race over", "Course finie", "Gara finita", "Rennende", "Fin de carrera"},
        {89, "Track", "Circuit", "Circuito", "Strecke", "Circuito"},
        {90, "Best race", "Meilleure course", "Gara migliore", "Bestes Rennen", "Mejor carrera"},
        {91, "Best lap", "Meilleur tour", "Giro migliore", "Beste Runde", "Mejor vuelta"},
        {92, "Best drift", "Meilleure dérive", "Derapata top", "Bester Drift", "Mejor derrape"},
        {93, "N/A", "N/D", "N/D", "k. A.", "N/D"},
        {96, ":"}, {97, ":0"},
        {98, "Page ", "Page ", "Pagina ", "Seite ", "Página "},
        {99, "/"},
        {100, "Finished ", "Arrivée ", "Arrivo ", "Ziel ", "Llegada "},
        {102, "Prize", "Prix", "Premio", "Preisgeld", "Premio"},
        {104, "Drift bonus", "Bonus dérive", "Bonus derapata", "Driftbonus", "Bonus derrape"},
        {105, "Total", "Total", "Totale", "Gesamt", "Total"},
        {106, "Race again?", "Recommencer ?", "Correre ancora?", "Noch einmal?", "¿Correr otra vez?"},
        {107, "#"},
        {108, "Lap", "Tour", "Giro", "Runde", "Vuelta"},
        {109, "Pos"},
        {110, " km"},
        {111, "km/h"},
        {113, "Career", "Carrière", "Carriera", "Karriere", "Trayectoria"},
        {114, "Cash: ", "Argent : ", "Soldi: ", "Geld: ", "Dinero: "},
        {115, "Wins: ", "Victoires : ", "Vittorie: ", "Siege: ", "Victorias: "},
        {116, "Balanced!", "Équilibré !", "In equilibrio!", "Im Gleichgewicht!", "¡Equilibrado!"},
        {118, "Car: ", "Voiture : ", "Auto: ", "Auto: ", "Coche: "},
        {119, "Tuner shop", "Préparateur", "Officina", "Tuning-Shop", "Taller"},
        {120, "Garage", "Garage", "Garage", "Garage", "Garaje"},
        {121, "Events", "Épreuves", "Eventi", "Rennen", "Pruebas"},
        {122, "Select event", "Choisir l'épreuve", "Scegli l'evento", "Rennen wählen", "Elige prueba"},
        {123, "Cup complete!", "Coupe gagnée !", "Coppa vinta!", "Pokal gewonnen!", "¡Copa ganada!"},
        {124, "The next cup is open!", "La coupe suivante est ouverte !", "La coppa seguente è aperta!",
            "Der nächste Pokal ist offen!", "¡La copa siguiente está abierta!"},
        {125, "Next cup", "Coupe suivante", "Coppa seguente", "Nächster Pokal", "Copa siguiente"},
        {126, "Career complete!", "Carrière finie !", "Carriera finita!", "Karriere geschafft!", "¡Trayectoria completa!"},
        {127, "You have won every cup.", "Vous avez gagné toutes les coupes.", "Hai vinto tutte le coppe.",
            "Du hast alle Pokale gewonnen.", "Has ganado todas las copas."},
        {128, "Statistics", "Statistiques", "Statistiche", "Statistik", "Estadísticas"},
        {129, "Main menu", "Menu principal", "Menu principale", "Hauptmenü", "Menú principal"},
        {132, "Start a new career? Your cars and cash will be lost.",
            "Commencer une nouvelle carrière ? Vos voitures et votre argent seront perdus.",
            "Iniziare una nuova carriera? Auto e soldi andranno persi.",
            "Neue Karriere beginnen? Deine Autos und dein Geld gehen verloren.",
            "¿Empezar de nuevo? Perderás tus coches y tu dinero."},
        {133, "Select car", "Choisir la voiture", "Scegli l'auto", "Auto wählen", "Elige coche"},
        {134, "Select track", "Choisir le circuit", "Scegli il circuito", "Strecke wählen", "Elige circuito"},
        {135, "$"},
        {136, "Car dealer", "Concession", "Concessionario", "Autohändler", "Concesionario"},
        {137, "Sell car", "Vendre", "Vendi auto", "Auto verkaufen", "Vender coche"},
        {138, "My cars", "Mes voitures", "Le mie auto", "Meine Autos", "Mis coches"},
        {139, "Change car", "Changer", "Cambia auto", "Auto wechseln", "Cambiar coche"},
        {140, "Buy car", "Acheter", "Compra auto", "Auto kaufen", "Comprar coche"},
        {142, "Buy this car?", "Acheter cette voiture ?", "Comprare questa auto?", "Dieses Auto kaufen?", "¿Comprar este coche?"},
        {143, "Sell this car?", "Vendre cette voiture ?", "Vendere questa auto?", "Dieses Auto verkaufen?", "¿Vender este coche?"},
        {144, "Buy this upgrade?", "Acheter cette amélioration ?", "Comprare questa modifica?", "Dieses Tuning kaufen?",
            "¿Comprar esta mejora?"},
        {146, "Nitro"},
        {151, "Engine", "Moteur", "Motore", "Motor", "Motor"},
        {156, "Turbo"},
        {161, "Suspension", "Suspension", "Sospensioni", "Fahrwerk", "Suspensión"},
        {166, "Fully upgraded.", "Tout est amélioré.", "Tutto elaborato.", "Alles getunt.", "Todo mejorado."},
        {167, "Faster nitro refill.", "Nitro plus vite rechargé.", "Nitro ricaricato prima.", "Nitro lädt schneller.",
            "Nitro se recarga antes."},
        {168, "More top speed.", "Vitesse maxi plus haute.", "Più velocità massima.", "Mehr Höchsttempo.",
            "Más velocidad punta."},
        {169, "Faster acceleration.", "Accélération plus vive.", "Accelerazione migliore.", "Schneller beschleunigen.",
            "Mejor aceleración."},
        {170, "Better handling in curves.", "Meilleure tenue en virage.", "Tenuta migliore in curva.",
            "Besseres Fahrverhalten in Kurven.", "Mejor agarre en curvas."},
        {171, "Speed", "Vitesse", "Velocità", "Tempo", "Velocidad"},
        {172, "Accel", "Accél.", "Accel.", "Beschl.", "Acel."},
        {173, "Handling", "Tenue", "Tenuta", "Handling", "Manejo"},
        {174, "Nitro"},
        {175, "No result.", "Aucun résultat.", "Nessun risultato.", "Kein Ergebnis.", "Sin resultado."},
        {177, "Drift bonus!", "Bonus dérive !", "Bonus derapata!", "Driftbonus!", "¡Bonus derrape!"},
        {178, "Off balance!", "Déséquilibre !", "Sbilanciato!", "Aus dem Gleichgewicht!", "¡Desequilibrado!"},
        {179, "Cup 2", "Coupe 2", "Coppa 2", "Pokal 2", "Copa 2"},
        {180, "Cup 1", "Coupe 1", "Coppa 1", "Pokal 1", "Copa 1"},
        {181, "Cup 3", "Coupe 3", "Coppa 3", "Pokal 3", "Copa 3"},
        {182, "Slipstream!", "Aspiration !", "Scia!", "Windschatten!", "¡Rebufo!"},
        {183, "Racing line!", "Trajectoire !", "Traiettoria!", "Ideallinie!", "¡Trazada!"},
        {184, "Welcome! Win cash and cars in a career, or try a quick race.",
            "Bienvenue ! Gagnez argent et voitures en carrière, ou essayez une course rapide.",
            "Benvenuto! Vinci soldi e auto in carriera, o prova una gara veloce.",
            "Willkommen! Gewinne Geld und Autos in der Karriere oder fahre ein schnelles Rennen.",
            "¡Bienvenido! Gana dinero y coches en tu trayectoria, o prueba una carrera rápida."},
        {185, "Reset records", "Effacer records", "Azzera record", "Rekorde löschen", "Borrar récords"},
        {186, "Erase all best times?", "Effacer tous les records ?", "Cancellare tutti i record?", "Alle Bestzeiten löschen?",
            "¿Borrar todos los récords?"},
        {187, "Races", "Courses", "Gare", "Rennen", "Carreras"},
        {188, "Podiums", "Podiums", "Podi", "Podien", "Podios"},
        {189, "Wins", "Victoires", "Vittorie", "Siege", "Victorias"},
        {190, "Total earned", "Gains", "Guadagni", "Verdient", "Ganado"},
        {191, "Cars owned", "Voitures", "Auto", "Autos", "Coches"},
        {192, "Favourite car", "Voiture préférée", "Auto preferita", "Lieblingsauto", "Coche favorito"},
        {193, "Congratulations!", "Félicitations !", "Complimenti!", "Glückwunsch!", "¡Enhorabuena!"},
        {194, "Press OK to continue.", "Appuyez sur OK.", "Premi OK per continuare.", "Weiter mit OK.", "Pulsa OK para seguir."},
        {195, "Cup 2 is now open!", "La coupe 2 est ouverte !", "La coppa 2 è aperta!", "Pokal 2 ist offen!",
            "¡La copa 2 está abierta!"},
        {196, "Cup 3 is now open!", "La coupe 3 est ouverte !", "La coppa 3 è aperta!", "Pokal 3 ist offen!",
            "¡La copa 3 está abierta!"},
        {197, "You are the champion!", "Vous êtes le champion !", "Sei il campione!", "Du bist der Champion!",
            "¡Eres el campeón!"},
    };

    // Numbered names, by language: rounds 1-3, 1-3 and 1-5 of the cups (ids 48-58), and stages 1-4
    // of each upgrade (ids 147-150, 152-155, 157-160, 162-165).
    static final String[] ROUND = {"Round ", "Manche ", "Prova ", "Runde ", "Ronda "};
    static final String[] STAGE = {"Stage ", "Niveau ", "Livello ", "Stufe ", "Nivel "};

    // strings_en, _fr, _it, _de, _es, as GameScreen.loadLocale numbers the languages
    static final int[] STRING_FILES = {6, 8, 9, 5, 7};

    static void writeStrings() throws IOException {
        for (int lang = 0; lang < 5; lang++) {
            // 198 slots because the highest id is 197; unused slots share one empty array.
            byte[][] texts = new byte[198][];
            Arrays.fill(texts, new byte[0]);
            for (Object[] row : STRINGS) {
                // A row with only English, such as "OK", gives that text to every language.
                String text = (String) row[row.length > 1 + lang ? 1 + lang : 1];
                texts[(Integer) row[0]] = GameScreen.encodeText(text);
            }
            for (int[] cup : new int[][] {{48, 3}, {51, 3}, {54, 5}})
                for (int n = 0; n < cup[1]; n++) texts[cup[0] + n] = GameScreen.encodeText(ROUND[lang] + (n + 1));
            for (int first : new int[] {147, 152, 157, 162})
                for (int n = 0; n < 4; n++) texts[first + n] = GameScreen.encodeText(STAGE[lang] + (n + 1));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            // Header: a 0 short, the count of texts (198) and their total byte length.
            o.writeShort(0);
            o.writeShort(texts.length);
            int size = 0;
            for (byte[] t : texts) size += t.length;
            o.writeShort(size);
            for (byte[] t : texts) {
                // A table of offset and length shorts, 4 bytes per text, comes before the text
                // block; the empty leading slots all read offset 0, length 0.
                o.writeShort(data.size());
                o.writeShort(t.length);
                data.write(t);
            }
            o.write(data.toByteArray());
            write(STRING_FILES[lang], bytes.toByteArray());
        }
    }

    // ---------------------------------------------------------------------------- fonts

    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";

    // the character that glyph code c stands for, found through GameScreen.encodeText
    static char[] glyphChars() {
        char[] chars = new char[128];
        // Encodes each character from space to U+017F and keeps the reverse mapping; a code of 0
        // is taken only from '0', so characters that encode to 0 do not overwrite it. The array
        // has 128 slots, so every code must be below 128; when two characters share a code the
        // later one wins, and codes never produced stay '\0'.
        for (char ch = 0x20; ch < 0x180; ch++) {
            int code = GameScreen.encodeText(String.valueOf(ch))[0];
            if (code != 0 || ch == '0') chars[code] = ch;
        }
        return chars;
    }

    static void writeFonts() throws Exception {
        char[] chars = glyphChars();
        // Both fonts are loaded from the DejaVu files and sized to fit 8-pixel rows: 8 pt mono and
        // 9 pt sans, both bold.
        Font mono = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSansMono-Bold.ttf")).deriveFont(8f);
        Font sans = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSans-Bold.ttf")).deriveFont(9f);
        // fixed fonts: 6 x 8 cells, 16 columns
        byte[] fixed = {0, 0, 0, 0, 0, 8, 0, 0, (byte) 0x80, 0, 6, 0, 16};
        write(11, fixed);
        // The first array is already written, so a clone differing only in byte 1 becomes the
        // second fixed font.
        fixed = fixed.clone();
        fixed[1] = 1;
        write(13, fixed);
        // Palette entry 0 is transparent and entry 1 is the glyph colour: black glyphs for sheet
        // 12, white for sheet 14.
        write(12, png(glyphSheet(chars, mono, 6, null), new int[] {0xffffff, 0x000000}, true));
        write(14, png(glyphSheet(chars, mono, 6, null), new int[] {0x000000, 0xffffff}, true));
        // title font: proportional glyphs in 10 x 8 cells, with their drawn widths
        int[] widths = new int[128];
        byte[][] sheet = glyphSheet(chars, sans, 10, widths);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Header shorts 2, 1 and 8, a 0 byte and the count 128, then x, y and width of each
        // glyph's cell: glyph 17 sits at (10, 8).
        o.writeShort(2);
        o.writeShort(1);
        o.writeShort(8);
        o.writeByte(0);
        o.writeShort(128);
        for (int c = 0; c < 128; c++) {
            o.writeShort(10 * (c % 16));
            o.writeShort(8 * (c / 16));
            o.writeShort(widths[c]);
        }
        write(15, bytes.toByteArray());
        write(16, png(sheet, new int[] {0x000000, 0xffffff}, true));
    }

    // Draws the 128 glyphs one bit deep into cells of cellWidth x 8, 16 to a row. When widths is
    // given, each glyph is drawn at the left of its cell and its width is recorded.
    static byte[][] glyphSheet(char[] chars, Font font, int cellWidth, int[] widths) {
        // 16 columns by 8 rows give 128 cells: 96 x 64 for the mono sheets, 160 x 64 for the title
        // sheet.
        BufferedImage image = new BufferedImage(16 * cellWidth, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Antialiasing and fractional metrics off keep glyph edges hard, so each pixel is either
        // glyph or background for the one-bit test below.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        for (int c = 0; c < 128; c++) {
            // Code 10 is drawn as a space.
            String s = c == 10 ? " " : String.valueOf(chars[c]);
            int x = cellWidth * (c % 16);
            int y = 8 * (c / 16);
            // Clipping to the cell keeps any overhang out of the neighbouring glyphs; the baseline
            // y + 7 leaves one row below it.
            g.setClip(x, y, cellWidth, 8);
            if (widths != null) {
                // Widths are capped at the cell, so a 12-pixel glyph is recorded as 10; code 10 is
                // given width 3.
                widths[c] = c == 10 ? 3 : Math.min(cellWidth, g.getFontMetrics().charWidth(chars[c]));
                g.drawString(s, x, y + 7);
            } else {
                // Centres the glyph: 5 pixels wide in a 6-pixel cell gives offset (6 - 5) / 2 = 0.
                g.drawString(s, x + (cellWidth - g.getFontMetrics().charWidth(chars[c])) / 2, y + 7);
            }
        }
        byte[][] pixels = new byte[64][16 * cellWidth];
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 16 * cellWidth; x++)
                pixels[y][x] = (byte) ((image.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0);
        return pixels;
    }

    // ---------------------------------------------------------------------------- sounds

    static void writeSounds() throws IOException {
        // slots 0, 1, 2: short beeps for the countdown and the crash
        write(33, midi(new int[] {72}, 48, 48));
        write(32, midi(new int[] {84}, 96, 96));
        // Two notes of 48 ticks fill the 96 total, so no rest follows.
        write(31, midi(new int[] {40, 36}, 48, 96));
        // menu music: a few notes, then a rest, about 30 s in all
        write(30, midi(new int[] {60, 64, 67, 72, 67, 64, 60, 55}, 96, 5760));
        // The same tune raised by two and by four semitones.
        write(34, midi(new int[] {62, 65, 69, 74, 69, 65, 62, 57}, 96, 5760));
        write(35, midi(new int[] {64, 67, 71, 76, 71, 67, 64, 59}, 96, 5760));
    }

    // A format-0 Standard MIDI File at 96 ticks a quarter note (0.5 s): the notes one after the
    // other, each noteTicks long, ending at totalTicks.
    static byte[] midi(int[] notes, int noteTicks, int totalTicks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            // Delta 0, note on in channel 0 at velocity 100.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            writeDelta(track, noteTicks);
            // Note off with velocity 0, given its own status byte.
            track.write(new byte[] {(byte) 0x80, (byte) note, 0});
        }
        // The closing rest can be 0, which is written as a single zero byte.
        writeDelta(track, totalTicks - notes.length * noteTicks);
        // The end-of-track meta event the file format requires.
        track.write(new byte[] {(byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeBytes("MThd");
        // Header body of 6 bytes: format 0, one track, 96 ticks per quarter note.
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(track.size());
        o.write(track.toByteArray());
        return bytes.toByteArray();
    }

    static void writeDelta(ByteArrayOutputStream o, int ticks) {
        // A variable-length quantity, seven bits per byte with the high bit set on all but the
        // last; at most three bytes, so ticks must be below 2,097,152. Worked example: 4992 is 39
        // x 128 + 0, written as a7 00.
        if (ticks >= 128 * 128) o.write(0x80 | (ticks >> 14) & 0x7f);
        if (ticks >= 128) o.write(0x80 | (ticks >> 7) & 0x7f);
        o.write(ticks & 0x7f);
    }

    // ---------------------------------------------------------------------------- images

    static void writeImages() throws IOException {
        // original sizes: resource imageIds[s] is spanValues[2s] x spanValues[2s + 1]
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/unnamed/LookupTables.java")), "UTF-8");
        // The capture stops at the first '}', so spanValues must be a flat list of numbers.
        Matcher table = Pattern.compile("spanValues = \\{([^}]*)\\}").matcher(source);
        // The result of find is not checked; without a match, group throws IllegalStateException.
        table.find();
        String[] spans = table.group(1).split(",");
        Map<Integer, int[]> sizes = new HashMap<>();
        // Entry s pairs imageIds[s] with width spans[2s] and height spans[2s + 1].
        for (int s = 0; s < LookupTables.imageIds.length; s++)
            sizes.put((int) LookupTables.imageIds[s], new int[] {Integer.parseInt(spans[2 * s].trim()), Integer.parseInt(spans[2 * s + 1].trim())});
        // images drawn straight to the screen: road, skies and roadside strips by theme
        sizes.put(29, new int[] {379, 64});
        for (int r = 26; r <= 28; r++) sizes.put(r, new int[] {320, 48});
        for (int r = 17; r <= 24; r++) sizes.put(r, new int[] {320, 1});
        sizes.put(25, new int[] {16, 16});
        Map<Integer, Integer> colors = new HashMap<>();
        colors.put(29, 0x606068);
        colors.put(28, 0xa0c8f0);
        colors.put(27, 0xf0c8a0);
        colors.put(26, 0xb0f0f0);
        colors.put(23, 0x306020);
        colors.put(24, 0x48902c);
        colors.put(21, 0x904818);
        colors.put(22, 0xc06830);
        colors.put(17, 0xc0a860);
        colors.put(18, 0xe8d890);
        colors.put(19, 0x306020);
        colors.put(20, 0x48902c);
        // the six purchase pictures, one colour each
        int[] cars = {0xc03030, 0x3060c0, 0xe0c020, 0x30a040, 0xa040c0, 0xe08020};
        // Resources 246 to 251 are the six car pictures.
        for (int i = 0; i < 6; i++) colors.put(246 + i, cars[i]);
        // Only ids with a known size are written; those without a listed colour are 0x808080 grey.
        for (int r = 17; r <= 266; r++) {
            if (!sizes.containsKey(r)) continue;
            int[] size = sizes.get(r);
            int color = colors.containsKey(r) ? colors.get(r) : 0x808080;
            // A new pixel array is all zeros, so every pixel is palette entry 0 and the image is
            // one opaque colour.
            write(r, png(new byte[size[1]][size[0]], new int[] {color}, false));
        }
    }

    // An indexed PNG in the form ResourceLoader.decodePngScaled reads: IHDR, PLTE, an optional
    // tRNS making entry 0 transparent, one IDAT holding one stored deflate block, IEND.
    static byte[] png(byte[][] pixels, int[] palette, boolean transparent) throws IOException {
        int h = pixels.length;
        // Width comes from row 0, so there must be at least one row.
        int w = pixels[0].length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace all 0.
        hd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(o, "IHDR", header.toByteArray());
        byte[] plte = new byte[3 * palette.length];
        for (int i = 0; i < palette.length; i++) {
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
        }
        chunk(o, "PLTE", plte);
        // A one-byte tRNS gives palette entry 0 alpha 0 and leaves the others opaque.
        if (transparent) chunk(o, "tRNS", new byte[] {0});
        // Each row is preceded by filter byte 0, left zero by array creation: 16 x 16 pixels give
        // 17 x 16 = 272 bytes.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) System.arraycopy(pixels[y], 0, raw, y * (w + 1) + 1, w);
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // zlib header 78 01, then block header 1 (a final stored block) and LEN and NLEN as 16-bit
        // little-endian values, so one block holds at most 65535 bytes; for 272 bytes that is 10
        // 01 ef fe.
        idat.write(new byte[] {0x78, 0x01, 0x01, (byte) raw.length, (byte) (raw.length >> 8), (byte) ~raw.length, (byte) (~raw.length >> 8)});
        idat.write(raw);
        Adler32 adler = new Adler32();
        adler.update(raw);
        // The zlib trailer is the Adler-32 of the raw data, big-endian.
        new DataOutputStream(idat).writeInt((int) adler.getValue());
        chunk(o, "IDAT", idat.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        // Length, type, data, then a CRC-32 over type and data, every number big-endian.
        o.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
