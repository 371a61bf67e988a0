package ca.ubc.cs

import java.nio.file.{Files, Path, Paths}
import scala.jdk.CollectionConverters._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

object TraceCheckerTest {
  /**
   * The records of one call by client1 for nonce AQID (bytes 1, 2, 3) and one trailing zero,
   * mined by one worker. The MD5 of the nonce and secret Aw== ends in 0; with AA== it does not.
   */
  def callRecords(secret: String): List[String] = List(
    "client1" -> "PowlibMiningBegin", "client1" -> "PowlibMine", "coordinator" -> "CoordinatorMine",
    "coordinator" -> "CoordinatorWorkerMine", "worker0" -> "WorkerMine", "worker0" -> "WorkerResult",
    "coordinator" -> "CoordinatorWorkerResult", "coordinator" -> "CoordinatorSuccess",
    "client1" -> "PowlibSuccess", "client1" -> "PowlibMiningComplete"
  ).map { case (tracer, tag) =>
    s"""{"TracerIdentity":"$tracer","Tag":"$tag","Body":{"Nonce":"AQID","NumTrailingZeros":1,"WorkerByte":0,"Secret":"$secret"}}"""
  }

  def writeTrace(dir: Path, lines: List[String]): String = Files.write(Files.createTempFile(dir, "trace", ".log"), lines.asJava).toString

  /** The command starting a main class of the build in a new JVM, which may exit as it likes. */
  def java(mainClass: String, args: String*): Seq[String] =
    Seq(Paths.get(System.getProperty("java.home"), "bin", "java").toString, "-cp", System.getProperty("java.class.path"), mainClass) ++ args

  /** Runs the command with the input typed in; gives its exit code and its output. */
  def run(command: Seq[String], input: String = ""): (Int, String) = {
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    process.getOutputStream.write(input.getBytes)
    process.getOutputStream.flush()
    val output = new String(process.getInputStream.readAllBytes)
    (process.waitFor(), output)
  }
}

class TraceCheckerTest {
  import TraceCheckerTest._

  @TempDir var dir: Path = _

  private def check(args: String*) = run(java("ca.ubc.cs.TraceCheckerMain", args: _*))

  @Test def reportsSuccessOrTheFailedPropertyWithItsExitCode(): Unit = {
    assertEquals((0, "Success! No errors to report.\n"),
      check("-numWorkers", "1", "-runInfo", "client1:AQID:1", writeTrace(dir, callRecords("Aw=="))))
    val (code, output) = check("-numWorkers", "1", "-runInfo", "client1:AQID:1", writeTrace(dir, callRecords("AA==")))
    assertEquals(1, code, output)
    assertTrue(output.contains("Invariant [secret is correct] violated: [at line 6]"), output)
  }

  @Test def aCancelledWorkerMayNotReportAfterwards(): Unit = {
    def record(tracer: String, tag: String, secret: String) =
      s"""{"TracerIdentity":"$tracer","Tag":"$tag","Body":{"Nonce":"AQID","NumTrailingZeros":1,"WorkerByte":1,"Secret":"$secret"}}"""
    val call = callRecords("Aw==")
    // worker1 mines too and is cancelled once worker0's result is in
    val cancelled = call.take(4) ++ List(record("coordinator", "CoordinatorWorkerMine", ""), call(4), record("worker1", "WorkerMine", ""),
      call(5), call(6), record("coordinator", "CoordinatorWorkerCancel", ""), record("worker1", "WorkerCancel", "")) ++ call.drop(7)
    assertEquals((0, "Success! No errors to report.\n"), check("-numWorkers", "2", "-runInfo", "client1:AQID:1", writeTrace(dir, cancelled)))
    // MD5 of the nonce and gQ== (a first byte of 1000 0001) ends in 0
    val late = cancelled.patch(11, List(record("worker1", "WorkerResult", "gQ==")), 0)
    val (code, output) = check("-numWorkers", "2", "-runInfo", "client1:AQID:1", writeTrace(dir, late))
    assertEquals(1, code, output)
    assertTrue(output.contains("no ops after cancellation"), output)
  }

  @Test def badUsageOrUnreadableTraceExitsWith2(): Unit = for ((args, message) <- List(
    Seq("-numWorkers", "one", "t.log") -> "Could not interpret argument `-numWorkers`.",
    Seq("-runInfo", "client1:AQID:1", "t.log") -> "Missing number of workers.",
    Seq("-numWorkers", "512", "-runInfo", "client1:AQID:1", "t.log") -> "outside the range [1,256]",
    Seq("-numWorkers", "1", "t.log") -> "At least one runInfo must be provided.",
    Seq("-numWorkers", "1", "-runInfo", "client1:AQID:1", dir.resolve("none.log").toString) -> "Error trying to read trace: java.nio.file.NoSuchFileException"
  )) {
    val (code, output) = check(args: _*)
    assertEquals(2, code, output)
    assertTrue(output.contains(message), output)
  }
}
