package ca.ubc.cs.gradingtool

/**
 * Grades executions by checking their traces against a list of rubric items.
 */
trait TraceGrader { this: ca.ubc.cs.tracechecker.TraceChecking =>
  import ca.ubc.cs.tracechecker._
  import Description._

  /**
   * `TraceElement` represents some form of event generated on an execution.
   */
  type TraceElement

  /**
   * A `RunInfo` represents some static information about an execution which will
   * be included in error reports.
   * `runInfo` objects should override the default `toString` method.
   */
  type RunInfo

  /**
   * `RubricItem`s represent some object which be used to convert a full trace into a numeric
   * grade subtotal.
   * @param value The value that should be rewarded for this item (this should be
   *              the maximum attainable value, attained if the trace checker passes)
   * @param description A description stating what is being evaluated.
   * @param traceChecker Will be evaluated on the trace to get a score for this rubric item
   */
  case class RubricItem(value: Double, description: Description, traceChecker: TraceChecker[Any])

  /**
   * Create the list of rubric items used to grade executions of the given `runInfo`.
   */
  def rubricItemsForRunInfo(runInfo: RunInfo): List[RubricItem]

  /**
   * A class representing the results of a grading session.
   * @param grade The total grade assigned to the student code
   * @param description A `Description` object which will be rendered to a student
   */
  case class GradingResult(grade: Double, description: Description)

  /**
   * Grade the repeated executions of each `RunInfo`.  Each rubric item is awarded the
   * minimum score it earned across the repetitions.
   * @param repetitions Each `RunInfo` together with the traces of its repetitions
   * @return For each `RunInfo`, the grade earned and the rubric total, as well as
   * a human-readable breakdown as a `Description`
   */
  def gradeRepetitions(repetitions: List[(RunInfo, List[Input])]): (List[(Double, Double)], Description) = {
    // Rubric items are built once per RunInfo, so every repetition is scored against the same item
    // list in the same order; the transpose below relies on this.
    val resultsPerRunInfo = for ((runInfo, traces) <- repetitions) yield {
      val rubricItems = rubricItemsForRunInfo(runInfo)
      (for ((trace, repetitionNum) <- traces.view.zipWithIndex) yield {
        val rubricItemScores = for (item @ RubricItem(value, description, traceChecker) <- rubricItems) yield traceChecker(trace) match {
          case TracePassed(descr) =>
            (value, item,
              d"${value} pts. earned for $description:\n${descr.indented}")
          // A violation earns nothing; there is no partial credit within one item.
          case TraceViolation(descr) =>
            (0.0, item,
              d"${value} pts. missed for $description:\n${descr.indented}")
        }
        (
          for ((value, rubricItem, _) <- rubricItemScores.view) yield (value, rubricItem),
          d"execution ${repetitionNum} of $runInfo:\n${(for ((_, _, description) <- rubricItemScores.view) yield description.ensureLineBreakBefore.indented).flattenDescriptions}"
        )
      }).toList
    }
    // Results are matched to their RunInfo by position, which works because both come from the
    // same list in the same order.
    val gradeDataPerRunInfo = (for (
      (repetitions, runInfo) <- resultsPerRunInfo.view zip repetitions.view.map(_._1)
    ) yield {
      val repetitionGradeData = repetitions.view.map(_._1)
      // This turns repetitions × items into items × repetitions, so each row holds one item's
      // scores across all runs. With no traces it is empty, so grade and total are both 0.
      val gradeDataTransposed = repetitionGradeData.transpose
      // For example, an item worth 2 scoring 2, 0, 2 contributes 0, and an item worth 3 that
      // always passes contributes 3, giving 3.
      val overallGrade = (gradeDataTransposed.map(_.view.map(_._1).min).sum)
      val rubricBreakdowns = d"breakdown per rubric item, for $runInfo:\n${
        (for (items <- gradeDataTransposed.view) yield {
          val rubricItem = items.head._2
          d"${rubricItem.description}: min(${items.view.map(_._1).mkString(", ")})/${rubricItem.value}"
             .ensureLineBreakBefore.indented
        }).flattenDescriptions}"
      // Each row is non-empty after the transpose, so head is defined.
      val rubricTotal = (gradeDataTransposed.view.map { items => items.head._2.value }.sum)
      (overallGrade, rubricTotal, rubricBreakdowns)
    }).toList

    (
      for ((grade, rubricTotal, _) <- gradeDataPerRunInfo) yield (grade, rubricTotal),
      d"${(for ((_, _, breakdown) <- gradeDataPerRunInfo.view)
         yield d"${breakdown.ensureLineBreakBefore}").flattenDescriptions}\n\nfull breakdown:\n${
      (for (result <- resultsPerRunInfo) yield
        (for ((_, description) <- result.view)
           yield description.ensureLineBreakBefore).flattenDescriptions).flattenDescriptions}"
    )
  }
}
