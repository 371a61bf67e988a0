/*
 * Checks how d-interpolated Descriptions splice: a part marked ensureLineBreakBefore starts a new
 * line only after text on the same line, and indenting covers spliced lines and processed escapes.
 */
package ca.ubc.cs.tracechecker

import ca.ubc.cs.tracechecker.Description._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DescriptionTest {
  @Test def breaksTheLineOnlyAfterTextOnTheSameLine(): Unit = {
    val item = d"x".ensureLineBreakBefore
    assertEquals("head:\nx", d"head:$item".toString)
    assertEquals("head:\nx", d"head:\n$item".toString)
    assertEquals("x", d"$item".toString)
    // What starts with such a part needs the break as well.
    assertEquals("head:\nx\nx", d"head:${List(item, item).flattenDescriptions}".toString)
  }

  @Test def indentsEveryLineOfSplicedPartsAndProcessesEscapes(): Unit = {
    // The empty line stays unindented, and the escape \t has become a real tab.
    assertEquals(List("  k: a", "  b", "", "  c\td"), d"k: ${d"a\nb"}\n\n${"c\td"}".indented.linesIterator.toList)
  }
}
