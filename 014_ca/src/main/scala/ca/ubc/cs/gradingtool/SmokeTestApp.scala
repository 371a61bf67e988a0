package ca.ubc.cs.gradingtool

import ca.ubc.cs.tracechecker._
import ca.ubc.cs.tracechecker.Description._
import org.rogach.scallop._

/** allows the TraceGrader to be run from the command line (as a non-production smoke test.)*/
trait SmokeTestApp { this: TraceGrader with TraceChecking =>
  /** The argument parser specified using the Scallop library.
    * Binds any variables required from the args array by the user. */
  abstract class AbstractConf(arguments: Seq[String]) extends ScallopConf(arguments) {
    /**
     * Relative paths are resolved against the current working directory; absolute ones are kept.
     */
    val traceFile: ScallopOption[os.Path] = opt[String](descr = "the trace file to check", required = true).map(os.Path(_, os.pwd))
  }
  /** a user-defined class derived from AbstractConf */
  type Conf <: AbstractConf

  /** creates the user-defined Scallop conf from an args array */
  def makeCmdArgsConf(args: Seq[String]): Conf

  /** Extracts the list of run infos from the conf. */
  def extractRunInfos(conf: Conf): List[RunInfo]

  def parseRawTrace(lines: List[String]): Input

  def main(args: Array[String]): Unit = {
    val conf = makeCmdArgsConf(args)
    // Scallop parses and checks required options here; no option may be read before this.
    conf.verify()
    val runInfos = extractRunInfos(conf)
    val parsedTrace = parseRawTrace(os.read.lines.stream(conf.traceFile()).toList)
    // Every run info gets the same parsed trace as its only repetition.
    val (grades, description) = gradeRepetitions(runInfos.map(_ -> List(parsedTrace)))
    val output = d"checking complete.\n\noverall grades per runInfo:${
      runInfos.zip(grades).map { case (runInfo, (grade, outOf)) =>
        d"$runInfo: $grade/$outOf".ensureLineBreakBefore.indented
      }.flattenDescriptions
    }\n\nfull description:\n$description"
    output.linesIterator.foreach(println)
  }
}
