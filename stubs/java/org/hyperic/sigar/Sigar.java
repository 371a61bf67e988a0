package org.hyperic.sigar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the Hyperic Sigar process-information library (whose native library is served for
 * x86_64 only), with the one member the lab calls: it reads a process from /proc, so it works on
 * every Linux machine.
 */
public class Sigar {

	/**
	 * Reads the process's CPU counters.
	 *
	 * @throws SigarException if there is no such process, or it has exited and is a zombie
	 */
	public void getProcCpu(long pid) throws SigarException {
		String stat;
		try {
			stat = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat")), StandardCharsets.US_ASCII);
		} catch(IOException e) {
			throw new SigarException("No such process: " + pid);
		}
		// the state follows the command name, which is in parentheses
		if(stat.substring(stat.lastIndexOf(')') + 2).startsWith("Z")) throw new SigarException("Process " + pid + " has exited");
	}
}
