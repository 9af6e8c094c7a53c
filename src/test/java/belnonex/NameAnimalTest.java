/*
 * Checks naming an animal through the owner menu's input prompt: trimming, the 32-character cut,
 * rejecting empty names, that only the owner may rename, and the updated nameplate.
 */
package belnonex;

import static belnonex.Console.block;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NameAnimalTest {

    @Test
    void theOwnerNamesAnAnimalAndItsNameplateShowsIt() throws Exception {
        // The answer is padded with spaces and is stored as "Bessie".
        String out = new Console().run("connect Alice", "spawn cow 2 0 0", "set 1 ab2.ownerUid uid-alice",
                "set 1 ab2.ownerName Alice", "interact Alice 1", "click Alice NAME ANIMAL", "answer Alice   Bessie  ",
                "screen Alice");

        // The prompt opens with an empty default value.
        assertTrue(out.contains("[input Alice] Name Animal: Enter a name for this animal: []"));
        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF>Animal named <color=#D97706>Bessie</color>!</color></b>"));
        assertTrue(block(out, "screen Alice").contains("text3d \"<b><color=#4AA3FF>Bessie</color> <color=#D97706>(Alice)</color></b>\" on npc 1"));
    }

    @Test
    void namesAreTrimmedCutTo32AndNeverEmptyAndOnlyTheOwnerRenames() throws Exception {
        Console console = new Console();
        console.write("permissions.properties", "uid-alice=uid-bob\n");
        // Bob is granted access but is not the owner. The long answer has 31 letters, a space and
        // "fghij", so cutting it to 32 characters keeps a trailing space, and a second trim leaves
        // 31.
        String out = console.run("connect Alice", "connect Bob", "spawn cow 2 0 0", "set 1 ab2.ownerUid uid-alice",
                "interact Alice 1", "click Alice NAME ANIMAL", "answer Alice    ",
                "click Alice NAME ANIMAL", "answer Alice Abcdefghijklmnopqrstuvwxyzabcde fghij", "world",
                "interact Bob 1", "screen Bob");

        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF>Please enter a name.</color></b>"));
        assertTrue(block(out, "world").contains("ab2.customName=Abcdefghijklmnopqrstuvwxyzabcde,"), "32 characters, trimmed again");
        // Even with permission, Bob's menu lacks the naming button.
        assertFalse(block(out, "screen Bob").contains("NAME ANIMAL"));
    }
}
