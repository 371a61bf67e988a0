package ca.ubc.cs.beta.hal.utils;

/**
 * A target program for trying out the lab: "Py &lt;time&gt; [&lt;t&gt;]" burns time seconds of
 * CPU from its start, printing "foroutput 0 0" when half of it is burnt and "foroutput 1 &lt;t&gt;"
 * when done (t is 0.02 unless given).
 */
public final class Py {

	private Py() {
	}

	public static void main(String[] args) {
		double time = Double.parseDouble(args[0]);
		String t = args.length > 1 ? args[1] : "0.02";
		long start = cpuNanos();
		double x = 0;
		for(int half = 1; half <= 2; half++) {
			while(cpuNanos() - start < time * half / 2 * 1e9) {
				for(int i = 0; i < 10000; i++) {
					x += Math.sqrt(i + x);
				}
			}
			if(half == 1) {
				System.out.println("foroutput 0 0");
				System.out.flush();
			}
		}
		System.out.println("foroutput 1 " + t + (x < 0 ? " " + x : ""));
	}

	private static long cpuNanos() {
		return ProcessHandle.current().info().totalCpuDuration().orElseThrow().toNanos();
	}
}
