package ca.ubc.cs.gradingtool

import ammonite.Main
import ammonite.util.Bind
import org.rogach.scallop.{ScallopConf, ValueConverter, singleArgConverter}
import os.Path

trait GraderApp extends GradingTool {
  // Any concrete app must also mix in TraceGrader.
  this: TraceGrader =>

  override lazy val profile = slick.jdbc.HsqldbProfile

  /**
   * Relative command-line paths resolve against the current working directory; absolute ones pass
   * through unchanged.
   */
  implicit val pathConverter: ValueConverter[Path] = singleArgConverter(Path(_, os.pwd))

  class Config(args: Seq[String]) extends ScallopConf(args) {
    val dbPath = opt[Path](default = Some(os.pwd / ".grading.db"))
    val submissionsDir = trailArg[Path](required = true)
    // Must come after every option declaration; Scallop parses here and rejects a missing
    // submissions directory.
    verify()
  }

  def main(args: Array[String]): Unit = {
    import theProfile.api._

    implicit val config = new Config(args)

    Database.forURL(s"jdbc:hsqldb:file:${config.dbPath()}", driver = "org.hsqldb.jdbc.JDBCDriver")

    // Start an Ammonite REPL with the `com` object bound by name
    val main = Main()
    // The REPL compiles the type's name: "GraderApp.this.com.type" does not compile there, so com is named through the app object.
    val binder = Bind.ammoniteReplArrowBinder[com.type]("com" -> com)(org.tpolecat.typename.TypeName(getClass.getName.stripSuffix("$") + ".com.type"))
    main.run(binder)
  }

}
