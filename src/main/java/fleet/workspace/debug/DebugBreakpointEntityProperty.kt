/*
 * A mutable property reference to DebugBreakpointAnchorEntity.debugBreakpointEntity, built from
 * the property's name and JVM getter signature. Both accessors cast the receiver to
 * DebugBreakpointAnchorEntity, so a receiver of any other type throws.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.DebugBreakpointEntity

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object DebugBreakpointEntityProperty : MutablePropertyReference1Impl(DebugBreakpointAnchorEntity::class.java,
                                                                              "debugBreakpointEntity",
                                                                              "getDebugBreakpointEntity()Lfleet/common/debug/DebugBreakpointEntity;",
                                                                              0) {
  override fun get(receiver: Any?): DebugBreakpointEntity? {
    return (receiver as DebugBreakpointAnchorEntity).debugBreakpointEntity
  }

  /**
   * The value is cast to a non-null DebugBreakpointEntity, so passing null throws even though get
   * can return null.
   */
  override fun set(receiver: Any?, value: Any?) {
    (receiver as DebugBreakpointAnchorEntity).debugBreakpointEntity = value as DebugBreakpointEntity
  }
}
