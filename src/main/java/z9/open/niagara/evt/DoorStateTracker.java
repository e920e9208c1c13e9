/*
 * Turns raw per-door lock, contact and reachability samples into door event codes, reporting only
 * changes against the last value kept for that door. All methods share one State per door in
 * byDoor, created on first mention by any entry point. onReading handles the lock edge first, then
 * the contact edge, then the held timer, so an unlock in the same sample authorizes the opening.
 * tick re-runs only the held-timer check for doors that send no samples. markAuthoritative and
 * onAlarmReading let an alarm source own the forced and held latches in place of derived evidence.
 */
package z9.open.niagara.evt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import z9.spcore.proto.SpCoreProtoEnums;

/**
 * Derives door-semantic evt codes from raw per-door lock, contact and
 * connectivity samples. Only transitions are reported; the first observation
 * of each value seeds state quietly.
 */
public final class DoorStateTracker {

  /** Default open→held timeout, in millis (30 s). */
  private static final long DEFAULT_HELD_TIMEOUT_MILLIS = 30000L;

  /**
   * Per-door memory. The tri-state booleans stay <b>null</b> until the first
   * observation, so the first reading seeds state silently.
   */
  private static final class State {
    /**
     * The null branch is always tested before the inequality checks below, so those comparisons
     * only ever unbox a seeded value.
     */
    Boolean unlocked;
    Boolean open;
    Boolean online;
    /** Set by an unlock; cleared when the door closes. */
    boolean authorized;
    /** Forced latch. */
    boolean forced;
    /** Held latch. */
    boolean held;
    /** When set, derived open/close evidence does not drive the forced latch. */
    boolean authoritativeForced;
    /** When set, derived open/close and timer evidence does not drive the held latch. */
    boolean authoritativeHeld;
    /** Millis when the door was last seen opening — start of the held-open timer. */
    long openSinceMillis;
  }

  /** Keyed by door id; insertion order kept so {@link #tick} output is stable. */
  private final Map<String, State> byDoor = new LinkedHashMap<>();

  /**
   * Compared against the time since the door opened; at zero, an opening sample emits DOOR_OPENED
   * and DOOR_HELD together, since an elapsed time of 0 already meets the threshold.
   */
  private final long heldTimeoutMillis;

  public DoorStateTracker() {
    this(DEFAULT_HELD_TIMEOUT_MILLIS);
  }

  /**
   * @param heldTimeoutMillis open→held threshold
   */
  public DoorStateTracker(long heldTimeoutMillis) {
    this.heldTimeoutMillis = heldTimeoutMillis;
  }

  /**
   * Feed one combined door sample (reads the transitions out). Equivalent to
   * {@link #onReading(String, boolean, boolean, long)} with {@code nowMillis=0}
   * — for callers/tests that don't need the held-open timer.
   */
  public List<SpCoreProtoEnums.EvtCode> onReading(
      String doorNiagaraId, boolean unlocked, boolean open) {
    // Every sample on this path carries time 0, so the elapsed open time is 0 and held fires here
    // only when heldTimeoutMillis is zero or less.
    return onReading(doorNiagaraId, unlocked, open, 0L);
  }

  /**
   * Feed one combined door sample.
   *
   * <ul>
   *   <li>{@code unlocked}: DOOR_UNLOCKED fires on false→true and DOOR_LOCKED
   *       on true→false.</li>
   *   <li>{@code open} the reed/contact.</li>
   * </ul>
   *
   * Unlocked+open in the SAME sample emits DOOR_UNLOCKED first, and the unlock
   * marks the door authorized before the open edge is evaluated. First seen
   * value of each attribute seeds its state quietly.
   *
   * <p>DOOR_FORCED fires together with DOOR_OPENED when the door opens while
   * not {@code authorized} (no unlock since it last closed), unless the forced
   * latch is owned by an authoritative source. A close emits DOOR_NOT_FORCED
   * to clear a derived forced latch.
   *
   * <p>DOOR_HELD fires once the door has been continuously open for at least
   * {@code heldTimeoutMillis} without having closed. Detection uses the
   * {@code nowMillis} of each sample (and {@link #tick}) and latches so it
   * fires on the open→held edge only; a close emits DOOR_NOT_HELD once to
   * clear the latch, and a re-open starts a fresh timer.
   */
  public List<SpCoreProtoEnums.EvtCode> onReading(
      String doorNiagaraId, boolean unlocked, boolean open, long nowMillis) {
    List<SpCoreProtoEnums.EvtCode> events = new ArrayList<>();
    State s = byDoor.get(doorNiagaraId);
    if (s == null) {
      s = new State();
      byDoor.put(doorNiagaraId, s);
    }

    // ---- unlocked transitions (DOOR_UNLOCKED / DOOR_LOCKED) ----
    if (s.unlocked == null) {
      s.unlocked = unlocked;                               // seed, quiet
    } else if (s.unlocked != unlocked) {
      // For example, samples (locked, closed) then (unlocked, closed) yield nothing and then
      // DOOR_UNLOCKED.
      events.add(unlocked ? SpCoreProtoEnums.EvtCode.EvtCode_DOOR_UNLOCKED
          : SpCoreProtoEnums.EvtCode.EvtCode_DOOR_LOCKED);
      s.unlocked = unlocked;
    }
    // Any unlock authorizes the next opening until the door closes again.
    if (unlocked) {
      // This runs on every unlocked sample, not just on the edge, so a door kept unlocked is
      // re-authorized after each close and never reports forced.
      s.authorized = true;
    }

    // ---- open transitions (DOOR_OPENED / DOOR_FORCED / DOOR_NOT_FORCED / DOOR_CLOSED) ----
    if (s.open == null) {
      s.open = open;                                       // seed, quiet
      if (open) {
        s.openSinceMillis = nowMillis;                     // held timer starts
      }
    } else if (s.open != open) {
      if (open) {
        events.add(SpCoreProtoEnums.EvtCode.EvtCode_DOOR_OPENED);
        // A re-open overwrites the start time, so time spent open before an earlier close never
        // counts toward held.
        s.openSinceMillis = nowMillis;                     // open → start held timer
        // Opening without a prior unlock is forced, unless an authoritative
        // source owns the forced latch.
        if (!s.authorized && !s.authoritativeForced) {
          s.forced = true;
          events.add(SpCoreProtoEnums.EvtCode.EvtCode_DOOR_FORCED);
        }
      } else {
        events.add(SpCoreProtoEnums.EvtCode.EvtCode_DOOR_CLOSED);
        // A close ends the breach — clear any latched forced/held so the next
        // open starts fresh (the latch clears via the matching NOT_ event).
        if (!s.authoritativeForced && s.forced) {
          events.add(SpCoreProtoEnums.EvtCode.EvtCode_DOOR_NOT_FORCED);
          s.forced = false;
        }
        if (!s.authoritativeHeld && s.held) {
          events.add(SpCoreProtoEnums.EvtCode.EvtCode_DOOR_NOT_HELD);
          s.held = false;
        }
        // This runs after the lock step, so a sample that is unlocked and closed still ends
        // authorization; the next unlocked sample restores it.
        s.authorized = false;                              // session ends
      }
      s.open = open;
    }

    // ---- held-open (DOOR_HELD), agnostic of any single transition ----
    if (!s.authoritativeHeld && heldFires(s, nowMillis)) {
      s.held = true;
      events.add(SpCoreProtoEnums.EvtCode.EvtCode_DOOR_HELD);
    }
    return events;
  }

  /**
   * Mark whether the forced and held latches of a door are owned by an
   * authoritative alarm source. An owned latch is no longer set or cleared by
   * derived open/close and held-timer evidence.
   */
  public void markAuthoritative(String doorNiagaraId, boolean forced, boolean held) {
    // Creating the state here lets ownership be set before any reading; the current latch values
    // are left as they are.
    State s = byDoor.get(doorNiagaraId);
    if (s == null) {
      s = new State();
      byDoor.put(doorNiagaraId, s);
    }
    s.authoritativeForced = forced;
    s.authoritativeHeld = held;
  }

  /**
   * Fold an alarm source into the same forced/held latches used by derived
   * evidence. A null value leaves its latch untouched.
   */
  public List<SpCoreProtoEnums.EvtCode> onAlarmReading(
      String doorNiagaraId, Boolean forcedInAlarm, Boolean heldInAlarm) {
    List<SpCoreProtoEnums.EvtCode> events = new ArrayList<>();
    State s = byDoor.get(doorNiagaraId);
    if (s == null) {
      s = new State();
      byDoor.put(doorNiagaraId, s);
    }
    // Only a change against the current latch emits, whatever set it, so a forced alarm on a door
    // already latched forced by derived evidence yields nothing. This path ignores the
    // authoritative flags.
    if (forcedInAlarm != null && s.forced != forcedInAlarm.booleanValue()) {
      s.forced = forcedInAlarm.booleanValue();
      events.add(s.forced
          ? SpCoreProtoEnums.EvtCode.EvtCode_DOOR_FORCED
          : SpCoreProtoEnums.EvtCode.EvtCode_DOOR_NOT_FORCED);
    }
    if (heldInAlarm != null && s.held != heldInAlarm.booleanValue()) {
      s.held = heldInAlarm.booleanValue();
      events.add(s.held
          ? SpCoreProtoEnums.EvtCode.EvtCode_DOOR_HELD
          : SpCoreProtoEnums.EvtCode.EvtCode_DOOR_NOT_HELD);
    }
    return events;
  }

  /**
   * Time-driven check for doors that are open but produce no new samples (a
   * door propped open produces no writes, so {@link #onReading} won't be called
   * for it). Returns {@code doorId → DOOR_HELD} for every door that has
   * just crossed the open→held threshold; each fires once per open period.
   */
  public Map<String, SpCoreProtoEnums.EvtCode> tick(long nowMillis) {
    // At most one code per door, and the map keeps byDoor's insertion order.
    Map<String, SpCoreProtoEnums.EvtCode> fired = new LinkedHashMap<>();
    for (Map.Entry<String, State> e : byDoor.entrySet()) {
      // The held latch is shared with onReading, so whichever notices the elapsed time first
      // fires, and the other stays silent.
      if (!e.getValue().authoritativeHeld && heldFires(e.getValue(), nowMillis)) {
        e.getValue().held = true;
        fired.put(e.getKey(), SpCoreProtoEnums.EvtCode.EvtCode_DOOR_HELD);
      }
    }
    return fired;
  }

  private boolean heldFires(State s, long nowMillis) {
    // Checking open for null first keeps the unboxing from throwing on a door that so far has only
    // connectivity or alarm data.
    return s.open != null && s.open && !s.held
        && (nowMillis - s.openSinceMillis) >= heldTimeoutMillis;
  }

  /**
   * Feed one door reachability sample. Emits DOOR_ONLINE / DOOR_OFFLINE on
   * the online↔offline flip; the first sample seeds quietly and emits nothing.
   */
  public List<SpCoreProtoEnums.EvtCode> onConnectivity(
      String doorNiagaraId, boolean online) {
    List<SpCoreProtoEnums.EvtCode> events = new ArrayList<>();
    State s = byDoor.get(doorNiagaraId);
    if (s == null) {
      s = new State();
      byDoor.put(doorNiagaraId, s);
    }
    // Connectivity is tracked apart from the lock and contact state and never touches the latches.
    if (s.online == null) {
      s.online = online;
    } else if (s.online != online) {
      events.add(online ? SpCoreProtoEnums.EvtCode.EvtCode_DOOR_ONLINE
          : SpCoreProtoEnums.EvtCode.EvtCode_DOOR_OFFLINE);
      s.online = online;
    }
    return events;
  }

  /**
   * Current tracked door semantics for one door, or null if unknown.
   * Nullable booleans mean not yet observed.
   */
  public DoorSnapshot snapshot(String doorNiagaraId) {
    State s = byDoor.get(doorNiagaraId);
    if (s == null) {
      return null;
    }
    // forced and held are primitives, so they read false when nothing has been seen, while the
    // other three can be null.
    return new DoorSnapshot(s.online, s.unlocked, s.open, s.forced, s.held);
  }

  /**
   * Drop a door's tracked state so a stale {@code unlocked}/{@code open}
   * can't suppress a later door's transition.
   */
  public void forget(String doorNiagaraId) {
    // All state goes at once, including authoritative ownership and latches, so the next reading
    // for this id seeds quietly as if the door were new.
    byDoor.remove(doorNiagaraId);
  }
}
