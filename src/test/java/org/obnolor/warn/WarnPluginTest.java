/*
 * Runs the Warn plug-in end to end on the test server from the stubs and checks what it prints.
 * Each test writes a config.yml into a temporary plug-in folder, or leaves none. It then starts a
 * fresh server that loads the compiled classes, feeds it console lines that join players, mark
 * regions as lagging or type commands, and advances ticks. The assertions filter the captured
 * console text by each line's leading tag, such as [INFO], [WARNING] or a sender's bracketed name.
 * start stops any earlier server and clears the capture, so one test may restart several times,
 * and the AfterEach stop ends the last server.
 */
package org.obnolor.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads Warn from target/classes into the stand-in server, as a server loads its jar, and reads the console. */
class WarnPluginTest {

    /**
     * The whole line Player.playSound prints for the pling at volume and pitch 1.0, so other
     * sounds or volumes do not match.
     */
    private static final String PLING = "sound minecraft:block.note_block.pling 1.0 1.0";
    /**
     * Turns all three checks off, so a test about commands sees no warnings mixed into the output.
     */
    private static final String ALL_OFF = "mspt: {enabled: false}\ncpu: {enabled: false}\nram: {enabled: false}\n";

    /**
     * JUnit gives each test its own empty folder, so a config.yml from one test never reaches
     * another.
     */
    @TempDir
    Path dir;

    /**
     * Shared by every server a test starts, and emptied only by start.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    /** Writes config.yml (unless null) and starts a server with Warn. */
    private void start(String config) throws Exception {
        // Stopping first disables the earlier server's Warn and ends its region threads before the
        // new server prints into the same buffer.
        stop();
        // Reset after stop, so the earlier server's disable message is not seen by the next
        // assertions.
        output.reset();
        // With null the folder is left as it is: Warn either writes its default or finds a file
        // the test wrote directly.
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        // Creating the server also points Bukkit's static access at it, so the plug-in sees this
        // server's players.
        server = new Server(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        // load reads plugin.yml from this folder, so the main classes and resources must be built
        // before the tests run.
        server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    private Path configFile() {
        // The server keeps each plug-in's data under root/plugins/<name from plugin.yml>.
        return dir.resolve("plugins/Warn/config.yml");
    }

    private void console(String... lines) {
        for (String line : lines) server.console(line);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    private List<String> lines(String prefix) {
        // Reads the whole capture each time, so counts cover everything printed since the last
        // start.
        return output.toString(StandardCharsets.UTF_8).lines().filter(line -> line.startsWith(prefix)).toList();
    }

    @Test
    void enableWritesConfigOnceAndRegistersWarn() throws Exception {
        start(null);
        assertEquals(List.of("[INFO] [Warn] Warn plugin enabled!"), lines("[INFO]"));
        // With no file present, enabling copies the bundled config.yml unchanged and logs no
        // warning.
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(configFile()));
        assertEquals(List.of(), lines("[WARNING]"));

        // A second start over an edited file must leave it untouched, since the default is written
        // only when none exists.
        Files.writeString(configFile(), "check-interval: 5\n");
        start(null);
        assertEquals("check-interval: 5\n", Files.readString(configFile()));
        // The console sender is an op, so it passes the permission check that Player fails below.
        console("warn reload");
        assertEquals(List.of("[Console] Warn configuration reloaded!"), lines("[Console]"));
    }

    @Test
    void reloadAppliesEditedConfigForWarnAdminOnly() throws Exception {
        start(ALL_OFF);
        // join takes a name, x and z, then permissions; the word op makes the player an op instead
        // of adding a permission.
        console("join Player 0 0", "join Admin 0 0 warn.admin", "sudo Player warn reload");
        // Without warn.admin the node's requirement fails, so dispatch returns false and the
        // generic reply is printed.
        assertEquals(List.of("[Player] Unknown command or no permission: warn reload"), lines("[Player]"));

        // Only a reload can bring in this RAM setting, so a warning within 20 ticks shows the file
        // was read again.
        Files.writeString(configFile(), "ram: {threshold: 0, duration: 0}\n");
        console("sudo Admin warn reload");
        assertEquals(List.of("[Admin] Warn configuration reloaded!"), lines("[Admin]"));
        ticks(20);
        assertEquals(1, lines("[Player] ⚠ Server RAM usage is high").size());
    }

    /**
     * Op and Local stand in the lagged region -1,-1, Far and Notify elsewhere: ops and warn.notify
     * holders hear of the region with its centre, players in it hear of their own region only.
     */
    private void assertLaggedRegionWarned(String config, String high) throws Exception {
        // RAM is switched off, so only the check under test can warn.
        start(config + "ram: {enabled: false}\ncheck-interval: 0\n");
        // Op (-10,-10) and Local (-20,-20) fall in region -1,-1, since -10 >> 6 = -1; Far is in
        // 1,1 and Notify in 1,-2 (-100 >> 6 = -2); lag keeps region -1,-1 busy for 60 ms of each
        // tick.
        console("join Op -10 -10 op", "join Local -20 -20", "join Far 100 100", "join Notify 100 -100 warn.notify",
            "lag -10 -10 60");
        ticks(23);
        List<String> log = lines("[WARNING] [Warn] ⚠");
        assertEquals(1, log.size());
        assertTrue(log.get(0).endsWith(" in region world/r-1,-1"), log.get(0));
        for (String name : List.of("Op", "Notify")) {
            List<String> got = lines("[" + name + "] ⚠");
            assertEquals(1, got.size());
            // -32 -32 is the centre: region -1 covers blocks -64 to -1, and -64 + 32 = -32.
            assertTrue(got.get(0).matches("\\[" + name + "] ⚠ " + high + " \\(\\d+\\.\\d(ms|%)\\) in region world/r-1,-1 \\(-32 -32\\)!"), got.get(0));
        }
        List<String> local = lines("[Local] ⚠");
        assertEquals(1, local.size());
        assertTrue(local.get(0).matches("\\[Local] ⚠ " + high + " \\(\\d+\\.\\d(ms|%)\\) in your region!"), local.get(0));
        assertEquals(List.of(), lines("[Far]"));
        assertTrue(lines("[Local] " + PLING).size() > 0);
    }

    @Test
    void msptWarnsAboutTheLaggedRegion() throws Exception {
        // The region's 60 ms of lag exceeds the 20 ms threshold, and duration 0 lets the first
        // high reading warn.
        assertLaggedRegionWarned("mspt: {threshold: 20, duration: 0}\ncpu: {enabled: false}\n", "MSPT is high");
    }

    @Test
    void cpuWarnsAboutTheBusyRegion() throws Exception {
        assertLaggedRegionWarned("cpu: {threshold: 50, duration: 0}\nmspt: {enabled: false}\n", "CPU usage is high");
    }

    @Test
    void ramWarnsEveryPlayer() throws Exception {
        start("ram: {threshold: 0, duration: 0}\n");
        // Player at 500,500 is in no lagged region and holds no permission, yet the RAM warning
        // still reaches it.
        console("join Op 0 0 op", "join Player 500 500");
        ticks(20);
        assertEquals(1, lines("[WARNING] [Warn] ⚠ RAM usage").size());
        assertEquals(1, lines("[Op] ⚠ Server RAM usage is high (").size());
        assertEquals(1, lines("[Player] ⚠ Server RAM usage is high (").size());
    }

    @Test
    void alarmRepeatsForItsDurationThenStops() throws Exception {
        start("ram: {threshold: 0, duration: 0}\nalarm: {sound: block.note_block.pling, duration: 3, interval: 2}\n");
        console("join Player 0 0");
        // 100 ticks outlast the alarm, so exactly 30 plays shows that it stopped instead of
        // repeating to the end.
        ticks(100);
        assertEquals(30, lines("[Player] " + PLING).size());
    }

    @Test
    void alarmSwitchedOffOrSoundGivenInEachForm() throws Exception {
        // With alarm.enabled false the warning still arrives, but no sound line is printed.
        start("ram: {threshold: 0, duration: 0}\nalarm: {enabled: false}\n");
        console("join Player 0 0");
        ticks(25);
        assertEquals(1, lines("[Player] ⚠").size());
        assertEquals(List.of(), lines("[Player] sound"));

        // An unregistered key logs one fallback warning and plays the pling instead.
        start("ram: {threshold: 0, duration: 0}\nalarm: {sound: no.such.sound, duration: 1, interval: 20}\n");
        console("join Player 0 0");
        ticks(25);
        assertEquals(List.of("[WARNING] [Warn] Unknown alarm sound 'no.such.sound', falling back to BLOCK_NOTE_BLOCK_PLING"),
            lines("[WARNING] [Warn] Unknown"));
        assertEquals(List.of("[Player] " + PLING), lines("[Player] sound"));

        // The constant-style name and the namespaced key must both resolve to the same registry
        // sound.
        for (String sound : new String[] {"BLOCK_ANVIL_LAND", "minecraft:block.anvil.land"}) {
            start("ram: {threshold: 0, duration: 0}\nalarm: {sound: '" + sound + "', duration: 1, interval: 20}\n");
            console("join Player 0 0");
            ticks(25);
            assertEquals(List.of("[Player] sound minecraft:block.anvil.land 1.0 1.0"), lines("[Player] sound"));
        }
    }

    @Test
    void reloadKeepsOneCheckTaskAndDisableStopsIt() throws Exception {
        // After the reload, a leftover second check task would log another RAM line in these
        // ticks, so exactly one is expected.
        start("ram: {threshold: 0, duration: 0}\ncheck-interval: 0\nwarning-cooldown: 0\n");
        console("warn reload");
        ticks(20);
        assertEquals(1, lines("[WARNING] [Warn] ⚠ RAM").size());

        // Stopping disables Warn, but tick still runs the scheduled tasks, so no new RAM line
        // appears only if onDisable cancels its task.
        server.stop();
        ticks(5);
        assertEquals(1, lines("[WARNING] [Warn] ⚠ RAM").size());
        assertEquals(List.of("[INFO] [Warn] Warn plugin disabled!"), lines("[INFO] [Warn] Warn plugin disabled!"));
    }

    @Test
    void durationAndCooldownHoldWarningsBack() throws Exception {
        // Duration 60 holds the RAM warning back through all 25 ticks, even though threshold 0 is
        // passed at once.
        start("ram: {threshold: 0, duration: 60}\ncheck-interval: 0\n");
        console("join Player 0 0");
        ticks(25);
        assertEquals(List.of(), lines("[WARNING] [Warn] ⚠"));

        // Two lagged regions warn in the log, but the op hears only the first within the cooldown.
        start("mspt: {threshold: 20, duration: 0}\ncpu: {enabled: false}\nram: {enabled: false}\ncheck-interval: 0\n");
        // Op at 0,0 is in region 0,0 and Player at 200,200 in region 3,3 (200 >> 6 = 3); both
        // regions lag.
        console("join Op 0 0 op", "join Player 200 200", "lag 0 0 60", "lag 200 200 60");
        ticks(25);
        assertEquals(2, lines("[WARNING] [Warn] ⚠").size());
        assertEquals(1, lines("[Op] ⚠").size());
        // Player is told only of its own region, 3,3.
        assertEquals(1, lines("[Player] ⚠").size());
    }

    @Test
    void disabledChecksSendNothing() throws Exception {
        // Thresholds of -1 and 0 would fire at once, so any output would show an enabled flag
        // being ignored.
        start("mspt: {enabled: false, threshold: -1, duration: 0}\ncpu: {enabled: false, threshold: -1, duration: 0}\n"
            + "ram: {enabled: false, threshold: 0, duration: 0}\ncheck-interval: 0\n");
        console("join Op 0 0 op");
        ticks(23);
        assertEquals(List.of(), lines("[WARNING] [Warn] ⚠"));
        assertEquals(List.of(), lines("[Op]"));
    }
}
