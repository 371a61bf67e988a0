package ca.ubc.cs.cpsc416.a4traceproc

import ca.ubc.cs.{TraceChecker => A3}
import ca.ubc.cs.gradingtool.TraceGrader
import ca.ubc.cs.tracechecker._
import ca.ubc.cs.tracechecker.Description._
import spray.json._

/**
 * Grades A4 traces. A trace holds the JSON-lines records of A3; each client call, named by a
 * RunInfo, is checked by A3's properties on the records of that call alone.
 */
trait A4TraceChecker extends TraceGrader with TraceChecking {
  override type RunInfo = ca.ubc.cs.cpsc416.a4traceproc.RunInfo
  override type TraceElement = A3.TraceRecord

  def parseRawTrace(lines: List[String]): Input =
    lines.zipWithIndex.map { case (line, num) => A3.TraceRecord(num + 1, line.parseJson.asJsObject) }

  /**
   * The records of the call: those with its nonce and numTrailingZeroes, from its client's
   * PowlibMiningBegin number idx (counting from 0) through the PowlibMiningComplete after it.
   */
  private def recordsOfCall(runInfo: RunInfo, trace: Input): Input = {
    def byClient(tag: String)(record: A3.TraceRecord) = record.tag == tag && record.tracerId == runInfo.clientName
    val ofRun = trace.filter(_.ident == (runInfo.nonce, runInfo.numTrailingZeroes))
    ofRun.indices.filter(i => byClient("PowlibMiningBegin")(ofRun(i))).lift(runInfo.idx) match {
      case None => Nil
      case Some(start) =>
        val (call, rest) = ofRun.drop(start).span(!byClient("PowlibMiningComplete")(_))
        call ++ rest.take(1)
    }
  }

  private def checkCall(runInfo: RunInfo, property: A3.TraceProperty): TraceChecker[Any] = new TraceChecker[Any] {
    def apply(input: Input): TraceCheckResult = property(recordsOfCall(runInfo, input)) match {
      case A3.TracePropertySuccess(_) => TracePassed(d"${property.description}")
      case A3.TracePropertyFailed(failure) => TraceViolation(d"$failure")
    }
  }

  override def rubricItemsForRunInfo(runInfo: RunInfo): List[RubricItem] = List(
    RubricItem(1, d"the secrets of $runInfo", checkCall(runInfo, A3.LabeledProperty("secrets of a completed call", A3.conj(
      A3.EventuallyProperty("PowlibMiningComplete", _.tag == "PowlibMiningComplete"),
      A3.secretIsCorrect,
      A3.secretCoherentWithWorkerByte(runInfo.numWorkers))))),
    RubricItem(1, d"the course of $runInfo", checkCall(runInfo,
      A3.genRunProperty(runInfo.numWorkers, A3.RunInfo(runInfo.clientName, runInfo.nonce, runInfo.numTrailingZeroes)))))
}
