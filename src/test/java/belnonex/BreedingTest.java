/*
 * Drives the plugin's breeding rules through scripted console sessions and checks what the server
 * prints back. Each test builds a list of console commands, usually through owned(), and runs it
 * on a fresh Console, which returns everything printed. block and blocks then cut that output into
 * the text printed after each command, and the tests match it with plain strings or regexes. The
 * tests cover feeding, choosing a mate, mating, pregnancy progress and birth. Two tests reuse one
 * Console so that a second session runs on the same plug-in folder and world save.
 */
package belnonex;

import static belnonex.Console.block;
import static belnonex.Console.blocks;
import static belnonex.Console.minutesAgo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BreedingTest {

    /**
     * The tail of the chat line for a successful feeding: the species name closes in the name
     * colour and the message colour opens. Splitting output on this text counts feedings without
     * depending on which animal was fed.
     */
    private static final String NOM = "Cow</color><color=#4AA3FF>: Nom, nom, nom!";

    /** Lines that spawn animals owned by Alice, each "TYPE X [feeds]", at z 0. */
    private static List<String> owned(String... animals) {
        // Bob connects as well so that a player who owns nothing is present. The list is a mutable
        // ArrayList because run() appends to it.
        List<String> lines = new ArrayList<>(List.of("connect Alice", "connect Bob"));
        for (int i = 0; i < animals.length; i++) {
            // "cow 2 5" becomes a cow spawned at x 2 with y and z 0. Its feed count is set to 5
            // only when that third token is given.
            String[] a = animals[i].split(" ");
            lines.add("spawn " + a[0] + " " + a[1] + " 0 0");
            // The set commands use i + 1 because the NPCs spawned here get ids from 1 in spawn
            // order, which the other tests also rely on.
            lines.add("set " + (i + 1) + " ab2.ownerUid uid-alice");
            if (a.length > 2) lines.add("set " + (i + 1) + " ab2.breedingFeedCount " + a[2]);
        }
        return lines;
    }

    /**
     * The extra commands are appended to the caller's list, so the list changes. Each call uses a
     * new Console and therefore a new temp folder.
     */
    private static String run(List<String> lines, String... more) throws Exception {
        lines.addAll(List.of(more));
        return new Console().run(lines.toArray(new String[0]));
    }

    @Test
    void feedingTheRightFoodCountsTowardsBreeding() throws Exception {
        // One wheat from a stack of 3 feeds the cow 2 m away. The stack drops to 2, hunger reaches
        // 80 (a freshly spawned cow shows 50 in the birth test) and the feed count goes from 0 to
        // 1.
        String out = run(owned("cow 2"), "equip Alice wheat 3", "mouse Alice right press", "screen Alice", "world");
        assertTrue(out.contains(NOM));
        assertTrue(block(out, "screen Alice").startsWith("[screen Alice] holding wheat x2"));
        assertTrue(block(out, "world").contains("hunger=80"));
        assertTrue(block(out, "world").contains("ab2.breedingFeedCount=1"));
    }

    @Test
    void feedingNeedsTheSpeciesFoodAManageableAnimalInRangeAndAPause() throws Exception {
        // Trace: the carrot feeds nothing. The single wheat feeds cow 1 and leaves the hand empty,
        // and at once a second wheat gets "isn't hungry". After the first move, the presses reach
        // cow 2, whose count goes 4→5 ("ready to breed"), then "already ready". After the second
        // move, cow 3 is 5.5 m away and gets nothing, and Bob is not the owner.
        String out = new Console().run("connect Alice", "connect Bob", "spawn cow 2 0 0", "spawn cow 0 0 2",
                "spawn cow 0 0 -5.5", "set 1 ab2.ownerUid uid-alice", "set 2 ab2.ownerUid uid-alice",
                "set 3 ab2.ownerUid uid-alice", "set 2 ab2.breedingFeedCount 4",
                "equip Alice carrot 5", "mouse Alice right press", "equip Alice wheat", "mouse Alice right press",
                "screen Alice", "equip Alice wheat 5", "mouse Alice right press",
                "move Alice 0 0 0 0 0 1", "mouse Alice right press", "mouse Alice right press",
                "move Alice 0 0 0 0 0 -1", "mouse Alice right press", "equip Bob wheat 5", "mouse Bob right press",
                "world");

        // Splitting with limit -1 gives one more piece than the number of matches, so 3 means
        // exactly two feedings.
        assertEquals(3, out.split("Nom, nom, nom!", -1).length, "not for carrot, a cow over 5 m away or a stranger");
        assertEquals("[screen Alice]", block(out, "screen Alice"), "the last wheat is used up");
        assertTrue(out.contains("Cow</color><color=#4AA3FF> isn't hungry right now."));
        assertTrue(out.contains("Cow</color><color=#4AA3FF> is ready to breed!"));
        assertTrue(out.contains("Cow</color><color=#4AA3FF> is already ready to breed!"));
        assertTrue(block(out, "world").contains("ab2.breedingFeedCount=5"));
    }

    @Test
    void eachSpeciesEatsItsOwnFood() throws Exception {
        // Splitting with limit 2 keeps "Sugar Beet" whole, and the space is later replaced with an
        // underscore for equip. The ram's "sugarbeet" spelling must be accepted too.
        String[] foods = {"cow wheat", "bull wheat", "sheep Sugar Beet", "ram sugarbeet", "goat carrot",
            "billygoat carrot", "horse apple", "stallion apple", "pig corn", "pigmale corn"};
        List<String> lines = new ArrayList<>(List.of("connect Alice"));
        for (int i = 0; i < foods.length; i++) {
            String[] a = foods[i].split(" ", 2);
            // Animals stand 10 m apart along z and Alice moves to each one's z, so only the
            // current animal is close enough to feed.
            lines.addAll(List.of("spawn " + a[0] + " 2 0 " + 10 * i, "set " + (i + 1) + " ab2.ownerUid uid-alice",
                    "move Alice 0 0 " + 10 * i, "equip Alice " + a[1].replace(" ", "_"), "mouse Alice right press"));
        }
        // 11 pieces means ten feedings, one for each species.
        assertEquals(11, new Console().run(lines.toArray(new String[0])).split("Nom, nom, nom!", -1).length);
    }

    @Test
    void breedingReadyMatesMakesTheFemalePregnant() throws Exception {
        // Both animals start with 5 feeds. BREED lists the mates, and BREED! starts mating. The
        // wait of 6.2 outlasts the mating, and the wait of 3.1 lets the chat hide again.
        String out = run(owned("cow 2 5", "bull 3 5"), "interact Alice 1", "click Alice BREED", "screen Alice",
                "click Alice BREED!", "world", "wait 6.2", "world", "wait 3.1");

        assertTrue(block(out, "screen Alice").contains("button \"Bull   Male ♂   •   Food 5/5\""));
        assertTrue(out.contains("Cow</color><color=#4AA3FF> is mating!"));
        // While mating, the cow is locked and no unlocked animal appears.
        assertTrue(blocks(out, "world").get(0).contains("flags=[locked]") && !blocks(out, "world").get(0).contains("flags=[]"));
        String after = blocks(out, "world").get(1);
        assertTrue(block(out, "wait 6.2").contains("Cow</color><color=#4AA3FF> is pregnant!</color></b>\n[chat Alice shown]"));
        assertTrue(block(out, "wait 3.1").contains("[chat Alice hidden]"));
        // Both feed counts go back to 0 once the cow is pregnant, and a timestamp is stored to
        // time the pregnancy.
        assertTrue(after.contains("ab2.breedingFeedCount=0, ab2.ownerUid=uid-alice, ab2.pregnant=true, ab2.pregnantSinceMs="));
        assertTrue(after.contains("npc 2 bull") && after.contains("{ab2.breedingFeedCount=0, ab2.ownerUid=uid-alice}"));
        assertFalse(after.contains("locked"));
    }

    @Test
    void aMatingCutShortByAStopLeavesThePairReadyAfterTheRestart() throws Exception {
        // The same Console is run twice, so the second session loads the folder and world save
        // left by the first.
        Console console = new Console();
        List<String> lines = owned("cow 2 5", "bull 3 5");
        // The input ends one second into mating, which stops the server before the mating
        // finishes.
        lines.addAll(List.of("interact Alice 1", "click Alice BREED", "click Alice BREED!", "wait 1"));
        console.run(lines.toArray(new String[0]));
        // After the restart, the pair can mate again straight away without "isn't ready".
        String out = console.run("connect Alice", "interact Alice 1", "click Alice BREED", "click Alice BREED!");

        assertTrue(out.contains("Cow</color><color=#4AA3FF> is mating!"));
        assertFalse(out.contains("isn't ready to breed"));
    }

    @Test
    void breedingNeedsReadinessAndOneReadyMateOfTheFamilyAndOppositeSexWithinSixMetres() throws Exception {
        // Ids follow spawn order. Cow 1 has only 4 feeds. Cow 3's bull is 7 m away. Cow 5 sees
        // bulls at 6 m and 3 m but no other cow or the ram. Cow 10 has five bulls within 5 m.
        String out = run(owned("cow 0 4", "bull 1 5", "cow 100 5", "bull 107 5",
                "cow 200 5", "bull 206 5", "bull 203 5", "cow 201 5", "ram 202 5",
                "cow 300 5", "bull 301 5", "bull 302 5", "bull 303 5", "bull 304 5", "bull 305 5"),
                "interact Alice 1", "click Alice BREED", "click Alice BREED!",
                "interact Alice 3", "click Alice BREED", "screen Alice", "click Alice BREED!",
                "interact Alice 5", "click Alice BREED", "screen Alice", "click Alice BREED!",
                "click Alice Bull   Male ♂   •   Food 5/5", "screen Alice",
                "interact Alice 10", "click Alice BREED", "screen Alice");

        assertTrue(out.contains("This animal isn't ready to breed!"));
        assertTrue(blocks(out, "screen Alice").get(0).contains("label \"No qualifying animals within 6 meters\""));
        assertTrue(out.contains("There are no qualifying animals nearby!"));
        String two = blocks(out, "screen Alice").get(1);
        // Three pieces means two bulls are listed.
        assertEquals(3, two.split("Bull   Male", -1).length, "bulls at 6 m and 3 m, not the cow or the ram");
        assertTrue(out.contains("Select a qualifying animal first!"));
        assertTrue(blocks(out, "screen Alice").get(2).contains("button \"▶ Bull   Male ♂   •   Food 5/5\""));
        // Five pieces means four of the five bulls are listed.
        assertEquals(5, blocks(out, "screen Alice").get(3).split("Bull   Male", -1).length, "at most four");
    }

    @Test
    void theMenuShowsPregnancyProgressOverFortyFiveMinutes() throws Exception {
        // 22.5 of 45 minutes gives 50%, and moving the start to 27 minutes ago gives 60% after the
        // menu refreshes. The bull (npc 2) is shown a refusal instead of progress.
        String out = run(owned("cow 2", "bull 3"), "set 1 ab2.pregnant true", "set 1 ab2.pregnantSinceMs " + minutesAgo(22.5),
                "interact Alice 1", "screen Alice", "set 1 ab2.pregnantSinceMs " + minutesAgo(27), "wait 1.1",
                "screen Alice", "interact Alice 2", "screen Alice");

        List<String> screens = blocks(out, "screen Alice");
        assertTrue(screens.get(0).contains("label \"Pregnant\"\n  label \"50%\""));
        assertTrue(screens.get(1).contains("label \"60%\""));
        assertTrue(screens.get(2).contains("label \"Pregnant: Umm...no.\""));
    }

    @Test
    void fortyFiveMinutesAfterMatingTheOwnedYoungOneIsBorn() throws Exception {
        // The cow and the goat passed 45 minutes; the sheep at 44 has not.
        String out = run(owned("cow 2", "goat 10", "sheep 20"), "set 1 ab2.customName Bessie",
                "set 1 ab2.pregnant true", "set 1 ab2.pregnantSinceMs " + minutesAgo(46),
                "set 2 ab2.pregnant true", "set 2 ab2.pregnantSinceMs " + minutesAgo(46),
                "set 3 ab2.pregnant true", "set 3 ab2.pregnantSinceMs " + minutesAgo(44),
                "wait 1", "world", "screen Alice");

        assertTrue(out.contains("[chat Alice] <b><color=#D97706>Bessie</color><color=#4AA3FF> has given birth to a healthy </color><color=#D97706>Calf</color>"));
        assertTrue(out.contains("Goat</color><color=#4AA3FF> has given birth to a healthy </color><color=#D97706>Kid</color>"));
        assertFalse(out.contains("Sheep</color><color=#4AA3FF> has given birth"));
        String world = block(out, "world");
        // The calf appears beside its mother at (2, 0, 0), fully tamed and owned by Alice.
        assertTrue(Console.has(world, "npc \\d+ calf variant=0 at \\(2.85, 0.05, 0.35\\) taming=100.0 .*\\{ab2.ownerUid=uid-alice\\}"));
        assertTrue(Console.has(world, "npc \\d+ goatling "));
        // The mother keeps her name and owner, and her pregnancy keys are gone.
        assertTrue(world.contains("npc 1 cow variant=0 at (2.00, 0.00, 0.00) taming=0.0 health=100 hunger=50 flags=[] {ab2.customName=Bessie, ab2.ownerUid=uid-alice}"));
        assertTrue(world.contains("ab2.pregnant=true, ab2.pregnantSinceMs="), "the sheep is still pregnant");
        // The calf's nameplate shows "Calf" and Alice even though no ab2.ownerName was set.
        assertTrue(Console.has(block(out, "screen Alice"), "text3d \"<b><color=#4AA3FF>Calf</color> <color=#D97706>\\(Alice\\)</color></b>\" on npc \\d+"));
    }
}
