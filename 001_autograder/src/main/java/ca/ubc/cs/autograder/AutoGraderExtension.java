/*
 * Before each test, reads the method's Grader annotation and publishes its rank and weight as
 * string report entries.
 */
package ca.ubc.cs.autograder;

import java.lang.reflect.Method;
import java.util.Optional;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

public class AutoGraderExtension implements BeforeEachCallback{
    @Override
    public void beforeEach(ExtensionContext testExtensionContext) throws Exception{

        Optional<Method> optional = 
                testExtensionContext.getTestMethod();
        // These fallbacks equal Grader's defaults, so a method without the annotation reports the
        // same values as one marked with a bare annotation.
        int rank = Integer.MAX_VALUE;
        double weight = 1.0;
        if (optional.isPresent()){
            Method method = optional.get();
            Grader grader = method.getAnnotation(Grader.class);
            if (grader != null){
                rank = grader.rank();
                weight = grader.weight();
            }
        }
        testExtensionContext.publishReportEntry("rank", Integer.toString(rank));
        testExtensionContext.publishReportEntry("weight", Double.toString(weight));
    }
}
