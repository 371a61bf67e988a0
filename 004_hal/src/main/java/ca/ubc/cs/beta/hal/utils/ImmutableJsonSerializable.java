package ca.ubc.cs.beta.hal.utils;

/**
 * A serializable object whose spec does not change once built, so it may be cached.
 */
public interface ImmutableJsonSerializable extends JsonSerializable {

	/**
	 * Caches the spec and takes equality and hash code from it. An object that changes after all
	 * calls clearCachedSerialization.
	 */
	public static abstract class AbstractSerializable implements ImmutableJsonSerializable {

		private volatile String spec = null;

		@Override
		public String toSpec() {
			String s = spec;
			if(s == null) {
				s = buildSpec().toString();
				spec = s;
			}
			return s;
		}

		public void clearCachedSerialization() {
			spec = null;
		}

		@Override
		public boolean equals(Object o) {
			return new JsonHelper<AbstractSerializable>(this).getEquals(o);
		}

		@Override
		public int hashCode() {
			return toSpec().hashCode();
		}
	}
}
