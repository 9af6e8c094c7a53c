/*
 * Lets players tame farm animals by holding the right mouse button while petting them, then
 * records them as owned and manages them through a menu, all on a Rising World server. A repeating
 * petting tick raises the animal's taming value over time and drives a progress bar. At 99% it
 * hands off to a chain of delayed animation steps, which claims the animal once the paw icon
 * lands. Ownership, names, behaviour mode and breeding progress live only in persistent NPC
 * attributes, while per-player UI and session state sit in maps keyed by player UID. Two
 * self-rescheduling loops, started in onEnable and stopped by flags in onDisable, keep 3D
 * nameplates in sync and re-lock animals set to STAY.
 */
package belnonex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.risingworld.api.Plugin;
import net.risingworld.api.Server;
import net.risingworld.api.World;
import net.risingworld.api.assets.TextureAsset;
import net.risingworld.api.definitions.Npcs;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.npc.NpcDamageEvent;
import net.risingworld.api.events.npc.NpcSpawnEvent;
import net.risingworld.api.events.npc.NpcTransformEvent;
import net.risingworld.api.events.player.PlayerConnectEvent;
import net.risingworld.api.events.player.PlayerDisconnectEvent;
import net.risingworld.api.events.player.PlayerHitNpcEvent;
import net.risingworld.api.events.player.PlayerMouseButtonEvent;
import net.risingworld.api.events.player.PlayerNpcInteractionEvent;
import net.risingworld.api.events.player.ui.PlayerUIElementClickEvent;
import net.risingworld.api.objects.Item;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.ui.UIElement;
import net.risingworld.api.ui.UILabel;
import net.risingworld.api.ui.style.Overflow;
import net.risingworld.api.ui.style.Pivot;
import net.risingworld.api.ui.style.ScaleMode;
import net.risingworld.api.ui.style.TextAnchor;
import net.risingworld.api.utils.Layer;
import net.risingworld.api.utils.MouseButton;
import net.risingworld.api.utils.RaycastResult;
import net.risingworld.api.utils.Vector3f;
import net.risingworld.api.worldelements.GameObject;
import net.risingworld.api.worldelements.Text3D;

public final class BelnoNex extends Plugin implements Listener {

    /**
     * Delay between petting ticks in seconds. Each tick schedules the next through executeDelayed,
     * so the progress bar updates about ten times a second.
     */
    private static final float TICK_SECONDS = 0.10f;

    // Time-based progression: milliseconds of petting per taming percentage.
    private static final long PET_MS_PER_PERCENT = 450L;

    /**
     * Largest allowed distance between the player's and the animal's positions. It is checked on
     * every tick until the completion sequence starts, and any greater distance ends the session.
     */
    private static final float MAX_PET_DISTANCE = 3.5f;

    // Normal progress bar metrics.
    private static final float FRAME_W = 620f;
    /**
     * Height of the bar frame in pixels. The LIQUID and PERCENT values below are offsets inside
     * this 620 by 90 box, used with the non-relative setPosition and setSize flag.
     */
    private static final float FRAME_H = 90f;
    private static final float LIQUID_X = 87f;
    private static final float LIQUID_Y = 26f;
    /**
     * Liquid width at 100% taming. showHud scales the clip to a fraction of it; 50% gives 223.5
     * pixels of liquid.
     */
    private static final float LIQUID_W = 447f;
    private static final float LIQUID_H = 47f;
    /**
     * Box for the numeric percentage at the right end of the frame, after the liquid area ends at
     * 87 + 447 = 534.
     */
    private static final float PERCENT_X = 550f;
    private static final float PERCENT_Y = 19f;
    private static final float PERCENT_W = 62f;
    private static final float PERCENT_H = 52f;

    // Completion sequence timings.
    private static final float ANIM_STEP = 0.03f;
    /**
     * Phases run one after another: the icon flies in (0.45 s), grows (0.14 s), shrinks (0.16 s),
     * holds (1.10 s) and fades (0.35 s), about 2.2 s in all. The meter fade runs alongside the
     * fly-in. Each animated phase advances by ANIM_STEP, so the fly-in takes about 0.45 / 0.03 =
     * 15 steps.
     */
    private static final float FLY_DURATION = 0.45f;
    private static final float METER_FADE_DURATION = 0.25f;
    private static final float PULSE_UP_DURATION = 0.14f;
    private static final float PULSE_DOWN_DURATION = 0.16f;
    private static final float COMPLETE_HOLD = 1.10f;
    private static final float COMPLETE_FADE = 0.35f;
    /**
     * Side length of the paw icon in pixels before the pulse scales it, inside a 420 by 330
     * overlay.
     */
    private static final float COMPLETE_ICON_SIZE = 190f;

    /**
     * At most one petting session per player UID. Delayed callbacks compare the stored session by
     * identity, so replacing or removing the entry stops any older tick chain.
     */
    private final Map<String, PetSession> sessions = new HashMap<>();
    /**
     * Last reported right-button state per player. tickPetting keeps going only while this is
     * Boolean.TRUE, so a missing entry counts as released.
     */
    private final Map<String, Boolean> rightMouseDown = new HashMap<>();
    /**
     * Progress bar per player, created on first use by showHud and reused by later sessions until
     * the player disconnects.
     */
    private final Map<String, HudState> hudByPlayer = new HashMap<>();
    /**
     * Completion overlay per player. Each animation step checks that its overlay is still the
     * mapped one, so removing the entry on disconnect or disable halts the sequence.
     */
    private final Map<String, CompletionState> completionByPlayer = new HashMap<>();

    /**
     * Loaded in onEnable and disposed in onDisable. The HUD, overlay and menu builders reference
     * these same instances.
     */
    private TextureAsset frameTexture;
    private TextureAsset liquidTexture;
    private TextureAsset pawTexture;
    private TextureAsset animalWindowTexture;

    /**
     * Owner UID and name stored on the animal itself. hasOwner treats a missing or blank UID as
     * unowned, so these attributes are the only ownership record.
     */
    private static final String OWNER_UID_ATTR = "ab2.ownerUid";
    private static final String OWNER_NAME_ATTR = "ab2.ownerName";
    /**
     * Name shown on the nameplate. The vanilla NPC name is cleared once an animal is owned, so any
     * name is moved here first.
     */
    private static final String CUSTOM_NAME_ATTR = "ab2.customName";
    /**
     * Period of the nameplate loop, which adds nameplates for new owners, sends them to newly
     * online players and drops them for animals no longer owned or alive.
     */
    private static final float NAMEPLATE_SYNC_SECONDS = 0.75f;
    private static final float NAMEPLATE_FONT_SIZE = 1.125f;
    /**
     * Nameplate per NPC global ID, created by ensureNameplate and pruned in syncAllNameplates when
     * the animal is not seen as owned and alive.
     */
    private final Map<Long, NameplateState> nameplates = new HashMap<>();
    /**
     * Checked both before scheduling and inside the delayed callback, so a callback already queued
     * when the flag drops does nothing.
     */
    private boolean nameplateSyncActive = false;

    // Persistent animal management.
    private static final String MODE_ATTR = "ab2.behaviourMode";
    /**
     * Position recorded when STAY is chosen. doWander and transferOwnership delete these together
     * with switching the mode away from STAY.
     */
    private static final String STAY_X_ATTR = "ab2.stayX";
    private static final String STAY_Y_ATTR = "ab2.stayY";
    private static final String STAY_Z_ATTR = "ab2.stayZ";
    /**
     * Deleted on every mode change in this class, so a follow target does not survive Stay, Wander
     * or a transfer.
     */
    private static final String FOLLOW_UID_ATTR = "ab2.followUid";
    /**
     * Records which of the Gift, Trade or Sell buttons completed the last transfer.
     */
    private static final String LAST_TRANSFER_ATTR = "ab2.lastTransferMode";
    private static final String MODE_STAY = "STAY";
    private static final String MODE_WANDER = "WANDER";
    /**
     * Period of the management loop, which also runs the pregnancy scan before re-applying STAY
     * locks.
     */
    private static final float MANAGEMENT_STEP = 0.25f;

    // Persistent breeding state.
    private static final String BREED_FEED_ATTR = "ab2.breedingFeedCount";
    /**
     * Set on the female when mating finishes, with PREGNANT_SINCE_ATTR holding the time in epoch
     * milliseconds. breedingReady refuses an animal while it is set.
     */
    private static final String PREGNANT_ATTR = "ab2.pregnant";
    private static final String PREGNANT_SINCE_ATTR = "ab2.pregnantSinceMs";
    /**
     * Set on both partners for the mating delay so neither shows as ready; it is cleared when the
     * delay ends or the plug-in is disabled.
     */
    private static final String MATING_ATTR = "ab2.mating";
    /**
     * Feed count needed before an animal is ready. breedingFeedCount clamps the stored value into
     * 0..5, and mating resets it to 0.
     */
    private static final int BREED_FEEDS_REQUIRED = 5;
    /**
     * Minimum gap between feeds for one animal. A feed at t = 0 blocks feeds until t = 6000 ms.
     */
    private static final long BREED_FEED_COOLDOWN_MS = 6_000L;
    /**
     * Reach of the feed raycast; results farther away than this are also rejected in the callback.
     */
    private static final float BREED_FEED_RAY_DISTANCE = 5.0f;
    /**
     * Time of the last accepted feed per NPC global ID. It is held only in memory, unlike the feed
     * count itself.
     */
    private final Map<Long, Long> lastBreedingFeedMs = new HashMap<>();

    /**
     * Maximum distance between two partners. qualifyingMates tests it with !(distance > range), so
     * exactly 6.0 qualifies.
     */
    private static final float BREED_RANGE = 6.0f;
    /**
     * Length of the mating delay during which both partners stay locked.
     */
    private static final float MATING_SECONDS = 6.0f;
    private static final float FOLLOW_RUN_DISTANCE = 5.0f;
    private static final float FOLLOW_TELEPORT_DISTANCE = 10.0f;
    private static final float FOLLOW_TELEPORT_OFFSET = 1.0f;

    /**
     * Size of the animal window in pixels. All menu screens are built on a shell of this size,
     * centred on screen.
     */
    private static final float MENU_W = 760f;
    private static final float MENU_H = 456f;
    /**
     * At most one open menu per player. Every show method closes the previous one first and
     * registers a fresh AnimalMenuState, so screen changes replace the whole UI.
     */
    private final Map<String, AnimalMenuState> animalMenus = new HashMap<>();
    /**
     * Owner UID to the set of player UIDs that may manage all of that owner's animals. It is
     * loaded from and saved to permissions.properties.
     */
    private final Map<String, Set<String>> permissions = new HashMap<>();
    /**
     * Guard for the management loop, used the same way as nameplateSyncActive.
     */
    private boolean managementLoopActive = false;
    /**
     * Resolved from the plug-in path on load; savePermissions resolves it again if loading never
     * ran.
     */
    private File permissionsFile;

    @Override
    public void onEnable() {
        // Event methods become active here, before textures load. Permissions are loaded before
        // either loop starts so canManage sees stored grants from the first run.
        registerEventListener(this);

        frameTexture = TextureAsset.loadFromPlugin(this, "/resources/ui/taming_frame.png");
        liquidTexture = TextureAsset.loadFromPlugin(this, "/resources/ui/taming_liquid.png");
        pawTexture = TextureAsset.loadFromPlugin(this, "/resources/ui/tamed_paw.png");
        animalWindowTexture = TextureAsset.loadFromPlugin(this, "/resources/ui/animal_window.png");
        loadPermissions();
        managementLoopActive = true;
        scheduleManagementLoop();

        nameplateSyncActive = true;
        scheduleNameplateSync();

        System.out.println("[BelnoNex] v0.5.1 enabled - locked taming + auto-claim + ownership nameplates.");
        // The three chicken feature classes receive this plug-in instance after the loops have
        // been scheduled.
        ChickenTamingFeature.install(this);
        ChickenPettingFeature.install(this);
        ChickenMenuFeature.install(this);
    }

    @Override
    public void onDisable() {
        // Clearing these maps makes pending tick and animation callbacks fail their identity
        // checks and stop without rescheduling.
        sessions.clear();
        rightMouseDown.clear();
        hudByPlayer.clear();
        completionByPlayer.clear();
        managementLoopActive = false;
        // A mating still in its delay never finishes once the plug-in stops, so its flag is
        // dropped here; left set, it would keep both animals from breeding again.
        Npc[] npcs = World.getAllNpcs();
        // Runs over every NPC in the world, not only owned ones, so any animal mid-mating is
        // reset.
        if (npcs != null) for (Npc npc : npcs) if (npc != null) npc.deletePersistentAttribute(MATING_ATTR);
        // Menus close before permissions are saved and the nameplate loop is stopped, so no menu
        // action can change state after the save.
        closeAllAnimalMenus();
        savePermissions();
        // The flag drops before clearing, so a queued sync callback cannot recreate the nameplates
        // that clearAllNameplates removes.
        nameplateSyncActive = false;
        clearAllNameplates();

        // Each dispose sits in its own try block so a failure on one texture does not skip the
        // others.
        try { if (frameTexture != null) frameTexture.dispose(); } catch (Exception ignored) {}
        try { if (liquidTexture != null) liquidTexture.dispose(); } catch (Exception ignored) {}
        try { if (pawTexture != null) pawTexture.dispose(); } catch (Exception ignored) {}
        try { if (animalWindowTexture != null) animalWindowTexture.dispose(); } catch (Exception ignored) {}

        System.out.println("[BelnoNex] v0.5.1 disabled.");
    }

    @EventMethod
    public void onConnect(PlayerConnectEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;

        // Starts each player as released. Petting still requires a fresh press reported through
        // onMouse before a tick accepts it.
        rightMouseDown.put(player.getUID(), false);

        try {
            // Mouse input listening is enabled at connect so right-button events reach onMouse;
            // onNpcInteraction enables it again before petting.
            player.setListenForMouseInput(true);
        } catch (Exception ignored) {}
    }

    @EventMethod
    public void onDisconnect(PlayerDisconnectEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;

        // Removes every per-player record so a reconnecting player starts with new HUD, overlay
        // and menu elements.
        String uid = player.getUID();
        sessions.remove(uid);
        rightMouseDown.remove(uid);

        HudState hud = hudByPlayer.remove(uid);
        if (hud != null) {
            try { player.removeUIElement(hud.root); } catch (Exception ignored) {}
        }

        CompletionState completion = completionByPlayer.remove(uid);
        if (completion != null) {
            try { player.removeUIElement(completion.root); } catch (Exception ignored) {}
        }

        closeAnimalMenu(player);
    }

    @EventMethod
    public void onNpcInteraction(PlayerNpcInteractionEvent event) {
        if (event == null) return;

        Player player = event.getPlayer();
        Npc npc = event.getNpc();
        // Only adult animals of the ten livestock types in eligibleAdult get past this point;
        // other NPCs keep their vanilla handling.
        if (player == null || !player.isConnected() || !eligibleAdult(npc)) return;

        // The default interaction on an owned animal opens the owner menu
        // for the owner or permitted players.
        if (event.getInteractionType() == Npcs.InteractionType.Default && hasOwner(npc)) {
            // Other players using the default interaction on an owned animal fall through to the
            // return below without cancelling, so the vanilla interaction goes ahead for them.
            if (isOwner(player, npc) || hasPermission(ownerUid(npc), player.getUID())) {
                try {
                    // Cancelling the event keeps the vanilla default interaction from running
                    // along with the menu.
                    event.setCancelled(true);
                } catch (Exception ignored) {}
                showAnimalMenu(player, npc);
            }
            return;
        }

        if (event.getInteractionType() != Npcs.InteractionType.Petting) return;

        // Owned animals cannot be tamed again.
        if (hasOwner(npc)) return;

        try {
            // Petting depends on right-button events, so listening is enabled again in case the
            // connect-time call failed.
            player.setListenForMouseInput(true);
        } catch (Exception ignored) {}

        long now = System.currentTimeMillis();
        String uid = player.getUID();
        PetSession session = sessions.get(uid);

        // A new session starts when there is none or the animal changed. Progress lives in the
        // animal's taming value, so a new session on a partly tamed animal resumes from it: base
        // 40 plus 9 s of petting gives 40 + 9000 / 450 = 60.
        if (session == null || session.npcId != npc.getGlobalID()) {
            session = new PetSession();
            session.npcId = npc.getGlobalID();
            session.npc = npc;
            // Clamped so an out-of-range taming value from the game cannot push the first bar
            // update past 0..100.
            session.baseTaming = clamp100(npc.getTaming());
            session.startedMs = now;
            session.lastApplied = session.baseTaming;
            session.active = true;

            sessions.put(uid, session);
            // Hides an overlay left over from an earlier tame before the new bar appears.
            resetCompletionHud(player);
            showHud(player, session.baseTaming);

            System.out.println("[BelnoNex] PET START player=" + player.getName()
                + ", npc=" + npc.getDefinition().name
                + ", base=" + session.baseTaming);

            // Only new sessions start a tick chain. Reusing a session in the else branch relies on
            // the chain still running, which avoids two chains for one session.
            scheduleTick(player, session);
        } else {
            session.npc = npc;
            session.active = true;
        }
    }

    @EventMethod
    public void onMouse(PlayerMouseButtonEvent event) {
        // Only right-button events matter here; other buttons leave the stored state alone.
        if (event == null || event.getButton() != MouseButton.Right) return;

        Player player = event.getPlayer();
        if (player == null) return;

        String uid = player.getUID();
        // Recorded before anything else so tickPetting sees the release even if no session exists
        // yet.
        rightMouseDown.put(uid, event.isPressed());

        // Food held in the player's hand is validated with a forward raycast.
        if (event.isPressed()) {
            // Every right press with a breeding food in hand tries a feed, whether or not a
            // petting session exists.
            tryBreedingFeed(player);
        }

        PetSession session = sessions.get(uid);
        if (session == null) return;

        // Once the completion sequence has started, a release is ignored so the tame cannot be
        // lost at 99%.
        if (event.isPressed()) {
            session.active = true;
        } else if (!session.completionStarted) {
            finishPetting(player, session, "right mouse released");
        }
    }

    @EventMethod
    public void onUiClick(PlayerUIElementClickEvent event) {
        // NameAnimalFeature gets the first chance at every click; if it handles it, the menu logic
        // below does not run.
        if (NameAnimalFeature.handleClick(this, event)) return;
        // Only mouse button index 0 is acted on.
        if (event == null || event.getMouseButton() != 0) return;

        Player player = event.getPlayer();
        if (player == null) return;

        AnimalMenuState state = animalMenus.get(player.getUID());
        if (state == null) return;

        // Buttons are recognised by reference equality with the labels stored in the menu state.
        // Fields a screen did not build stay null and so cannot match a clicked element.
        UIElement clicked = event.getUIElement();
        if (clicked == state.closeButton) {
            closeAnimalMenu(player);
            return;
        }

        Npc npc = state.npc;
        // The animal is checked again on each click because the menu can outlive it or its
        // ownership.
        if (npc == null || npc.isDead() || !hasOwner(npc)) {
            closeAnimalMenu(player);
            return;
        }

        if (state.screen == MenuScreen.MAIN) {
            if (clicked == state.stayButton) {
                doStay(player, npc);
            } else if (clicked == state.wanderButton) {
                doWander(player, npc);
            } else if (clicked == state.breedButton) {
                showBreedMenu(player, npc);
            } else if (clicked == state.transferButton) {
                // The transfer button is only hidden for non-owners, so ownership is checked again
                // here before opening the list.
                if (isOwner(player, npc)) showPlayerSelection(player, npc, true);
            } else if (clicked == state.permissionsButton) {
                showPlayerSelection(player, npc, false);
            }
            return;
        }

        if (state.screen == MenuScreen.TRANSFER_PLAYERS || state.screen == MenuScreen.PERMISSION_PLAYERS) {
            if (clicked == state.backButton) {
                showAnimalMenu(player, npc);
                return;
            }
            // playerButtons and playerTargets are filled together, so index i of one belongs to
            // index i of the other.
            for (int i = 0; i < state.playerButtons.size(); i++) {
                if (clicked != state.playerButtons.get(i)) continue;
                Player selected = state.playerTargets.get(i);
                // The chosen player may have left since the list was drawn; the click is then
                // ignored and the menu stays open.
                if (selected == null || !selected.isConnected()) return;
                if (state.screen == MenuScreen.TRANSFER_PLAYERS) showTransferActions(player, npc, selected);
                else {
                    togglePermission(player, npc, selected);
                    // The list is rebuilt after each toggle so its ALLOWED or NO ACCESS labels
                    // show the new state.
                    showPlayerSelection(player, npc, false);
                }
                return;
            }
            return;
        }

        if (state.screen == MenuScreen.BREED) {
            for (int i = 0; i < state.breedButtons.size(); i++) {
                if (clicked != state.breedButtons.get(i)) continue;
                // Selecting a candidate rebuilds the screen with that mate marked, carrying the
                // choice into the new state object.
                state.selectedMate = state.breedTargets.get(i);
                showBreedMenu(player, npc, state.selectedMate);
                return;
            }
            // On the BREED screen the breedButton field holds the BREED! confirm button, not the
            // main-menu button of the same name.
            if (clicked == state.breedButton) {
                attemptBreed(player, npc, state.selectedMate);
                return;
            }
            if (clicked == state.backButton) {
                showAnimalMenu(player, npc);
                return;
            }
            return;
        }

        if (state.screen == MenuScreen.TRANSFER_ACTIONS && state.selectedPlayer != null) {
            // The button's label word is passed through as the transfer mode and stored on the
            // animal.
            if (clicked == state.giftButton) transferOwnership(player, npc, state.selectedPlayer, "Gift");
            else if (clicked == state.tradeButton) transferOwnership(player, npc, state.selectedPlayer, "Trade");
            else if (clicked == state.sellButton) transferOwnership(player, npc, state.selectedPlayer, "Sell");
            else if (clicked == state.backButton) showPlayerSelection(player, npc, true);
        }
    }

    private void scheduleTick(Player player, PetSession session) {
        // The same player and session objects are captured, so the tick can later check whether
        // its session is still current.
        executeDelayed(TICK_SECONDS, () -> tickPetting(player, session));
    }

    private void tickPetting(Player player, PetSession session) {
        // Each failing guard returns without rescheduling, which ends this session's tick chain.
        if (player == null || !player.isConnected()) return;
        if (sessions.get(player.getUID()) != session) return;
        if (session.npc == null || session.npc.isDead()) return;

        // Once the bar reaches full, this session becomes immutable.
        // Movement and mouse state must no longer cancel the forced completion.
        if (!session.completionStarted) {
            // Both the interaction flag and the last reported right-button state must hold; either
            // one turning false stops the session.
            if (!session.active || !Boolean.TRUE.equals(rightMouseDown.get(player.getUID()))) {
                finishPetting(player, session, "not actively petting");
                return;
            }

            try {
                Vector3f p = player.getPosition();
                Vector3f n = session.npc.getPosition();
                // A missing position also stops the session, while an exception reading a position
                // is ignored below.
                if (p == null || n == null || p.distance(n) > MAX_PET_DISTANCE) {
                    finishPetting(player, session, "player stepped away");
                    return;
                }
            } catch (Exception ignored) {
                // If position cannot be read, do not cancel the session.
            }
        }

        // Progress grows from the session start, not per tick. With base 30 and 20 s elapsed,
        // 20000 / 450 ≈ 44.4, giving 74.4; from 0 it takes 44.55 s to reach 99.
        long elapsed = Math.max(0L, System.currentTimeMillis() - session.startedMs);
        float progressGained = (float) elapsed / PET_MS_PER_PERCENT;
        float current = clamp100(session.baseTaming + progressGained);
        // Chicken taming may adjust the target value.
        current = ChickenIncubationFeature.adjustChickenTamingTarget(player, session.npc, current);

        // Writes only when the value moved by more than 0.0005, which skips redundant taming
        // updates on unchanged ticks.
        if (Math.abs(session.npc.getTaming() - current) > 0.0005f) {
            session.npc.setTaming(current);
        }
        session.lastApplied = current;

        if (!session.completionStarted) {
            showHud(player, current);
            // Reaching 99% counts as a completed pet action.
            if (current >= 99.0f) {
                // Set before the sequence begins so later ticks skip both the cancel checks and
                // another start of the sequence.
                session.completionStarted = true;
                beginCompletionSequence(player, session);
            }
        }

        // Between 99 and 100 the chain keeps ticking without cancel checks; at 100 it stops
        // rescheduling. From 99 that takes about 450 ms, around five ticks.
        if (current >= 100.0f) {
            session.npc.setTaming(100.0f);
            session.lastApplied = 100.0f;
            return;
        }

        scheduleTick(player, session);
    }

    private void beginCompletionSequence(Player player, PetSession session) {
        // The meter fade runs on its own timer in parallel with the icon flight started below.
        fadeOutMeter(player, 0f);

        CompletionState ui = getOrCreateCompletionHud(player);
        ui.root.setOpacity(1f);
        ui.root.setVisible(true);
        ui.text.setVisible(false);
        // The icon starts just off the left edge at x = -12% and rotated -900 degrees, which the
        // flight unwinds to 0.
        ui.root.setPosition(-12f, 50f, true);
        ui.icon.style.rotate.set(-900f);
        ui.icon.style.scale.set(1f, 1f);
        ui.root.updateStyle();
        ui.icon.updateStyle();

        flyCompletionIcon(player, session, ui, 0f);
    }

    private void fadeOutMeter(Player player, float elapsed) {
        // No session check here; the fade runs to its end once started.
        HudState ui = hudByPlayer.get(player.getUID());
        if (ui == null) return;

        // With 0.03 s steps, t reaches 1 after about 9 steps, and opacity goes 1, 0.88, 0.76 and
        // so on to 0.
        float t = clamp01(elapsed / METER_FADE_DURATION);
        ui.root.setOpacity(1f - t);
        ui.root.updateStyle();

        if (t >= 1f) {
            ui.root.setVisible(false);
            ui.root.updateStyle();
            return;
        }

        executeDelayed(ANIM_STEP, () -> fadeOutMeter(player, elapsed + ANIM_STEP));
    }

    private void flyCompletionIcon(Player player, PetSession session, CompletionState ui, float elapsed) {
        if (player == null || !player.isConnected()) return;
        // Stops if the overlay was replaced or removed, on disconnect or disable, since the mapped
        // overlay is then no longer this one.
        if (completionByPlayer.get(player.getUID()) != ui) return;

        float t = clamp01(elapsed / FLY_DURATION);
        // Cubic ease-out. At t = 0.5, eased = 1 − 0.125 = 0.875, so x = -12 + 62 × 0.875 = 42.25%
        // and rotation = -900 × 0.125 = -112.5 degrees.
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);

        float startX = -12f;
        float endX = 50f;
        float x = startX + ((endX - startX) * eased);
        float rotation = -900f * (1f - eased);

        ui.root.setPosition(x, 50f, true);
        ui.icon.style.rotate.set(rotation);
        ui.root.updateStyle();
        ui.icon.updateStyle();

        if (t >= 1f) {
            // Snaps to exact end values so accumulated float steps leave no offset or leftover
            // rotation.
            ui.root.setPosition(50f, 50f, true);
            ui.icon.style.rotate.set(0f);
            ui.icon.style.scale.set(1f, 1f);
            ui.text.setVisible(true);
            ui.root.updateStyle();
            ui.icon.updateStyle();
            ui.text.updateStyle();

            // Ownership is claimed once the completion icon has arrived.
            if (!session.claimApplied && session.npc != null && !session.npc.isDead()) {
                // Claiming here ties ownership to the icon's arrival; the flag keeps it to one
                // claim per session even if this step runs again.
                claimAnimal(player, session.npc);
                session.claimApplied = true;
            }

            pulseUp(player, session, ui, 0f);
            return;
        }

        executeDelayed(ANIM_STEP, () -> flyCompletionIcon(player, session, ui, elapsed + ANIM_STEP));
    }

    private void pulseUp(Player player, PetSession session, CompletionState ui, float elapsed) {
        // Unlike flyCompletionIcon, this and the later steps check only the overlay identity, not
        // the player connection.
        if (completionByPlayer.get(player.getUID()) != ui) return;

        float t = clamp01(elapsed / PULSE_UP_DURATION);
        // Linear growth from 1 to 2; at t = 0.5 the scale is 1.5.
        float scale = 1f + t; // Double size at the peak of the pulse.
        ui.icon.style.scale.set(scale, scale);
        ui.icon.updateStyle();

        if (t >= 1f) {
            pulseDown(player, session, ui, 0f);
            return;
        }

        executeDelayed(ANIM_STEP, () -> pulseUp(player, session, ui, elapsed + ANIM_STEP));
    }

    private void pulseDown(Player player, PetSession session, CompletionState ui, float elapsed) {
        if (completionByPlayer.get(player.getUID()) != ui) return;

        float t = clamp01(elapsed / PULSE_DOWN_DURATION);
        // Quadratic ease-out from 2 back to 1. At t = 0.5, eased = 0.75, giving scale 1.25.
        float eased = 1f - (1f - t) * (1f - t);
        float scale = 2f - eased; // smooth return to normal size.
        ui.icon.style.scale.set(scale, scale);
        ui.icon.updateStyle();

        if (t >= 1f) {
            ui.icon.style.scale.set(1f, 1f);
            ui.icon.updateStyle();

            // Force the taming value to full only after the final pulse
            // has returned to normal scale.
            if (session.npc != null && !session.npc.isDead()) {
                // Sets 100 even when the ticks have already done so, since ticking may have
                // stopped just short of 100.
                session.npc.setTaming(100f);
                session.lastApplied = 100f;
            }

            // The overlay stays fully visible for COMPLETE_HOLD seconds before fading.
            executeDelayed(COMPLETE_HOLD, () -> fadeCompletion(player, session, ui, 0f));
            return;
        }

        executeDelayed(ANIM_STEP, () -> pulseDown(player, session, ui, elapsed + ANIM_STEP));
    }

    private void fadeCompletion(Player player, PetSession session, CompletionState ui, float elapsed) {
        if (completionByPlayer.get(player.getUID()) != ui) return;

        // The label is hidden only on the first fade call, when elapsed is still 0, so the icon
        // fades alone.
        if (elapsed <= 0.0001f) {
            ui.text.setVisible(false);
            ui.text.updateStyle();
        }

        float t = clamp01(elapsed / COMPLETE_FADE);
        ui.root.setOpacity(1f - t);
        ui.root.updateStyle();

        if (t >= 1f) {
            ui.text.setVisible(false);
            ui.root.setVisible(false);
            // Opacity goes back to 1 on the hidden overlay so the next beginCompletionSequence
            // starts fully visible.
            ui.root.setOpacity(1f);
            ui.text.updateStyle();
            ui.root.updateStyle();
            // The session stays mapped through the whole completion sequence and is removed only
            // here. Meanwhile a repeat petting interaction on this animal hits the early return
            // for owned animals.
            if (sessions.get(player.getUID()) == session) sessions.remove(player.getUID());

            System.out.println("[BelnoNex] TAMED player=" + player.getName()
                    + ", npcID=" + session.npcId);
            return;
        }

        executeDelayed(ANIM_STEP, () -> fadeCompletion(player, session, ui, elapsed + ANIM_STEP));
    }

    private void finishPetting(Player player, PetSession session, String reason) {
        // Identity check makes repeated calls harmless once the session has been replaced or
        // removed.
        if (sessions.get(player.getUID()) != session) return;

        session.active = false;
        sessions.remove(player.getUID());
        // Only the bar is hidden. The taming value written so far stays on the animal, so partial
        // progress is kept.
        hideHud(player);

        System.out.println("[BelnoNex] PET STOP player=" + player.getName()
            + ", npcID=" + session.npcId
            + ", progress=" + session.lastApplied
            + ", reason=" + reason);
    }

    // ------------------------ HUD ------------------------

    private void showHud(Player player, float taming) {
        if (player == null || !player.isConnected()) return;

        String uid = player.getUID();
        HudState ui = hudByPlayer.get(uid);
        if (ui == null) {
            ui = createHud(player);
            hudByPlayer.put(uid, ui);
        }

        float clampedTaming = clamp100(taming);
        // Percent shown is rounded and clamped: 98.6 shows as 99%.
        int displayedPercent = Math.max(0, Math.min(100, Math.round(clampedTaming)));
        float width = LIQUID_W * (clampedTaming / 100f);
        // Keeps a 2-pixel sliver for tiny non-zero values: 0.3% would give 1.341 pixels, so the
        // width becomes 2; 0% stays empty.
        if (clampedTaming > 0f && width < 2f) width = 2f;

        // Every UI update explicitly restores opacity. Completion fading changes
        // cached opacity values, so a later pet session must reset them here.
        ui.root.setOpacity(1f);
        // Only the clip is resized. The liquid child keeps its full width, so the texture is
        // revealed rather than squashed.
        ui.clip.setSize(width, LIQUID_H, false);
        ui.percent.setText(displayedPercent + "%");
        ui.root.setVisible(true);
        ui.clip.updateStyle();
        ui.root.updateStyle();
    }

    private void hideHud(Player player) {
        if (player == null) return;
        HudState ui = hudByPlayer.get(player.getUID());
        if (ui == null) return;
        ui.root.setVisible(false);
        // Opacity is reset while hidden so the next showHud does not reveal a faded bar.
        ui.root.setOpacity(1f);
        ui.root.updateStyle();
    }

    private HudState createHud(Player player) {
        UIElement root = new UIElement();
        root.setPivot(Pivot.LowerCenter);
        // Lower-centre pivot at 50%, 70% places the bar's bottom edge at 70% of the screen height.
        root.setPosition(50f, 70f, true);
        root.setSize(FRAME_W, FRAME_H, false);
        root.setBackgroundColor(0f, 0f, 0f, 0f);
        root.setVisible(false);

        // Dark background is placed behind the liquid.
        UIElement background = new UIElement();
        // Children are layered in add order: background, clipped liquid, frame image on top, then
        // the percentage label.
        background.setPosition(LIQUID_X, LIQUID_Y, false);
        background.setSize(LIQUID_W, LIQUID_H, false);
        background.setBackgroundColor(0.090f, 0.055f, 0.035f, 0.90f);
        background.setBorderEdgeRadius(22f, false);
        root.addChild(background);

        UIElement clip = new UIElement();
        clip.setPosition(LIQUID_X, LIQUID_Y, false);
        clip.setSize(0f, LIQUID_H, false);
        clip.setBackgroundColor(0f, 0f, 0f, 0f);
        // Hidden overflow lets the clip's width set how much of the full-width liquid image shows.
        clip.style.overflow.set(Overflow.Hidden);
        root.addChild(clip);

        UIElement liquid = new UIElement();
        liquid.setPosition(0f, 0f, false);
        liquid.setSize(LIQUID_W, LIQUID_H, false);
        liquid.style.backgroundImage.set(liquidTexture);
        liquid.style.backgroundImageScaleMode.set(ScaleMode.StretchToFill);
        clip.addChild(liquid);

        UIElement frame = new UIElement();
        frame.setPosition(0f, 0f, false);
        frame.setSize(FRAME_W, FRAME_H, false);
        frame.style.backgroundImage.set(frameTexture);
        frame.style.backgroundImageScaleMode.set(ScaleMode.StretchToFill);
        root.addChild(frame);

        UILabel percent = new UILabel("0%");
        percent.setPosition(PERCENT_X, PERCENT_Y, false);
        percent.setSize(PERCENT_W, PERCENT_H, false);
        percent.setFontSize(23f);
        percent.setFontColor(1f, 0.90f, 0.64f, 1f);
        percent.setTextAlign(TextAnchor.MiddleCenter);
        percent.style.textOutlineWidth.set(2f);
        percent.style.textOutlineColor.set(0x160B05FF);
        root.addChild(percent);

        player.addUIElement(root);
        return new HudState(root, clip, percent);
    }

    private CompletionState getOrCreateCompletionHud(Player player) {
        String uid = player.getUID();
        CompletionState ui = completionByPlayer.get(uid);
        // One overlay per player, reused by later tames after resetCompletionHud restores its
        // start state.
        if (ui != null) return ui;

        UIElement root = new UIElement();
        root.setPivot(Pivot.MiddleCenter);
        root.setPosition(-12f, 50f, true);
        root.setSize(420f, 330f, false);
        root.setBackgroundColor(0f, 0f, 0f, 0f);
        root.setVisible(false);
        // The overlay and its children are not pickable, so they do not take clicks meant for
        // other UI.
        root.setPickable(false);

        UIElement icon = new UIElement();
        icon.setPivot(Pivot.MiddleCenter);
        // Middle-centre pivot at 210, 135 centres the icon horizontally in the 420-pixel root and
        // leaves room for the label below.
        icon.setPosition(210f, 135f, false);
        icon.setSize(COMPLETE_ICON_SIZE, COMPLETE_ICON_SIZE, false);
        icon.style.backgroundImage.set(pawTexture);
        icon.style.backgroundImageScaleMode.set(ScaleMode.ScaleToFit);
        icon.style.rotate.set(0f);
        icon.style.scale.set(1f, 1f);
        icon.setPickable(false);
        root.addChild(icon);

        UILabel text = new UILabel("Animal tamed!");
        text.setPosition(20f, 252f, false);
        text.setSize(380f, 58f, false);
        text.setFontSize(36f);
        text.setFontColor(0.82f, 0.30f, 0.035f, 1f);
        text.setTextAlign(TextAnchor.MiddleCenter);
        text.style.textOutlineWidth.set(4f);
        text.style.textOutlineColor.set(0x5A1A02FF);
        text.setVisible(false);
        text.setPickable(false);
        root.addChild(text);

        player.addUIElement(root);
        ui = new CompletionState(root, icon, text);
        completionByPlayer.put(uid, ui);
        return ui;
    }

    private void resetCompletionHud(Player player) {
        // Puts the overlay back in its pre-flight state; without a stored overlay there is nothing
        // to reset.
        CompletionState ui = completionByPlayer.get(player.getUID());
        if (ui == null) return;
        ui.root.setVisible(false);
        ui.root.setOpacity(1f);
        ui.root.setPosition(-12f, 50f, true);
        ui.icon.style.rotate.set(0f);
        ui.icon.style.scale.set(1f, 1f);
        ui.text.setVisible(false);
        ui.root.updateStyle();
        ui.icon.updateStyle();
        ui.text.updateStyle();
    }

    // ---------------- Ownership and nameplates ----------------

    private void claimAnimal(Player owner, Npc npc) {
        // Order matters: the current name is saved before it is cleared, ownership is written
        // before the nameplate is built because ensureNameplate requires an owner, and any
        // exception is logged while the caller still marks the claim as applied.
        if (owner == null || npc == null || npc.isDead()) return;

        try {
            String uid = owner.getUID();

            // Preserve the current name as the custom name before the 3D
            // nameplate takes over as the visible name.
            String currentName = npc.getName();
            // An existing custom name is never overwritten, so a name set earlier survives a later
            // claim.
            if (currentName != null && !currentName.trim().isEmpty() && !npc.hasPersistentAttribute(CUSTOM_NAME_ATTR)) {
                npc.setPersistentAttribute(CUSTOM_NAME_ATTR, currentName.trim());
            }

            npc.setPersistentAttribute(OWNER_UID_ATTR, uid);
            npc.setPersistentAttribute(OWNER_NAME_ATTR, owner.getName());

            // Hide the vanilla NPC name; the 3D nameplate is shown instead.
            npc.setName("");
            // Taming is raised to 100 here as well, since the claim happens before pulseDown
            // forces the final value.
            if (npc.getTaming() < 100f) npc.setTaming(100f);

            ensureNameplate(npc);
            syncNameplateToPlayers(npc);

            System.out.println("[BelnoNex] CLAIMED npcID=" + npc.getGlobalID() + ", owner=" + owner.getName());
        } catch (Exception e) {
            System.out.println("[BelnoNex] claim/nameplate error: " + e);
        }
    }

    private boolean hasOwner(Npc npc) {
        if (npc == null) return false;
        try {
            // A present but blank UID counts as unowned, the same as a missing attribute.
            if (!npc.hasPersistentAttribute(OWNER_UID_ATTR)) return false;
            Serializable v = npc.getPersistentAttribute(OWNER_UID_ATTR);
            return v != null && !String.valueOf(v).isBlank();
        } catch (Exception e) {
            return false;
        }
    }

    private String ownerUid(Npc npc) {
        try {
            Serializable v = npc.getPersistentAttribute(OWNER_UID_ATTR);
            // Returns an empty string when unowned or unreadable, which hasPermission treats as
            // having no permissions.
            return v == null ? "" : String.valueOf(v);
        } catch (Exception e) {
            return "";
        }
    }

    private boolean isOwner(Player player, Npc npc) {
        // Exact UID comparison; the stored owner name plays no part.
        return player != null && player.getUID().equals(ownerUid(npc));
    }

    private String displayName(Npc npc) {
        if (npc == null) return "Animal";
        try {
            // A stored custom name wins, trimmed. An empty or blank stored name falls through to
            // the type-based name.
            if (npc.hasPersistentAttribute(CUSTOM_NAME_ATTR)) {
                Serializable stored = npc.getPersistentAttribute(CUSTOM_NAME_ATTR);
                if (stored != null && !String.valueOf(stored).trim().isEmpty()) return String.valueOf(stored).trim();
            }
        } catch (Exception ignored) {}

        Npcs.NpcDefinition definition = npc.getDefinition();
        if (definition != null && definition.name != null && !definition.name.isBlank()) {
            // Known type names map to fixed labels, such as pigmale to Boar. Any other type gets
            // its first letter capitalised, so chicken becomes Chicken.
            switch (definition.name.toLowerCase(Locale.ROOT)) {
                case "cow": return "Cow";
                case "bull": return "Bull";
                case "goat": return "Goat";
                case "billygoat": return "Billy Goat";
                case "sheep": return "Sheep";
                case "ram": return "Ram";
                case "horse": return "Horse";
                case "stallion": return "Stallion";
                case "pig": return "Pig";
                case "pigmale": return "Boar";
                default:
                    String name = definition.name;
                    return Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
        }
        return "Animal";
    }

    private String ownerName(Npc npc) {
        try {
            Serializable stored = npc.getPersistentAttribute(OWNER_NAME_ATTR);
            // Falls back from the stored name to the server's last-known name for the owner UID,
            // then to the word Owner.
            if (stored != null && !String.valueOf(stored).isBlank()) return String.valueOf(stored);

            Serializable ownerUid = npc.getPersistentAttribute(OWNER_UID_ATTR);
            if (ownerUid == null) return "Owner";
            String known = Server.getLastKnownPlayerName(String.valueOf(ownerUid));
            return known == null || known.isBlank() ? "Owner" : known;
        } catch (Exception e) {
            return "Owner";
        }
    }

    private String renderNameplate(Npc npc) {
        // The animal name and owner name are escaped before being placed inside the rich-text
        // colour and bold tags.
        return "<b><color=#4AA3FF>" + escapeMarkup(displayName(npc))
                + "</color> <color=#D97706>(" + escapeMarkup(ownerName(npc)) + ")</color></b>";
    }

    private String escapeMarkup(String value) {
        if (value == null) return "";
        // The ampersand is replaced first so the entities produced for angle brackets are not
        // escaped again: a name of <Bo> becomes &lt;Bo&gt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void ensureNameplate(Npc npc) {
        // Ownership is required, so after claimAnimal or a transfer the owner attributes must be
        // written before this call.
        if (npc == null || npc.isDead() || !hasOwner(npc)) return;

        long npcId = npc.getGlobalID();
        NameplateState state = nameplates.get(npcId);
        if (state == null) {
            // Created once per animal, billboarded and always visible, attached to the head and
            // raised 0.34 above it.
            Text3D text = new Text3D("");
            text.setBillboard(true);
            text.setAlwaysVisible(true);
            text.setFontSize(NAMEPLATE_FONT_SIZE);
            text.attachTo(npc, GameObject.AttachTarget.Head);
            text.setLocalPosition(0f, 0.34f, 0f);
            state = new NameplateState(npcId, text);
            nameplates.put(npcId, state);
        }

        String rendered = renderNameplate(npc);
        // The text is pushed only when the rendered string changed, which keeps the repeating sync
        // from resending identical text.
        if (!rendered.equals(state.lastText)) {
            state.text.setText(rendered);
            state.lastText = rendered;
        }
    }

    private void syncNameplateToPlayers(Npc npc) {
        if (npc == null || !hasOwner(npc)) return;
        ensureNameplate(npc);
        NameplateState state = nameplates.get(npc.getGlobalID());
        if (state == null) return;

        Player[] players = Server.getAllPlayers();
        if (players == null) return;
        for (Player viewer : players) {
            if (viewer == null || !viewer.isConnected()) continue;
            String uid = viewer.getUID();
            // The viewers set records who already received the object, so addGameObject runs once
            // per player and nameplate.
            if (state.viewers.add(uid)) {
                try { viewer.addGameObject(state.text); } catch (Exception ignored) {}
            }
        }
    }

    private void scheduleNameplateSync() {
        if (!nameplateSyncActive) return;
        executeDelayed(NAMEPLATE_SYNC_SECONDS, () -> {
            if (!nameplateSyncActive) return;
            try {
                syncAllNameplates();
            } catch (Exception e) {
                System.out.println("[BelnoNex] nameplate sync error: " + e);
            }
            // Rescheduling sits outside the try block, so one failed sync does not end the loop.
            scheduleNameplateSync();
        });
    }

    private void syncAllNameplates() {
        Npc[] all = World.getAllNpcs();
        Player[] players = Server.getAllPlayers();
        Set<Long> seen = new HashSet<>();
        Set<String> online = new HashSet<>();

        if (players != null) {
            // Online UIDs collected once per pass are used below to drop viewers who left, so they
            // receive the object again when they reconnect.
            for (Player p : players) if (p != null && p.isConnected()) online.add(p.getUID());
        }

        if (all != null) {
            for (Npc npc : all) {
                if (npc == null || npc.isDead() || !hasOwner(npc)) continue;

                // Continuously suppress the vanilla name, keeping any name set
                // in the meantime as the custom name.
                try {
                    // A name set on an owned animal by other means is captured as the custom name
                    // if none exists yet, then cleared. An existing custom name is kept and the
                    // new vanilla name is discarded.
                    String currentName = npc.getName();
                    if (currentName != null && !currentName.trim().isEmpty()) {
                        if (!npc.hasPersistentAttribute(CUSTOM_NAME_ATTR)) {
                            npc.setPersistentAttribute(CUSTOM_NAME_ATTR, currentName.trim());
                        }
                        npc.setName("");
                    }
                } catch (Exception ignored) {}

                long id = npc.getGlobalID();
                seen.add(id);
                ensureNameplate(npc);
                NameplateState state = nameplates.get(id);
                if (state == null) continue;
                // Dropping offline UIDs lets add return true again after a reconnect, which
                // resends the nameplate.
                state.viewers.retainAll(online);
                if (players != null) {
                    for (Player p : players) {
                        if (p == null || !p.isConnected()) continue;
                        if (state.viewers.add(p.getUID())) {
                            try { p.addGameObject(state.text); } catch (Exception ignored) {}
                        }
                    }
                }
            }
        }

        // Any nameplate whose animal was not seen as owned and alive in this pass is removed from
        // players and deactivated.
        Iterator<Map.Entry<Long, NameplateState>> it = nameplates.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, NameplateState> entry = it.next();
            if (seen.contains(entry.getKey())) continue;
            NameplateState state = entry.getValue();
            removeNameplateFromPlayers(state);
            try { state.text.setActive(false); } catch (Exception ignored) {}
            it.remove();
        }
    }

    private void clearAllNameplates() {
        for (NameplateState state : nameplates.values()) {
            removeNameplateFromPlayers(state);
            try { state.text.setActive(false); } catch (Exception ignored) {}
        }
        nameplates.clear();
    }

    private void removeNameplateFromPlayers(NameplateState state) {
        Player[] players = Server.getAllPlayers();
        if (players != null) {
            for (Player p : players) {
                if (p == null || !p.isConnected()) continue;
                // Removal goes to every connected player, not just recorded viewers, and the
                // viewer set is emptied afterwards.
                try { p.removeGameObject(state.text); } catch (Exception ignored) {}
            }
        }
        state.viewers.clear();
    }

    // ---------------- Owner deed menu ----------------

    private enum MenuScreen { MAIN, BREED, TRANSFER_PLAYERS, TRANSFER_ACTIONS, PERMISSION_PLAYERS }

    private void showAnimalMenu(Player player, Npc npc) {
        // The old menu goes first, so the player never holds two menu roots at once.
        closeAnimalMenu(player);
        AnimalMenuState menu = createMenuShell(player, npc, MenuScreen.MAIN);
        menu.title.setText(displayName(npc));
        menu.subtitle.setText("Owned by " + ownerName(npc));

        menu.stayButton = addMenuButton(menu.root, "STAY", 70f, 150f, 200f, 52f);
        menu.wanderButton = addMenuButton(menu.root, "WANDER", 280f, 150f, 200f, 52f);
        menu.breedButton = addMenuButton(menu.root, "BREED", 490f, 150f, 200f, 52f);

        boolean owner = isOwner(player, npc);
        menu.transferButton = addMenuButton(menu.root, "TRANSFER OWNERSHIP", 70f, 225f, 200f, 52f);
        menu.permissionsButton = addMenuButton(menu.root, "PERMISSIONS", 280f, 225f, 200f, 52f);
        // The transfer button is built for everyone but hidden for non-owners; onUiClick still
        // checks ownership.
        if (!owner) {
            menu.transferButton.setVisible(false);
            menu.transferButton.updateStyle();
        }

        // Registered and shown before the feature classes decorate it, so they receive a menu that
        // is already live.
        animalMenus.put(player.getUID(), menu);
        player.addUIElement(menu.root);
        player.setMouseCursorVisible(true);

        // Feature classes add their own controls to the menu.
        PregnancyMenuFeature.decorate(this, player, npc, menu);
        NameAnimalFeature.decorate(this, player, npc, menu);
    }

    private AnimalMenuState createMenuShell(Player player, Npc npc, MenuScreen screen) {
        // Builds the window, title, subtitle and close button but does not add them to the player;
        // each show method does that after filling in its screen.
        UIElement root = new UIElement();
        root.setPivot(Pivot.MiddleCenter);
        root.setPosition(50f, 50f, true);
        root.setSize(MENU_W, MENU_H, false);
        root.setBackgroundColor(0f, 0f, 0f, 0f);
        root.style.backgroundImage.set(animalWindowTexture);
        root.style.backgroundImageScaleMode.set(ScaleMode.StretchToFill);

        UILabel title = new UILabel(displayName(npc));
        title.setPosition(120f, 60f, false);
        title.setSize(520f, 52f, false);
        title.setFontSize(32f);
        title.setFontColor(1f, 0.62f, 0.18f, 1f);
        title.setTextAlign(TextAnchor.MiddleCenter);
        title.style.textOutlineWidth.set(2f);
        title.style.textOutlineColor.set(0x160B05FF);
        root.addChild(title);

        UILabel subtitle = new UILabel("");
        subtitle.setPosition(130f, 108f, false);
        subtitle.setSize(500f, 30f, false);
        subtitle.setFontSize(18f);
        subtitle.setFontColor(0.86f, 0.82f, 0.74f, 1f);
        subtitle.setTextAlign(TextAnchor.MiddleCenter);
        root.addChild(subtitle);

        UILabel close = addMenuButton(root, "X", 680f, 52f, 42f, 42f);
        close.setFontSize(22f);

        return new AnimalMenuState(root, title, subtitle, close, npc, screen);
    }

    private UILabel addMenuButton(UIElement parent, String text, float x, float y, float width, float height) {
        // Labels serve as buttons. setClickable makes them send the click events that onUiClick
        // matches by reference.
        UILabel button = new UILabel(text);
        button.setPosition(x, y, false);
        button.setSize(width, height, false);
        button.setBackgroundColor(0.055f, 0.045f, 0.040f, 0.94f);
        button.setBorder(2f);
        button.setBorderColor(0.72f, 0.34f, 0.08f, 1f);
        button.setBorderEdgeRadius(12f, false);
        button.setFontSize(16f);
        button.setFontColor(1f, 0.57f, 0.16f, 1f);
        button.setTextAlign(TextAnchor.MiddleCenter);
        button.setClickable(true);
        parent.addChild(button);
        return button;
    }

    private void closeAnimalMenu(Player player) {
        // The pregnancy menu feature is told about every close, before the null check on the
        // player.
        PregnancyMenuFeature.cancel(player);
        if (player == null) return;
        AnimalMenuState state = animalMenus.remove(player.getUID());
        if (state != null) {
            try { player.removeUIElement(state.root); } catch (Exception ignored) {}
        }
        // The cursor is hidden on every close, including disconnect and disable.
        try { player.setMouseCursorVisible(false); } catch (Exception ignored) {}
    }

    private void closeAllAnimalMenus() {
        Player[] players = Server.getAllPlayers();
        if (players != null) {
            for (Player player : players) if (player != null) closeAnimalMenu(player);
        }
        animalMenus.clear();
    }

    private void doStay(Player player, Npc npc) {
        // Owner or permitted player only. The animal's current position is stored alongside the
        // STAY mode.
        if (!canManage(player, npc)) return;
        try {
            Vector3f p = npc.getPosition();
            npc.setPersistentAttribute(MODE_ATTR, MODE_STAY);
            npc.setPersistentAttribute(STAY_X_ATTR, p.x);
            npc.setPersistentAttribute(STAY_Y_ATTR, p.y);
            npc.setPersistentAttribute(STAY_Z_ATTR, p.z);
            npc.deletePersistentAttribute(FOLLOW_UID_ATTR);

            // Lock the animal in place without alerting it.
            npc.setStatic(false);
            // Unlocked and non-static states are set along with the lock; applyStay later re-locks
            // the animal if the lock is lost.
            npc.setAlerted(false);
            npc.setLocked(true);
            ChatStyleFeature.send(player, "[BelnoNex] " + displayName(npc) + " will stay here.");
            closeAnimalMenu(player);
        } catch (Exception e) {
            ChatStyleFeature.send(player, "[BelnoNex] Could not set this animal to Stay.");
        }
    }

    private void doWander(Player player, Npc npc) {
        if (!canManage(player, npc)) return;
        try {
            npc.setPersistentAttribute(MODE_ATTR, MODE_WANDER);
            npc.deletePersistentAttribute(FOLLOW_UID_ATTR);
            npc.deletePersistentAttribute(STAY_X_ATTR);
            npc.deletePersistentAttribute(STAY_Y_ATTR);
            npc.deletePersistentAttribute(STAY_Z_ATTR);

            // Return control to the vanilla AI from a neutral state.
            npc.setStatic(false);
            // Clears lock, static and alert state before resetBehaviour so the animal's own AI
            // restarts from a neutral state.
            npc.setLocked(false);
            npc.setAlerted(false);
            npc.resetBehaviour();
            ChatStyleFeature.send(player, "[BelnoNex] " + displayName(npc) + " is free to wander.");
            closeAnimalMenu(player);
        } catch (Exception e) {
            ChatStyleFeature.send(player, "[BelnoNex] Could not set this animal to Wander.");
        }
    }

    private boolean canManage(Player player, Npc npc) {
        if (player == null || npc == null || !hasOwner(npc)) return false;
        String uid = ownerUid(npc);
        // Passes for the owner or for any UID the owner granted; all of an owner's animals share
        // one grant set.
        return player.getUID().equals(uid) || hasPermission(uid, player.getUID());
    }

    private void scheduleManagementLoop() {
        if (!managementLoopActive) return;
        executeDelayed(MANAGEMENT_STEP, () -> {
            if (!managementLoopActive) return;
            try {
                // Exceptions are logged and the loop still reschedules, like the nameplate loop.
                updateManagedAnimals();
            } catch (Exception e) {
                System.out.println("[BelnoNex] management loop error: " + e);
            }
            scheduleManagementLoop();
        });
    }

    private void updateManagedAnimals() {
        // The pregnancy scan runs every management step, before STAY locks are re-applied.
        PregnancyBirthFeature.scan(this);

        Npc[] all = World.getAllNpcs();
        if (all == null) return;
        for (Npc npc : all) {
            if (npc == null || npc.isDead() || !hasOwner(npc)) continue;
            String mode = persistentString(npc, MODE_ATTR);
            // Only STAY animals are touched; WANDER animals and animals without a mode are left to
            // the game.
            if (MODE_STAY.equals(mode)) {
                applyStay(npc);
            }
        }
    }

    private void applyStay(Npc npc) {
        // Only re-establish the lock when it was lost; a locked animal is
        // left alone until the player changes its mode.
        if (!npc.isLocked()) {
            npc.setAlerted(false);
            npc.setLocked(true);
        }
    }


    // ---------------- Breeding feed gate ----------------

    private void tryBreedingFeed(Player player) {
        // Runs on each right press. The food check comes before the raycast, so pressing with
        // anything else does nothing further.
        Item item;
        try { item = player.getEquippedItem(); }
        catch (Exception ignored) { return; }
        if (item == null) return;

        String itemName;
        try { itemName = item.getName(); }
        catch (Exception ignored) { return; }
        if (!isAnyBreedingFood(itemName)) return;

        // Ray test first: there must be an animal directly in front of the player
        // before any breeding-feed UI or inventory action occurs.
        int mask = Layer.getBitmask(21);
        // Layer.getBitmask turns the one layer number into the mask the raycast uses, and the
        // result comes back through the callback.
        try {
            player.raycast(BREED_FEED_RAY_DISTANCE, mask, true,
                    result -> handleBreedingFeedRay(player, item, result));
        } catch (Exception e) {
            System.out.println("[BelnoNex] breeding feed raycast failed: " + e);
        }
    }

    private void handleBreedingFeedRay(Player player, Item item, RaycastResult result) {
        try {
            // Each check returns quietly: no hit, too far, no NPC, dead, unowned, not manageable
            // by this player, or not an eligible adult.
            if (result == null || !result.hasCollision()) return;
            if (result.getDistance() > BREED_FEED_RAY_DISTANCE) return;

            long targetId = result.getObjectGlobalID();
            if (targetId <= 0L) return;
            Npc npc = World.getNpc(targetId);
            if (npc == null || npc.isDead() || !hasOwner(npc)) return;
            if (!canManage(player, npc) || !eligibleAdult(npc)) return;

            String itemName = item == null ? "" : item.getName();
            // The food must match the animal's type; wheat offered to a pig is ignored without a
            // message.
            if (!isCorrectBreedingFood(npc, itemName)) return;

            int current = breedingFeedCount(npc);
            // At 5 feeds the animal is full; it reports readiness and consumes nothing.
            if (current >= BREED_FEEDS_REQUIRED) {
                ChatStyleFeature.send(player, displayName(npc) + " is already ready to breed!");
                return;
            }

            long now = System.currentTimeMillis();
            Long lastFeed = lastBreedingFeedMs.get(npc.getGlobalID());
            if (lastFeed != null && now - lastFeed < BREED_FEED_COOLDOWN_MS) {
                ChatStyleFeature.send(player, displayName(npc) + " isn't hungry right now.");
                return;
            }

            // Re-read the equipped item immediately before consuming it.
            Item equipped = player.getEquippedItem();
            // The item could have changed during the asynchronous raycast, so the feed only
            // proceeds if the same food is still equipped.
            if (equipped == null || !sameItemName(equipped, itemName)) return;

            lastBreedingFeedMs.put(npc.getGlobalID(), now);
            // Caps at 5: a count of 4 becomes 5 and triggers the ready message below.
            int next = Math.min(BREED_FEEDS_REQUIRED, current + 1);
            npc.setPersistentAttribute(BREED_FEED_ATTR, next);
            consumeOne(equipped);
            // Raise hunger to at least 80.
            try { if (npc.getHunger() < 80) npc.setHunger(80); } catch (Exception ignored) {}
            // The cooldown time and count are stored before the food is consumed, so a consume
            // failure still counts the feed.
            BreedingFeedPresentationFeature.sendNom(this, player, npc);

            if (next >= BREED_FEEDS_REQUIRED) {
                ChatStyleFeature.send(player, displayName(npc) + " is ready to breed!");
            }
        } catch (Exception e) {
            System.out.println("[BelnoNex] breeding feed failed: " + e);
        }
    }

    private boolean isAnyBreedingFood(String itemName) {
        // Names are compared after normalisation, so Sugar Beet matches sugar_beet.
        String n = normalizeItemName(itemName);
        return n.equals("wheat") || n.equals("sugarbeet") || n.equals("sugar_beet")
                || n.equals("beet") || n.equals("carrot") || n.equals("apple")
                || n.equals("corn");
    }

    private boolean isCorrectBreedingFood(Npc npc, String itemName) {
        if (npc == null || npc.getDefinition() == null || npc.getDefinition().name == null) return false;
        String type = npc.getDefinition().name.toLowerCase(Locale.ROOT);
        String item = normalizeItemName(itemName);
        // Each livestock family accepts one food: wheat for cattle, beet forms for sheep, carrot
        // for goats, apple for horses and corn for pigs.
        if (type.equals("cow") || type.equals("bull")) return item.equals("wheat");
        if (type.equals("sheep") || type.equals("ram")) return item.equals("sugarbeet") || item.equals("sugar_beet") || item.equals("beet");
        if (type.equals("goat") || type.equals("billygoat")) return item.equals("carrot");
        if (type.equals("horse") || type.equals("stallion")) return item.equals("apple");
        if (type.equals("pig") || type.equals("pigmale")) return item.equals("corn");
        return false;
    }

    private String normalizeItemName(String name) {
        // Trims, lower-cases with the root locale and turns spaces into underscores; null becomes
        // an empty string.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private boolean sameItemName(Item item, String expectedName) {
        try { return normalizeItemName(item.getName()).equals(normalizeItemName(expectedName)); }
        catch (Exception ignored) { return false; }
    }

    private void consumeOne(Item item) {
        if (item == null) return;
        try {
            // A stack of 3 becomes 2; a stack of 1 or less destroys the item.
            int stack = item.getStack();
            if (stack > 1) item.setStack(stack - 1);
            else item.destroy();
        } catch (Exception e) {
            System.out.println("[BelnoNex] could not consume breeding food: " + e);
        }
    }

    // ---------------- Breeding ----------------

    private void showBreedMenu(Player player, Npc npc) {
        // The chicken menu feature can take over the breed screen; otherwise the screen opens with
        // no mate chosen.
        if (ChickenMenuFeature.showChickenBreedInfo(this, player, npc)) return;
        showBreedMenu(player, npc, null);
    }

    private void showBreedMenu(Player player, Npc npc, Npc selectedMate) {
        if (!canManage(player, npc)) return;
        closeAnimalMenu(player);
        AnimalMenuState menu = createMenuShell(player, npc, MenuScreen.BREED);
        menu.title.setText("BREED");
        // Food counts here are read through breedingFeedCount, so values are shown clamped to
        // 0..5.
        menu.subtitle.setText(displayName(npc) + "   " + genderLabel(npc) + "   •   Food "
                + breedingFeedCount(npc) + "/" + BREED_FEEDS_REQUIRED);

        UILabel readiness = new UILabel(breedingReady(npc)
            ? "READY TO BREED" : "NOT READY — FOOD " + breedingFeedCount(npc) + "/" + BREED_FEEDS_REQUIRED);
        readiness.setPosition(150f, 142f, false);
        readiness.setSize(460f, 30f, false);
        readiness.setFontSize(18f);
        readiness.setFontColor(breedingReady(npc) ? 0.95f : 1f, breedingReady(npc) ? 0.58f : 0.38f, 0.12f, 1f);
        readiness.setTextAlign(TextAnchor.MiddleCenter);
        menu.root.addChild(readiness);

        List<Npc> mates = qualifyingMates(player, npc);
        float y = 180f;
        int shown = 0;
        for (Npc mate : mates) {
            // At most four candidates are listed, at y = 180, 228, 276 and 324; further mates are
            // not shown.
            if (shown >= 4) break;
            // The marker is decided by global ID rather than reference, since the list is rebuilt
            // from the world each time.
            String selected = selectedMate != null && selectedMate.getGlobalID() == mate.getGlobalID() ? "▶ " : "";
            UILabel button = addMenuButton(menu.root, selected + displayName(mate) + "   "
                    + genderLabel(mate) + "   •   Food " + breedingFeedCount(mate) + "/" + BREED_FEEDS_REQUIRED,
                    145f, y, 470f, 42f);
            button.setFontSize(17f);
            menu.breedButtons.add(button);
            menu.breedTargets.add(mate);
            y += 48f;
            shown++;
        }

        if (mates.isEmpty()) {
            UILabel empty = new UILabel("No qualifying animals within 6 meters");
            empty.setPosition(145f, 205f, false);
            empty.setSize(470f, 34f, false);
            empty.setFontSize(17f);
            empty.setFontColor(0.82f, 0.78f, 0.70f, 1f);
            empty.setTextAlign(TextAnchor.MiddleCenter);
            menu.root.addChild(empty);
        }

        // A single qualifying candidate is selected automatically; multiple
        // candidates require an explicit click.
        if (selectedMate == null && mates.size() == 1) {
            // With one candidate it is chosen without a click; with several, the previous
            // selection or none is kept.
            menu.selectedMate = mates.get(0);
        } else {
            menu.selectedMate = selectedMate;
        }
        menu.breedButton = addMenuButton(menu.root, "BREED!", 255f, 378f, 250f, 48f);
        menu.backButton = addMenuButton(menu.root, "BACK", 92f, 382f, 130f, 40f);
        animalMenus.put(player.getUID(), menu);
        player.addUIElement(menu.root);
        player.setMouseCursorVisible(true);
    }

    private void attemptBreed(Player player, Npc npc, Npc selectedMate) {
        // Readiness and candidates are checked again because the screen may be stale when the
        // confirm button is clicked.
        if (!canManage(player, npc)) return;
        if (!breedingReady(npc)) {
            ChatStyleFeature.send(player, "This animal isn't ready to breed!");
            return;
        }

        List<Npc> mates = qualifyingMates(player, npc);
        if (mates.isEmpty()) {
            ChatStyleFeature.send(player, "There are no qualifying animals nearby!");
            return;
        }

        Npc mate = null;
        if (selectedMate != null) {
            for (Npc candidate : mates) {
                // A previously selected mate counts only if it is still in the freshly built
                // candidate list.
                if (candidate.getGlobalID() == selectedMate.getGlobalID()) {
                    mate = candidate;
                    break;
                }
            }
        }
        if (mate == null && mates.size() == 1) {
            mate = mates.get(0);
        }
        if (mate == null) {
            ChatStyleFeature.send(player, "Select a qualifying animal first!");
            return;
        }
        startMating(player, npc, mate);
    }

    private void startMating(Player player, Npc npc, Npc mate) {
        if (npc == null || mate == null || npc.isDead() || mate.isDead()) return;

        // Mates always have the opposite sex, so exactly one of the pair is female according to
        // isFemale.
        Npc female = isFemale(npc) ? npc : mate;
        Npc male = isFemale(npc) ? mate : npc;
        npc.setPersistentAttribute(MATING_ATTR, Boolean.TRUE);
        mate.setPersistentAttribute(MATING_ATTR, Boolean.TRUE);
        // Current locks are remembered so the finally block can restore them, which keeps an
        // animal on STAY locked after mating.
        boolean npcLocked = npc.isLocked();
        boolean mateLocked = mate.isLocked();

        // Keep the adult pair still while the short mating interval elapses.
        npc.setLocked(true);
        // The flags set just above keep both animals out of readiness checks for the whole delay.
        mate.setLocked(true);
        closeAnimalMenu(player);
        ChatStyleFeature.send(player, displayName(npc) + " is mating!");

        executeDelayed(MATING_SECONDS, () -> {
            try {
                npc.deletePersistentAttribute(MATING_ATTR);
                mate.deletePersistentAttribute(MATING_ATTR);
                // If either animal died during the interval, the mating flags are still cleared,
                // and locks are still restored by finally.
                if (npc.isDead() || mate.isDead()) return;
                // Both feed counts reset to 0, so each needs five new feeds before breeding again.
                npc.setPersistentAttribute(BREED_FEED_ATTR, 0);
                mate.setPersistentAttribute(BREED_FEED_ATTR, 0);

                female.setPersistentAttribute(PREGNANT_ATTR, Boolean.TRUE);
                female.setPersistentAttribute(PREGNANT_SINCE_ATTR, System.currentTimeMillis());
                ChatStyleFeature.send(player, displayName(female) + " is pregnant!");
                // The pregnancy time is recorded as epoch milliseconds when the delay ends, not
                // when mating began.
                ChatHoldFeature.hold(this, player);
            } finally {
                try { npc.setLocked(npcLocked); } catch (Exception ignored) {}
                try { mate.setLocked(mateLocked); } catch (Exception ignored) {}
            }
        });
    }

    private List<Npc> qualifyingMates(Player player, Npc npc) {
        List<Npc> mates = new ArrayList<>();
        if (npc == null || npc.isDead()) return mates;
        Npc[] all = World.getAllNpcs();
        if (all == null) return mates;
        Vector3f from = npc.getPosition();
        if (from == null) return mates;

        for (Npc other : all) {
            // Candidates must be eligible adults the player may manage, of the same family and
            // opposite sex, ready to breed and within range.
            if (other == null || other == npc || other.isDead()) continue;
            if (!eligibleAdult(other) || !canManage(player, other)) continue;
            if (!sameBreedingFamily(npc, other) || isFemale(npc) == isFemale(other)) continue;
            if (!breedingReady(other)) continue;
            Vector3f p = other.getPosition();
            if (p != null && !(from.distance(p) > BREED_RANGE)) mates.add(other);
        }
        return mates;
    }

    private boolean breedingReady(Npc npc) {
        // Fails when the animal is not an adult, is underfed, is mid-mating, is flagged pregnant
        // or is pregnant in the game. An exception from the game's pregnancy check counts as not
        // pregnant.
        if (npc == null || npc.isDead() || !eligibleAdult(npc)) return false;
        if (breedingFeedCount(npc) < BREED_FEEDS_REQUIRED) return false;
        if (persistentBoolean(npc, MATING_ATTR)) return false;
        if (persistentBoolean(npc, PREGNANT_ATTR)) return false;
        try { return !npc.isPregnant(); } catch (Exception ignored) { return true; }
    }

    private int breedingFeedCount(Npc npc) {
        if (npc == null) return 0;
        try {
            Serializable v = npc.getPersistentAttribute(BREED_FEED_ATTR);
            // A missing or non-numeric value counts as 0; numbers are clamped, so a stored 9 reads
            // as 5.
            if (!(v instanceof Number)) return 0;
            return Math.max(0, Math.min(BREED_FEEDS_REQUIRED, ((Number) v).intValue()));
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean persistentBoolean(Npc npc, String key) {
        try {
            Serializable v = npc.getPersistentAttribute(key);
            // Accepts a Boolean or any value whose text reads true in any letter case; everything
            // else is false.
            if (v instanceof Boolean) return (Boolean) v;
            return v != null && Boolean.parseBoolean(String.valueOf(v));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isFemale(Npc npc) {
        if (npc == null || npc.getDefinition() == null || npc.getDefinition().name == null) return false;
        String type = npc.getDefinition().name.toLowerCase(Locale.ROOT);
        // Only these five types count as female, so any other type, including unknown ones, is
        // labelled male.
        return type.equals("cow") || type.equals("goat") || type.equals("sheep")
                || type.equals("horse") || type.equals("pig");
    }

    private String genderLabel(Npc npc) {
        return isFemale(npc) ? "Female ♀" : "Male ♂";
    }

    private boolean sameBreedingFamily(Npc a, Npc b) {
        String first = a.getDefinition() == null ? "" : a.getDefinition().name.toLowerCase(Locale.ROOT);
        String second = b.getDefinition() == null ? "" : b.getDefinition().name.toLowerCase(Locale.ROOT);
        // An empty family never matches, so two unrelated types that both map to "" do not pair.
        return family(first).equals(family(second)) && !family(first).isEmpty();
    }

    private String family(String type) {
        if (type.equals("cow") || type.equals("bull")) return "cattle";
        if (type.equals("goat") || type.equals("billygoat")) return "goat";
        if (type.equals("sheep") || type.equals("ram")) return "sheep";
        if (type.equals("horse") || type.equals("stallion")) return "horse";
        if (type.equals("pig") || type.equals("pigmale")) return "pig";
        return "";
    }

    private String persistentString(Npc npc, String key) {
        try {
            Serializable value = npc.getPersistentAttribute(key);
            // A missing attribute or a read error gives an empty string, which matches neither
            // mode constant.
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            return "";
        }
    }

    private Float persistentFloat(Npc npc, String key) {
        try {
            Serializable value = npc.getPersistentAttribute(key);
            // Accepts a number or numeric text; a missing or unparseable value gives null.
            if (value instanceof Number) return ((Number) value).floatValue();
            if (value == null) return null;
            return Float.valueOf(String.valueOf(value));
        } catch (Exception e) {
            return null;
        }
    }

    private void showPlayerSelection(Player player, Npc npc, boolean transfer) {
        // The transfer list is owner-only, while the permission list is open to anyone canManage
        // accepts.
        if (transfer && !isOwner(player, npc)) return;
        if (!canManage(player, npc)) return;
        closeAnimalMenu(player);
        AnimalMenuState menu = createMenuShell(player, npc, transfer ? MenuScreen.TRANSFER_PLAYERS : MenuScreen.PERMISSION_PLAYERS);
        menu.title.setText(transfer ? "Transfer Ownership" : "Permissions");
        menu.subtitle.setText(transfer ? "Choose an online player" : "Choose a player to allow or revoke");
        Player[] players = Server.getAllPlayers();
        float y = 150f;
        int shown = 0;
        if (players != null) {
            for (Player other : players) {
                // The current player is excluded and at most six others are listed, in the order
                // the server returns them.
                if (other == null || !other.isConnected() || other.getUID().equals(player.getUID())) continue;
                if (shown >= 6) break;
                String text = other.getName();
                if (!transfer) {
                    // Labels show the grant under the animal owner's UID, which covers all of that
                    // owner's animals.
                    boolean allowed = hasPermission(ownerUid(npc), other.getUID());
                    text += allowed ? "   [ALLOWED]" : "   [NO ACCESS]";
                }
                UILabel button = addMenuButton(menu.root, text, 155f, y, 450f, 42f);
                button.setFontSize(18f);
                menu.playerButtons.add(button);
                menu.playerTargets.add(other);
                y += 48f;
                shown++;
            }
        }
        if (shown == 0) {
            UILabel empty = new UILabel("No other players are currently online.");
            empty.setPosition(155f, 190f, false);
            empty.setSize(450f, 50f, false);
            empty.setFontSize(19f);
            empty.setFontColor(0.82f, 0.78f, 0.70f, 1f);
            empty.setTextAlign(TextAnchor.MiddleCenter);
            menu.root.addChild(empty);
        }
        menu.backButton = addMenuButton(menu.root, "BACK", 305f, 380f, 150f, 42f);
        animalMenus.put(player.getUID(), menu);
        player.addUIElement(menu.root);
        player.setMouseCursorVisible(true);
    }

    private void showTransferActions(Player owner, Npc npc, Player receiver) {
        // The receiver may have disconnected between screens; the action screen then does not
        // open.
        if (!isOwner(owner, npc) || receiver == null || !receiver.isConnected()) return;
        closeAnimalMenu(owner);
        AnimalMenuState menu = createMenuShell(owner, npc, MenuScreen.TRANSFER_ACTIONS);
        menu.selectedPlayer = receiver;
        menu.title.setText("Transfer to " + receiver.getName());
        menu.subtitle.setText("Choose how this animal changes hands");
        menu.giftButton = addMenuButton(menu.root, "GIFT", 100f, 185f, 170f, 68f);
        menu.tradeButton = addMenuButton(menu.root, "TRADE", 295f, 185f, 170f, 68f);
        menu.sellButton = addMenuButton(menu.root, "SELL", 490f, 185f, 170f, 68f);
        menu.backButton = addMenuButton(menu.root, "BACK", 305f, 310f, 150f, 48f);
        animalMenus.put(owner.getUID(), menu);
        owner.addUIElement(menu.root);
        owner.setMouseCursorVisible(true);
    }

    private void transferOwnership(Player previousOwner, Npc npc, Player receiver, String mode) {
        // The chicken incubation feature can veto the transfer before any attribute changes.
        if (ChickenIncubationFeature.blockChickenTransfer(previousOwner, npc, receiver)) return;
        if (!isOwner(previousOwner, npc) || receiver == null || !receiver.isConnected()) return;
        String oldUid = previousOwner.getUID();
        try {
            npc.setPersistentAttribute(OWNER_UID_ATTR, receiver.getUID());
            npc.setPersistentAttribute(OWNER_NAME_ATTR, receiver.getName());
            npc.setPersistentAttribute(LAST_TRANSFER_ATTR, mode);
            // Reset the behaviour mode and drop the stored STAY location.
            npc.setPersistentAttribute(MODE_ATTR, MODE_WANDER);
            // The new owner starts with the animal in WANDER mode, unlocked, with its behaviour
            // reset and no stored stay point.
            npc.deletePersistentAttribute(FOLLOW_UID_ATTR);
            npc.deletePersistentAttribute(STAY_X_ATTR);
            npc.deletePersistentAttribute(STAY_Y_ATTR);
            npc.deletePersistentAttribute(STAY_Z_ATTR);
            npc.setStatic(false);
            npc.setLocked(false);
            npc.resetBehaviour();
            ensureNameplate(npc);
            NameplateState nameplate = nameplates.get(npc.getGlobalID());
            if (nameplate != null) {
                // The cached text is reset and set explicitly so the new owner's name shows even
                // though ensureNameplate has already rendered it.
                nameplate.lastText = "";
                String renderedName = renderNameplate(npc);
                nameplate.text.setText(renderedName);
                nameplate.lastText = renderedName;
            }
            // Permissions are keyed by owner UID, so after this the receiver's granted players can
            // manage the animal and the previous owner's can no longer.
            syncNameplateToPlayers(npc);
            ChatStyleFeature.send(previousOwner, "[BelnoNex] " + displayName(npc) + " transferred to "
                    + receiver.getName() + " by " + mode + ".");
            ChatStyleFeature.send(receiver, "[BelnoNex] " + previousOwner.getName()
                    + " transferred " + displayName(npc) + " to you by " + mode + ".");
            closeAnimalMenu(previousOwner);
        } catch (Exception e) {
            ChatStyleFeature.send(previousOwner, "[BelnoNex] Ownership transfer failed.");
        }
    }

    private void togglePermission(Player owner, Npc npc, Player target) {
        if (!canManage(owner, npc) || target == null) return;
        // Grants are stored under the animal's owner even when a permitted player makes the
        // change, and the owner cannot be added to their own set.
        String ownerUid = ownerUid(npc);
        if (ownerUid.isBlank() || target.getUID().equals(ownerUid)) return;
        Set<String> allowed = permissions.computeIfAbsent(ownerUid, key -> new HashSet<>());
        if (allowed.contains(target.getUID())) {
            allowed.remove(target.getUID());
            ChatStyleFeature.send(owner, "[BelnoNex] " + target.getName() + " no longer has access to " + ownerName(npc) + "'s animals.");
            ChatStyleFeature.send(target, "[BelnoNex] You no longer have permission to interact with " + ownerName(npc) + "'s animals.");
        } else {
            allowed.add(target.getUID());
            ChatStyleFeature.send(owner, "[BelnoNex] " + target.getName() + " now has access to " + ownerName(npc) + "'s animals.");
            ChatStyleFeature.send(target, "[BelnoNex] You now have permission to interact with " + ownerName(npc) + "'s animals.");
        }
        // The whole permission map is written after each toggle, so grants survive a restart.
        savePermissions();
    }

    private boolean hasPermission(String ownerUid, String playerUid) {
        // A blank owner UID yields no permissions, so unowned animals grant nothing.
        if (ownerUid == null || ownerUid.isBlank() || playerUid == null) return false;
        Set<String> allowed = permissions.get(ownerUid);
        return allowed != null && allowed.contains(playerUid);
    }

    private void loadPermissions() {
        permissions.clear();
        try {
            permissionsFile = new File(getPath() + "/permissions.properties");
            if (!permissionsFile.exists()) return;
            Properties properties = new Properties();
            // The file holds one line per owner in the form ownerUid=uid1,uid2. Empty entries are
            // skipped, and owners left with no UIDs are not loaded.
            try (FileInputStream stream = new FileInputStream(permissionsFile)) { properties.load(stream); }
            for (String owner : properties.stringPropertyNames()) {
                Set<String> allowed = new HashSet<>();
                String raw = properties.getProperty(owner, "");
                for (String value : raw.split(",")) {
                    String uid = value.trim();
                    if (!uid.isEmpty()) allowed.add(uid);
                }
                if (!allowed.isEmpty()) permissions.put(owner, allowed);
            }
        } catch (Exception e) {
            System.out.println("[BelnoNex] Could not load permissions: " + e);
        }
    }

    private void savePermissions() {
        try {
            // The file is resolved again when loading never set it, so a save during disable still
            // has a target.
            if (permissionsFile == null) permissionsFile = new File(getPath() + "/permissions.properties");
            Properties properties = new Properties();
            for (Map.Entry<String, Set<String>> entry : permissions.entrySet()) {
                // UIDs are joined in set iteration order, which loadPermissions does not depend
                // on.
                properties.setProperty(entry.getKey(), String.join(",", entry.getValue()));
            }
            try (FileOutputStream stream = new FileOutputStream(permissionsFile)) {
                properties.store(stream, "BelnoNex owner permissions");
            }
        } catch (Exception e) {
            System.out.println("[BelnoNex] Could not save permissions: " + e);
        }
    }

    // ---------------- Eligibility ----------------

    private boolean eligibleAdult(Npc npc) {
        // Child definitions are refused, and only these ten livestock types pass; every other NPC
        // is ineligible.
        if (npc == null || npc.isDead()) return false;
        Npcs.NpcDefinition def = npc.getDefinition();
        if (def == null || def.name == null) return false;
        if (def.ischild) return false;
        switch (def.name.toLowerCase(Locale.ROOT)) {
            case "cow":
            case "bull":
            case "goat":
            case "billygoat":
            case "sheep":
            case "ram":
            case "horse":
            case "stallion":
            case "pig":
            case "pigmale":
                return true;
            default:
                return false;
        }
    }

    /**
     * Mutable state for one petting run. baseTaming is the animal's value at start, and
     * lastApplied is the last value written, kept for logging.
     */
    private static final class PetSession {
        long npcId;
        Npc npc;
        float baseTaming;
        float lastApplied;
        long startedMs;
        boolean active = true;

        // Once this becomes true, right mouse and movement no longer cancel
        // the session. This prevents near-complete taming loss.
        boolean completionStarted = false;

        // Claim/nameplate is applied once during the completion sequence.
        boolean claimApplied = false;
    }

    /**
     * One instance per drawn screen; the screen kind is fixed, so changing screens builds a new
     * state. Button fields a screen did not create remain null.
     */
    private static final class AnimalMenuState {
        final UIElement root;
        final UILabel title;
        final UILabel subtitle;
        final UILabel closeButton;
        final Npc npc;
        final MenuScreen screen;
        UILabel stayButton;
        UILabel wanderButton;
        UILabel breedButton;
        UILabel transferButton;
        UILabel permissionsButton;
        UILabel giftButton;
        UILabel tradeButton;
        UILabel sellButton;
        UILabel backButton;
        final List<UILabel> playerButtons = new ArrayList<>();
        final List<Player> playerTargets = new ArrayList<>();
        final List<UILabel> breedButtons = new ArrayList<>();
        final List<Npc> breedTargets = new ArrayList<>();
        Player selectedPlayer;
        Npc selectedMate;

        AnimalMenuState(UIElement root, UILabel title, UILabel subtitle, UILabel closeButton, Npc npc, MenuScreen screen) {
            this.root = root;
            this.title = title;
            this.subtitle = subtitle;
            this.closeButton = closeButton;
            this.npc = npc;
            this.screen = screen;
        }
    }

    /**
     * Viewers holds the UIDs that were sent the Text3D, and lastText caches the last rendered
     * string to skip identical updates.
     */
    private static final class NameplateState {
        final long npcId;
        final Text3D text;
        final Set<String> viewers = new HashSet<>();
        String lastText = "";

        NameplateState(long npcId, Text3D text) {
            this.npcId = npcId;
            this.text = text;
        }
    }

    private static final class HudState {
        /**
         * The clip is the element resized to show progress; the root is shown, hidden and faded as
         * a whole.
         */
        final UIElement root;
        final UIElement clip;
        final UILabel percent;

        HudState(UIElement root, UIElement clip, UILabel percent) {
            this.root = root;
            this.clip = clip;
            this.percent = percent;
        }
    }

    private static final class CompletionState {
        /**
         * The root is moved and faded, while the icon is rotated and scaled on its own.
         */
        final UIElement root;
        final UIElement icon;
        final UILabel text;

        CompletionState(UIElement root, UIElement icon, UILabel text) {
            this.root = root;
            this.icon = icon;
            this.text = text;
        }
    }

    private static float clamp100(float v) {
        // Clamps into 0..100: -5 gives 0 and 130 gives 100.
        if (v < 0f) return 0f;
        if (v > 100f) return 100f;
        return v;
    }

    private static float clamp01(float v) {
        // Clamps animation progress into 0..1, so an elapsed time past a phase's duration gives t
        // = 1 and ends that phase.
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    // Protection of owned animals is handled by AnimalProtectionFeature.
    @EventMethod
    public void onProtectedAnimalHit(PlayerHitNpcEvent event) {
        // Hits by players on NPCs are passed to the protection feature with this plug-in instance.
        AnimalProtectionFeature.handleHit(this, event);
    }

    @EventMethod
    public void onProtectedAnimalDamage(NpcDamageEvent event) {
        AnimalProtectionFeature.handleDamage(this, event);
    }

    // Accessors let sibling feature classes reuse the persisted ownership
    // data without duplicating attribute parsing.
    public boolean protectionHasOwner(Npc npc) { return hasOwner(npc); }
    /**
     * These let other feature classes use the same owner and permission checks as the menu.
     */
    public boolean protectionCanManage(Player player, Npc npc) { return canManage(player, npc); }
    public String protectionOwnerUid(Npc npc) { return ownerUid(npc); }
    public String protectionOwnerName(Npc npc) { return ownerName(npc); }
    public String protectionDisplayName(Npc npc) { return displayName(npc); }

    public boolean nameAnimalIsOwner(Player player, Npc npc) { return isOwner(player, npc); }
    public void nameAnimalApply(Npc npc, String name) {
        // The name is stored raw; escaping happens when the nameplate is rendered. The vanilla
        // name is cleared so the sync loop does not capture it again.
        npc.setPersistentAttribute(CUSTOM_NAME_ATTR, name);
        npc.setName("");
        ensureNameplate(npc);
        syncNameplateToPlayers(npc);
    }

    // Adult chicken variants are handled on spawn and transform.
    @EventMethod
    public void onAdultChickenSpawn(NpcSpawnEvent event) {
        // Spawn and transform events go to the adult chicken variant feature without any handling
        // here.
        AdultChickenVariantFeature.handleSpawn(event);
    }

    @EventMethod
    public void onAdultChickenTransform(NpcTransformEvent event) {
        AdultChickenVariantFeature.handleTransform(event);
    }
}
