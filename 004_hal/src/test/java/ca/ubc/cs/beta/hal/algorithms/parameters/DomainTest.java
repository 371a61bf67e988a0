/*
 * Checks the text forms that Domain.fromSpec reads. It covers bounds and openness of real and
 * integer intervals, and casting strings to each domain's type: real, integer, boolean,
 * categorical and regex string. It also checks that specs with a default and a scale round-trip
 * through toFullSpec, and that bad defaults or bad text are refused.
 */
package ca.ubc.cs.beta.hal.algorithms.parameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Domains read from their text: containment, casting from strings, and defaults.
 */
class DomainTest {

	@Test
	void boundsAndOpenness() {
		Domain half = Domain.fromSpec("Real[0, inf)");
		// The string "1e300" is parsed and contained. Infinity itself lies outside, because the
		// inf bound is open, and "x" is no number.
		assertTrue(half.contains(0) && half.contains("1e300"));
		assertFalse(half.contains(-0.1) || half.contains(Double.POSITIVE_INFINITY) || half.contains("x"));
		Domain open = Domain.fromSpec("Real(1,10)");
		assertFalse(open.contains(1) || open.contains(10.0));
		assertTrue(Domain.fromSpec("Real()").contains(-1e9));
		// integer bounds are always part of the domain
		Domain ints = Domain.fromSpec("Integer(0,2)");
		// Integer(0,2) still holds 0 and 2, so its size is 3. An integer domain with an infinite
		// bound reports size -1.
		assertTrue(ints.contains(0) && ints.contains(2L) && ints.contains("2"));
		assertFalse(ints.contains(3) || ints.contains(1.5));
		assertEquals(3L, ((IntegerDomain) ints).size());
		assertEquals(-1L, ((IntegerDomain) Domain.fromSpec("Integer[1, inf)")).size());
	}

	@Test
	void castsTextToTheDomainsType() {
		assertEquals(2.5, Domain.fromSpec("Real()").cast("2.5"));
		// "3.0" casts to the long 3 because it has no fraction; "3.5" is refused.
		assertEquals(3L, Domain.fromSpec("Integer[0, 5]").cast("3.0"));
		assertThrows(IllegalArgumentException.class, () -> Domain.fromSpec("Integer[0, 5]").cast("3.5"));
		// Boolean() reads "on" as true. Under Boolean(!yes), "yes" casts to false.
		assertEquals(true, Domain.fromSpec("Boolean()").cast("on"));
		assertEquals(false, Domain.fromSpec("Boolean(!yes)").cast("yes"));
		// A categorical domain mixes types: "1" casts to the long 1, 1.0 is contained, and a stays
		// text.
		Domain cat = Domain.fromSpec("[1, a]");
		assertEquals(1L, cat.cast("1"));
		assertTrue(cat.contains(1.0) && cat.contains("a"));
		assertFalse(cat.contains(2));
		// The pattern must match the whole value: "x1" fails [a-z]+ even though "x" alone would
		// match.
		assertTrue(Domain.fromSpec("String(.*$)").contains("x y"));
		assertFalse(Domain.fromSpec("String([a-z]+)").contains("x1"));
	}

	@Test
	void specKeepsDefaultAndScaleAndRefusesBadDefaults() {
		// The default 5 is stored as the real 5.0. Equality after toFullSpec shows that the
		// default and the scale are kept.
		Domain d = Domain.fromSpec("{'domain':'Real(1,10)', 'default':5, 'scale':'LOG'}");
		assertEquals(5.0, d.getDefaultValue());
		assertEquals(NumericalDomain.Scale.LOG, ((RealDomain) d).getScale());
		assertEquals(d, Domain.fromSpec(d.toFullSpec()));
		assertEquals(Domain.fromSpec("[1, a]"), Domain.fromSpec(Domain.fromSpec("[1, a]").toFullSpec()));
		// A default outside its domain is refused, here 0.5 in the integers and 2 in [0, 1], as is
		// text that names no domain.
		assertThrows(IllegalArgumentException.class, () -> Domain.fromSpec("{'domain':'Integer[1, inf)', 'default':0.5}"));
		assertThrows(IllegalArgumentException.class, () -> Domain.fromSpec("{'domain':'Real[0, 1]', 'default':2}"));
		assertThrows(IllegalArgumentException.class, () -> Domain.fromSpec("var2"));
	}
}
