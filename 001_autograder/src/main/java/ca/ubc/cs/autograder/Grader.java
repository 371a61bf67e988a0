/*
 * Runtime method annotation holding a test's grading rank and weight, which AutoGraderExtension
 * reads by reflection before each test.
 */
package ca.ubc.cs.autograder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Grader {
    int rank() default Integer.MAX_VALUE;
    double weight() default 1.0;
}
