/*
 * Runs atmosphere calculations on one or two daemon threads and keeps their results in a bounded
 * concurrent map keyed by CellKey. submit claims the key in pending, reserves a queue slot and
 * hands the snapshot to the executor. calculate installs the result, logs its insertion order and
 * evicts the oldest entries when over the limit. poll returns a result only for the matching
 * generation and the same or the next tick. Each executor is paired with its own ResultStore, and
 * the steps re-check the volatile executor so that work from a stopped executor is discarded.
 */
package net.calvolor.pmweatheroptimizations.thermodynamics;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

public final class ThermodynamicWorker {
	private final int resultLimit;
	private final int queueCapacity;
	private final Object lifecycleLock = new Object();
	private final AtomicInteger threadIds = new AtomicInteger();
	/**
	 * Records which executor has a job for each key, so one executor never holds two jobs for the
	 * same cell.
	 */
	private final ConcurrentHashMap<CellKey, ThreadPoolExecutor> pending = new ConcurrentHashMap<>();
	private final LongAdder submitted = new LongAdder();
	private final LongAdder completed = new LongAdder();
	private final LongAdder hits = new LongAdder();
	private final LongAdder misses = new LongAdder();
	private final LongAdder fallbacks = new LongAdder();
	private final LongAdder dropped = new LongAdder();
	private final LongAdder stale = new LongAdder();
	private final LongAdder failures = new LongAdder();
	/**
	 * These are swapped together under lifecycleLock; readers take each once and compare the
	 * store's owner with the executor.
	 */
	private volatile ThreadPoolExecutor executor;
	private volatile ResultStore resultStore = new ResultStore(null);

	public ThermodynamicWorker(int resultLimit, int queueCapacity) {
		if (resultLimit < 1 || queueCapacity < 1) {
			throw new IllegalArgumentException("result limit and queue capacity must be positive");
		}
		this.resultLimit = resultLimit;
		this.queueCapacity = queueCapacity;
	}

	/**
	 * Does nothing while already running. The store is written before the executor, so a reader
	 * that sees the new executor also sees its store.
	 */
	public void start(int threads) {
		if (threads < 1 || threads > 2) {
			throw new IllegalArgumentException("threads must be between one and two");
		}

		synchronized (lifecycleLock) {
			if (executor != null) {
				return;
			}
			// The task queue itself is unbounded; reserve enforces the job limit instead.
			// AbortPolicy makes submissions after shutdown throw, which submit catches.
			ThreadPoolExecutor started = new ThreadPoolExecutor(
					threads,
					threads,
					0,
					TimeUnit.MILLISECONDS,
					new LinkedTransferQueue<>(),
					runnable -> {
						Thread thread = new Thread(runnable,
								"pmweatheroptimizations-thermodynamics-" + threadIds.incrementAndGet());
						thread.setDaemon(true);
						return thread;
					},
					new ThreadPoolExecutor.AbortPolicy()
			);
			started.prestartAllCoreThreads();
			resultStore = new ResultStore(started);
			executor = started;
		}
	}

	/**
	 * shutdownNow interrupts running jobs and drops queued ones; those still finishing see a
	 * changed executor and discard. The ownerless store makes submit return early until the next
	 * start.
	 */
	public void stop() {
		synchronized (lifecycleLock) {
			ThreadPoolExecutor stopped = executor;
			executor = null;
			ResultStore stoppedResults = resultStore;
			resultStore = new ResultStore(null);
			if (stopped != null) {
				stopped.shutdownNow();
			}
			pending.clear();
			stoppedResults.clear();
		}
	}

	public void submit(CellKey key,
					   long tick,
					   long generation,
					   AtmosphereSnapshot snapshot) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(snapshot, "snapshot");
		ThreadPoolExecutor target = executor;
		ResultStore store = resultStore;
		// An owner mismatch catches a stop or start that happened between the two volatile reads.
		if (target == null || store.owner != target) {
			return;
		}
		// Claim the key for this executor, evicting claims left by a stopped one
		while (true) {
			ThreadPoolExecutor existing = pending.putIfAbsent(key, target);
			if (existing == null) {
				break;
			}
			// The same executor already has this cell in flight, so the duplicate is dropped
			// without counting.
			if (existing == target) {
				return;
			}
			// The claim belongs to an older executor. If this one has also stopped, give up;
			// otherwise remove the old claim and retry.
			if (executor != target) {
				return;
			}
			pending.remove(key, existing);
		}
		submitted.increment();
		// Once queueCapacity jobs are waiting, the claim is released and the job counts as
		// dropped, though it was already counted as submitted.
		if (!reserve(store)) {
			pending.remove(key, target);
			dropped.increment();
			return;
		}

		try {
			target.execute(() -> {
				// The slot is freed when the job starts, so the capacity limits jobs not yet
				// started.
				store.queued.decrementAndGet();
				calculate(target, store, key, tick, generation, snapshot);
			});
		} catch (RejectedExecutionException shutdown) {
			store.queued.decrementAndGet();
			pending.remove(key, target);
			dropped.increment();
		}
	}

	public Optional<AtmosphereResult> poll(CellKey key,
										   long tick,
										   long generation) {
		Objects.requireNonNull(key, "key");
		ResultStore store = resultStore;
		while (true) {
			VersionedResult versioned = store.results.get(key);
			if (versioned == null) {
				misses.increment();
				return Optional.empty();
			}

			// A result is usable for the tick it was made for and the one after
			long age = tick - versioned.tick();
			// Example: a result made for tick 100 is returned at ticks 100 and 101. At tick 99 or
			// 102, or with another generation, it is removed as stale.
			if (versioned.generation() == generation && age >= 0 && age <= 1) {
				hits.increment();
				return Optional.of(versioned.result());
			}

			// If another thread replaced the entry first, the conditional remove fails and the
			// loop reads the new value.
			if (store.results.remove(key, versioned)) {
				store.order.remove(new ResultToken(key, versioned));
				stale.increment();
				misses.increment();
				return Optional.empty();
			}
		}
	}

	void recordFallback() {
		fallbacks.increment();
	}

	public Stats stats() {
		ResultStore store = resultStore;
		// Each counter is summed separately, so the figures can come from slightly different
		// moments.
		return new Stats(
				submitted.sum(),
				completed.sum(),
				hits.sum(),
				misses.sum(),
				fallbacks.sum(),
				dropped.sum(),
				stale.sum(),
				failures.sum(),
				pending.size(),
				store.results.size()
		);
	}

	private void calculate(ThreadPoolExecutor target,
						   ResultStore store,
						   CellKey key,
						   long tick,
						   long generation,
						   AtmosphereSnapshot snapshot) {
		VersionedResult versioned = null;
		ResultToken token = null;
		try {
			// install returns null when the executor stopped; the claim is released and nothing is
			// stored.
			AtmosphereResult result = ThermodynamicMath.calculate(snapshot);
			versioned = new VersionedResult(tick, generation, result);
			Installation installation = install(target, store, key, versioned);
			if (installation == null) {
				pending.remove(key, target);
				return;
			}
			// Dropping the replaced result's token leaves one order token per stored result.
			if (installation.previous() != null) {
				store.order.remove(new ResultToken(key, installation.previous()));
			}

			token = new ResultToken(key, versioned);
			store.order.offer(token);
			// Another thread replaced this result after install, so its token is withdrawn, though
			// the job still counts as completed.
			if (store.results.get(key) != versioned) {
				store.order.remove(token);
				pending.remove(key, target);
				if (executor == target) {
					completed.increment();
				}
				return;
			}

			// Each re-check follows a step that can race with stop; discard removes only this
			// exact result.
			if (executor != target) {
				discard(store, key, versioned, token);
				pending.remove(key, target);
				return;
			}

			trimResults(store);
			if (executor != target) {
				discard(store, key, versioned, token);
				pending.remove(key, target);
				return;
			}

			pending.remove(key, target);
			if (executor != target) {
				discard(store, key, versioned, token);
				return;
			}

			completed.increment();
		} catch (Throwable failure) {
			if (versioned != null && token != null) {
				discard(store, key, versioned, token);
			}
			pending.remove(key, target);
			if (executor == target) {
				failures.increment();
			}
		}
	}

	/**
	 * A compare-and-set loop: putIfAbsent when the cell is empty, replace when a prior result
	 * exists. It retries on contention and returns null once the executor changes.
	 */
	private Installation install(ThreadPoolExecutor target,
			ResultStore store,
			CellKey key,
			VersionedResult versioned) {
		while (executor == target) {
			VersionedResult previous = store.results.get(key);
			if (executor != target) {
				return null;
			}
			boolean installed = previous == null
					? store.results.putIfAbsent(key, versioned) == null
					: store.results.replace(key, previous, versioned);
			if (installed) {
				return new Installation(previous);
			}
		}
		return null;
	}

	/**
	 * A CAS loop, so concurrent callers can never push the count past queueCapacity.
	 */
	private boolean reserve(ResultStore store) {
		while (true) {
			int queued = store.queued.get();
			if (queued >= queueCapacity) {
				return false;
			}
			if (store.queued.compareAndSet(queued, queued + 1)) {
				return true;
			}
		}
	}

	/**
	 * Evicts in insertion order. The token is removed before its result, and the conditional
	 * remove spares a result replaced since. The outer loop re-checks size after releasing the
	 * flag.
	 */
	private void trimResults(ResultStore store) {
		while (store.results.size() > resultLimit) {
			// Only one thread evicts at a time
			if (!store.trimming.compareAndSet(false, true)) {
				return;
			}
			try {
				while (store.results.size() > resultLimit) {
					ResultToken oldest = store.order.peek();
					if (oldest == null) {
						break;
					}
					if (store.order.remove(oldest)) {
						store.results.remove(oldest.key(), oldest.result());
					}
				}
			} finally {
				store.trimming.set(false);
			}
		}
	}

	private void discard(ResultStore store,
			CellKey key,
			VersionedResult versioned,
			ResultToken token) {
		store.results.remove(key, versioned);
		store.order.remove(token);
	}

	public record CellKey(int contextId, int xCell, int zCell, int yBand, int flags, int advance) {
	}

	public record Stats(
			long submitted,
			long completed,
			long hits,
			long misses,
			long fallbacks,
			long dropped,
			long stale,
			long failures,
			int pending,
			int results
	) {
	}

	/**
	 * Results, order tokens, trim flag and queued count for one executor; a null owner marks the
	 * idle store.
	 */
	private static final class ResultStore {
		private final ThreadPoolExecutor owner;
		private final ConcurrentHashMap<CellKey, VersionedResult> results = new ConcurrentHashMap<>();
		private final ConcurrentLinkedQueue<ResultToken> order = new ConcurrentLinkedQueue<>();
		private final AtomicBoolean trimming = new AtomicBoolean();
		private final AtomicInteger queued = new AtomicInteger();

		private ResultStore(ThreadPoolExecutor owner) {
			this.owner = owner;
		}

		private void clear() {
			results.clear();
			order.clear();
		}
	}

	/**
	 * A plain class, so equality is by identity: tokens and conditional removes match this exact
	 * instance, never an equal-valued one.
	 */
	private static final class VersionedResult {
		private final long tick;
		private final long generation;
		private final AtmosphereResult result;

		private VersionedResult(long tick, long generation, AtmosphereResult result) {
			this.tick = tick;
			this.generation = generation;
			this.result = result;
		}

		private long tick() {
			return tick;
		}

		private long generation() {
			return generation;
		}

		private AtmosphereResult result() {
			return result;
		}
	}

	private record ResultToken(CellKey key, VersionedResult result) {
	}

	/**
	 * Wraps the previous result so a null previous can be told apart from a failed install.
	 */
	private record Installation(VersionedResult previous) {
	}
}
