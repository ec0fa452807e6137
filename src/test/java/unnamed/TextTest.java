/*
 * Checks word wrapping, paging and the more-games name list, using one Phone started once in
 * @BeforeClass and shared by every test. wrapText stores its lines in the GameScreen and returns
 * their count, which the first test puts into lineCount; resetPaging and turnPage then split
 * lineCount lines into pages and build the page label in the buffer field.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapping and paging of the texts that help, about and the dialogs show. */
public class TextTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMainMenu();
    }

    @Test
    public void wrappedLinesFitTheWidthAndBreakWhereTold() {
        GameScreen game = phone.game;
        BitmapFont font = game.getFont(1);
        byte[] text = GameScreen.encodeText("one two three four five six|seven");
        // Wraps the whole text into a width of 60 pixels with font 1; a '|' in the text forces a
        // line break.
        game.lineCount = game.wrapText(text, 0, text.length, font, 60, 0);
        byte[][] lines = phone.lines();
        assertEquals(5, lines.length);
        // Every line measures 60 pixels or less, the words are not split, and the '|' ends "five
        // six" so "seven" stands alone.
        for (byte[] line : lines) assertTrue(font.measureText(line, 0, line.length) <= 60);
        assertArrayEquals(GameScreen.encodeText("one two"), lines[0]);
        assertArrayEquals("the forced break ends the line", GameScreen.encodeText("five six"), lines[3]);
        assertArrayEquals(GameScreen.encodeText("seven"), lines[4]);
    }

    @Test
    public void pagesTurnWithinTheirBounds() {
        GameScreen game = phone.game;
        game.resetPaging();
        int pages = ((Integer) Phone.get(game, "pageCount")).intValue();
        // Eight lines to a page, rounded up: 5 lines make one page, 9 make two.
        assertEquals((game.lineCount + 7) / 8, pages);
        // A half step, 32768 in 16.16, does not turn the page.
        game.turnPage(32768, 0);
        assertEquals(0, ((Integer) Phone.get(game, "pageIndex")).intValue());
        // Turning past the end stops at the last page, pages - 1.
        for (int i = 0; i < pages + 2; i++) game.turnPage(65536, 0);
        assertEquals(pages - 1, ((Integer) Phone.get(game, "pageIndex")).intValue());
        byte[][] label = (byte[][]) Phone.get(game, "buffer");
        // On the last page the shown page number equals the page count, so label rows 0 and 2 both
        // hold its digits.
        assertArrayEquals(GameScreen.digitsOf(pages), label[0]);
        assertArrayEquals(GameScreen.digitsOf(pages), label[2]);
    }

    @Test
    public void moreGamesNamesAreReadFromTheirFileAndAMissingFileIsRefused() {
        MoreGamesList list = new MoreGamesList();
        // "xx" names a file with 30 names, read into the static moreGameNames; "zz" finds no file
        // and loadNames returns false.
        assertTrue(list.loadNames("xx"));
        assertEquals("Game 1", MoreGamesList.moreGameNames[0]);
        assertEquals("Game 30", MoreGamesList.moreGameNames[29]);
        assertFalse(list.loadNames("zz"));
    }
}
