package ca.ubc.cs.beta.hal.algorithms.parameters;

import ca.ubc.cs.beta.hal.utils.JsonSerializable;
import ca.ubc.cs.beta.hal.utils.Misc;

/**
 * Objects of a class, such as an algorithm or a plot a run outputs; a value given as its spec, as
 * a stored output is, is rebuilt from it.
 */
public class ObjectDomain extends Domain {

	private final Class<? extends JsonSerializable> type;

	public ObjectDomain(Class<? extends JsonSerializable> type) {
		this.type = type;
	}

	@Override
	public Object cast(Object o) {
		if(o == null) throw new IllegalArgumentException("No value");
		if(type.isInstance(o)) return o;
		try {
			return Misc.fromSpec(o.toString());
		} catch(RuntimeException e) {
			throw new IllegalArgumentException("Not the spec of a " + type.getSimpleName() + ": " + o, e);
		}
	}

	@Override
	protected boolean isMember(Object value) {
		return type.isInstance(value);
	}

	@Override
	protected Object describe() {
		return "Object(" + type.getName() + ")";
	}
}
