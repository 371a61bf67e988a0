/*
 * Runtime class-level annotation that attaches AutoGraderExtension, so every test in the annotated
 * class publishes grading entries.
 */
package ca.ubc.cs.autograder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ExtendWith(AutoGraderExtension.class)
public @interface AutoGrader {
}
