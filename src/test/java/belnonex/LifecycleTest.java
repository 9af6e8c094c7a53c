/*
 * Checks one full server session: textures copied into the plug-in folder are loaded, a
 * permissions file written before start is applied, every feature reports installing, and on stop
 * the permissions are saved again with a header.
 */
package belnonex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LifecycleTest {

    @Test
    void enablingLoadsTexturesAndPermissionsAndStoppingSavesThem() throws Exception {
        Console console = new Console();
        // Written before start, this grants Bob, a non-owner, access to Alice's animals.
        console.write("permissions.properties", "uid-alice=uid-bob\n");
        String out = console.run("connect Alice", "connect Bob", "spawn cow 2 0 0",
                "set 1 ab2.ownerUid uid-alice", "interact Bob 1", "screen Bob");

        // These are the textures that Console's constructor copies into resources/ui.
        for (String texture : new String[] {"taming_frame", "taming_liquid", "tamed_paw", "animal_window"}) {
            assertTrue(out.contains("[server] texture loaded: /resources/ui/" + texture + ".png"), texture);
        }
        assertTrue(out.contains("[BelnoNex] v0.5.1 enabled"));
        assertTrue(out.contains("ChickenPettingFeature installed"));
        assertTrue(out.contains("ChickenCarryFeature v0.7.11 installed"));
        assertTrue(out.contains("ChickenIncubationFeature v0.7.21 installed"));
        assertTrue(out.contains("ChickenMenuFeature v0.7.21 installed"));
        // The loaded permission lets Bob open Alice's cow's menu.
        assertTrue(Console.block(out, "screen Bob").contains("label \"Owned by Alice\""));
        // The disable line must be the last one printed, after all commands.
        assertTrue(out.trim().endsWith("[BelnoNex] v0.5.1 disabled."));
        assertTrue(console.read("permissions.properties").contains("BelnoNex owner permissions"));
        // The loaded grant survives the save.
        assertTrue(console.read("permissions.properties").contains("uid-alice=uid-bob"));
    }
}
