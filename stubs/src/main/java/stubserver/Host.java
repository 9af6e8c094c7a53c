// Stand-in for the game server (stubs/): the world, the players, the event bus and the task queue
// that the stand-in plug-in API (net.risingworld.api) reads and the console server drives.
package stubserver;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.risingworld.api.events.Event;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.objects.WorldItem;
import net.risingworld.api.objects.WorldObject;

public final class Host {

    /** What the world save holds; players, listeners and tasks live only while the server runs. */
    public static final class WorldState implements Serializable {
        public final Map<Long, Npc> npcs = new LinkedHashMap<>();
        public final Map<Long, WorldItem> items = new LinkedHashMap<>();
        public final Map<Long, WorldObject> objects = new LinkedHashMap<>();
        public long nextId = 1;
    }

    public static WorldState world = new WorldState();
    public static final Map<String, Player> players = new LinkedHashMap<>();
    public static final Map<String, String> knownNames = new LinkedHashMap<>();
    public static String pluginPath = ".";

    private static final List<Listener> listeners = new ArrayList<>();
    private static final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private static long taskSeq = 0;

    private Host() {}

    public static long nextId() { return world.nextId++; }

    public static void register(Listener listener) { listeners.add(listener); }

    /** Hands the event to every registered @EventMethod whose one parameter takes it, in order. */
    public static <T extends Event> T fire(T event) {
        for (Listener listener : new ArrayList<>(listeners)) {
            for (Method m : listener.getClass().getMethods()) {
                if (!m.isAnnotationPresent(EventMethod.class) || m.getParameterCount() != 1) continue;
                if (!m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.invoke(listener, event);
                } catch (Exception e) {
                    System.out.println("[server] listener error in " + m.getName() + ": " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
        return event;
    }

    public static void schedule(float seconds, Runnable task) {
        tasks.add(new Task(System.currentTimeMillis() + (long) (seconds * 1000f), taskSeq++, task));
    }

    /** Runs due tasks in order, sleeping between them, until the given time has passed. */
    public static void runFor(float seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000f);
        while (!tasks.isEmpty() && tasks.peek().due <= end) {
            Task task = tasks.poll();
            long sleep = task.due - System.currentTimeMillis();
            if (sleep > 0) Thread.sleep(sleep);
            try {
                task.run.run();
            } catch (Exception e) {
                System.out.println("[server] task error: " + e);
            }
        }
        long rest = end - System.currentTimeMillis();
        if (rest > 0) Thread.sleep(rest);
    }

    private static final class Task implements Comparable<Task> {
        final long due;
        final long seq;
        final Runnable run;

        Task(long due, long seq, Runnable run) {
            this.due = due;
            this.seq = seq;
            this.run = run;
        }

        @Override
        public int compareTo(Task o) {
            return due != o.due ? Long.compare(due, o.due) : Long.compare(seq, o.seq);
        }
    }
}
