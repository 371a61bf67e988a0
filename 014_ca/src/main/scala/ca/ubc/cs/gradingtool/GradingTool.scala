/*
 * Declares a grading mixin that must be combined with TraceGrader. Implementers supply the
 * database profile, the runs to perform, a default config, per-run grading and the commit
 * description. Slick tables hold students, per-student repetition counts and timed grading runs
 * with an optional grade and JSON metadata.
 */
package ca.ubc.cs.gradingtool

import java.time.LocalDateTime

import ca.ubc.cs.tracechecker.Description
import spray.json._

import scala.util.Try

trait GradingTool{ gradingTool: TraceGrader =>
	def profile: slick.jdbc.JdbcProfile

	/**
	 * A def cannot be imported from, so the profile is cached in this stable lazy val for the
	 * import below; the profile is read on first use.
	 */
	lazy val theProfile = profile

	import theProfile.api._

	def runInfos: List[RunInfo]

	def defaultConfig: JsObject

	/**
	  *
	  * @param meta       Meta-information which can be passed on, and modified along the way
	  * @return A grade, and a new or updated json object describing the performed run
	  */
	def performRunInfo(tmpDir: os.Path, meta: JsObject, runInfo: RunInfo): Try[(Double, JsObject)]

	def generateCommitDescription(studentId: String, config: JsObject, resultMeta: JsObject): (Description, Map[String,String])

	object com

	// stored as sorted JSON text
	implicit val jsonObjectType =
		// Sorted printing stores equal objects as identical text whatever their key order. Reading
		// back throws if the stored text is not a JSON object.
		MappedColumnType.base[JsObject, String](
	    { o => o.sortedPrint }, { s => s.parseJson.asJsObject }
	)

	/**
	 * MappedTo lets Slick store the id as a plain Long column without a separate mapper.
	 */
	case class GradingRunId(value: Long) extends MappedTo[Long]

	case class GradingRun(
		id: GradingRunId,
		studentId: StudentId,
		startTime: LocalDateTime,
		endTime: LocalDateTime,
		grade: Option[Double],
		meta: JsObject
	)

	class GradingRuns(tag: Tag) extends Table[GradingRun](tag, "GRADING_RUNS") {
		def id        = column[GradingRunId]("ID", O.PrimaryKey, O.AutoInc)
		def studentId = column[StudentId]("STUDENT_ID")
		def startTime = column[LocalDateTime]("START_TIME")
		def endTime   = column[LocalDateTime]("END_TIME")
		/**
		 * None is stored as NULL, for a run that recorded no grade.
		 */
		def grade     = column[Option[Double]]("GRADE")
		def meta      = column[JsObject]("META_STR")
		def * =
			(id, studentId, startTime, endTime, grade, meta)
				.mapTo[GradingRun]

		def student =
			// Each run must reference an existing STUDENTS row.
			foreignKey("STUDENT_FK", studentId, students)(_.studentId)
	}

	object gradingRuns extends TableQuery(new GradingRuns(_))

	case class StudentId(value: Long) extends MappedTo[Long]

	case class Student(
		studentId: StudentId,
		studentDir: String
	)

	class Students(tag: Tag) extends Table[Student](tag, "STUDENTS") {
		def studentId  = column[StudentId](
			"STUDENT_ID",
			O.PrimaryKey,
			O.AutoInc
		)
		/**
		 * Unique, so no two students can share a directory.
		 */
		def studentDir = column[String]("STUDENT_DIR", O.Unique)
		def * = (studentId, studentDir).mapTo[Student]
	}

	object students extends TableQuery(new Students(_))

	case class StudentConfig(studentId: StudentId, numberOfRepetitions: Int)
	class StudentConfigs(tag: Tag)
		extends Table[StudentConfig](tag, "STUDENT_CONFIGS") {

		/**
		 * This is not a key, so one student may have several config rows.
		 */
		def studentId           = column[StudentId]("STUDENT_ID")
		def numberOfRepetitions = column[Int]("NUMBER_OF_REPETITIONS")
		def * =
			(
				studentId,
				numberOfRepetitions
			).mapTo[StudentConfig]

		def student =
			foreignKey("STUDENT_FK", studentId, students)(_.studentId)
	}

	object studentConfigs extends TableQuery(new StudentConfigs(_))

}
