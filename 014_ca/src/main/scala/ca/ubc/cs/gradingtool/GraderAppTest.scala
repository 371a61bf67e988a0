package ca.ubc.cs.gradingtool

import ca.ubc.cs.tracechecker._

trait GraderAppTest extends GraderApp with TraceGrader with TraceChecking {
  /**
   * Fixes both abstract types to Int so the mixed-in grading traits have concrete types.
   */
  override type RunInfo = Int
  override type TraceElement = Int

  override def rubricItemsForRunInfo(runInfo: RunInfo): List[RubricItem] = ???
}

object GraderAppTest extends GraderApp with TraceGrader with TraceChecking {
  override type RunInfo = Int
  override type TraceElement = Int

  override def rubricItemsForRunInfo(runInfo: RunInfo): List[RubricItem] = ???
}
