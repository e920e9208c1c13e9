/*
 * Stand-in for the protocol module's SpCoreProtoEnums class, which no registry serves. It holds
 * only the door event codes that DoorStateTracker returns.
 */
package z9.spcore.proto;

/** Protocol enums used by the door tracker. */
public final class SpCoreProtoEnums {

  /** Door event codes. */
  public enum EvtCode {
    EvtCode_DOOR_UNLOCKED,
    EvtCode_DOOR_LOCKED,
    EvtCode_DOOR_OPENED,
    EvtCode_DOOR_CLOSED,
    EvtCode_DOOR_FORCED,
    EvtCode_DOOR_NOT_FORCED,
    EvtCode_DOOR_HELD,
    EvtCode_DOOR_NOT_HELD,
    EvtCode_DOOR_ONLINE,
    EvtCode_DOOR_OFFLINE
  }
}
