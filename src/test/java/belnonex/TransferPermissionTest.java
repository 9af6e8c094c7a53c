/*
 * Exercises the owner's interaction menu through console scripts. It covers transferring an animal
 * to another online player, the limits on which players the transfer list offers and on birds per
 * player, and permissions that give another player access to all of an owner's animals and are
 * saved to permissions.properties. Each scenario opens the menu with interact, moves through it by
 * clicking button labels, and inspects screens, chat and the world dump. blocks returns every
 * output section of a repeated command in order, so get(0) and get(1) compare the same screen
 * before and after a change.
 */
package belnonex;

import static belnonex.Console.block;
import static belnonex.Console.blocks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TransferPermissionTest {

    @Test
    void transferringGivesTheAnimalToAnotherPlayerAndFreesIt() throws Exception {
        // Alice first sets the cow to STAY. The world dump later expects WANDER, so the gift
        // leaves the animal free again.
        String out = new Console().run("connect Alice", "connect Bob", "spawn cow 2 0 0",
                "set 1 ab2.ownerUid uid-alice", "set 1 ab2.ownerName Alice", "interact Alice 1", "click Alice STAY",
                "interact Alice 1", "click Alice TRANSFER OWNERSHIP", "click Alice Bob", "screen Alice",
                "click Alice GIFT", "world", "screen Bob");

        String actions = block(out, "screen Alice");
        // Choosing Bob leads to a screen that names him and offers three modes.
        assertTrue(actions.contains("label \"Transfer to Bob\"") && actions.contains("button \"GIFT\"")
                && actions.contains("button \"TRADE\"") && actions.contains("button \"SELL\""));
        // Both sides get chat naming the mode, Gift.
        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF></color><color=#D97706>Cow</color><color=#4AA3FF> transferred to </color><color=#D97706>Bob</color><color=#4AA3FF> by Gift.</color></b>"));
        assertTrue(out.contains("[chat Bob] <b><color=#4AA3FF></color><color=#D97706>Alice</color><color=#4AA3FF> transferred </color><color=#D97706>Cow</color><color=#4AA3FF> to you by Gift."));
        String cow = block(out, "world");
        // The owner attributes now name Bob, the mode is kept in ab2.lastTransferMode, and the
        // empty flags list means no lock, static or alert is left on the cow.
        assertTrue(cow.contains("flags=[] {ab2.behaviourMode=WANDER, ab2.lastTransferMode=Gift, ab2.ownerName=Bob, ab2.ownerUid=uid-bob}"), cow);
        assertTrue(block(out, "screen Bob").contains("text3d \"<b><color=#4AA3FF>Cow</color> <color=#D97706>(Bob)</color></b>\" on npc 1"));
    }

    @Test
    void transferListsAtMostSixOtherPlayersAndNoBirdsPastTheFlockCap() throws Exception {
        // Alice owns cow 1 and chicken 2, and Bob already owns chicken 3. With a cap of 1, Bob
        // cannot take another bird. The first list is opened while Alice is alone, and only then
        // do seven more players connect.
        String out = new Console("maxBirdsPerPlayer=1").run("connect Alice", "spawn cow 2 0 0", "spawn chicken 1 0 0",
                "spawn chicken 9 0 9", "set 1 ab2.ownerUid uid-alice", "set 2 ab2.ownerUid uid-alice",
                "set 3 ab2.ownerUid uid-bob", "interact Alice 1", "click Alice TRANSFER OWNERSHIP", "screen Alice",
                "connect Bob", "connect P3", "connect P4", "connect P5", "connect P6", "connect P7", "connect P8",
                "interact Alice 1", "click Alice TRANSFER OWNERSHIP", "screen Alice", "click Alice X",
                "wait 0.3", "key Alice N press", "click Alice TRANSFER OWNERSHIP", "click Alice Bob",
                "click Alice GIFT", "world");

        // With no one else online, the list shows a notice instead of names.
        assertTrue(blocks(out, "screen Alice").get(0).contains("label \"No other players are currently online.\""));
        // Seven others are online (Bob and P3 to P8). Splitting with limit -1 gives one more piece
        // than matches, so 7 pieces means exactly six player buttons.
        assertEquals(7, blocks(out, "screen Alice").get(1).split("\n  button \"(Bob|P\\d)\"", -1).length);
        // Bob's one bird already meets the cap, so the gift to him is refused.
        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF>This player already has the maximum number of birds allowed on this server.</color></b>"));
        // No animal records a transfer mode, so nothing changed hands.
        assertTrue(block(out, "world").contains("npc 2 chicken") && !block(out, "world").contains("ab2.lastTransferMode"));
    }

    @Test
    void permissionsToggleAccessToAllTheOwnersAnimalsAndAreSaved() throws Exception {
        Console console = new Console();
        // Both animals belong to Alice, but only the cow carries an owner name.
        String out = console.run("connect Alice", "connect Bob", "spawn cow 2 0 0", "spawn pig 4 0 0",
                "set 1 ab2.ownerUid uid-alice", "set 2 ab2.ownerUid uid-alice", "set 1 ab2.ownerName Alice",
                "interact Alice 1", "click Alice PERMISSIONS", "screen Alice", "click Alice Bob", "screen Alice");
        // Before the toggle, Bob is listed with NO ACCESS.
        assertTrue(blocks(out, "screen Alice").get(0).contains("button \"Bob   [NO ACCESS]\""));
        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF></color><color=#D97706>Bob</color><color=#4AA3FF> now has access to </color><color=#D97706>Alice</color><color=#4AA3FF>'s animals.</color></b>"));
        assertTrue(out.contains("[chat Bob] <b><color=#4AA3FF>You now have permission to interact with </color><color=#D97706>Alice</color><color=#4AA3FF>'s animals.</color></b>"));
        assertTrue(blocks(out, "screen Alice").get(1).contains("button \"Bob   [ALLOWED]\""));
        // The grant is saved in the owner uid = allowed uid form.
        assertTrue(console.read("permissions.properties").contains("uid-alice=uid-bob"));

        // The second run uses the same Console, so the saved grant is in force when both players
        // reconnect. Bob then opens the pig, which he does not own and was never granted on its
        // own menu.
        out = console.run("connect Alice", "connect Bob", "interact Bob 2", "screen Bob", "click Bob X",
                "interact Alice 1", "click Alice PERMISSIONS", "click Alice Bob", "screen Alice", "interact Bob 2", "screen Bob");
        // The grant made from the cow's menu shows Bob the owner's actions on the pig as well.
        assertTrue(blocks(out, "screen Bob").get(0).contains("button \"STAY\""));
        assertTrue(out.contains("Bob</color><color=#4AA3FF> no longer has access to </color><color=#D97706>Alice</color>"));
        assertTrue(out.contains("[chat Bob] <b><color=#4AA3FF>You no longer have permission to interact with </color><color=#D97706>Alice</color>"));
        assertTrue(block(out, "screen Alice").contains("button \"Bob   [NO ACCESS]\""));
        // After the revoke, Bob's second look at the pig no longer offers STAY.
        assertFalse(blocks(out, "screen Bob").get(1).contains("STAY"));
        // The revoke removes the entry from the saved file.
        assertFalse(console.read("permissions.properties").contains("uid-bob"));
    }
}
