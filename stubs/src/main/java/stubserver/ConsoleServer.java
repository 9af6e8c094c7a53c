// Stand-in for the game server (stubs/): loads the plug-in folder the way the server does, enables
// the plug-in and turns console lines into the events that players cause.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.risingworld.api.Plugin;
import net.risingworld.api.World;
import net.risingworld.api.definitions.Definitions;
import net.risingworld.api.definitions.Npcs;
import net.risingworld.api.events.Event;
import net.risingworld.api.events.npc.NpcDamageEvent;
import net.risingworld.api.events.npc.NpcSpawnEvent;
import net.risingworld.api.events.npc.NpcTransformEvent;
import net.risingworld.api.events.player.PlayerConnectEvent;
import net.risingworld.api.events.player.PlayerDisconnectEvent;
import net.risingworld.api.events.player.PlayerHitNpcEvent;
import net.risingworld.api.events.player.PlayerKeyEvent;
import net.risingworld.api.events.player.PlayerMouseButtonEvent;
import net.risingworld.api.events.player.PlayerNpcInteractionEvent;
import net.risingworld.api.events.player.PlayerPickupItemEvent;
import net.risingworld.api.events.player.ui.PlayerUIElementClickEvent;
import net.risingworld.api.events.player.world.PlayerPlaceItemEvent;
import net.risingworld.api.objects.Item;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.objects.WorldItem;
import net.risingworld.api.objects.WorldObject;
import net.risingworld.api.ui.UIElement;
import net.risingworld.api.ui.UILabel;
import net.risingworld.api.utils.Key;
import net.risingworld.api.utils.MouseButton;
import net.risingworld.api.utils.Vector3f;
import net.risingworld.api.worldelements.GameObject;

public final class ConsoleServer {

    private ConsoleServer() {}

    /** Arguments: the plug-in folder, and optionally a world save file kept across runs. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java -jar BelnoNex-server.jar PLUGIN_FOLDER [WORLD_FILE] < commands");
            return;
        }
        File folder = new File(args[0]);
        File worldFile = args.length > 1 ? new File(args[1]) : null;
        if (worldFile != null && worldFile.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(worldFile))) {
                Host.world = (Host.WorldState) in.readObject();
            }
        }
        Plugin plugin = load(folder);
        plugin.onEnable();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                run(line.split("\\s+"), line);
            } catch (RuntimeException e) {
                System.out.println("[server] bad line: " + line + " (" + e.getMessage() + ")");
            }
        }
        plugin.onDisable();
        if (worldFile != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(worldFile))) {
                out.writeObject(Host.world);
            }
        }
    }

    /** Reads resources/plugin.yml from the plug-in's jar and creates its main class. */
    private static Plugin load(File folder) throws Exception {
        List<URL> jars = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files != null) for (File jar : files) jars.add(jar.toURI().toURL());
        URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ConsoleServer.class.getClassLoader());
        String main = null;
        // Only the `main:` entry of `plugin.yml` is read, and any other entries are ignored.
        try (InputStream yml = loader.getResourceAsStream("resources/plugin.yml")) {
            if (yml == null) throw new IllegalStateException("no resources/plugin.yml in " + folder);
            for (String entry : new String(yml.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (entry.startsWith("main:")) main = entry.substring(5).trim();
            }
        }
        Host.pluginPath = folder.getPath();
        System.out.println("[server] loading " + main + " from " + folder);
        return (Plugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
    }

    private static void run(String[] a, String line) throws Exception {
        switch (a[0]) {
            case "connect": {
                // The UID is built from the lowercased name, so "Ann" and "ann" count as the same
                // player. Connecting the second while the first is online is rejected.
                String uid = "uid-" + a[1].toLowerCase();
                if (Host.players.containsKey(uid)) throw new IllegalArgumentException(a[1] + " is already online");
                Player player = new Player(uid, a[1]);
                Host.players.put(uid, player);
                Host.knownNames.put(uid, a[1]);
                System.out.println("[server] " + a[1] + " joined (uid " + uid + ")");
                Host.fire(new PlayerConnectEvent(player));
                break;
            }
            case "disconnect": {
                Player player = player(a[1]);
                Host.fire(new PlayerDisconnectEvent(player));
                player.disconnect();
                Host.players.remove(player.getUID());
                System.out.println("[server] " + a[1] + " left");
                break;
            }
            case "spawn": {
                Npcs.NpcDefinition definition = Definitions.getNpcDefinition(a[1]);
                if (definition == null) throw new IllegalArgumentException("unknown NPC type " + a[1]);
                NpcSpawnEvent event = Host.fire(new NpcSpawnEvent(definition.id, 0));
                if (event.isCancelled()) {
                    System.out.println("[server] spawn cancelled");
                    break;
                }
                Npc npc = World.spawnNpc(definition.id, event.getVariation(), vector(a, 2), null);
                npc.setName(rest(line, 5));
                System.out.println("[server] spawned " + definition.name + " " + npc.getGlobalID());
                break;
            }
            case "grow": {
                Npc npc = npc(a[1]);
                if (!"chick".equals(npc.getDefinition().name)) throw new IllegalArgumentException("only a chick grows");
                Npcs.NpcDefinition chicken = Definitions.getNpcDefinition("chicken");
                NpcTransformEvent event = Host.fire(new NpcTransformEvent(chicken.id, NpcTransformEvent.Trigger.Growth, npc.getVariant()));
                if (!event.isCancelled()) npc.transform(chicken, event.getNewVariant());
                System.out.println("[server] npc " + npc.getGlobalID() + " is now " + npc.getDefinition().name + " variant " + npc.getVariant());
                break;
            }
            case "move":
                // A look vector is used only when the line has at least eight words, for example
                // "move Ann 0 0 0 1 0 0". With fewer words the view direction stays as it was.
                player(a[1]).moveTo(vector(a, 2), a.length > 7 ? vector(a, 5) : null);
                break;
            case "equip": {
                Player player = player(a[1]);
                player.equip(a[2].equals("none") ? null : new Item(a[2], a.length > 3 ? Integer.parseInt(a[3]) : 1, player));
                break;
            }
            case "interact": {
                Npcs.InteractionType type = a.length > 3 ? Npcs.InteractionType.valueOf(a[3]) : Npcs.InteractionType.Default;
                Host.fire(new PlayerNpcInteractionEvent(player(a[1]), npc(a[2]), type));
                break;
            }
            case "mouse": {
                Player player = player(a[1]);
                if (!a[2].equals("right")) throw new IllegalArgumentException("only the right button is known");
                if (player.listensForMouse()) Host.fire(new PlayerMouseButtonEvent(player, MouseButton.Right, pressed(a[3])));
                else System.out.println("[server] " + a[1] + "'s mouse input is not listened for");
                break;
            }
            case "key": {
                Player player = player(a[1]);
                Key key = Key.valueOf(a[2].toUpperCase());
                if (player.listensForKey(key)) Host.fire(new PlayerKeyEvent(player, key, pressed(a[3])));
                else System.out.println("[server] " + a[1] + "'s key " + key + " is not listened for");
                break;
            }
            case "click": {
                Player player = player(a[1]);
                String text = rest(line, 2);
                List<UILabel> buttons = new ArrayList<>();
                for (UIElement root : player.getUIElements()) collectButtons(root, buttons);
                UILabel target = null;
                // An exact text match wins. Otherwise the first visible clickable label, in tree
                // order, whose text contains the words is taken.
                for (UILabel b : buttons) if (target == null && b.getText().equals(text)) target = b;
                for (UILabel b : buttons) if (target == null && b.getText().contains(text)) target = b;
                if (target == null) throw new IllegalArgumentException("no button \"" + text + "\" on " + a[1] + "'s screen");
                Host.fire(new PlayerUIElementClickEvent(player, target, 0));
                break;
            }
            case "answer":
                if (!player(a[1]).answer(rest(line, 2))) throw new IllegalArgumentException("no input box open for " + a[1]);
                break;
            case "hit":
            case "shoot": {
                Player player = player(a[1]);
                Npc npc = npc(a[2]);
                short damage = a.length > 3 ? Short.parseShort(a[3]) : 10;
                if (a[0].equals("hit")) {
                    PlayerHitNpcEvent hit = Host.fire(new PlayerHitNpcEvent(player, npc, damage));
                    if (cancelled(hit, npc)) break;
                    damage = hit.getDamage();
                }
                npc.attackedBy(player);
                NpcDamageEvent.Cause cause = a[0].equals("hit") ? NpcDamageEvent.Cause.HitByPlayer : NpcDamageEvent.Cause.ShotByPlayer;
                NpcDamageEvent event = Host.fire(new NpcDamageEvent(npc, cause, damage));
                if (cancelled(event, npc)) break;
                npc.damage(event.getDamage());
                System.out.println("[server] npc " + npc.getGlobalID() + " takes " + event.getDamage() + " damage" + (npc.isDead() ? " and dies" : ""));
                break;
            }
            case "place": {
                Player player = player(a[1]);
                WorldItem item = new WorldItem(Host.nextId(), a[2], vector(a, 3), true);
                if (Host.fire(new PlayerPlaceItemEvent(player, item)).isCancelled()) {
                    item.destroy(false);
                    System.out.println("[server] placing " + a[2] + " cancelled");
                    break;
                }
                Host.world.items.put(item.getGlobalID(), item);
                System.out.println("[server] placed " + a[2] + " " + item.getGlobalID());
                break;
            }
            case "pickup": {
                Player player = player(a[1]);
                WorldItem item = Host.world.items.get(Long.parseLong(a[2]));
                if (item == null) throw new IllegalArgumentException("no world item " + a[2]);
                if (Host.fire(new PlayerPickupItemEvent(player, item)).isCancelled()) break;
                item.destroy(false);
                System.out.println("[server] " + a[1] + " picked up " + item.getName() + " " + item.getGlobalID());
                break;
            }
            case "campfire": {
                Vector3f at = vector(a, 1);
                int status = a[4].equals("lit") ? 1 : 0;
                WorldObject fire = null;
                // A campfire at exactly the same coordinates is reused and only its status
                // changes. Otherwise a new one is created and stored.
                for (WorldObject o : Host.world.objects.values()) if (o.getWorldPosition().distance(at) == 0f) fire = o;
                if (fire == null) {
                    fire = new WorldObject(Host.nextId(), "campfire", at, status);
                    Host.world.objects.put(fire.getGlobalID(), fire);
                }
                fire.setStatus(status);
                System.out.println("[server] " + fire);
                break;
            }
            case "set": {
                Npc npc = npc(a[1]);
                if (a[2].equals("taming")) npc.setTaming(Float.parseFloat(a[3]));
                else npc.setPersistentAttribute(a[2], value(rest(line, 3)));
                break;
            }
            case "wait":
                Host.runFor(Float.parseFloat(a[1]));
                break;
            case "screen": {
                Player player = player(a[1]);
                Item held = player.getEquippedItem();
                System.out.println("[screen " + a[1] + "]" + (held == null ? "" : " holding " + held));
                for (UIElement root : player.getUIElements()) printVisible(root);
                for (GameObject object : player.getGameObjects()) if (object.isActive()) System.out.println("  " + object);
                break;
            }
            case "world":
                for (Npc npc : Host.world.npcs.values()) System.out.println("  " + npc);
                for (WorldItem item : Host.world.items.values()) System.out.println("  " + item);
                for (WorldObject object : Host.world.objects.values()) System.out.println("  " + object);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    private static boolean cancelled(Event event, Npc npc) {
        if (event.isCancelled()) System.out.println("[server] damage to npc " + npc.getGlobalID() + " cancelled");
        return event.isCancelled();
    }

    private static void collectButtons(UIElement element, List<UILabel> out) {
        if (!element.isVisible()) return;
        if (element instanceof UILabel && element.isClickable()) out.add((UILabel) element);
        for (UIElement child : element.getChildren()) collectButtons(child, out);
    }

    private static void printVisible(UIElement element) {
        if (!element.isVisible()) return;
        if (element instanceof UILabel) {
            System.out.println("  " + (element.isClickable() ? "button" : "label") + " \"" + ((UILabel) element).getText() + "\"");
        }
        for (UIElement child : element.getChildren()) printVisible(child);
    }

    private static Player player(String name) {
        for (Player player : Host.players.values()) if (player.getName().equals(name)) return player;
        throw new IllegalArgumentException("unknown player " + name);
    }

    private static Npc npc(String id) {
        Npc npc = World.getNpc(Long.parseLong(id));
        if (npc == null) throw new IllegalArgumentException("unknown NPC " + id);
        return npc;
    }

    private static Vector3f vector(String[] a, int from) {
        return new Vector3f(Float.parseFloat(a[from]), Float.parseFloat(a[from + 1]), Float.parseFloat(a[from + 2]));
    }

    private static boolean pressed(String state) {
        if (!state.equals("press") && !state.equals("release")) throw new IllegalArgumentException("press or release");
        return state.equals("press");
    }

    /** The text after the first count words of the line. */
    private static String rest(String line, int count) {
        String[] parts = line.split("\\s+", count + 1);
        return parts.length > count ? parts[count] : "";
    }

    /** Booleans and numbers stay booleans and numbers, as in a world save. */
    private static Serializable value(String raw) {
        if (raw.equals("true") || raw.equals("false")) return Boolean.valueOf(raw);
        try {
            return Long.valueOf(raw);
        } catch (NumberFormatException notWhole) {
            try {
                return Float.valueOf(raw);
            } catch (NumberFormatException notNumber) {
                return raw;
            }
        }
    }
}
