/*
 * Turns a pregnant, owned animal into a birth once 45 minutes have passed since its recorded start
 * time, using reflection on the game API. scan walks every NPC in the world and passes each one to
 * check. check filters on the ab2.* persistent attributes, spawns the definition's child beside
 * the parent, copies the owner attributes to the child and clears the parent's pregnancy
 * attributes. ab2.birthInProgress is set before spawning, and its removal is attempted on each
 * exit path after that point, so an NPC marked mid-birth is skipped. On success the owner, if
 * online, gets a chat message built with the plugin's displayName method.
 */
package belnonex;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Birth completion for pregnant owned animals.
 * Once the pregnancy duration has passed, this feature spawns the child named
 * by the parent's definition next to the parent and hands it to the owner.
 */
public final class PregnancyBirthFeature {
    private static final String PREGNANT = "ab2.pregnant";
    private static final String SINCE = "ab2.pregnantSinceMs";
    private static final String BIRTHING = "ab2.birthInProgress";
    private static final String OWNER_UID = "ab2.ownerUid";
    private static final String OWNER_NAME = "ab2.ownerName";
    /**
     * 45 × 60 × 1000 = 2,700,000 ms between the pregnancy start time and birth.
     */
    private static final long DURATION_MS = 45L * 60L * 1000L;

    private PregnancyBirthFeature() {}

    /**
     * The plugin is passed untyped and only forwarded to check. A null or non-array NPC list ends
     * the scan, and check catches its own errors, so one failing NPC does not stop the loop.
     */
    public static void scan(Object plugin) {
        try {
            Class<?> worldClass = Class.forName("net.risingworld.api.World");
            Method getAll = worldClass.getMethod("getAllNpcs");
            Object arr = getAll.invoke(null);
            if (arr == null || !arr.getClass().isArray()) return;
            int len = Array.getLength(arr);
            for (int i = 0; i < len; i++) check(plugin, Array.get(arr, i));
        } catch (Throwable e) {
            System.out.println("[BelnoNex][Birth] scan error: " + e);
        }
    }

    public static void check(Object plugin, Object npc) {
        if (npc == null) return;
        try {
            // Dead NPCs, NPCs without an owner UID attribute, NPCs not marked pregnant and NPCs
            // already marked as birthing are left alone.
            if (boolCall(npc, "isDead")) return;
            if (!hasAttr(npc, OWNER_UID)) return;
            if (!boolAttr(npc, PREGNANT)) return;
            if (boolAttr(npc, BIRTHING)) return;

            Object sinceObj = getAttr(npc, SINCE);
            // A missing or non-numeric start time never triggers a birth; a stored String, for
            // example, is skipped on every scan.
            if (!(sinceObj instanceof Number)) return;
            long since = ((Number) sinceObj).longValue();
            // Birth starts once now − since ≥ 2,700,000. For example, since = 1,000,000 and now =
            // 3,600,000 gives 2,600,000, still 100,000 ms short.
            if (System.currentTimeMillis() - since < DURATION_MS) return;

            // From here each early return removes this flag again, so a parent whose birth failed
            // is tried again on a later scan.
            setAttr(npc, BIRTHING, Boolean.TRUE);
            Object def = call(npc, "getDefinition");
            if (def == null) { deleteAttr(npc, BIRTHING); return; }
            // The parent's definition names its offspring in the public field child; a null or
            // blank value aborts the birth.
            Object childName = def.getClass().getField("child").get(def);
            String child = childName == null ? "" : String.valueOf(childName).trim();
            if (child.isEmpty()) {
                System.out.println("[BelnoNex][Birth] No child definition for pregnant npc " + safeId(npc));
                deleteAttr(npc, BIRTHING);
                return;
            }

            Class<?> defsClass = Class.forName("net.risingworld.api.definitions.Definitions");
            Method getNpcDef = defsClass.getMethod("getNpcDefinition", String.class);
            Object childDef = getNpcDef.invoke(null, child);
            if (childDef == null) {
                System.out.println("[BelnoNex][Birth] Child definition not found: " + child);
                deleteAttr(npc, BIRTHING);
                return;
            }
            // The id is read as a Number and narrowed to short, then fitted below to whatever type
            // the spawn method declares.
            short childId = ((Number) childDef.getClass().getField("id").get(childDef)).shortValue();

            Object pos = call(npc, "getPosition");
            Object rot = call(npc, "getRotation");
            if (pos == null || rot == null) { deleteAttr(npc, BIRTHING); return; }
            // The baby is placed at the parent's position shifted by 0.85, 0.05 and 0.35 on x, y
            // and z, with the parent's rotation. The shift goes into a new object, not into the
            // parent's position.
            Object spawnPos = copyPositionOffset(pos, 0.85f, 0.05f, 0.35f);

            Class<?> worldClass = Class.forName("net.risingworld.api.World");
            
            // Find compatible spawnNpc method
            Method spawnMethod = findSpawnNpc(worldClass);
            if (spawnMethod == null) {
                System.out.println("[BelnoNex][Birth] World.spawnNpc(4 args) not found");
                deleteAttr(npc, BIRTHING);
                return;
            }
            
            // Convert parameters to compatible types if needed
            Class<?> idParam = spawnMethod.getParameterTypes()[0];
            // numeric uses Java's narrowing casts, e.g. id 300 passed to a byte parameter would
            // arrive as 44.
            Object idArg = numeric(childId, idParam);
            
            Class<?> variationParam = spawnMethod.getParameterTypes()[1];
            // BirthVariantFeature picks the variation from the child definition, and the result is
            // fitted to the second parameter's type the same way.
            long varIdx = BirthVariantFeature.randomVariation(childDef);
            Object varArg = numeric(varIdx, variationParam);
            
            // The target is null because findSpawnNpc accepts only static methods; the arguments
            // are id, variation, position and rotation.
            Object spawned = spawnMethod.invoke(null, idArg, varArg, spawnPos, rot);
            if (spawned == null) {
                System.out.println("[BelnoNex][Birth] spawnNpc returned null for " + child);
                deleteAttr(npc, BIRTHING);
                return;
            }

            // Owner UID and name are copied to the baby as strings. tryCall then sets full taming
            // (100) and an empty name, and does nothing if either method is missing.
            Object uid = getAttr(npc, OWNER_UID);
            Object ownerName = getAttr(npc, OWNER_NAME);
            if (uid != null) setAttr(spawned, OWNER_UID, String.valueOf(uid));
            if (ownerName != null) setAttr(spawned, OWNER_NAME, String.valueOf(ownerName));
            tryCall(spawned, "setTaming", new Class<?>[]{float.class}, new Object[]{100f});
            tryCall(spawned, "setName", new Class<?>[]{String.class}, new Object[]{""});

            // The pregnancy attributes are cleared only after a spawn has returned an NPC, so any
            // earlier failure keeps the parent pregnant and eligible.
            deleteAttr(npc, PREGNANT);
            deleteAttr(npc, SINCE);
            deleteAttr(npc, BIRTHING);
            tryEnsureNameplate(plugin, spawned);
            // A null owner UID becomes an empty string, which makes sendBirthMessage return
            // without sending.
            sendBirthMessage(plugin, npc, child, String.valueOf(uid == null ? "" : uid));
            System.out.println("[BelnoNex][Birth] npc=" + safeId(npc) + " gave birth to " + child + " baby=" + safeId(spawned));
        } catch (Throwable e) {
            // On any thrown error the birthing flag is removed and the pregnancy attributes are
            // left as they are.
            try { deleteAttr(npc, BIRTHING); } catch (Throwable ignored) {}
            System.out.println("[BelnoNex][Birth] error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first public static spawnNpc with four parameters and checks no parameter types.
     * getMethods has no fixed order, so which of several such overloads is chosen is not
     * specified.
     */
    private static Method findSpawnNpc(Class<?> worldClass) {
        for (Method m : worldClass.getMethods()) {
            if (!m.getName().equals("spawnNpc") || !Modifier.isStatic(m.getModifiers())) continue;
            if (m.getParameterCount() != 4) continue;
            return m;
        }
        return null;
    }

    /**
     * Needs a public no-argument constructor and public float fields x, y and z on the position
     * class.
     */
    private static Object copyPositionOffset(Object pos, float dx, float dy, float dz) throws Exception {
        Class<?> cls = pos.getClass();
        Object result = cls.getConstructor().newInstance();
        Field xField = cls.getField("x");
        Field yField = cls.getField("y");
        Field zField = cls.getField("z");
        xField.setFloat(result, xField.getFloat(pos) + dx);
        yField.setFloat(result, yField.getFloat(pos) + dy);
        zField.setFloat(result, zField.getFloat(pos) + dz);
        return result;
    }

    /**
     * Types other than short, byte, int and long, or their wrappers, fall back to int.
     */
    private static Object numeric(long value, Class<?> type) {
        if (type == short.class || type == Short.class) return (short) value;
        if (type == byte.class || type == Byte.class) return (byte) value;
        if (type == int.class || type == Integer.class) return (int) value;
        if (type == long.class || type == Long.class) return value;
        return (int) value;
    }

    private static boolean hasAttr(Object target, String key) throws Exception {
        Method m = target.getClass().getMethod("hasPersistentAttribute", String.class);
        return (Boolean) m.invoke(target, key);
    }

    private static Object getAttr(Object target, String key) throws Exception {
        Method m = target.getClass().getMethod("getPersistentAttribute", String.class);
        return m.invoke(target, key);
    }

    private static void setAttr(Object target, String key, Serializable value) throws Exception {
        Method m = target.getClass().getMethod("setPersistentAttribute", String.class, Serializable.class);
        m.invoke(target, key, value);
    }

    private static void deleteAttr(Object target, String key) throws Exception {
        Method m = target.getClass().getMethod("deletePersistentAttribute", String.class);
        m.invoke(target, key);
    }

    /**
     * True only when the attribute exists and holds Boolean.TRUE; a stored String "true" counts as
     * false.
     */
    private static boolean boolAttr(Object target, String key) throws Exception {
        if (!hasAttr(target, key)) return false;
        return Boolean.TRUE.equals(getAttr(target, key));
    }

    private static boolean boolCall(Object target, String method) throws Exception {
        return Boolean.TRUE.equals(call(target, method));
    }

    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        return m.invoke(target);
    }

    private static void tryCall(Object target, String method, Class<?>[] types, Object[] args) {
        try {
            Method m = target.getClass().getMethod(method, types);
            m.invoke(target, args);
        } catch (Throwable ignored) {}
    }

    /**
     * -1 marks an NPC whose global ID could not be read; it is used only in log lines.
     */
    private static long safeId(Object npc) {
        try { return ((Number) call(npc, "getGlobalID")).longValue(); } catch (Throwable e) { return -1L; }
    }

    /**
     * Invokes the first one-parameter plugin method named ensureNameplate that it finds; no match,
     * or any failure, is ignored.
     */
    private static void tryEnsureNameplate(Object plugin, Object spawned) {
        if (plugin == null || spawned == null) return;
        try {
            for (Method m : plugin.getClass().getDeclaredMethods()) {
                if (m.getName().equals("ensureNameplate") && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    m.invoke(plugin, spawned);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the first non-null result from a one-parameter displayName method on the plugin, and
     * "Animal" otherwise.
     */
    private static String displayName(Object plugin, Object npc) {
        try {
            if (plugin == null) return "Animal";
            for (Method m : plugin.getClass().getDeclaredMethods()) {
                if (!m.getName().equals("displayName") || m.getParameterCount() != 1) continue;
                m.setAccessible(true);
                Object result = m.invoke(plugin, npc);
                if (result != null) return String.valueOf(result);
            }
        } catch (Throwable ignored) {}
        return "Animal";
    }

    /**
     * Only the first letter is raised, e.g. "lamb" becomes "Lamb"; "goatling" is shown as "Kid".
     */
    private static String pretty(String child) {
        if (child == null || child.isEmpty()) return "Baby";
        if (child.equalsIgnoreCase("goatling")) return "Kid";
        return Character.toUpperCase(child.charAt(0)) + child.substring(1);
    }

    private static void sendBirthMessage(Object plugin, Object parent, String child, String ownerUid) {
        // Only the online player whose UID equals the owner UID gets the message.
        // ChatHoldFeature.hold is then called for that player and the loop stops, so an offline
        // owner gets nothing.
        if (ownerUid == null || ownerUid.isEmpty()) return;
        try {
            String msg = "<b><color=#D97706>" + displayName(plugin, parent)
                    + "</color><color=#4AA3FF> has given birth to a healthy </color><color=#D97706>"
                    + pretty(child) + "</color><color=#4AA3FF>!</color></b>";
            Class<?> serverClass = Class.forName("net.risingworld.api.Server");
            Object all = serverClass.getMethod("getAllPlayers").invoke(null);
            if (all == null || !all.getClass().isArray()) return;
            int len = Array.getLength(all);
            for (int i = 0; i < len; i++) {
                Object p = Array.get(all, i);
                if (p == null) continue;
                Object uid = p.getClass().getMethod("getUID").invoke(p);
                if (!ownerUid.equals(String.valueOf(uid))) continue;
                p.getClass().getMethod("sendTextMessage", String.class).invoke(p, msg);
                ChatHoldFeature.hold(plugin, p);
                return;
            }
        } catch (Throwable ignored) {}
    }
}
