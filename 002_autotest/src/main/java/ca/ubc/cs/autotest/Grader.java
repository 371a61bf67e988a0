package ca.ubc.cs.autotest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation should be applied to each test within
 * a class tagged with the AutoTest annotation.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Grader {

  /**
   * The rank of this test, published as the "rank" report entry.
   */
  int rank() default Integer.MAX_VALUE;

  /**
   * Weight of the test, published as the "weight" report entry.
   */
  double weight() default 1.0;

}
