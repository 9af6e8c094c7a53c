/*
 * Checks the chat colouring: each message is wrapped in the message colour, and animal and player
 * names are set in the name colour.
 */
package belnonex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChatStyleTest {

    @Test
    void messagesArriveInBlueWithNamesInOrange() throws Exception {
        // The empty answer triggers "Please enter a name.", whose text arrives already coloured.
        String out = new Console().run("connect Alice", "spawn cow 2 0 0", "set 1 ab2.ownerUid uid-alice",
                "interact Alice 1", "click Alice WANDER", "interact Alice 1", "click Alice NAME ANIMAL", "answer Alice");

        // The message opens with an empty message-colour span, then the animal name, then the rest
        // of the text in the message colour.
        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF></color><color=#D97706>Cow</color><color=#4AA3FF> is free to wander.</color></b>"));
        // A message already in BelnoNex colours passes unchanged.
        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF>Please enter a name.</color></b>"));
    }

    @Test
    void aNameIsColouredWholeEvenWhenItHoldsAnotherName() throws Exception {
        // The custom name "Big Cow Ramsey" contains the name of the connected player Ram. Clicking
        // Ram under PERMISSIONS grants Ram access.
        String out = new Console().run("connect Alice", "connect Ram", "spawn cow 2 0 0",
                "set 1 ab2.ownerUid uid-alice", "set 1 ab2.customName Big Cow Ramsey", "interact Alice 1",
                "click Alice STAY", "interact Alice 1", "click Alice PERMISSIONS", "click Alice Ram");

        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF></color><color=#D97706>Big Cow Ramsey</color><color=#4AA3FF> will stay here.</color></b>"));
        // On Ram's side the owner's name Alice is coloured, and the possessive follows in the
        // message colour.
        assertTrue(out.contains("[chat Ram] <b><color=#4AA3FF>You now have permission to interact with </color><color=#D97706>Alice</color><color=#4AA3FF>'s animals.</color></b>"));
    }
}
