package ca.ubc.cs.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Example of an auto-graded suite: every test publishes "rank" and "weight".
 */
@AutoTest
public class AutoTestExample {

    @Test
    @Grader(rank = 1, weight = 2.5)
    public void graded() {
        assertEquals(4, 2 + 2);
    }

    @Test
    public void ungraded() {
        assertEquals("ab", "a" + "b");
    }
}
