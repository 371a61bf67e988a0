/*
 * Checks a JSON-lines trace of a distributed mining run against temporal properties built from a
 * small combinator language. Each property takes a trace and returns either failure text or a list
 * of "rests", the trace suffixes left after each way it matched, and combinators such as ~ feed
 * those rests into the next property. The companion object fixes the record type to a
 * line-numbered JSON object and builds one ordered property per client request from a RunInfo. It
 * conjoins these with whole-trace secret checks, and main parses flags, runs checkTrace and exits
 * with 1 on a property failure or 2 on usage or read errors. TraceCheckerMain forwards the JVM
 * entry point to TraceChecker.main.
 */
package ca.ubc.cs

import spray.json._
import spray.json.DefaultJsonProtocol._
import java.nio.file.{Files, Paths}
import scala.jdk.CollectionConverters._
import java.security.MessageDigest
import scala.util.{Try, Success, Failure}
import scala.collection.mutable.ListBuffer

/**
 * Extractor used in main's argument patterns; a non-numeric value after -numWorkers fails this
 * match, so the list falls through to the unknown-argument case, which reports "-numWorkers"
 * itself.
 */
object ParseInt {
  def unapply(s : String) : Option[Int] = try {
    Some(s.toInt)
  } catch {
    case e : NumberFormatException => None
  }
}

/* 
Core definitions and logic for verifying a trace. Provides:
  -> The interface for operating on a trace: TraceChecker
    -> TraceChecker.TraceRecord
  -> The DSL for expressing properties of traces: TraceProperty
    -> TracePropertyResult
*/
trait TraceChecker {
  /**
   * Left abstract so the property classes below work for any record type; the companion object
   * fixes it to a line-numbered JSON record.
   */
  type TraceRecord
  
  /* Result of testing a trace against a property. */
  sealed abstract class TracePropertyResult
  /**
   * One rest per way the property matched, each being the suffix still to check; the size of this
   * list is what NTimesProperty counts, and an empty list means success with nothing for a
   * following ~ to check.
   */
  final case class TracePropertySuccess(rests : List[List[TraceRecord]]) extends TracePropertyResult
  final case class TracePropertyFailed(description : String) extends TracePropertyResult

  /*
  A TraceProperty can be applied to a trace (a List[TraceRecord]) to produce either
  success (TracePropertySuccess) or failure (TracePropertyFailed).
  */ 
  trait TraceProperty {
    def description : String

    def apply(trace : List[TraceRecord]) : TracePropertyResult

    /**
     * Left-associative, so a ~ b ~ c checks c against every rest left by (a ~ b).
     */
    def ~ (other : TraceProperty) : TraceProperty = SequenceProperty(this, other)
  }

  /* Property matches if pred holds for every record in the trace */
  final case class InvariantProperty(description : String, pred : TraceRecord => Boolean) extends TraceProperty {
    /**
     * find stops at the first record failing pred, so only one counterexample is reported; an
     * empty trace succeeds, and success yields a single empty rest because the whole trace was
     * consumed.
     */
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = trace.find(!pred(_)) match {
      case None => TracePropertySuccess(List(List()))
      case Some(counterExample) => TracePropertyFailed(s"Invariant [$description] violated: $counterExample")
    }
  }

  /* Property succeeds when the sub-property succeeds, but returns no rests, so nothing further is checked. */
  final case class DropProperty(prop : TraceProperty) extends TraceProperty {
    override val description = s"With no further checks [${prop.description}]"

    override def apply(trace : List[TraceRecord]) : TracePropertyResult = prop.apply(trace) match {
      // Returning no rests means an enclosing ~ or NTimes sees zero matches from this property, so
      // it adds checks without contributing to what follows.
      case TracePropertySuccess(rests) => TracePropertySuccess(List())
      case failure => failure
    }
  }

  /*  
  For every record which yields Some(...) when headProp is applied, checks the yielded property
  against the rest of the trace after that record.
  Trivially succeeds if headProp yields None for every record in the trace.
  When onlyFirst is true, only checks the first record for which headProp yields Some(...).
  */
  final case class ConsequenceProperty(headDescription : String, headProp : TraceRecord => Option[TraceProperty], onlyFirst : Boolean = false) extends TraceProperty {
    override def description = onlyFirst match {
      case true => s"First consequence property [$headDescription]"
      case false => s"Consequence property [$headDescription]"
    }

    override def apply(trace : List[TraceRecord]) : TracePropertyResult = {
      // Flipped once a record triggers, after which onlyFirst makes every later suffix a no-op.
      var isFirst : Boolean = true 
      val rests : ListBuffer[List[TraceRecord]] = ListBuffer()
      val failures : ListBuffer[String] = ListBuffer()
      // tails yields the full trace, each shorter suffix and finally Nil, so every record is
      // visited once as the head with the records after it; for [a,b] that is [a,b], [b], [].
      trace.tails.foreach {
        case Nil => {}
        case _ if onlyFirst && !isFirst => {}
        case first :: rest => {
          headProp(first) match {
            case None => {}
            case Some(prop) => {
              isFirst = false
              // The triggered property sees only the records strictly after the triggering record.
              prop(rest) match {
                // Rests from every triggering record are pooled; if no record triggers, the result
                // is success with no rests.
                case TracePropertySuccess(some_rests) => rests ++= some_rests
                case TracePropertyFailed(failDesc) => {
                  failures += s"Matched${if (onlyFirst) " only first" else ""} [$headDescription] at $first; failed due to:\n${failDesc.indent(2)}"
                } 
              }
            }
          }
        }
      }
      // Every trigger is checked before deciding, so all failing triggers are reported together.
      if (!failures.isEmpty) {
        TracePropertyFailed(s"${if (onlyFirst){"First consequence"} else {"Consequence"}} property [$headDescription] failed:\n${failures.mkString("\n").indent(2)}")
      } else {
        TracePropertySuccess(rests.toList)
      }
    }
  }

  /* Property matches if restProp matches every rest left by firstProp */
  final case class SequenceProperty(firstProp : TraceProperty, restProp : TraceProperty) extends TraceProperty {
    override val description = s"[${firstProp.description}] then [${restProp.description}]"
    /**
     * firstProp may match several ways; restProp must succeed on each of its rests for the
     * sequence to succeed.
     */
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = firstProp(trace) match {
      case TracePropertySuccess(firstRests) => {
        val rests : ListBuffer[List[TraceRecord]] = ListBuffer()
        val failures : ListBuffer[String] = ListBuffer()
        for (rest <- firstRests) {
          restProp(rest) match {
            case TracePropertySuccess(some_rests) => rests ++= some_rests
            case TracePropertyFailed(failDesc) => {
              // The location shown is the head of the whole input trace, not the rest that failed.
              failures += s"First succeeded at ${trace.headOption.getOrElse("<no trace>")}, failed second property:\n${failDesc.indent(2)}"
            } 
          }
        }
        if (!failures.isEmpty) {
          TracePropertyFailed(s"Sequence property $description failed:\n${failures.mkString("\n").indent(2)}")
        } else {
          // If firstProp left no rests, the loop never runs and this succeeds with no rests
          // without ever checking restProp.
          TracePropertySuccess(rests.toList)
        }
      }
      case TracePropertyFailed(failDesc) => TracePropertyFailed(s"Sequence property $description failed due to first property:\n${failDesc.indent(2)}")
    }
  }

  /* Property matches if, after 0 or more records, pred matches. */
  final case class EventuallyProperty(description : String, pred : TraceRecord => Boolean) extends TraceProperty {
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = {
      // One rest per matching record, namely the suffix after it; if pred holds on records 2 and 5
      // of a six-record trace, the rests are [3..6] and [6], which is how once(EventuallyProperty)
      // demands exactly one match.
      val rests = trace.tails.flatMap {
        case record::rest if pred(record) => List(rest)
        case _ => Nil
      }.toList
      if (rests.isEmpty) {
        TracePropertyFailed(s"Eventual property $description was never matched")
      } else {
        TracePropertySuccess(rests)
      }
    }
  }

  /* Property matches if the remaining trace is empty */
  case object NothingProperty extends TraceProperty {
    val description : String = "Nothing"
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = {
      if (!trace.isEmpty) {
        TracePropertyFailed(s"Trace should have been empty, still contained ${trace.size} elements")
      } else {
        // No rests are returned, so anything sequenced after this is checked against nothing.
        TracePropertySuccess(List())
      }
    }
  }

  /* Property matches if any sub-property matches */
  final case class DisjunctionProperty(properties : List[TraceProperty]) extends TraceProperty {
    override val description = s"[${properties.map(_.description).mkString("] or [")}]"
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = {
      // Any one success is enough; failures of the other alternatives are then discarded.
      var succeeded = false
      val rests : ListBuffer[List[TraceRecord]] = ListBuffer()
      val failures : ListBuffer[String] = ListBuffer()
      for (prop <- properties) {
        prop(trace) match {
          case TracePropertySuccess(some_rests) => {
            succeeded = true
            // Rests from every succeeding alternative are combined, so two succeeding branches
            // give two rests.
            rests ++= some_rests
          }
          case TracePropertyFailed(failDesc) => failures += failDesc
        }
      }
      if (succeeded) TracePropertySuccess(rests.toList)
      else if (properties.isEmpty) TracePropertyFailed(s"Failed due to no properties.")
      else TracePropertyFailed(s"All of $description failed:\n${failures.mkString("\n").indent(2)}")
    }
  }

  /* Property matches if all sub-properties match */
  final case class ConjunctionProperty(properties : List[TraceProperty]) extends TraceProperty {
    override val description = s"[${properties.map(_.description).mkString("] and [")}]"
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = {
      val rests : ListBuffer[List[TraceRecord]] = ListBuffer()
      val failures : ListBuffer[String] = ListBuffer()
      // Every sub-property runs even after one fails, so all failures are reported; with an empty
      // list this succeeds with no rests.
      for (prop <- properties) {
        prop(trace) match {
          case TracePropertySuccess(some_rests) => rests ++= some_rests
          case TracePropertyFailed(failDesc) => failures += failDesc
        }
      }
      if (!failures.isEmpty) {
        TracePropertyFailed(s"Some of $description failed:\n${failures.mkString("\n").indent(2)}")
      } else {
        TracePropertySuccess(rests.toList)
      }
    }
  }

  /* Assigns a custom label to any property; property matches when the inner prop matches */
  final case class LabeledProperty(description : String, prop : TraceProperty) extends TraceProperty {
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = prop(trace) match {
      // Only failure text gets the label; a success passes through with its rests untouched.
      case TracePropertyFailed(desc) => TracePropertyFailed(s"${description} failed:\n${desc.indent(2)}")
      case success : TracePropertySuccess => success
    }
  }

  /* Property matches if exactly N disjoint parts of the trace match the given prop */
  final case class NTimesProperty(n : Int, prop : TraceProperty) extends TraceProperty {
    override val description = s"Exactly $n times [${prop.description}]"
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = prop(trace) match {
      case TracePropertyFailed(desc) => TracePropertyFailed(s"${description} failed:\n${desc.indent(2)}")
      // Counts rests, not records: a once(EventuallyProperty) whose predicate matches two records
      // yields two rests and fails here.
      case success@TracePropertySuccess(rests) if rests.size == n => success
      case TracePropertySuccess(rests) => {
        val summary = if (rests.isEmpty) {
          "  <no traces>"
        } else {
          // Each entry shows the first record of a rest, i.e. the record following each match.
          rests.map(_.headOption.getOrElse("<empty trace>")).mkString("\n").indent(2)
        }
        TracePropertyFailed(s"${description} failed, matched ${rests.size} times, each ending in:\n${summary}")
      }
    }
  }

  /* Property matches if between [low,hi] disjoint parts of the trace match the given prop */
  final case class NTimesThresholdProperty(low : Int, hi : Int, prop : TraceProperty) extends TraceProperty {
    override val description = s"Between ${low} and ${hi} times [${prop.description}]"
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = prop(trace) match {
      case TracePropertyFailed(desc) => TracePropertyFailed(s"${description} failed:\n${desc.indent(2)}")
      // Both bounds are inclusive.
      case success@TracePropertySuccess(rests) if rests.size >= low && rests.size <= hi => success
      case TracePropertySuccess(rests) => {
        val summary = if (rests.isEmpty) {
          "  <no traces>"
        } else {
          rests.map(_.headOption.getOrElse("<empty trace>")).mkString("\n").indent(2)
        }
        TracePropertyFailed(s"${description} failed, matched ${rests.size} times, each ending in:\n${summary}")
      }
    }
  }

  /* Always succeeds. */
  case object PassProperty extends TraceProperty {
    override val description : String = "TRUE"
    /**
     * The whole trace is the single rest, so nothing is consumed.
     */
    override def apply(trace : List[TraceRecord]) : TracePropertyResult = TracePropertySuccess(List(trace))
  }

  /* Sugar */
  // $COVERAGE-OFF$
  def drop(prop : TraceProperty) : TraceProperty = DropProperty(prop)
  def once(prop : TraceProperty) : TraceProperty = NTimesProperty(1, prop)
  def nTimes(n : Int, prop : TraceProperty): TraceProperty = NTimesProperty(n, prop)
  def nTimesThreshold(low : Int, hi : Int, prop : TraceProperty): TraceProperty = NTimesThresholdProperty(low, hi, prop)
  def conj(prop : TraceProperty*): TraceProperty = ConjunctionProperty(prop.toList)
  def disj(prop : TraceProperty*): TraceProperty = DisjunctionProperty(prop.toList)
  // $COVERAGE-ON$
}

object TraceChecker extends TraceChecker { // Specific implementation for A3
  final case class RunInfo(clientName : String, nonce : String, numTrailingZeroes : Int)
  /**
   * line is the 1-based file line from checkTrace; the accessors below read JSON fields and throw
   * when a field is missing or has the wrong type.
   */
  final case class TraceRecord(line : Int, record : JsObject) {
    /**
     * Lazy so Body is only extracted when a body field is read; tag and tracerId come from the top
     * level.
     */
    lazy val body = record.fields("Body").asJsObject

    override def toString() : String = s"[at line $line] $record"

    def nonce : String = body.fields("Nonce").convertTo[String]
    def secret : String = body.fields("Secret").convertTo[String]
    def numTrailingZeroes : Int = body.fields("NumTrailingZeros").convertTo[Int]
    def workerByte : Int = body.fields("WorkerByte").convertTo[Int]
    /**
     * The (nonce, difficulty) pair identifies which client request a record belongs to.
     */
    def ident : (String, Int) = (nonce, numTrailingZeroes)  

    def tracerId : String = record.fields("TracerIdentity").convertTo[String]
    def tag : String = record.fields("Tag").convertTo[String]
  }

  /**
   * Builds the expected event order for one client request; other requests' records are skipped by
   * rel and ignored by relN, so requests may interleave in the trace.
   */
  def genRunProperty(numWorkers : Int, runInfo : RunInfo) : TraceProperty = {
    // Tags whose records carry a WorkerByte; noMoreOpsProp reads workerByte only from records with
    // these tags.
    val hasWorkerByte = Set("WorkerMine", "WorkerResult", "WorkerSuccess", "WorkerCancel", "CoordinatorWorkerMine", "CoordinatorWorkerResult", "CoordinatorWorkerSuccess", "CoordinatorWorkerCancel")

    // rel accepts only this request's records that satisfy every test; relN accepts other
    // requests' records outright, so invariants built with it constrain only this request, and &&
    // or || short-circuiting keeps body fields from being read on other requests' records.
    def rel(fns: (TraceRecord => Boolean)*)(record : TraceRecord): Boolean = record.ident == (runInfo.nonce, runInfo.numTrailingZeroes) && fns.forall(f => f(record))
    def relN(fns: (TraceRecord => Boolean)*)(record : TraceRecord): Boolean = record.ident != (runInfo.nonce, runInfo.numTrailingZeroes) || fns.forall(f => f(record))

    // Each once(EventuallyProperty) requires exactly one matching record in the remaining suffix
    // and continues from just after it; inside the worker section, PassProperty supplies the
    // single rest (the unconsumed suffix) while every drop only adds checks.
    LabeledProperty(s"correctness for ${runInfo.clientName}:${runInfo.nonce}:${runInfo.numTrailingZeroes}",
      once(EventuallyProperty(s"PowlibMiningBegin",
        rel(_.tag == "PowlibMiningBegin", _.tracerId == runInfo.clientName)))
      ~ once(EventuallyProperty(s"PowlibMine",
        rel(_.tag == "PowlibMine", _.tracerId == runInfo.clientName)))
      ~ once(EventuallyProperty(s"CoordinatorMine",
        rel(_.tag == "CoordinatorMine", _.tracerId == "coordinator")))
      ~ once(conj(
        PassProperty, // Allows the map below to be empty for 0 workers
        drop(LabeledProperty("all workerBytes are mined",
          conj((0 until numWorkers).map(workerByte => once(EventuallyProperty(s"workerByte $workerByte mined",
            rel(_.tag == "CoordinatorWorkerMine", _.workerByte == workerByte, _.tracerId == "coordinator")))):_*))),
        drop(ConsequenceProperty("first CoordinatorWorkerResult causes cancellations + matches reported result",
          record => Some(record).filter(rel(_.tag == "CoordinatorWorkerResult")).map(record => {
            // Triggered by the first CoordinatorWorkerResult only: requires a later
            // CoordinatorSuccess with the same secret and, for each other workerByte, a later
            // cancel or result; with 4 workers and a result from byte 2, bytes 0, 1 and 3 are
            // checked.
            conj(EventuallyProperty(s"CoordinatorSuccess with secret=${record.secret}", 
                    rel(_.tag == "CoordinatorSuccess", _.secret == record.secret, _.tracerId == "coordinator"))
                  +: (0 until numWorkers).filter(_ != record.workerByte).map(workerByte => disj(
              EventuallyProperty(s"CoordinatorWorkerCancel @$workerByte", 
                rel(_.tag == "CoordinatorWorkerCancel", _.workerByte == workerByte, _.tracerId == "coordinator")),
              EventuallyProperty(s"CoordinatorWorkerResult @$workerByte", 
                rel(_.tag == "CoordinatorWorkerResult", _.workerByte == workerByte, _.tracerId == "coordinator"))
            )):_*)
          }), onlyFirst = true)),
        drop(nTimes(numWorkers, ConsequenceProperty("per-worker mining semantics", record => Some(record).filter(rel(_.tag == "CoordinatorWorkerMine", _.tracerId == "coordinator")).map(record => {
          // Each triggering CoordinatorWorkerMine yields exactly one rest from the conj below (its
          // once part), so the enclosing nTimes requires exactly numWorkers such records for this
          // request.
          val workerByte = record.workerByte
          // Holds over the suffix it is applied to: no later record of this request with a worker
          // tag may carry this workerByte.
          val noMoreOpsProp = InvariantProperty(s"Worker @$workerByte no ops after cancellation", relN(record => !hasWorkerByte(record.tag) || record.workerByte != workerByte))
          conj(
            once(EventuallyProperty(s"WorkerMine@$workerByte", 
              rel(_.tag == "WorkerMine", _.workerByte == workerByte))),
            drop(ConsequenceProperty(s"CoordinatorWorkerCancel@$workerByte has effect", record =>
              Some(record).filter(rel(_.tag == "CoordinatorWorkerCancel", _.workerByte == workerByte, _.tracerId == "coordinator")).map(record => disj(
                EventuallyProperty("WorkerCancel", rel(_.tag == "WorkerCancel", _.workerByte == workerByte)) ~ noMoreOpsProp,
                noMoreOpsProp
              ))
            )),
            drop(ConsequenceProperty(s"WorkerMine@$workerByte consequences", record => Some(record).filter(rel(_.tag == "WorkerMine", _.workerByte == workerByte)).map(record => {
              // Pins the tracer identity, so the result or cancel must come from the same tracer
              // that logged this WorkerMine.
              val workerId = record.tracerId
              // Each succeeding branch yields one rest (the cancel branch's invariant yields one
              // empty rest), so the 1 to 2 bound means at least one branch must hold and both may.
              nTimesThreshold(1,2, LabeledProperty(s"Worker@$workerByte,$workerId result incl. OR failure", disj(
                once(EventuallyProperty(s"WorkerResult@$workerByte,$workerId", rel(_.tag == "WorkerResult", _.tracerId == workerId, _.workerByte == workerByte))) ~
                  once(EventuallyProperty(s"CoordinatorWorkerResult@$workerByte,$workerId", rel(_.tag == "CoordinatorWorkerResult", _.workerByte == workerByte, _.tracerId == "coordinator"))),
                once(EventuallyProperty(s"WorkerCancel@$workerByte,$workerId", rel(_.tag == "WorkerCancel", _.tracerId == workerId, _.workerByte == workerByte))) ~
                  noMoreOpsProp
              )))
            }))),
          )
        }))))
      ))
      ~ once(EventuallyProperty(s"CoordinatorSuccess", rel(_.tag == "CoordinatorSuccess", _.tracerId == "coordinator")))
      ~ conj(
        InvariantProperty("No relevant worker events can follow CoordinatorSuccess", relN(record => record.tag != "WorkerMine" && record.tag != "WorkerResult" && record.tag != "WorkerCancel" && record.tag != "CoordinatorWorkerSuccess" && record.tag != "CoordinatorWorkerCancel" && record.tag != "CoordinatorWorkerMine")),
        once(EventuallyProperty(s"PowlibSuccess", rel(_.tag == "PowlibSuccess", _.tracerId == runInfo.clientName)))
          ~ once(EventuallyProperty(s"PowlibMiningComplete", rel(_.tag == "PowlibMiningComplete", _.tracerId == runInfo.clientName)))
          ~ InvariantProperty("PowlibMiningComplete should be the last action for a given request", relN(_ => false))
      ))
  }

  // The secret checks of the A3 spec; the A4 grader applies them to each call.
  def secretIsCorrect : TraceProperty =
      InvariantProperty("secret is correct", record => {
        // Only these tags carry a secret; every other record passes.
        val tagsWithSecrets = Set("PowlibMiningComplete", "CoordinatorSuccess", "CoordinatorWorkerResult", "WorkerResult")
        if (!tagsWithSecrets(record.tag)) true else {
          val numTrailingZeroes = record.numTrailingZeroes
          val nonceBytes = com.github.marklister.base64.Base64.Decoder(record.nonce).toByteArray
          val secretBytes = com.github.marklister.base64.Base64.Decoder(record.secret).toByteArray
          // Hashes the decoded nonce bytes followed by the decoded secret bytes.
          val md5Bytes = MessageDigest.getInstance("MD5").digest(nonceBytes ++ secretBytes)
          // Uppercase hex, two characters per byte, so zeros are counted in hex digits from the
          // end; a digest ending in A000 counts 3.
          val md5Str = md5Bytes.map(byte => f"$byte%02X").mkString
          val numZeroes = md5Str.reverseIterator.takeWhile(_ == '0').size
          numZeroes >= numTrailingZeroes
        }
      })
  def secretCoherentWithWorkerByte(numWorkers : Int) : TraceProperty =
      InvariantProperty("secret coherent with workerByte", record => {
        val tagsWithSecretAndWorkerByte = Set("WorkerResult", "CoordinatorWorkerResult")
        if (!tagsWithSecretAndWorkerByte(record.tag)) true else {
          val secretBytes = com.github.marklister.base64.Base64.Decoder(record.secret).toByteArray
          // Floor of log base 2 of numWorkers, computed in floating point; main limits numWorkers
          // to 1..256, so this stays within 0..8.
          val workerBits = (scala.math.log10(numWorkers) / scala.math.log10(2)).toInt
          // With workerBits in 0..8 this gives 8..0; 8, when workerBits is 0, skips the check.
          val downshiftBits = (8 - (workerBits % 9))
          // Shifting left by 24 drops the byte's sign-extension bits, then the unsigned shift
          // keeps the top workerBits bits; when workerBits is 2 the downshift is 6, and a first
          // byte of 0xC5 yields 3, which must equal workerByte.
          downshiftBits == 8 || (secretBytes.head << 24) >>> (downshiftBits + 24) == record.workerByte
        }
      })

  // The main entry point into the trace checker. Attempts to open at traceFileName, and check its
  // contents against the described properties.
  def checkTrace(numWorkers : Int, traceFileName : String, runInfos : List[RunInfo]) : Try[TracePropertyResult] = Try {
    val lines = Files.readAllLines(Paths.get(traceFileName)).asScala
    // zipWithIndex is 0-based, so adding 1 gives the file's line numbers used in
    // TraceRecord.toString.
    lines.iterator.zipWithIndex.map{ case (line, num) => TraceRecord(num+1, line.parseJson.asJsObject) }.toList
  }.map(trace => {
    val allKnownIdents = runInfos.map(info => (info.nonce, info.numTrailingZeroes)).toSet
    // Every record must belong to a given runInfo, the secret invariants apply to all records, and
    // each runInfo adds its own genRunProperty.
    LabeledProperty("CPSC 416 A3 spec", conj((List(
      InvariantProperty("all nonce,numTrialingZeroes pairs are given runInfos", record => allKnownIdents.contains(record.ident)),
      secretIsCorrect,
      secretCoherentWithWorkerByte(numWorkers)
    ) ++ runInfos.map(genRunProperty(numWorkers, _)) // runInfo checks
    ):_*)).apply(trace) // top-level conj
  })

  def main(args: Array[String]) : Unit = {
    // -1 marks the flag as not given; the range check below runs after this sentinel check.
    var numWorkers : Int = -1
    var verbose : Boolean = false
    var traceFileName : String = null
    val runInfos : ListBuffer[RunInfo] = ListBuffer()
    // Pattern matching on a Scala Regex requires the whole argument to match, so
    // clientName:nonce:numTrailingZeroes must be exact.
    val runInfoRgx = raw"(\w+):([A-Za-z0-9=]+):(\d+)".r

    // Recursive; the trace file must be the last argument, since only a single remaining element
    // matches fileName::Nil, and "-verbose" given last ends in the unexpected-end case.
    def readArgs(args : List[String]) : Unit = args match {
      case "-verbose"::rest => {
        verbose = true
        readArgs(rest)
      }
      case "-numWorkers"::ParseInt(n)::rest => {
        numWorkers = n
        readArgs(rest)
      }
      case "-runInfo"::runInfoRgx(clientName, nonce, numTrailingZeroes)::rest => {
        runInfos += RunInfo(clientName, nonce, numTrailingZeroes.toInt)
        readArgs(rest)
      }
      case fileName::Nil => traceFileName = fileName
      case arg::_ => {
        println(s"Could not interpret argument `$arg`.")
        printUsageAndExit()
      }
      case Nil => {
        println("Reached end of arguments unexpectedly.")
        printUsageAndExit()
      }
    }

    // Exits with status 2, so callers in readArgs never continue past it.
    def printUsageAndExit() = {
      println("Usage: traceChecker options... traceFileName")
      println("  -numWorkers N                                   REQUIRED, the number of workers in the system that was traced")
      println("  -runInfo    clientName:nonce:numTrailingZeroes  AT LEAST ONE, a record representing a client call to check. nonce should be in base64, like it is in the log")
      println("  -verbose                                        OPTIONAL, enables printing Java stacktrace on error")
      sys.exit(2)
    }

    readArgs(args.toList)

    if (numWorkers == -1) {
      println("Missing number of workers.")
      printUsageAndExit()
    }
    if (numWorkers < 1 || numWorkers > 256) {
      println("Worker counts outside the range [1,256] are not supported.")
      printUsageAndExit()
    }
    // readArgs returns normally only through the fileName::Nil case, so the file name is set here.
    assert(traceFileName != null)
    if (runInfos.isEmpty) {
      println("At least one runInfo must be provided.")
      printUsageAndExit()
    }

    // Read or checking exceptions exit with 2, a failed property prints its nested description and
    // exits with 1, and success prints a message and returns normally.
    checkTrace(numWorkers, traceFileName, runInfos.toList) match {
      case Failure(ex) => {
        if (verbose) {
          println("Error trying to read trace:")
          ex.printStackTrace()
          sys.exit(2)
        } else {
          println(s"Error trying to read trace: $ex")
          sys.exit(2)
        }
      }
      case Success(result) => result match {
        case TracePropertySuccess(rests) => println("Success! No errors to report.")
        case TracePropertyFailed(description) => {
          println(description)
          sys.exit(1)
        }
      }
    }
  }
}

// The JVM starts this: object TraceChecker, the companion of trait TraceChecker, has no static main.
object TraceCheckerMain {
  /**
   * Forwards the process arguments unchanged.
   */
  def main(args: Array[String]) : Unit = TraceChecker.main(args)
}
