/*
 * Starts the game on a wiped record store under chosen locale settings to see which language it
 * picks, and rewrites the settings record to see how one with an unexpected leading number is
 * treated. The device locale is passed through the microedition.locale system property, which the
 * @After method clears so it cannot leak into a later test. startLanguage builds each Phone with
 * or without a Force-Locale attribute line and, besides returning the language, checks that the
 * language list opens exactly when no language was found.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The language chosen at start, and the settings record. */
public class SettingsTest {

    @After
    public void noDeviceLocale() {
        System.clearProperty("microedition.locale");
    }

    /**
     * Wipes storage first, so no language saved by an earlier start can decide the result.
     */
    private static int startLanguage(String forceLocale, String deviceLocale) throws Exception {
        Phone.wipe();
        if (deviceLocale != null) System.setProperty("microedition.locale", deviceLocale);
        else System.clearProperty("microedition.locale");
        Phone phone = forceLocale == null ? new Phone() : new Phone("Force-Locale: " + forceLocale);
        phone.waitReady();
        // Menu state 0 is the language list; with a language already known the start goes on to
        // state 1.
        assertEquals("the list opens only without a language", phone.game.language < 0 ? 0 : 1, phone.menuState());
        return phone.game.language;
    }

    @Test
    public void languageComesFromForceLocaleThenTheDeviceElseTheListOpens() throws Exception {
        // A forced locale beats the device one: "de" gives 3 despite an en-GB device, while "auto"
        // takes the device's es-ES, giving 4.
        assertEquals(3, startLanguage("de", "en-GB"));
        assertEquals(4, startLanguage("auto", "es-ES"));
        // "auto-it" with no device locale falls back to the locale after the dash, Italian, 2; no
        // setting, or "menu" even with a device locale, gives -1.
        assertEquals(2, startLanguage("auto-it", null));
        assertEquals(-1, startLanguage(null, null));
        assertEquals(-1, startLanguage("menu", "fr-FR"));
    }

    @Test
    public void aRecordWithAnotherTagIsReplacedByTheDefaults() throws Exception {
        Phone phone = Phone.atMainMenu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record starts with the int 183 followed by the stored values, here three flags and
        // two bytes.
        out.writeInt(183);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeByte(2);
        out.writeByte(4);
        RecordStore rs = RecordStore.openRecordStore("gamesett", false);
        rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();

        // A new start reads the record, meets the unexpected leading number, and uses the
        // defaults: sound off, vibration and markers on, no language.
        phone = new Phone();
        assertFalse(phone.game.soundEnabled);
        assertTrue(phone.game.vibrationEnabled);
        assertTrue(phone.game.effectsEnabled);
        assertEquals(-1, phone.game.language);
        rs = RecordStore.openRecordStore("gamesett", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The record was rewritten with the leading number 184.
        assertEquals(184, in.readInt());
    }
}
