/*
 * Checks taming by petting through scripted console sessions. Petting a farm animal while holding
 * the right mouse button raises its taming. Reaching 100 writes the petter as owner (ab2.ownerUid
 * and ab2.ownerName) and shows other players a name plate. Releasing the button, stepping away or
 * petting without the button held stops the run. Chickens take a separate path: a right press with
 * an empty hand starts taming without an interaction command, refused for owned chickens and
 * limited by the maxBirdsPerPlayer setting handed to the Console.
 */
package belnonex;

import static belnonex.Console.block;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TamingTest {

    /**
     * The plate Bob expects above npc 1 once Alice owns it: type name, then the owner's name in
     * parentheses in a second colour.
     */
    private static final String COW_PLATE = "text3d \"<b><color=#4AA3FF>Cow</color> <color=#D97706>(Alice)</color></b>\" on npc 1";

    @Test
    void pettingAFarmAnimalTamesItForThePetter() throws Exception {
        // From 97, three percent remain. At 450 ms a percent that takes 1.35 s, which fits inside
        // the 2 s wait before Alice's screen is read. The further 1.8 s comes before Bob's screen
        // is checked for the plate.
        String out = new Console().run("connect Alice", "connect Bob", "spawn cow 2 0 0", "set 1 taming 97",
                "mouse Alice right press", "interact Alice 1 Petting", "wait 2", "screen Alice", "wait 1.8",
                "screen Bob", "world");

        // base is the taming already stored on the cow when petting starts.
        assertTrue(out.contains("PET START player=Alice, npc=cow, base=97.0"));
        assertTrue(block(out, "screen Alice").contains("label \"Animal tamed!\""));
        assertTrue(out.contains("[BelnoNex] TAMED player=Alice, npcID=1"));
        assertTrue(block(out, "screen Bob").contains(COW_PLATE));
        String cow = block(out, "world");
        // The stored taming ends at exactly 100.0, and both owner attributes are written.
        assertTrue(cow.contains("taming=100.0"));
        assertTrue(cow.contains("ab2.ownerName=Alice, ab2.ownerUid=uid-alice"));
    }

    @Test
    void pettingRisesFromTheAnimalsTamingAndStopsWhenPettingEnds() throws Exception {
        // Cow 1 starts at 50 and is petted with the button held. Cow 2 is petted with the button
        // held, but Alice then moves to (2, 0, 0). Cow 3 is interacted with after the button is
        // released. Cow 4 is owned by Bob.
        String out = new Console().run("connect Alice", "spawn cow 2 0 0", "spawn cow -2 0 0", "spawn cow 0 0 2",
                "spawn cow 0 0 -2", "set 1 taming 50", "set 4 ab2.ownerUid uid-bob",
                "mouse Alice right press", "interact Alice 1 Petting", "wait 0.95", "screen Alice",
                "mouse Alice right release",
                "mouse Alice right press", "interact Alice 2 Petting", "move Alice 2 0 0", "wait 0.3",
                "mouse Alice right release", "interact Alice 3 Petting", "wait 0.3",
                "mouse Alice right press", "interact Alice 4 Petting", "wait 0.3");

        // 450 ms a percent from the stored 50.
        assertTrue(block(out, "screen Alice").contains("label \"52%\""));
        // 0.95 s at 450 ms a percent is about 2.1 percent, so the expected progress is 52.1. The
        // pattern also accepts 51.x.
        assertTrue(Console.has(out, "PET STOP player=Alice, npcID=1, progress=5[12]\\.\\d+, reason=right mouse released"));
        // Cow 2 has no stored taming and is petted for only 0.3 s (about 0.67 percent), so its
        // progress stays below 1.
        assertTrue(Console.has(out, "PET STOP player=Alice, npcID=2, progress=0\\.\\d+, reason=player stepped away"));
        // Without the button held, petting stops at once with progress exactly 0.0.
        assertTrue(out.contains("PET STOP player=Alice, npcID=3, progress=0.0, reason=not actively petting"));
        // An owned animal is not petted at all.
        assertFalse(out.contains("npcID=4"));
    }

    @Test
    void rightClickingAnUnownedChickenWithAnEmptyHandTamesIt() throws Exception {
        // There is no interact command. The right press alone starts chicken taming, and from 97
        // the 2 s wait covers the three percent.
        String out = new Console().run("connect Alice", "spawn chicken 2 0 0", "set 1 taming 97",
                "mouse Alice right press", "wait 2", "screen Alice", "wait 1.8", "world");

        assertTrue(out.contains("CHICKEN PET START player=Alice, npcID=1, base=97.0"));
        assertTrue(block(out, "screen Alice").contains("label \"Animal tamed!\""));
        assertTrue(out.contains("[BelnoNex] TAMED player=Alice, npcID=1"));
        assertTrue(block(out, "world").contains("ab2.ownerName=Alice, ab2.ownerUid=uid-alice"));
    }

    @Test
    void chickenTamingNeedsAnEmptyHandAnUnownedChickenAndRoomInTheFlock() throws Exception {
        // The cap is one bird, and chicken 3 already belongs to Alice, so her flock is full before
        // she starts.
        Console console = new Console("maxBirdsPerPlayer=1");
        // The first press comes while wheat is held. The two move commands change only their last
        // three numbers, matching the directions of chicken 2 at (0, 0, 2) and chicken 1 at (2, 0,
        // 0) from the origin.
        String out = console.run("connect Alice", "spawn chicken 2 0 0", "spawn chicken 0 0 2", "spawn chicken 9 0 9",
                "set 1 taming 98", "set 2 ab2.ownerUid uid-bob", "set 3 ab2.ownerUid uid-alice",
                "equip Alice wheat", "mouse Alice right press", "mouse Alice right release", "equip Alice none",
                "move Alice 0 0 0 0 0 1", "mouse Alice right press", "mouse Alice right release",
                "move Alice 0 0 0 1 0 0", "mouse Alice right press", "wait 1.5", "world");

        // Chicken 2 belongs to Bob, so no taming starts on it.
        assertFalse(out.contains("CHICKEN PET START player=Alice, npcID=2"));
        assertTrue(out.contains("CHICKEN PET START player=Alice, npcID=1, base=98.0"));
        // One occurrence splits into 2 pieces, so exactly one chicken run started; the press with
        // wheat in hand started none.
        assertTrue(out.split("CHICKEN PET START").length == 2, "a held item starts nothing");
        assertTrue(out.contains("Max flock size reached. You already have 1 birds."));
        // Taming rose from 98 to 98.9 in the 1.5 s but never reached 100, since the full flock is
        // reported.
        assertTrue(block(out, "world").contains("npc 1 chicken variant=")
                && block(out, "world").contains("taming=98.9"));
        // Nothing is claimed, because the full flock rules out a new owner.
        assertFalse(out.contains("CLAIMED"));
    }
}
