/*
 * Executes AutoTestExample's methods one at a time through EngineTestKit and checks the report
 * entries they publish: rank and weight from the Grader annotation, or fixed defaults for an
 * unannotated method.
 */
package ca.ubc.cs.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectMethod;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.platform.engine.reporting.ReportEntry;
import org.junit.platform.testkit.engine.EngineTestKit;

public class AutoTestExtensionTest {

    /**
     * Flattens the key-value pairs of all published entries into one map; a key reported twice
     * makes toMap throw IllegalStateException, which fails the test.
     */
    private static Map<String, String> entries(String method) {
        List<ReportEntry> published = EngineTestKit.engine("junit-jupiter")
                .selectors(selectMethod(AutoTestExample.class, method))
                .execute().allEvents().reportingEntryPublished().stream()
                .map(e -> e.getRequiredPayload(ReportEntry.class))
                .collect(Collectors.toList());
        return published.stream().flatMap(r -> r.getKeyValuePairs().entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Test
    public void publishesGraderValuesOrDefaults() {
        assertEquals(Map.of("rank", "1", "weight", "2.5"), entries("graded"));
        // An unannotated method must report rank as the text of the largest int and weight "1.0".
        assertEquals(Map.of("rank", Integer.toString(Integer.MAX_VALUE), "weight", "1.0"),
                entries("ungraded"));
    }
}
