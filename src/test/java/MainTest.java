/*
 * Drives the Main MIDlet end to end through MicroEmulator's headless host, from its first screens
 * to its exit. Tests run in name order and share state: the MIDlet started once in startMidlet,
 * and the in-memory record store, where templates saved by earlier tests stay for later ones. The
 * helpers find screens by title (await), go back to the menu (menu), and fill and save template
 * forms (fillTemplate, saveTemplate). press looks up commands through the emulator's UI, and
 * records reads the MIDlet's store "g" directly to check what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/*
 * The MIDlet's jobs, driven as the phone's keys do: the MIDlet runs in MicroEmulator's headless
 * host, started once for the class, and each test hands the commands that the current screen
 * shows to Main.commandAction. Exit runs last, as it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

    /**
     * Set once by startMidlet and used by every helper to reach the MIDlet's Display and to call
     * its commandAction directly.
     */
    private static Main midlet;
    // The screens seen from the start until the main menu showed.
    private static final java.util.List<Displayable> startScreens = new ArrayList<Displayable>();

    /**
     * Polls for up to 20 seconds, every 20 ms, and records each new current screen until a List
     * titled "Lucky Numbers 1.0" is current, so the splash is caught only if it stays current
     * across at least one poll.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Started on its own thread so this method can poll while the emulator runs; "--rms
        // memory" keeps record stores in memory for this run.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
            }
        }).start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            // Display.getDisplay makes the display when the MIDlet has none yet: the MIDlet's own
            // call in startApp comes first, or there would be two.
            if (current instanceof Main && MIDletBridge.getMIDletAccess(current).getDisplayAccess() != null) {
                midlet = (Main) current;
                Displayable d = Display.getDisplay(midlet).getCurrent();
                // The contains check stops a screen from being added on every poll, so the list
                // holds each distinct screen in the order it was first seen.
                if (d != null && !startScreens.contains(d)) {
                    startScreens.add(d);
                }
                if (d instanceof List && "Lucky Numbers 1.0".equals(d.getTitle())) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        // The message lists the screens seen, showing how far startup got before the deadline.
        throw new AssertionError("the main menu never showed; seen " + startScreens);
    }

    @Test
    public void test1StartShowsSplashThenMainMenu() {
        // The splash must be the first screen seen and the menu the last, since startMidlet
        // returns as soon as the menu is current.
        assertTrue(startScreens.get(0) instanceof SplashCanvas);
        List menu = (List) startScreens.get(startScreens.size() - 1);
        assertEquals("[Numbers, About, Exit]", items(menu).toString());
    }

    @Test
    public void test2SplashIsClearedAndTheSameOnEveryPaint() {
        // A fresh canvas is painted straight into an image, apart from the screen the MIDlet
        // shows.
        SplashCanvas splash = new SplashCanvas();
        int w = splash.getWidth(), h = splash.getHeight();
        int[] first = paint(splash, w, h), second = paint(splash, w, h);
        assertTrue(Arrays.equals(first, second));
        int firstBlackRow = -1;
        // Every pixel must differ from the blue that paint fills in first, so the splash covers
        // the whole area; the first black pixel gives the row where text starts, e.g. with w =
        // 176, pixel 10000 is row 10000 / 176 = 56.
        for (int i = 0; i < first.length; i++) {
            int rgb = first[i] & 0xffffff;
            assertTrue("pixel " + i + " is " + Integer.toHexString(rgb), rgb != 0x0000ff);
            if (rgb == 0 && firstBlackRow < 0) {
                firstBlackRow = i / w;
            }
        }
        // The logo is centred on the upper third, and the text starts below it.
        assertTrue("text starts at row " + firstBlackRow, firstBlackRow > h / 3);
    }

    @Test
    public void test3AboutShowsNameAndBackReturnsToMenu() throws Exception {
        menu("About");
        Form about = (Form) await("About");
        assertEquals("Lucky Numbers 1.0\n(c) 2006 mobilesoft.example",
                ((StringItem) about.get(0)).getText());
        press("Back");
        await("Lucky Numbers 1.0");
    }

    @Test
    public void test4SaveStoresAndListsTemplates() throws Exception {
        // The stored line joins name, count, from, to and sets with '|', as records() returns it
        // without the trailing record ID.
        saveTemplate("Lotto", "6", "1", "49", "2");
        assertTrue(records().contains("Lotto|6|1|49|2"));
        saveTemplate("Keno", "5", "1", "80", "1");
        assertTrue(records().contains("Keno|5|1|80|1"));
        java.util.List<String> names = items((List) await("Generators"));
        assertTrue(names.toString(), names.contains("Lotto") && names.contains("Keno"));
    }

    @Test
    public void test5GenerateDrawsUniqueSetsInRange() throws Exception {
        saveTemplate("Draw", "6", "1", "49", "2");
        Form sets = open("Draw");
        // Two rounds check that the second Generate replaces the first's items rather than adding
        // to them: the form must hold one header plus one item per set, 1 + 2 = 3.
        for (int round = 0; round < 2; round++) {
            press("Generate");
            assertEquals(3, sets.size());
            assertEquals("Generate 2 set(s) of 6 number(s) from range 1-49\n", text(sets, 0));
            for (int i = 1; i <= 2; i++) {
                String label = text(sets, i);
                String prefix = "Set #" + i + " - ";
                assertTrue(label, label.startsWith(prefix) && label.endsWith("\n"));
                Set<Integer> numbers = new HashSet<Integer>();
                // The numbers after the prefix are trimmed and split on single spaces; a set of
                // size 6 proves no number repeats.
                for (String n : label.substring(prefix.length()).trim().split(" ")) {
                    int value = Integer.parseInt(n);
                    assertTrue(label, value >= 1 && value <= 49);
                    numbers.add(value);
                }
                assertEquals(label, 6, numbers.size());
            }
        }
    }

    @Test
    public void test6DeleteRemovesTheSelectedTemplateOnly() throws Exception {
        // Two templates are saved so the delete can be shown to leave the other one intact.
        saveTemplate("Gone", "3", "1", "9", "1");
        saveTemplate("Kept", "4", "10", "90", "3");
        // Delete acts on the selected row of the Generators list.
        List list = select("Gone");
        press("Delete");
        assertFalse(items(list).contains("Gone"));
        for (String record : records()) {
            assertFalse(record, record.startsWith("Gone|"));
        }
        assertEquals("Generate 3 set(s) of 4 number(s) from range 10-90\n", text(open("Kept"), 0));
    }

    @Test
    public void test7ValidateRefusesBadTemplatesAndStoresNothing() throws Exception {
        // Counted first so that the refused saves can be shown to add no record.
        int stored = records().size();
        // Each row is name, count, from, to, sets and the expected alert text; with count 6, the
        // range 1-7 is refused while 1-8 below is accepted.
        String[][] refused = {
            {"", "6", "1", "49", "1", "All fields must be filled in"},
            {"Bad", "0", "1", "49", "1", "Invalid data"},
            {"Bad", "6", "1", "7", "1", "Invalid data"},
            {"Bad", "6", "100", "1", "1", "Invalid data"},
            {"Bad", "6", "1", "49", "0", "Invalid data"},
        };
        for (String[] t : refused) {
            // After the first row, dismissing the alert leaves the Template form current, so
            // fillTemplate refills it in place without going through the menu.
            fillTemplate(t[0], t[1], t[2], t[3], t[4]);
            press("Save");
            Alert alert = (Alert) await("Warning");
            assertEquals(t[1] + " from " + t[2] + "-" + t[3], t[5], alert.getString());
            // Dismissed as its key does, which goes back to the template form.
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
            await("Template");
        }
        assertEquals(stored, records().size());
        // The narrowest range that the count allows is accepted.
        saveTemplate("Edge", "6", "1", "8", "1");
        assertEquals(stored + 1, records().size());
    }

    @Test
    public void test8RandomIntStaysBelowItsInterval() {
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 1000; i++) {
            // Every value must lie in 0 to 2, and 1000 draws must yield all three values, so none
            // is unreachable.
            int value = Main.randomInt(3);
            assertTrue("" + value, value >= 0 && value < 3);
            seen.add(value);
        }
        assertEquals(3, seen.size());
    }

    @Test
    public void test9ExitDestroysTheMidlet() throws Exception {
        menu("Exit");
        long end = System.currentTimeMillis() + 5000;
        // The test takes the Launcher becoming the current MIDlet, within 5 seconds, as the sign
        // that Main has ended.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        assertTrue(String.valueOf(launcher), launcher instanceof Launcher);
    }

    // Goes back to the main menu and selects the item, as the list's select key does.
    private static void menu(String item) throws Exception {
        Display display = Display.getDisplay(midlet);
        // Presses Back at most three times while the menu is not current, waiting up to 500 × 10
        // ms for the title to change after each press before trying again.
        for (int backs = 0; backs < 3 && !"Lucky Numbers 1.0".equals(display.getCurrent().getTitle()); backs++) {
            String title = display.getCurrent().getTitle();
            press("Back");
            for (int wait = 0; wait < 500 && title.equals(display.getCurrent().getTitle()); wait++) {
                Thread.sleep(10);
            }
        }
        List menu = (List) await("Lucky Numbers 1.0");
        // Selecting the row and then sending SELECT_COMMAND matches what the list's select key
        // sends.
        menu.setSelectedIndex(items(menu).indexOf(item), true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
    }

    private static void fillTemplate(String name, String numbers, String from, String to, String sets)
            throws Exception {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        // Navigation is skipped when a Template form is already current, as after an alert is
        // dismissed.
        if (!"Template".equals(current.getTitle())) {
            menu("Numbers");
            await("Generators");
            press("New");
        }
        Form form = (Form) await("Template");
        String[] values = {name, numbers, from, to, sets};
        // The form's first five items are taken to be the text fields, in the order name, numbers,
        // from, to, sets.
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
    }

    private static void saveTemplate(String name, String numbers, String from, String to, String sets)
            throws Exception {
        fillTemplate(name, numbers, from, to, sets);
        press("Save");
        // A save counts as done once the Generators list shows the name.
        assertTrue(items((List) await("Generators")).contains(name));
    }

    private static List select(String name) throws Exception {
        List list = (List) await("Generators");
        list.setSelectedIndex(items(list).indexOf(name), true);
        return list;
    }

    private static Form open(String name) throws Exception {
        select(name);
        press("Open");
        return (Form) await(name);
    }

    // Hands the current screen's command with this label to the MIDlet.
    private static void press(String label) {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        // Commands are read from the emulator's UI for the current screen, as Displayable has no
        // getter for its commands; the first label that matches wins.
        Vector commands = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                // Called on the test thread, straight into the MIDlet, rather than through the
                // emulator's key handling.
                midlet.commandAction(c, current);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current.getTitle());
    }

    // Waits until the screen with this title is current.
    private static Displayable await(String title) throws Exception {
        Display display = Display.getDisplay(midlet);
        // Polls every 10 ms for up to 5 seconds; the failure message names the title that was
        // current instead.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Displayable current = display.getCurrent();
            if (current != null && title.equals(current.getTitle())) {
                return current;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no screen " + title + "; current " + display.getCurrent().getTitle());
    }

    private static java.util.List<String> items(List list) {
        java.util.List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getString(i));
        }
        return items;
    }

    private static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    // The stored template lines, each without the record ID that ends it. The store is left open:
    // it is the MIDlet's own, and MicroEmulator closes it at the first close.
    private static java.util.List<String> records() throws Exception {
        java.util.List<String> lines = new ArrayList<String>();
        // Opened with createIfNecessary false, so a missing store throws instead of being created
        // empty.
        RecordStore store = RecordStore.openRecordStore("g", false);
        // With no filter and no comparator every record is returned in no set order, which is why
        // callers only use contains and size.
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            String line = new String(e.nextRecord());
            // Cutting at the last '|' drops the record ID, e.g. "Lotto|6|1|49|2|3" becomes
            // "Lotto|6|1|49|2".
            lines.add(line.substring(0, line.lastIndexOf('|')));
        }
        return lines;
    }

    private static int[] paint(SplashCanvas splash, int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // Any pixel the splash leaves unpainted stays 0x0000ff, which test2 rejects.
        g.setColor(0x0000ff);
        g.fillRect(0, 0, w, h);
        splash.paint(g);
        int[] rgb = new int[w * h];
        // With scanlength w the rows lie one after another, so index i is row i / w, column i % w.
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }
}
