/*
 * Drives one DoorStateTracker through scripted samples and prints each input beside the codes it
 * returns. Every call depends on what earlier calls recorded for the same door id, so the order of
 * steps sets the output. The steps show lock and open flips on "front", held-open timing on
 * "dock", connectivity flips, alarm-owned latches on "vault", then snapshots and forgetting.
 */
import z9.open.niagara.evt.DoorSnapshot;
import z9.open.niagara.evt.DoorStateTracker;

/**
 * Plays the building-automation host's part: feeds a DoorStateTracker scripted door samples and
 * prints each input with the event codes that came back.
 */
public class DoorEventsExample {

  /**
   * The parameter is Object so one helper prints both the code lists from onReading and the
   * door-to-code maps from tick.
   */
  private static void show(String input, Object codes) {
    System.out.println(input + " -> " + codes);
  }

  public static void main(String[] args) {
    // The argument is the held-open timeout in milliseconds, so "dock", opened at 0 ms, should
    // report held at the tick at 5000 ms.
    DoorStateTracker tracker = new DoorStateTracker(5000L);

    // The first reading for a door only seeds its state and reports nothing.
    show("front: locked, closed", tracker.onReading("front", false, false));
    show("front: unlocked, closed", tracker.onReading("front", true, false));
    show("front: unlocked, open", tracker.onReading("front", true, true));
    show("front: unlocked, closed", tracker.onReading("front", true, false));
    show("front: locked, closed", tracker.onReading("front", false, false));
    // Opening while locked reports an opening and a forced door.
    show("front: locked, open", tracker.onReading("front", false, true));
    show("front: locked, closed", tracker.onReading("front", false, false));

    // The overloads with a trailing long take the sample time in milliseconds, which the held
    // timer measures from.
    show("dock: unlocked, open at 0 ms", tracker.onReading("dock", true, true, 0L));
    show("dock: unlocked, open at 3000 ms", tracker.onReading("dock", true, true, 3000L));
    show("tick at 5000 ms", tracker.tick(5000L));
    // Closing a held door should report the close and the end of the held state.
    show("dock: unlocked, closed at 6000 ms", tracker.onReading("dock", true, false, 6000L));

    show("front: online", tracker.onConnectivity("front", true));
    show("front: offline", tracker.onConnectivity("front", false));
    show("front: online", tracker.onConnectivity("front", true));

    // Done before the vault readings, so the locked opening below reports no forced and the
    // latches change only through onAlarmReading.
    tracker.markAuthoritative("vault", true, true);
    System.out.println("vault: forced and held owned by the alarm source");
    show("vault: locked, closed", tracker.onReading("vault", false, false));
    show("vault: locked, open", tracker.onReading("vault", false, true));
    // A null alarm value leaves that latch as it was.
    show("vault: alarm forced=true, held=null", tracker.onAlarmReading("vault", true, null));
    show("vault: alarm forced=false, held=false", tracker.onAlarmReading("vault", false, false));

    DoorSnapshot front = tracker.snapshot("front");
    System.out.println("snapshot front: online=" + front.online + " unlocked=" + front.unlocked
        + " open=" + front.open + " forced=" + front.forced + " held=" + front.held);
    // A door never seen has no snapshot, so this prints "null".
    System.out.println("snapshot lobby: " + tracker.snapshot("lobby"));

    tracker.forget("front");
    System.out.println("forget front");
    System.out.println("snapshot front: " + tracker.snapshot("front"));
    // After forget this reading seeds a new state and reports nothing.
    show("front: unlocked, open", tracker.onReading("front", true, true));
  }
}
