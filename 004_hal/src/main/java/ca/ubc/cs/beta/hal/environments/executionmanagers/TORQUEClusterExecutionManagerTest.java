/*
 * Runs the TORQUE manager's default qstat algorithm on the null instance through an Environment
 * that pairs a local, echoing execution manager with a SQLite data manager. It waits until the
 * run's completion visitors have finished, reads four output trajectories in step, and prints each
 * job whose user output is testuser. The test asserts nothing, and any exception is printed
 * instead of failing it.
 */
package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValue;
import ca.ubc.cs.beta.hal.algorithms.AlgorithmOutputValueTrajectory;
import ca.ubc.cs.beta.hal.algorithms.ParameterizedAlgorithm;
import ca.ubc.cs.beta.hal.environments.AlgorithmRun;
import ca.ubc.cs.beta.hal.environments.Environment;
import ca.ubc.cs.beta.hal.environments.ExternalAlgorithmRun;
import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.environments.datamanagers.SQLiteDataManager;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.utils.Global;

import java.net.URI;
import java.util.Iterator;

import org.junit.Test;

public class TORQUEClusterExecutionManagerTest {

	@Test
public void testQstat()
{
	try{
	ParameterizedAlgorithm qstat = TORQUEClusterExecutionManager.DFLT_QSTAT;
	qstat.setProblemInstance(FileProblemInstance.NULL_INSTANCE);

	// The JDBC URI names hal.db with a relative path, so the database file sits in the process's
	// working directory.
	FullAccessDataManager dm = new SQLiteDataManager(URI.create("jdbc:sqlite:hal.db"));
	System.out.println("dm declared");
	Environment env = new Environment("foop",new LocalExecutionManager(ExternalAlgorithmRun.OutputHandlingOption.ECHO,ExternalAlgorithmRun.OutputHandlingOption.ECHO),dm);
	System.out.println("environment declared");
	AlgorithmRun run = env.fetchRun(qstat.getAlgorithmRunRequest());
	System.out.println("Starting qstat run");
	Global.getThreadPool().execute(run);
	// An interrupt during the wait is swallowed and the loop checks again, so it exits only once
	// completionVisitorsFinished returns true.
	while(!run.completionVisitorsFinished())
	{
	try {
		run.waitForCompletionVisitors();
	} catch (InterruptedException e) {
		// keep waiting until the completion visitors have finished
	}
	}
	System.out.println("qstat finished");
	
	// Each qstat field is a separate trajectory; the job id, status, CPU time and user of one job
	// sit at the same position in each.
	AlgorithmOutputValueTrajectory ids = run.getOutput("clusterJobId");
	AlgorithmOutputValueTrajectory states = run.getOutput("clusterJobStatus");
	
	AlgorithmOutputValueTrajectory cpus = run.getOutput("clusterJobCpuTime");
	AlgorithmOutputValueTrajectory users = run.getOutput("user");
	System.out.println(ids.size()+" id outputs");
	System.out.println(states.size()+" states outputs");
	System.out.println(cpus.size()+" cpu outputs");
	System.out.println(users.size()+" users outputs");
	Iterator<AlgorithmOutputValue> jobidIt=ids.iterator();
	Iterator<AlgorithmOutputValue> stateIt=states.iterator();
	Iterator<AlgorithmOutputValue> cpuIt=cpus.iterator();
	Iterator<AlgorithmOutputValue> userIt=users.iterator();
	// Only the job id iterator is tested for more elements; the other three advance in step, so a
	// shorter trajectory throws, and the catch below prints it.
	while(jobidIt.hasNext())
	{
		// Casting through Number accepts any numeric type for the job id, while status, CPU time
		// and user are read as strings.
		Long jobid = ((Number) jobidIt.next().getValue()).longValue();
		String state = (String) stateIt.next().getValue();
		String cpu = (String) cpuIt.next().getValue();
		String user = (String) userIt.next().getValue();
		if("testuser".equals(user))
		System.out.println(jobid + "\t" + user +"\t"+ state + "\t" + cpu +"\t");
	}
	
	
	}catch(Exception e)
	{
		// Printing the stack trace instead of rethrowing means JUnit reports this test as passed
		// even when qstat or the database fails.
		e.printStackTrace();
	}
}
	
}
