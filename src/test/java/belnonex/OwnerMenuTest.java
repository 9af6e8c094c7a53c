/*
 * Checks the owner menu of an animal: which buttons the owner, a permitted player and a stranger
 * each get, closing the menu, and STAY and WANDER, including how STAY survives a restart.
 */
package belnonex;

import static belnonex.Console.block;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OwnerMenuTest {

    /**
     * Each entry must appear in the owner's menu, in any order.
     */
    private static final String[] OWNER_MENU = {"label \"Cow\"", "label \"Owned by Alice\"", "button \"X\"",
        "button \"STAY\"", "button \"WANDER\"", "button \"BREED\"", "button \"TRANSFER OWNERSHIP\"",
        "button \"PERMISSIONS\"", "label \"Not Pregnant\"", "button \"NAME ANIMAL\""};

    @Test
    void theOwnerOpensTheMenuAndOthersGetNothing() throws Exception {
        Console console = new Console();
        // Alice permits Carol, but not Bob.
        console.write("permissions.properties", "uid-alice=uid-carol\n");
        String out = console.run("connect Alice", "connect Bob", "connect Carol", "spawn cow 2 0 0",
                "set 1 ab2.ownerUid uid-alice", "set 1 ab2.ownerName Alice",
                "interact Alice 1", "screen Alice", "click Alice X", "screen Alice",
                "interact Bob 1", "screen Bob", "interact Carol 1", "screen Carol");

        String menu = block(out, "screen Alice");
        for (String line : OWNER_MENU) assertTrue(menu.contains(line), line);
        // X closes the menu, leaving Alice's screen empty.
        assertEquals("[screen Alice]", Console.blocks(out, "screen Alice").get(1));
        assertFalse(block(out, "screen Bob").contains("Owned by"));
        // A permitted player gets the menu without the owner's own buttons.
        String carol = block(out, "screen Carol");
        assertTrue(carol.contains("label \"Owned by Alice\"") && carol.contains("button \"STAY\""));
        // The permitted player lacks the owner's own transfer and naming buttons.
        assertFalse(carol.contains("TRANSFER OWNERSHIP") || carol.contains("NAME ANIMAL"));
    }

    @Test
    void stayLocksTheAnimalUntilWanderEvenAcrossARestart() throws Exception {
        Console console = new Console();
        // STAY locks the cow and stores its position at that moment as the stay point.
        String out = console.run("connect Alice", "spawn cow 2 0 0", "set 1 ab2.ownerUid uid-alice",
                "interact Alice 1", "click Alice STAY", "world");
        assertTrue(out.contains("Cow</color><color=#4AA3FF> will stay here."));
        assertTrue(block(out, "world").contains("flags=[locked]"));
        assertTrue(block(out, "world").contains("ab2.behaviourMode=STAY"));
        assertTrue(block(out, "world").contains("ab2.stayX=2.0, ab2.stayY=0.0, ab2.stayZ=0.0"));

        // The world save keeps no locks; the management loop locks the STAY animal again.
        out = console.run("connect Alice", "world", "wait 0.4", "world",
                "interact Alice 1", "click Alice WANDER", "wait 0.4", "world");
        // Right after the restart the cow is unlocked. The wait of 0.4 lets the management loop
        // lock it again, and WANDER then unlocks it and drops the stay point.
        assertTrue(block(out, "world").contains("flags=[]"));
        assertTrue(Console.blocks(out, "world").get(1).contains("flags=[locked]"));
        assertTrue(out.contains("Cow</color><color=#4AA3FF> is free to wander."));
        assertTrue(Console.blocks(out, "world").get(2).contains("flags=[]"));
        assertFalse(Console.blocks(out, "world").get(2).contains("ab2.stayX"));
    }
}
