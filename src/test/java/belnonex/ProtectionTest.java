/*
 * Runs scripted sessions on a fresh Console and checks that damage to an animal with an
 * ab2.ownerUid attribute is cancelled unless it comes from the owner or from a player the owner
 * listed in permissions.properties. Blocked attackers and owners are expected to get chat
 * messages, and unowned animals still take damage. Most assertions look only at the output tied to
 * one command, through block. The last test skips the console and calls
 * AnimalProtectionFeature.handleDamage directly, with System.out redirected so the printed log
 * line can be read.
 */
package belnonex;

import static belnonex.Console.block;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.risingworld.api.World;
import net.risingworld.api.events.npc.NpcDamageEvent;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.utils.Vector3f;
import org.junit.jupiter.api.Test;

class ProtectionTest {

    @Test
    void othersCannotHurtAnOwnedAnimalButItsOwnerCan() throws Exception {
        // Cow 1 gets Alice as owner and a stored owner name. Cow 2 stays unowned as the control.
        // The set commands refer to the ids 1 and 2 that the two spawns produce, so they must
        // follow the spawns.
        String out = new Console().run("connect Alice", "connect Bob", "spawn cow 2 0 0", "spawn cow 4 0 0",
                "set 1 ab2.ownerUid uid-alice", "set 1 ab2.ownerName Alice", "hit Alice 1", "hit Bob 1", "shoot Bob 1 5",
                "hit Bob 2", "world");

        // The melee form of the log is expected, followed at once by the server's cancellation
        // notice for the same npc.
        assertTrue(out.contains("BLOCKED hit player=Bob npc=1\n[server] damage to npc 1 cancelled"));
        // A shot appears in the DAMAGE form of the log, which names its cause, ShotByPlayer.
        assertTrue(out.contains("BLOCKED DAMAGE cause=ShotByPlayer player=Bob npc=1\n[server] damage to npc 1 cancelled"));
        assertTrue(out.contains("[chat Bob] <b><color=#4AA3FF>"));
        // No custom name is set, so the owner's message falls back to the type name, Cow, and says
        // "your".
        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF><color=#D97706>Bob</color><color=#4AA3FF> is harassing your <color=#D97706>Cow</color>"));
        // The owner's own hit is not blocked and lands for 10.
        assertTrue(block(out, "hit Alice 1").contains("npc 1 takes 10 damage"));
        // The same attacker damages the unowned cow, so only ownership decides the block.
        assertTrue(block(out, "hit Bob 2").contains("npc 2 takes 10 damage"));
        // 100 starting health minus Alice's single 10-point hit gives 90. Bob's hit and shot added
        // nothing, so the cancelled events carried no damage.
        assertTrue(block(out, "world").contains("npc 1 cow variant=0 at (2.00, 0.00, 0.00) taming=0.0 health=90"));
    }

    @Test
    void theOwnersHitJustAfterAStrangersBlockedHitDoesItsDamage() throws Exception {
        // The one-second wait separates Gina's blocked hit from the owner's hit, which passes an
        // explicit 20 damage.
        String out = new Console().run("connect Alice", "connect Gina", "spawn cow 2 0 0",
                "set 1 ab2.ownerUid uid-alice", "hit Gina 1", "wait 1", "hit Alice 1 20", "world");

        assertTrue(block(out, "hit Alice 1 20").contains("npc 1 takes 20 damage"));
        // Splitting with limit -1 gives one more piece than there are matches, so 2 pieces means
        // exactly one BLOCKED line.
        assertEquals(2, out.split("BLOCKED", -1).length, "only Gina's hit is blocked");
        // 100 - 20 = 80, so Gina's hit did nothing and Alice's 20 landed in full.
        assertTrue(block(out, "world").contains("health=80"));
    }

    @Test
    void strikesWarnOnOneFiveAndTenAndTellTheOwnerOnceByTheAnimalsName() throws Exception {
        Console console = new Console();
        // The file is written before run, so the session starts with Carol allowed on Alice's
        // animals, in the owner uid = allowed uid form.
        console.write("permissions.properties", "uid-alice=uid-carol\n");
        // Bob's first two hits come back to back and are expected to count as strike 1. With the
        // loop's nine more, eleven hits make ten strikes.
        List<String> lines = new ArrayList<>(List.of("connect Alice", "connect Bob", "connect Carol",
                "spawn cow 2 0 0", "set 1 ab2.ownerUid uid-alice", "set 1 ab2.customName Bessie", "hit Carol 1", "shoot Carol 1",
                "hit Bob 1", "hit Bob 1"));
        // Each later hit follows a 0.3 s wait, and the loop counter labels them strikes 2 to 10.
        for (int strike = 2; strike <= 10; strike++) lines.addAll(List.of("wait 0.3", "hit Bob 1"));
        String out = console.run(lines.toArray(new String[0]));

        // Three Bob messages split into 4 pieces: warnings on strikes 1, 5 and 10, and at no other
        // strike.
        assertEquals(4, out.split("\\[chat Bob\\]", -1).length, "warnings on strikes 1, 5 and 10 only");
        // One occurrence gives 2 pieces, so the owner is told exactly once across all ten strikes.
        assertEquals(2, out.split("\\[chat Alice\\]", -1).length);
        // With ab2.customName set, the owner's message uses Bessie in place of the type name and
        // drops "your".
        assertTrue(out.contains("[chat Alice] <b><color=#4AA3FF><color=#D97706>Bob</color><color=#4AA3FF> is harassing <color=#D97706>Bessie</color><color=#4AA3FF>!"));
        // Carol is permitted, so her melee hit and her shot both do their 10 damage.
        assertTrue(block(out, "hit Carol 1").contains("takes 10 damage"));
        assertTrue(block(out, "shoot Carol 1").contains("takes 10 damage"));
    }

    @Test
    void damageFromAnUnresolvedPlayerIsStillBlocked() {
        // The cow is built straight through the World stub: type id 1 (cow in the stub's
        // Definitions), variant 0, at the origin. The null rotation becomes a default Quaternion
        // in the stub's Npc.
        Npc cow = World.spawnNpc((short) 1, 0, new Vector3f(), null);
        cow.setPersistentAttribute("ab2.ownerUid", "uid-alice");
        // A ShotByPlayer event here carries no player at all, so the handler has no attacker to
        // compare with the owner.
        NpcDamageEvent shot = new NpcDamageEvent(cow, NpcDamageEvent.Cause.ShotByPlayer, (short) 10);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer by the time it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            AnimalProtectionFeature.handleDamage(new BelnoNex(), shot);
        } finally {
            // Restoring in finally keeps later tests from printing into the buffer if the handler
            // throws.
            System.setOut(out);
        }
        assertTrue(shot.isCancelled());
        // Damage is expected to be zeroed as well as the event cancelled.
        assertEquals(0, shot.getDamage());
        // The log writes <unresolved> in the player slot, and the npc id is taken from the spawned
        // cow.
        assertTrue(printed.toString().contains("BLOCKED DAMAGE cause=ShotByPlayer player=<unresolved> npc=" + cow.getGlobalID()));
    }
}
