/*
 * Runs the grader's REPL in its own JVM under a pseudo-terminal, types com then exit, and expects
 * exit code 0 with com bound in the output.
 */
package ca.ubc.cs.gradingtool

import java.nio.file.Path
import ca.ubc.cs.TraceCheckerTest.{java, run}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GraderAppReplTest {
  @Test def opensTheReplWithComBound(@TempDir dir: Path): Unit = {
    // The REPL needs a terminal: script(1) gives it one.
    val app = java("ca.ubc.cs.gradingtool.GraderAppTestMain", "--db-path", dir.resolve("grading.db").toString, dir.toString)
    // Carriage returns end each typed line, and timeout stops a REPL that hangs.
    val (code, output) = run(Seq("timeout", "300", "script", "-qec", app.mkString(" "), "/dev/null"), "com\rexit\r")
    assertEquals(0, code, output)
    assertTrue(output.contains(".type = ca.ubc.cs.gradingtool.GradingTool$com$"), output)
  }
}
