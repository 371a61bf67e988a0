/*
 * Builds grader run records from command-line options so a trace can be checked by the A4 trace
 * checker. Conf declares the options, the implicit converter parses each run-info string into a
 * tuple, and extractRunInfos turns every tuple into a RunInfo carrying the shared worker count.
 */
package cs.ubc.cs.cpsc416.a4traceproc

import ca.ubc.cs.cpsc416.a4traceproc.{A4TraceChecker, RunInfo}
import ca.ubc.cs.gradingtool.SmokeTestApp
import org.rogach.scallop.{ValueConverter, listArgConverter}

object SmokeTest extends SmokeTestApp with A4TraceChecker{
  // clientName:nonce:numTrailingZeroes:idx
  private val runInfoRgx = "(\\w+):([A-Za-z0-9=]+):(\\d+):(\\d+)".r

  override def extractRunInfos(conf: Conf): List[RunInfo] = {
    conf.runInfos().map { case (clientName, nonce, numTrailingZeroes, idx) =>
      // Every RunInfo gets the same worker count from the single num-workers option.
      RunInfo(clientName, nonce, numTrailingZeroes, conf.numWorkers(), idx)
      }
  }

  class Conf(args : Seq[String]) extends AbstractConf(args) {
    banner(
      """Usage: SmokeTest --num-workers n --trace-file mytrace.log --run-info myclient:nonce:numTrailingZeroes:idx ...
         |The A4 smoke test, which runs a given trace through an approximation of the A4 grader.
         |""".stripMargin)

    val runInfos = opt[List[(String, String, Int, Int)]]("run-info", descr = "which client calls does the trace contain? " +
      "In the format clientId:nonce:numTrailingZeroes:idx. Pass as many as you have client calls. idx represents the " +
      "nth client call with nonce and numTrailingZeros", required = true)
    val numWorkers = opt[Int](descr = "the number of workers in the system. Should be a power of 2.", required = true)
  }

  implicit val listOfRunInfos: ValueConverter[List[(String, String, Int, Int)]] = listArgConverter[(String, String, Int, Int)](s => {
    // For example, "alice:ab12=:3:0" yields ("alice", "ab12=", 3, 0). A string not matching the
    // regex throws a MatchError.
    val runInfoRgx(clientName, nonce, numTrailingZeroes, idx) = s
    (clientName, nonce, numTrailingZeroes.toInt, idx.toInt)
  })

  /**
   * Supplies the Conf subclass as the parser for the raw arguments.
   */
  override def makeCmdArgsConf(args: Seq[String]): Conf = new Conf(args)
}
