/*
 * Runs SmokeTest on traces made by callRecords: from the command line each run-info gets its own
 * line out of 2.0, and gradeRepetitions keeps each rubric item's lowest score across repeated
 * traces.
 */
package cs.ubc.cs.cpsc416.a4traceproc

import java.io.ByteArrayOutputStream
import java.nio.file.Path
import ca.ubc.cs.TraceCheckerTest.{callRecords, writeTrace}
import ca.ubc.cs.cpsc416.a4traceproc.RunInfo
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SmokeTestTest {
  @Test def gradesEachCallOfTheTrace(@TempDir dir: Path): Unit = {
    // Two calls with one nonce; the second one's secret is wrong.
    val trace = writeTrace(dir, callRecords("Aw==") ++ callRecords("AA=="))
    val output = new ByteArrayOutputStream
    Console.withOut(output)(SmokeTest.main(Array("--num-workers", "1", "--trace-file", trace,
      "--run-info", "client1:AQID:1:0", "client1:AQID:1:1")))
    val text = output.toString
    assertTrue(text.contains("numWorkers=1, idx=0): 2.0/2.0\n"), text)
    assertTrue(text.contains("numWorkers=1, idx=1): 1.0/2.0\n"), text)
    assertTrue(text.contains("Invariant [secret is correct] violated: [at line 16]"), text)
  }

  @Test def eachRubricItemGetsItsMinimumOverTheRepetitions(): Unit = {
    val wrongSecret = SmokeTest.parseRawTrace(callRecords("AA=="))
    val noSuccess = SmokeTest.parseRawTrace(callRecords("Aw==").filterNot(_.contains("\"CoordinatorSuccess\"")))
    val (grades, _) = SmokeTest.gradeRepetitions(List(RunInfo("client1", "AQID", 1, 1, 0) -> List(wrongSecret, noSuccess)))
    // The secret item's minimum comes from wrongSecret and the course item's from noSuccess, which
    // drops the coordinator's success record.
    assertEquals(List((0.0, 2.0)), grades)
  }
}
