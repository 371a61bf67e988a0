package ca.ubc.cs.beta.hal.environments;

/**
 * Handed out for a run that was queued or fetched: it gives the run's id and the run itself once
 * they exist.
 */
public interface RunReceipt {

	/**
	 * @return the run's id, or null while it has none
	 */
	public Long getId();

	public long waitForId() throws InterruptedException;

	public AlgorithmRun getRun() throws InterruptedException;

	public void waitForStart() throws InterruptedException;
}
