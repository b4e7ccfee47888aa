/*
 * Runs the mod end to end through a MinecraftServer. Each test starts one, feeds it console lines
 * through type(), and checks the messages captured from both output streams and the positions read
 * back from its player list. Every file under config/sethome is deleted before each test, so homes
 * and warps start empty. Tests that call start() again check what the mod reads back from its
 * saved files. face() exists because the console's move keeps the current yaw and pitch.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test starts the stand-in server, which loads the mod through fabric.mod.json, and types at its console.
class SetHomeTest {
    /**
     * Relative to the working directory; the tests read the mod's homes.json and warps.json here.
     */
    private static final Path CONFIG = Path.of("config", "sethome");
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private MinecraftServer server;

    @BeforeEach
    void start() throws Exception {
        // Files.list throws when the folder does not exist yet, as before anything has been saved.
        if (Files.exists(CONFIG)) {
            try (var files = Files.list(CONFIG)) {
                for (Path file : files.toList()) Files.delete(file);
            }
        }
        // Player messages go to standard output, the server's log to standard error.
        System.setOut(new PrintStream(output, true));
        // Both streams are redirected before start(), so the initialization line logged while the
        // mod loads lands in the buffer.
        System.setErr(new PrintStream(output, true));
        server = MinecraftServer.start();
    }

    // Runs console lines and returns what they printed.
    private String type(String... lines) throws Exception {
        output.reset();
        // console() blocks until each line has run on the server thread, so the output of every
        // line is complete by the time it is read below.
        for (String line : lines) server.console(line);
        return output.toString();
    }

    private static void assertSaid(String out, String... lines) {
        // Checks containment only, not order; the whole output is passed as the failure message.
        for (String line : lines) assertTrue(out.contains(line), out);
    }

    private void assertAt(String name, String dimension, double x, double y, double z, float yaw, float pitch) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        // The double and float parameters make a call such as assertAt(..., 10, 70, -5, 90, 15)
        // box 10.0 and 90.0f, which equal the boxed getX() and getYRot() results; int literals
        // would box as Integer and never match.
        assertEquals(List.of(dimension, x, y, z, yaw, pitch), List.of(player.level().dimension().identifier().toString(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
    }

    private void face(String name, float yaw, float pitch) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        player.teleportTo(player.level(), player.getX(), player.getY(), player.getZ(), Set.of(), yaw, pitch, false);
    }

    @Test
    void loadingInitializesTheModAndRegistersItsCommands() throws Exception {
        assertSaid(output.toString(), "SetHome mod initialized!");
        assertSaid(type("join Alice", "Alice /home"), "[to Alice] No home set! Use /sethome first.");
    }

    @Test
    void homeIsKeptAcrossDimensionsAndRestart() throws Exception {
        type("join Alice", "join Bob", "move Alice 10 70 -5 minecraft:the_nether", "move Bob 3 64 4");
        face("Alice", 90, 15);
        assertSaid(type("Alice /sethome", "Bob /sethome"), "[to Bob] Home set!");
        // The file is read straight after /sethome, and the restart below never stops this server,
        // so homes must be written as soon as they are set.
        String homes = Files.readString(CONFIG.resolve("homes.json"));
        assertSaid(homes, "minecraft:the_nether", "minecraft:overworld");

        // The new server starts with no players, so both must join again; the config folder is
        // only cleared before the next test.
        server = MinecraftServer.start();
        String out = type("join Alice", "join Bob", "Alice /home", "Bob /home");
        assertSaid(out, "[to Alice] Teleported to home!");
        assertAt("Alice", "minecraft:the_nether", 10, 70, -5, 90, 15);
        assertAt("Bob", "minecraft:overworld", 3, 64, 4, 0, 0);
    }

    @Test
    void secondSethomeReplacesTheFirst() throws Exception {
        // The last move leaves both homes behind, so landing at 2, 64, 2 shows the second /sethome
        // replaced the first.
        type("join Alice", "move Alice 1 64 1", "Alice /sethome", "move Alice 2 64 2", "Alice /sethome", "move Alice 9 64 9", "Alice /home");
        assertAt("Alice", "minecraft:overworld", 2, 64, 2, 0, 0);
    }

    @Test
    void homeSkipsABadEntryAndRefusesAStoredWorldThatDoesNotParseOrIsNotLoaded() throws Exception {
        type("join Alice", "join Bob");
        // UUIDs from this server go into the file the restarted one reads, so the entries only
        // match if rejoining under the same name gives the same UUID.
        String alice = server.getPlayerList().getPlayerByName("Alice").getUUID().toString();
        String bob = server.getPlayerList().getPlayerByName("Bob").getUUID().toString();
        Files.createDirectories(CONFIG);
        // Three entries: a key that is not a UUID, a world that Identifier.tryParse rejects for
        // its capitals, spaces and '!', and minecraft:the_moon, which parses but names no loaded
        // level.
        Files.writeString(CONFIG.resolve("homes.json"), "{\"players\": {\"not-a-uuid\": {},"
                + "\"" + alice + "\": {\"x\": 1, \"y\": 64, \"z\": 1, \"yaw\": 0, \"pitch\": 0, \"world\": \"Not A World!\"},"
                + "\"" + bob + "\": {\"x\": 1, \"y\": 64, \"z\": 1, \"yaw\": 0, \"pitch\": 0, \"world\": \"minecraft:the_moon\"}}}");

        server = MinecraftServer.start();
        String out = type("join Alice", "join Bob", "Alice /home", "Bob /home");
        assertSaid(out, "[to Alice] Invalid world identifier!", "[to Bob] World not found!");
        assertAt("Bob", "minecraft:overworld", 0.5, 64, 0.5, 0, 0);
    }

    @Test
    void tpaMovesTheRequesterToWhereTheTargetIsAtAccept() throws Exception {
        // Bob moves only after the request, so the check below uses where he stands when he
        // accepts.
        String out = type("join Alice", "join Bob", "Alice /tpa Bob");
        assertSaid(out, "[to Alice] Teleport request sent to Bob",
                "[to Bob] Alice wants to teleport to you. Use /tpaccept to accept.");

        type("move Bob 5 80 6 minecraft:the_end");
        face("Bob", 45, 10);
        out = type("Bob /tpaccept");
        assertSaid(out, "[to Alice] Teleported to Bob", "[to Bob] Accepted Alice's teleport request!");
        assertAt("Alice", "minecraft:the_end", 5, 80, 6, 45, 10);
    }

    @Test
    void newestRequestIsAcceptedFirstAndTpahereMovesTheAccepter() throws Exception {
        type("join Alice", "join Bob", "join Carol", "move Alice 1 64 1", "move Bob 2 64 2 minecraft:the_nether");
        // Carol now holds two requests: Alice's /tpa, which moves Alice to Carol, then Bob's
        // /tpahere, which moves Carol to Bob.
        String out = type("Alice /tpa Carol", "Bob /tpahere Carol");
        assertSaid(out, "[to Carol] Bob wants you to teleport to them. Use /tpaccept to accept.");

        out = type("Carol /tpaccept");
        assertSaid(out, "[to Carol] Teleported to Bob", "[to Bob] Carol accepted your teleport request!");
        assertAt("Carol", "minecraft:the_nether", 2, 64, 2, 0, 0);
        assertAt("Alice", "minecraft:overworld", 1, 64, 1, 0, 0);

        // The older request is still pending; Carol now stands at Bob's spot in the Nether, so
        // Alice lands there, not where Carol was when Alice asked.
        type("Carol /tpaccept");
        assertAt("Alice", "minecraft:the_nether", 2, 64, 2, 0, 0);
    }

    @Test
    void requestsRefuseYourselfNobodyNothingPendingAndARequesterWhoLeft() throws Exception {
        String out = type("join Alice", "join Bob", "Alice /tpa Alice", "Alice /tpahere nobody", "Alice /tpaccept");
        assertSaid(out, "[to Alice] You cannot teleport to yourself!", "[to Alice] No player was found",
                "[to Alice] You have no pending teleport requests.");

        // The first accept finds Bob gone; the second finds nothing pending, so the failed request
        // was still used up.
        out = type("Bob /tpa Alice", "leave Bob", "Alice /tpaccept", "Alice /tpaccept");
        assertSaid(out, "[to Alice] That player is no longer online.",
                "[to Alice] You have no pending teleport requests.");
    }

    @Test
    void rtpCountsDownAndLandsOnTheGroundOfTheSameDimension() throws Exception {
        type("join Dave", "move Dave 7 64 7 minecraft:the_nether");
        // wait 6 sleeps six real seconds on the test thread, and the checks below need that time
        // to cover the countdown.
        String out = type("Dave /rtp", "wait 6");
        assertSaid(out, "[to Dave] Teleporting in 5...", "[to Dave] Teleporting in 4...", "[to Dave] Teleporting in 3...",
                "[to Dave] Teleporting in 2...", "[to Dave] Teleporting in 1...", "[to Dave] Teleported to a safe random location!");
        ServerPlayer dave = server.getPlayerList().getPlayerByName("Dave");
        assertEquals("minecraft:the_nether", dave.level().dimension().identifier().toString());
        assertEquals(64, dave.getY());
        assertTrue(Math.abs(dave.getX()) <= 5000 && Math.abs(dave.getZ()) <= 5000);
        type("Dave /back");
        assertAt("Dave", "minecraft:the_nether", 7, 64, 7, 0, 0);
    }

    @Test
    void rtpIsCancelledByMovingYetStartsItsCooldown() throws Exception {
        type("join Erin", "move Erin 3 64 3");
        String out = type("Erin /rtp", "move Erin 20 64 20", "wait 1.5");
        assertSaid(out, "[to Erin] Random teleport cancelled - you moved!");
        assertAt("Erin", "minecraft:overworld", 20, 64, 20, 0, 0);

        assertSaid(type("Erin /rtp"), "before using /rtp again.");
    }

    @Test
    void rtpFindsNoSafeSpotWhereTheGroundIsWater() throws Exception {
        type("join Frank");
        // This changes the ground of this server's overworld only, since every start() builds new
        // levels.
        server.getPlayerList().getPlayerByName("Frank").level().ground = Block.WATER;
        assertSaid(type("Frank /rtp"), "[to Frank] Could not find a safe location to teleport to.");
        assertAt("Frank", "minecraft:overworld", 0.5, 64, 0.5, 0, 0);
    }

    @Test
    void backReturnsToTheDeathSpot() throws Exception {
        type("join Alice", "move Alice 8 64 -8 minecraft:the_nether");
        face("Alice", 30, 5);
        // kill fires the death event and swaps in a player respawned at the join spot, so /back
        // must use the place recorded at death.
        type("kill Alice");
        assertAt("Alice", "minecraft:overworld", 0.5, 64, 0.5, 0, 0);
        assertSaid(type("Alice /back"), "[to Alice] Teleported to previous location!");
        assertAt("Alice", "minecraft:the_nether", 8, 64, -8, 30, 5);
    }

    @Test
    void backRefusesNothingSavedThenReturnsFromAWarpThenKeepsItsCooldown() throws Exception {
        // /back first runs with nothing saved; the warp is set at the join spot, so the warp from
        // 4, 64, 4 is what the next /back undoes.
        String out = type("join Alice", "Alice /back", "Alice /setwarp spawn", "move Alice 4 64 4", "Alice /warp spawn");
        assertSaid(out, "[to Alice] No previous location to return to.");
        assertAt("Alice", "minecraft:overworld", 0.5, 64, 0.5, 0, 0);

        type("Alice /back");
        assertAt("Alice", "minecraft:overworld", 4, 64, 4, 0, 0);
        out = type("move Alice 5 64 5", "Alice /back");
        assertSaid(out, "before using /back again.");
        assertAt("Alice", "minecraft:overworld", 5, 64, 5, 0, 0);
    }

    @Test
    void warpsAreSharedListedAndKeptAcrossRestart() throws Exception {
        // The warp is typed as Spawn but listed below as spawn, so names are stored in lower case.
        type("join Alice", "move Alice 1 64 2", "Alice /setwarp Spawn", "move Alice 3 70 4 minecraft:the_nether");
        face("Alice", 60, 20);
        assertSaid(type("Alice /setwarp Nether"), "[to Alice] Warp 'Nether' created!");

        // Bob's fresh server gets the warps from warps.json; /warp NETHER finds nether, while the
        // reply repeats the name as typed.
        server = MinecraftServer.start();
        String out = type("join Bob", "Bob /warp", "Bob /warp NETHER");
        assertSaid(out, "[to Bob] Available warps:", "[to Bob]   - spawn", "[to Bob]   - nether",
                "[to Bob] Teleported to warp 'NETHER'!");
        assertAt("Bob", "minecraft:the_nether", 3, 70, 4, 60, 20);
    }

    @Test
    void warpsRefuseDuplicatesAndUnknownNamesAndForgetADeletedOne() throws Exception {
        String out = type("join Alice", "Alice /warp", "Alice /setwarp spawn", "Alice /setwarp SPAWN", "Alice /warp nowhere");
        assertSaid(out, "[to Alice] No warps have been set.", "[to Alice] Warp 'SPAWN' already exists!",
                "[to Alice] Warp 'nowhere' does not exist!");

        out = type("Alice /delwarp Spawn", "Alice /warp spawn");
        assertSaid(out, "[to Alice] Warp 'Spawn' deleted!", "[to Alice] Warp 'spawn' does not exist!");
        assertFalse(Files.readString(CONFIG.resolve("warps.json")).contains("spawn"));
    }

    @Test
    void everyCommandIsRefusedAtTheConsole() throws Exception {
        // Lines starting with / run with no player, so getPlayerOrException refuses each of these.
        List<String> commands = List.of("/sethome", "/home", "/tpa Bob", "/tpahere Bob", "/tpaccept", "/rtp", "/back",
                "/setwarp x", "/warp", "/warp x", "/delwarp x");
        type("join Bob");
        for (String command : commands) {
            // That refusal is logged to standard error, which the buffer also captures.
            assertSaid(type(command), "A player is required to run this command here");
        }
    }
}
