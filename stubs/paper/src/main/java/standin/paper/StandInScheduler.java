/* Stand-in for Paper's scheduler: tasks run on the server's main thread, in tick(). */
package standin.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<Task> handedIn = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private Task schedule(Plugin plugin, Runnable r, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        // delay counts from the tick now running: 0 and 1 both mean the next tick
        Task t = new Task(ids.incrementAndGet(), plugin, r, server.getCurrentTick() + Math.max(1, delay), period);
        handedIn.add(t);
        return t;
    }

    /** Runs the tasks due at this tick; called on the main thread. */
    void tick(int now) {
        for (Task t; (t = handedIn.poll()) != null; ) tasks.add(t);
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled) {
                tasks.remove(t);
                continue;
            }
            if (t.next > now) continue;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                t.owner.getLogger().warning("Task #" + t.id + " generated an exception: " + e);
                e.printStackTrace();
            }
            if (t.period < 0) t.cancelled = true;
            else t.next = now + t.period;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancel();
        for (Task t : handedIn) if (t.owner == plugin) t.cancel();
    }

    private static final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, long next, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
