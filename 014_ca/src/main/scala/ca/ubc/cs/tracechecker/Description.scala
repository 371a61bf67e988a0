package ca.ubc.cs.tracechecker

/**
 * Text shown to a student, kept as lines so that nested parts can be indented as a whole.
 * @param breakBefore whether this must start on a line of its own when spliced into other text
 */
final class Description private (private val lines: Vector[String], private val breakBefore: Boolean) {
  /** Starts on a new line when spliced after text on the same line; at the start or after a line break nothing is added. */
  def ensureLineBreakBefore: Description = new Description(lines, breakBefore = true)

  /** Indents every non-empty line by two spaces. */
  def indented: Description = new Description(lines.map(line => if (line.isEmpty) line else "  " + line), breakBefore)

  def linesIterator: Iterator[String] = lines.iterator

  override def toString: String = lines.mkString("\n")
}

object Description {
  private val empty = new Description(Vector(""), breakBefore = false)

  /** Splices `arg` at the end of `into`: its first line continues the last line, its other lines follow. */
  private def append(into: Description, arg: Any): Description = arg match {
    case descr: Description if into.lines == empty.lines => descr
    case descr: Description if descr.breakBefore && into.lines.last.nonEmpty =>
      new Description(into.lines ++ descr.lines, into.breakBefore)
    case descr: Description =>
      new Description((into.lines.init :+ (into.lines.last + descr.lines.head)) ++ descr.lines.tail, into.breakBefore)
    case other => append(into, new Description(other.toString.split("\n", -1).toVector, breakBefore = false))
  }

  /** `d"..."` builds a Description: escapes in the text are processed, Description arguments are spliced line by line, others by their toString. */
  implicit class DescriptionInterpolator(private val sc: StringContext) extends AnyVal {
    def d(args: Any*): Description =
      sc.parts.map(StringContext.processEscapes).zipAll(args.map(Some(_)), "", None)
        .foldLeft(empty) { case (descr, (part, arg)) => arg.foldLeft(append(descr, part))(append) }
  }

  implicit class DescriptionsFlattening(private val descriptions: Iterable[Description]) extends AnyVal {
    /** Splices the descriptions one after another, as `d"$first$second..."` would. */
    def flattenDescriptions: Description = descriptions.foldLeft(empty)(append)
  }
}
