package ca.ubc.cs.autotest;

import java.lang.reflect.Method;
import java.util.Optional;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** 
 * The extension we use to collect up the rank/weight values
 * from each test method annotated with @Grader and add the
 * values to the test report.
 * 
 */
public class AutoTestExtension implements BeforeEachCallback {

  @Override
  public void beforeEach(ExtensionContext testExtensionContext) throws Exception {
    Optional<Method> optional = testExtensionContext.getTestMethod();

    // These mirror the Grader defaults, so a test without @Grader reports the same values as one
    // with a bare @Grader.
    int rank = Integer.MAX_VALUE;
    double weight = 1.0;

    if (optional.isPresent()) {
      Method method = optional.get();
      Grader grader = method.getAnnotation(Grader.class);

      if (grader != null) {
        rank = grader.rank();
        weight = grader.weight();
      }
    }

    // Both entries are published for every test, even when no method or annotation is found.
    testExtensionContext.publishReportEntry("rank", Integer.toString(rank));
    testExtensionContext.publishReportEntry("weight", Double.toString(weight));
  }
}
