/*
 * Checks the chicken features through console sessions: carrying a chicken on the head, ending a
 * carry, and opening the owned-chicken menu with N, along with its range check. It also checks
 * that variants are randomised for spawned and grown chickens. Output is cut per command with
 * block and blocks. The variants helper collects the variant numbers that a regex finds in a world
 * dump.
 */
package belnonex;

import static belnonex.Console.block;
import static belnonex.Console.blocks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ChickenTest {

    @Test
    void aCarriedChickenRidesOnTheHeadAndIsPutDownInFront() throws Exception {
        // The first interact starts a carry of the chicken 1 m away. F puts it down in front, at x
        // 1.35, with its flags cleared and the head prefab gone. Then one interact picks it up
        // again and the next stops the carry with reason "npc interaction".
        String out = new Console().run("connect Alice", "spawn chicken 1 0 0", "mouse Alice right press", "wait 0.2",
                "interact Alice 1", "world", "screen Alice", "key Alice F press", "world", "screen Alice",
                "interact Alice 1", "interact Alice 1");

        assertTrue(out.contains("reason=chicken picked up"));
        assertTrue(out.contains("CHICKEN PROXY CARRY START player=Alice, npcID=1"));
        // While carried, the chicken is locked, static, invisible and has no collider.
        assertTrue(blocks(out, "world").get(0).contains("flags=[locked static invisible no-collider]"));
        assertTrue(Console.has(block(out, "screen Alice"), "prefab Models/Npcs/Chicken/chicken\\w*\\.prefab on Alice's Head"));
        assertTrue(out.contains("CHICKEN PROXY CARRY STOP player=Alice, npcID=1, reason=F key"));
        assertTrue(blocks(out, "world").get(1).contains("at (1.35, 0.15, 0.00)")
                && blocks(out, "world").get(1).contains("flags=[]"));
        assertEquals("[screen Alice]", blocks(out, "screen Alice").get(1));
        assertTrue(out.contains("CHICKEN PROXY CARRY STOP player=Alice, npcID=1, reason=npc interaction"));
    }

    @Test
    void aCarryEndsWhenTheChickenDiesOrTheCarrierLeaves() throws Exception {
        // Chicken 1 dies from 100 damage while carried, and chicken 2's carrier disconnects. Each
        // wait of 0.3 gives the carry check time to notice and report "carry lost".
        String out = new Console().run("connect Alice", "spawn chicken 1 0 0", "spawn chicken 1 0 2", "interact Alice 1",
                "hit Alice 1 100", "wait 0.3", "interact Alice 2", "disconnect Alice", "wait 0.3", "world");

        assertTrue(out.contains("CHICKEN PROXY CARRY STOP player=Alice, npcID=1, reason=carry lost"));
        assertTrue(out.contains("CHICKEN PROXY CARRY START player=Alice, npcID=2"));
        assertTrue(out.contains("CHICKEN PROXY CARRY STOP player=Alice, npcID=2, reason=carry lost"));
        // The dropped chicken 2 is left with no flags.
        assertTrue(Console.has(block(out, "world"), "npc 2 chicken .* flags=\\[\\] "));
    }

    @Test
    void nearAnOwnedChickenNOpensItsMenuWithEggsAndHatching() throws Exception {
        // The owner stands 1 m from the chicken. The wait of 0.3 lets the "Interact (N)" prompt
        // appear, and N opens the menu. BREED switches it to the egg page, and BACK returns to the
        // main page.
        String out = new Console().run("connect Alice", "spawn chicken 1 0 0", "set 1 ab2.ownerUid uid-alice",
                "set 1 ab2.ownerName Alice", "wait 0.3", "screen Alice", "key Alice N press", "screen Alice",
                "click Alice BREED", "screen Alice", "click Alice BACK", "screen Alice");

        List<String> screens = blocks(out, "screen Alice");
        assertTrue(screens.get(0).contains("label \"Interact (N)\""));
        assertTrue(screens.get(1).contains("label \"Chicken\"\n  label \"Owned by Alice\""));
        assertTrue(screens.get(2).contains("label \"EGGS & HATCHING\"") && screens.get(2).contains("button \"BACK\""));
        assertTrue(screens.get(3).contains("label \"Owned by Alice\""));
    }

    @Test
    void theInteractPromptNeedsAManageableChickenWithinTwoAndAHalfMetres() throws Exception {
        // The chicken is exactly 2.5 m from Alice, so the prompt shows, but only to its owner.
        // After moving -0.1 on x she is 2.6 m away, so the prompt goes and N opens nothing.
        String out = new Console().run("connect Alice", "connect Bob", "spawn chicken 2.5 0 0", "set 1 ab2.ownerUid uid-alice",
                "wait 0.3", "screen Alice", "screen Bob", "move Alice -0.1 0 0", "wait 0.3", "screen Alice", "key Alice N press",
                "screen Alice");

        assertTrue(blocks(out, "screen Alice").get(0).contains("Interact (N)"));
        assertFalse(block(out, "screen Bob").contains("Interact (N)"));
        assertFalse(blocks(out, "screen Alice").get(1).contains("Interact (N)"));
        assertFalse(blocks(out, "screen Alice").get(2).contains("Owned by"));
    }

    @Test
    void spawnedAndGrownChickensGetRandomVariants() throws Exception {
        // Ids 1 to 30 are spawned adult chickens, and ids 31 to 60 are chicks that are grown into
        // chickens. The cow takes id 61.
        List<String> lines = new ArrayList<>(List.of("connect Alice"));
        for (int i = 1; i <= 30; i++) lines.add("spawn chicken 0 0 " + i);
        for (int i = 31; i <= 60; i++) lines.addAll(List.of("spawn chick 0 0 " + i, "grow " + i));
        lines.add("spawn cow 0 0 0");
        lines.add("world");
        String world = block(new Console().run(lines.toArray(new String[0])), "world");

        assertEquals(Set.of(0, 1, 2), variants(world, "npc ([1-9]|[12]\\d|30) chicken"));
        assertEquals(Set.of(0, 1, 2), variants(world, "npc ([3-5]\\d|60) chicken"));
        // The cow always has variant 0, so only chickens are randomised.
        assertEquals(Set.of(0), variants(world, "npc 61 cow"));
    }

    /**
     * Gathers the distinct variant numbers of the NPCs that the given regex matches.
     * m.groupCount() picks the last group, which is the variant digits, because the npc regex
     * brings a group of its own.
     */
    private static Set<Integer> variants(String world, String npc) {
        Set<Integer> found = new TreeSet<>();
        Matcher m = Pattern.compile(npc + " variant=(\\d+)").matcher(world);
        while (m.find()) found.add(Integer.parseInt(m.group(m.groupCount())));
        return found;
    }
}
