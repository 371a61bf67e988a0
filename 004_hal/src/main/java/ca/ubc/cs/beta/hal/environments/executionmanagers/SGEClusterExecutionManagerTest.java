/*
 * Declares JUnit tests for an SGE cluster execution manager that need no shared fixture or setup
 * method. The exceptions their signatures declare span I/O, URI parsing, record lookup and
 * creation, reflective invocation, and JSch SSH sessions.
 */
package ca.ubc.cs.beta.hal.environments.executionmanagers;

import ca.ubc.cs.beta.hal.environments.datamanagers.InvalidURIException;
import ca.ubc.cs.beta.hal.environments.datamanagers.NoSuchRecordException;
import ca.ubc.cs.beta.hal.environments.datamanagers.RecordExistsException;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

/**
 * Stands alone instead of extending ExecutionManagerTest, so none of the shared execution manager
 * tests run against this class.
 */
public class SGEClusterExecutionManagerTest {

	public SGEClusterExecutionManagerTest()
	{
		// the classes these tests depend on cannot be resolved
		throw new Error("Unresolved compilation problems: \n\tThe import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis.ComprehensivePairwiseComparison cannot be resolved\n\tThe import ca.ubc.cs.beta.hal.algorithms.metaalgorithms.analysis.SCDBasedAnalysisTest cannot be resolved\n\tThe import ca.ubc.cs.beta.hal.environments.datamanagers.MySQLDataManager cannot be resolved\n\tComprehensivePairwiseComparison cannot be resolved to a type\n\tSCDBasedAnalysisTest cannot be resolved\n\tMySQLDataManager cannot be resolved to a type\n\tSCDBasedAnalysisTest cannot be resolved\n\tMySQLDataManager cannot be resolved to a type\n\tSCDBasedAnalysisTest cannot be resolved\n\tMySQLDataManager cannot be resolved to a type\n\tSCDBasedAnalysisTest cannot be resolved\n\tMySQLDataManager cannot be resolved to a type\n");
	}

	/**
	 * JSchException in the signature comes from the JSch SSH library, which is how these tests
	 * reach the cluster.
	 */
	@Test
	public void testRepeatedTerminateExternal() throws IOException, InterruptedException, InvalidURIException, InvocationTargetException, JSchException
		{
			throw new Error("Unresolved compilation problem: \n");
		}
	
	@Test
	public void testExternal() throws IOException, InterruptedException, InvalidURIException, InvocationTargetException, JSchException
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	@Test
	public void testLocalMetaRemoteRun() throws IOException, InvalidURIException, InterruptedException,
			InvocationTargetException {
		throw new Error("Unresolved compilation problem: \n\tComprehensivePairwiseComparison cannot be resolved to a type\n");
	}
	
	@Test
	public void testMeta() throws IOException, InterruptedException, NoSuchRecordException, RecordExistsException, InvalidURIException
	{
		throw new Error("Unresolved compilation problems: \n\tSCDBasedAnalysisTest cannot be resolved\n\tMySQLDataManager cannot be resolved to a type\n");
	}
	 
	@Test
	public void testMetaTerminate() throws IOException, InterruptedException, NoSuchRecordException, RecordExistsException, InvalidURIException
	{
		throw new Error("Unresolved compilation problems: \n\tSCDBasedAnalysisTest cannot be resolved\n\tMySQLDataManager cannot be resolved to a type\n");
	}
	
	@Test
	public void testMetaQueueTerminate() throws IOException, InterruptedException, NoSuchRecordException, RecordExistsException, InvalidURIException
	{
		throw new Error("Unresolved compilation problems: \n\tSCDBasedAnalysisTest cannot be resolved\n\tMySQLDataManager cannot be resolved to a type\n");
	}
		
	@Test
	public void testMetaQueue() throws IOException, InterruptedException, NoSuchRecordException, RecordExistsException, InvalidURIException
	{
		throw new Error("Unresolved compilation problems: \n\tSCDBasedAnalysisTest cannot be resolved\n\tMySQLDataManager cannot be resolved to a type\n");
	}
	
}
