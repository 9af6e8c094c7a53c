/*
 * Checks chicken egg incubation: campfire heat by distance, progress labels, hatching into an
 * owned chick, saved progress, resetting on pickup, pausing at the flock cap, clamping of
 * settings, and egg logging. Console's constructor writes the given settings lines to
 * chicken_incubation.properties before the server starts. The tests then read the chat, 3D labels
 * and world dumps, and in one case the saved state file.
 */
package belnonex;

import static belnonex.Console.block;
import static belnonex.Console.blocks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IncubationTest {

    /**
     * The chat line sent to the egg's owner when one of their eggs hatches.
     */
    private static final String HATCHED = "[chat Alice] <b><color=#4AA3FF>One of your incubating eggs has hatched!</color></b>";

    @Test
    void anEggNearALitCampfireIncubatesAndHatchesIntoTheLayersChick() throws Exception {
        // With a 5 s incubation and a lit fire 3 m away, a label shows after 1.3 s and the chick
        // has hatched by 5.7 s.
        String out = new Console("incubationSeconds=5").run("connect Alice", "place Alice egg 10 0 10",
                "campfire 13 0 10 lit", "wait 1.3", "screen Alice", "wait 4.4", "world");

        assertTrue(Console.has(block(out, "screen Alice"), "text3d \"<b>Incubating--\\d+%</b>\""));
        assertTrue(out.contains(HATCHED));
        String world = block(out, "world");
        // The chick appears where the egg was, one step above it, already tamed. The egg item is
        // gone.
        assertTrue(world.contains("npc 3 chick variant=0 at (10.00, 0.15, 10.00) taming=100.0"));
        assertTrue(world.contains("{ab2.ownerName=Alice, ab2.ownerUid=uid-alice}"));
        assertFalse(world.contains("item 1 egg"));
    }

    @Test
    void heatComesFromLitCampfiresTwoToSixMetresAway() throws Exception {
        // Egg 0 has a fire at 1.5 m, which is too hot. Eggs 100 and 200 have fires at 2 m and 6 m,
        // both within range. Egg 300 has its fire at 6.5 m, and egg 400's fire is out, so both are
        // too cold.
        String out = new Console().run("connect Alice",
                "place Alice egg 0 0 0", "campfire 1.5 0 0 lit", "campfire 0 0 4 lit",
                "place Alice egg 100 0 0", "campfire 102 0 0 lit",
                "place Alice egg 200 0 0", "campfire 206 0 0 lit",
                "place Alice egg 300 0 0", "campfire 306.5 0 0 lit",
                "place Alice egg 400 0 0", "campfire 403 0 0 out", "wait 1.3", "screen Alice");

        String labels = block(out, "screen Alice");
        // Split counts are one more than the matches: one too hot, two incubating and two too
        // cold.
        assertEquals(2, labels.split("Too hot", -1).length);
        assertEquals(3, labels.split("Incubating--", -1).length);
        assertEquals(3, labels.split("Too cold", -1).length);
    }

    @Test
    void aPlayerWhoReconnectsSeesTheEggLabelsAgain() throws Exception {
        // No fire is near, so after reconnecting the resent label reads "Too cold".
        String out = new Console().run("connect Alice", "place Alice egg 10 0 10", "wait 0.5", "disconnect Alice",
                "connect Alice", "screen Alice");

        assertTrue(block(out, "screen Alice").contains("text3d \"<b>Too cold</b>\""));
    }

    @Test
    void progressSurvivesARestartAndPickupResetsIt() throws Exception {
        Console console = new Console("incubationSeconds=5");
        console.run("connect Alice", "place Alice egg 10 0 10", "campfire 13 0 10 lit", "wait 1.5");
        // Row [1] skips the header line of the state file. Column 3 holds the saved progress,
        // which must be at least 900 after about 1.5 s of heat.
        String[] row = console.read("chicken_incubation_state.tsv").split("\n")[1].split("\t");
        assertTrue(Long.parseLong(row[3]) >= 900, "saved progress " + row[3]);

        // The second session continues from the saved progress, so 15% or more shows after another
        // 1.2 s. Picking the egg up and placing it again starts it at 0%.
        String out = console.run("connect Alice", "wait 1.2", "screen Alice", "pickup Alice 1",
                "place Alice egg 10 0 10", "wait 1.2", "screen Alice");
        assertTrue(Console.has(blocks(out, "screen Alice").get(0), "Incubating--(1[5-9]|[2-9]\\d)%"));
        assertTrue(out.contains("Incubation reset by egg pickup gid=1"));
        assertTrue(blocks(out, "screen Alice").get(1).contains("Incubating--0%"));
    }

    @Test
    void atTheFlockCapIncubationPausesUntilTheFlockShrinks() throws Exception {
        // With a cap of one bird and one owned chicken, the egg pauses instead of hatching.
        // Killing the chicken lets it resume and hatch within 1.1 s.
        String out = new Console("incubationSeconds=5", "maxBirdsPerPlayer=1").run("connect Alice",
                "spawn chicken 5 0 5", "set 1 ab2.ownerUid uid-alice", "place Alice egg 10 0 10", "campfire 13 0 10 lit",
                "wait 5.6", "world", "hit Alice 1 100", "wait 1.1");

        assertTrue(block(out, "wait 5.6").contains("Max flock size reached. Incubation of all eggs is paused."));
        assertTrue(block(out, "world").contains("item 2 egg"));
        assertTrue(block(out, "wait 1.1").contains("Flock size reduced. Egg incubation has resumed."));
        assertTrue(block(out, "wait 1.1").contains(HATCHED));
    }

    @Test
    void settingsAreClampedAndWrittenBack() throws Exception {
        // Each value lies outside its allowed range: 1 becomes 5, 9999 becomes 500 and 0 becomes
        // 1. The file is rewritten with these values and flockLimitEnabled=true added.
        Console console = new Console("incubationSeconds=1", "maxBirdsPerPlayer=9999", "hatchStaggerSeconds=0");
        // With no input lines, the server only starts and stops, which is enough to load and save
        // the settings.
        String out = console.run();
        assertTrue(out.contains("ChickenIncubationFeature v0.7.21 installed: duration=5s, hatch stagger=1s, flockLimit=500"));
        String settings = console.read("chicken_incubation.properties");
        assertTrue(settings.contains("incubationSeconds=5") && settings.contains("maxBirdsPerPlayer=500")
                && settings.contains("hatchStaggerSeconds=1") && settings.contains("flockLimitEnabled=true"));
    }

    @Test
    void placingAndPickingUpEggsIsLogged() throws Exception {
        // The stone is not an egg, so no gid=2 is logged. The wait of 0.3 covers the log line
        // printed 250 ms after placing.
        String out = new Console().run("connect Alice", "place Alice egg 1 0 1", "place Alice stone 2 0 2", "wait 0.3",
                "pickup Alice 1");

        assertTrue(out.contains("[BelnoNex] [AB EGG] PLACE player=Alice gid=1 valid=true persistent=true name=egg"));
        assertTrue(out.contains("[BelnoNex] [AB EGG] PLACE+250ms player=Alice gid=1"));
        assertTrue(out.contains("[BelnoNex] [AB EGG] PICKUP player=Alice gid=1"));
        assertFalse(out.contains("gid=2"));
    }
}
