/*
 * Marks a run that delegates to another run, and provides a helper that strips every layer of such
 * wrapping.
 */
package ca.ubc.cs.beta.hal.environments;

public interface WrappedAlgorithmRun extends AlgorithmRun {

	public abstract AlgorithmRun getCore();

	final class Helper {
		
		/**
		 * Follows getCore until it reaches a non-wrapper; a non-wrapper argument is returned
		 * unchanged.
		 */
		public static AlgorithmRun deepCore(AlgorithmRun ar){
			while(ar instanceof WrappedAlgorithmRun){
				ar = ((WrappedAlgorithmRun) ar).getCore();
			}
			
			return ar;
		}
	}
	
}
