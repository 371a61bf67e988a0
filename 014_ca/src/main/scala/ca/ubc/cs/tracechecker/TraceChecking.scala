package ca.ubc.cs.tracechecker

/**
 * Checks of whole traces, mixed in by a grader. A trace is the list of its elements in order;
 * the checks themselves are written in the trace-property language of `ca.ubc.cs.TraceChecker`.
 */
trait TraceChecking {
  type TraceElement

  type Input = List[TraceElement]

  sealed abstract class TraceCheckResult
  final case class TracePassed(description: Description) extends TraceCheckResult
  final case class TraceViolation(description: Description) extends TraceCheckResult

  /**
   * A check applied to a whole input. `T` tells checkers apart by what they check; a rubric item
   * takes any, as `TraceChecker[Any]`.
   */
  abstract class TraceChecker[+T] {
    def apply(input: Input): TraceCheckResult
  }
}
