/*
 * Declares a trait and a same-named object that both mix GraderApp with TraceGrader and
 * TraceChecking and fix RunInfo and TraceElement to Int, plus a plain object whose main hands off
 * to the object GraderAppTest.
 */
package ca.ubc.cs.gradingtool

import ca.ubc.cs.tracechecker._

trait GraderAppTest extends GraderApp with TraceGrader with TraceChecking {
  /**
   * With both types bound to Int, run infos and trace elements here are plain integers.
   */
  override type RunInfo = Int
  override type TraceElement = Int

  override def rubricItemsForRunInfo(runInfo: RunInfo): List[RubricItem] = ???
}

object GraderAppTest extends GraderApp with TraceGrader with TraceChecking {
  override type RunInfo = Int
  override type TraceElement = Int

  override def rubricItemsForRunInfo(runInfo: RunInfo): List[RubricItem] = ???
  override def runInfos: List[RunInfo] = ???
  override def defaultConfig: spray.json.JsObject = ???
  override def performRunInfo(tmpDir: os.Path, meta: spray.json.JsObject, runInfo: RunInfo) = ???
  override def generateCommitDescription(studentId: String, config: spray.json.JsObject, resultMeta: spray.json.JsObject) = ???
}

// The JVM starts this: object GraderAppTest, the companion of trait GraderAppTest, has no static main.
object GraderAppTestMain {
  /**
   * Passes args unchanged, so launching this object runs GraderAppTest's main.
   */
  def main(args: Array[String]): Unit = GraderAppTest.main(args)
}
