package z9.open.niagara.evt;

/**
 * Tracked door semantics of one door at the time it was taken. A null
 * {@code online}, {@code unlocked} or {@code open} means not yet observed.
 */
public final class DoorSnapshot {
  public final Boolean online;
  public final Boolean unlocked;
  public final Boolean open;
  public final boolean forced;
  public final boolean held;

  public DoorSnapshot(Boolean online, Boolean unlocked, Boolean open, boolean forced,
      boolean held) {
    this.online = online;
    this.unlocked = unlocked;
    this.open = open;
    this.forced = forced;
    this.held = held;
  }
}
