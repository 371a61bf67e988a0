package ca.ubc.cs.autotest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

/**
 * This annotation should be applied to a class that is an
 * auto-gradeable test-suite. It registers the AutoTestExtension
 * for the annotated class.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@ExtendWith(AutoTestExtension.class)
public @interface AutoTest {

}
