/*
 * Checks the event rules of DoorStateTracker by feeding readings, connectivity changes, alarm
 * readings and ticks, then comparing the returned code lists or door-to-code maps in exact order.
 * The tests cover quiet seeding, lock and open flips, forced and held latches, held timing at its
 * boundaries, alarm-owned latches, snapshots and forgetting. Most tests share a tracker with a
 * 1000 ms held timeout, and some build their own.
 */
package z9.open.niagara.evt;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static z9.spcore.proto.SpCoreProtoEnums.EvtCode.*;

import java.util.ArrayList;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class DoorStateTrackerTest {

  /**
   * JUnit Jupiter makes a new test instance for each test method, so no door state carries over
   * between tests.
   */
  private final DoorStateTracker tracker = new DoorStateTracker(1000L);

  @Test
  void lockChangesSeedQuietlyThenReportEachFlip() {
    assertEquals(emptyList(), tracker.onReading("d", false, false));
    assertEquals(asList(EvtCode_DOOR_UNLOCKED), tracker.onReading("d", true, false));
    // Repeating the same values yields no codes.
    assertEquals(emptyList(), tracker.onReading("d", true, false));
    assertEquals(asList(EvtCode_DOOR_LOCKED), tracker.onReading("d", false, false));
  }

  @Test
  void openingWithoutUnlockIsForcedAndCloseClearsIt() {
    tracker.onReading("d", false, false);
    // OPENED comes before FORCED in the returned list.
    assertEquals(asList(EvtCode_DOOR_OPENED, EvtCode_DOOR_FORCED),
        tracker.onReading("d", false, true));
    assertEquals(asList(EvtCode_DOOR_CLOSED, EvtCode_DOOR_NOT_FORCED),
        tracker.onReading("d", false, false));
  }

  @Test
  void unlockAuthorizesOpeningInSameSampleAndAfterEachClose() {
    tracker.onReading("d", false, false);
    // An unlock and an opening in one sample count as authorized, so no FORCED is reported.
    assertEquals(asList(EvtCode_DOOR_UNLOCKED, EvtCode_DOOR_OPENED),
        tracker.onReading("d", true, true));
    assertEquals(asList(EvtCode_DOOR_CLOSED), tracker.onReading("d", true, false));
    assertEquals(asList(EvtCode_DOOR_OPENED), tracker.onReading("d", true, true));
    // A door opened while unlocked and closed again is forced if opened again after locking.
    tracker.onReading("d", true, false);
    // Locking again removes the authorization from the earlier unlock.
    tracker.onReading("d", false, false);
    assertEquals(asList(EvtCode_DOOR_OPENED, EvtCode_DOOR_FORCED),
        tracker.onReading("d", false, true));
  }

  @Test
  void heldOpenFiresOncePerOpenPeriodAndCloseClearsIt() {
    tracker.onReading("d", true, false, 0L);
    tracker.onReading("d", true, true, 100L);
    // Opened at 100 ms with a 1000 ms timeout, the door has been open 999 ms at 1099 ms, which is
    // not yet held. At 1100 ms it reaches exactly 1000 ms, so the boundary counts as held.
    assertEquals(emptyList(), tracker.onReading("d", true, true, 1099L));
    assertEquals(Collections.singletonMap("d", EvtCode_DOOR_HELD), tracker.tick(1100L));
    // HELD fires only once in each open period, whether through a reading or a tick.
    assertEquals(emptyList(), tracker.onReading("d", true, true, 5000L));
    assertEquals(emptyMap(), tracker.tick(6000L));
    assertEquals(asList(EvtCode_DOOR_CLOSED, EvtCode_DOOR_NOT_HELD),
        tracker.onReading("d", true, false, 6000L));
    // The re-open starts a fresh timer: earlier open time does not count.
    assertEquals(asList(EvtCode_DOOR_OPENED), tracker.onReading("d", true, true, 7000L));
    // After reopening at 7000 ms, 7999 ms is 999 ms open. The 8000 ms reading reports HELD itself,
    // so readings also check the timer.
    assertEquals(emptyMap(), tracker.tick(7999L));
    assertEquals(asList(EvtCode_DOOR_HELD), tracker.onReading("d", true, true, 8000L));
  }

  @Test
  void heldTimeoutRules() {
    // The no-argument constructor is expected to use a 30000 ms timeout, so 29999 ms gives nothing
    // and 30000 ms gives HELD.
    DoorStateTracker byDefault = new DoorStateTracker();
    byDefault.onReading("d", true, true, 0L);
    assertEquals(emptyMap(), byDefault.tick(29999L));
    assertEquals(Collections.singletonMap("d", EvtCode_DOOR_HELD), byDefault.tick(30000L));

    DoorStateTracker zero = new DoorStateTracker(0L);
    zero.onReading("d", true, false);
    // A zero timeout makes the opening reading report HELD at once, right after OPENED.
    assertEquals(asList(EvtCode_DOOR_OPENED, EvtCode_DOOR_HELD), zero.onReading("d", true, true));

    // tick answers in the order doors were first seen, and skips closed doors.
    tracker.onReading("b", true, true, 0L);
    tracker.onReading("c", true, false, 0L);
    tracker.onReading("a", true, true, 0L);
    tracker.onConnectivity("e", true);
    // "c" is closed and "e" has only connectivity, so only "b" and "a" come back, in first-seen
    // order rather than sorted order.
    assertEquals(asList("b", "a"), new ArrayList<>(tracker.tick(1000L).keySet()));
  }

  @Test
  void ownedLatchesFollowOnlyTheAlarmSource() {
    // Both flags true hand the forced and held latches to the alarm source.
    tracker.markAuthoritative("d", true, true);
    tracker.onReading("d", false, false, 0L);
    // A locked opening reports no FORCED here, and the tick at 5000 ms reports no HELD.
    assertEquals(asList(EvtCode_DOOR_OPENED), tracker.onReading("d", false, true, 0L));
    assertEquals(emptyMap(), tracker.tick(5000L));
    assertEquals(asList(EvtCode_DOOR_FORCED), tracker.onAlarmReading("d", true, null));
    assertEquals(emptyList(), tracker.onAlarmReading("d", true, null));
    assertEquals(asList(EvtCode_DOOR_HELD), tracker.onAlarmReading("d", null, true));
    // Closing does not clear owned latches. Only the alarm reading after it clears them.
    assertEquals(asList(EvtCode_DOOR_CLOSED), tracker.onReading("d", false, false, 6000L));
    assertEquals(asList(EvtCode_DOOR_NOT_FORCED, EvtCode_DOOR_NOT_HELD),
        tracker.onAlarmReading("d", false, false));
  }

  @Test
  void alarmReadingReportsOnlyChangesAgainstTheSharedLatch() {
    tracker.onReading("d", false, false);
    tracker.onReading("d", false, true);
    // The opening already set the forced latch, and held stays false, so the alarm reading changes
    // nothing.
    assertEquals(emptyList(), tracker.onAlarmReading("d", true, false));
    assertEquals(asList(EvtCode_DOOR_NOT_FORCED), tracker.onAlarmReading("d", false, null));
    // The derived latch is cleared already, so the close reports no NOT_FORCED.
    assertEquals(asList(EvtCode_DOOR_CLOSED), tracker.onReading("d", false, false));
  }

  @Test
  void connectivitySeedsQuietlyThenReportsFlips() {
    // The first connectivity value seeds state quietly, and a repeated value stays quiet.
    assertEquals(emptyList(), tracker.onConnectivity("d", true));
    assertEquals(emptyList(), tracker.onConnectivity("d", true));
    assertEquals(asList(EvtCode_DOOR_OFFLINE), tracker.onConnectivity("d", false));
    assertEquals(asList(EvtCode_DOOR_ONLINE), tracker.onConnectivity("d", true));
  }

  @Test
  void snapshotReportsTrackedStateOrNull() {
    assertNull(tracker.snapshot("unknown"));

    // A door known only through connectivity keeps unlocked and open as null.
    tracker.onConnectivity("net", false);
    DoorSnapshot net = tracker.snapshot("net");
    assertEquals(Boolean.FALSE, net.online);
    assertNull(net.unlocked);
    assertNull(net.open);
    assertFalse(net.forced);
    assertFalse(net.held);

    tracker.onReading("d", false, false);
    tracker.onReading("d", false, true);
    DoorSnapshot forced = tracker.snapshot("d");
    // A door known only through readings keeps online as null.
    assertNull(forced.online);
    assertEquals(Boolean.FALSE, forced.unlocked);
    assertEquals(Boolean.TRUE, forced.open);
    assertTrue(forced.forced);
    assertFalse(forced.held);
  }

  @Test
  void forgetDropsAllStateSoTheNextReadingSeedsQuietly() {
    // Forced is owned before the forget, yet the later locked opening reports FORCED, so forget
    // also drops ownership.
    tracker.markAuthoritative("d", true, false);
    tracker.onReading("d", true, true);
    tracker.forget("d");
    // Forgetting an unknown door is expected to complete without an error.
    tracker.forget("unknown");
    assertNull(tracker.snapshot("d"));
    assertEquals(emptyList(), tracker.onReading("d", false, false));
    assertEquals(asList(EvtCode_DOOR_OPENED, EvtCode_DOOR_FORCED),
        tracker.onReading("d", false, true));
  }
}
