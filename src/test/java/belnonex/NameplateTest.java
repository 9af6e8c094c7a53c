/*
 * Checks that owned animals carry nameplates showing their name and owner, that players who
 * connect later see them, and that nameplates are dropped once the animal dies or loses its owner.
 */
package belnonex;

import static belnonex.Console.block;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NameplateTest {

    @Test
    void ownedAnimalsShowNameplatesToLaterPlayersUntilDeadOrUnowned() throws Exception {
        // The fifth spawn value gives the cow a game-side name. Bob connects only after ownership
        // is set. Killing the cow and clearing the pig's owner should remove both plates.
        String out = new Console().run("connect Alice", "spawn cow 2 0 0 Bessie", "spawn pig 4 0 0",
                "set 1 ab2.ownerUid uid-alice", "set 2 ab2.ownerUid uid-alice", "set 2 ab2.ownerName Alice",
                "connect Bob", "wait 0.9", "world", "screen Bob",
                "hit Alice 1 100", "set 2 ab2.ownerUid", "wait 0.9", "screen Alice");

        // The game-side name became the custom name, and the owner name comes from the server.
        assertTrue(block(out, "world").contains("npc 1 cow variant=0 at (2.00, 0.00, 0.00) taming=0.0"));
        assertTrue(block(out, "world").contains("ab2.customName=Bessie"));
        // The game-side name is not kept on the NPC once it is stored as the custom name.
        assertFalse(block(out, "world").contains("name=\"Bessie\""));
        String bob = block(out, "screen Bob");
        assertTrue(bob.contains("text3d \"<b><color=#4AA3FF>Bessie</color> <color=#D97706>(Alice)</color></b>\" on npc 1"));
        // The pig has no custom name, so its plate shows the species name.
        assertTrue(bob.contains("text3d \"<b><color=#4AA3FF>Pig</color> <color=#D97706>(Alice)</color></b>\" on npc 2"));
        assertTrue(out.contains("npc 1 takes 100 damage and dies"));
        assertFalse(block(out, "screen Alice").contains("text3d"));
    }
}
