package ca.ubc.cs.beta.hal.environments;

import ca.ubc.cs.beta.hal.algorithms.AlgorithmRunRequest;
import ca.ubc.cs.beta.hal.algorithms.ExternalAlgorithmImplementation;
import ca.ubc.cs.beta.hal.algorithms.parameters.Domain;
import ca.ubc.cs.beta.hal.algorithms.parameters.NumericalDomain;
import ca.ubc.cs.beta.hal.algorithms.parameters.ParameterSpace;
import ca.ubc.cs.beta.hal.algorithms.parameters.StringDomain;
import ca.ubc.cs.beta.hal.environments.ExecutionManager.OutputHandlingOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A run of an {@link ExternalAlgorithmImplementation}: its command line, run under
 * {@link #TIME_CMD}, and its raw output, parsed as it arrives by the implementation's output
 * format. In a pattern, $name$ stands for the value of an output, [...] for an optional part,
 * whitespace for any whitespace, and ` makes the next character plain; a pattern is matched as
 * often as it occurs, across lines. The measured CPU time is the user plus system time reported
 * by the time command, or while the run goes on the time polled from its process. A run whose
 * request enforces its MAX_CPUTIME is stopped once its CPU time passes 4/3 of it plus one second,
 * and a run that used more than MAX_CPUTIME ends as timed out (0.4).
 */
public abstract class AbstractExternalAlgorithmRun extends AbstractAlgorithmRun implements ExternalAlgorithmRun {

	/**
	 * The command a command line runs under, so that its CPU time is reported on the error
	 * output as "user" and "sys" lines.
	 */
	public static final String[] TIME_CMD = { "/usr/bin/time", "-p" };

	private static final Pattern TIME_LINE = Pattern.compile("^(user|sys)\\s+([0-9.]+)\\s*$");
	private static final String NUM = "([-+]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][-+]?[0-9]+)?|[-+]?inf|[-+]?Infinity|NaN)";

	private final OutputHandlingOption optStdout, optStderr;
	private final Map<String, StringBuilder> raw = new LinkedHashMap<String, StringBuilder>();
	private final Map<String, OutputParser> parsers = new LinkedHashMap<String, OutputParser>();
	private final Map<String, Double> times = new LinkedHashMap<String, Double>();
	private volatile double polledCpuTime = 0;

	protected AbstractExternalAlgorithmRun(AlgorithmRunRequest request, OutputHandlingOption optStdout, OutputHandlingOption optStderr) {
		super(request);
		this.optStdout = optStdout;
		this.optStderr = optStderr;
		JSONObject format = (request.getImplementation() instanceof ExternalAlgorithmImplementation)
				? ((ExternalAlgorithmImplementation) request.getImplementation()).getOutputFormat() : new JSONObject();
		for(String stream : new String[] { "stdout", "stderr" }) {
			raw.put(stream, new StringBuilder());
			parsers.put(stream, new OutputParser(format.optJSONArray(stream), request.getOutputSpace()));
		}
	}

	/**
	 * @return the implementation's command line for the request, as words, without the time
	 *         command
	 */
	public String[] getAlgorithmCommand() {
		return tokenize(((ExternalAlgorithmImplementation) request.getImplementation()).getCommandString(request));
	}

	/**
	 * Takes one piece of raw output, ending in a line break unless it is the last: passes it on
	 * as the stream's handling option says, reads the time command's lines and parses outputs.
	 */
	protected void readOutput(String stream, String text) {
		OutputHandlingOption opt = "stdout".equals(stream) ? optStdout : optStderr;
		if(opt == OutputHandlingOption.ECHO) ("stdout".equals(stream) ? System.out : System.err).print(text);
		StringBuilder sb = raw.get(stream);
		synchronized(sb) {
			if(opt == OutputHandlingOption.RETAIN) sb.append(text);
		}
		if("stderr".equals(stream)) {
			for(String line : text.split("\n")) {
				Matcher m = TIME_LINE.matcher(line);
				if(m.matches()) {
					synchronized(times) {
						times.put(m.group(1), Double.valueOf(m.group(2)));
					}
				}
			}
		}
		List<Map<String, Object>> found = parsers.get(stream).add(text);
		for(Map<String, Object> values : found) {
			updateOutput(values);
		}
	}

	/**
	 * Parses what is left of the output once the streams are closed.
	 */
	protected void endOutput() {
		for(OutputParser p : parsers.values()) {
			for(Map<String, Object> values : p.finish()) {
				updateOutput(values);
			}
		}
	}

	protected void setPolledCpuTime(double t) {
		polledCpuTime = t;
	}

	@Override
	public double measureCpuTime() {
		synchronized(times) {
			if(times.containsKey("user") && times.containsKey("sys")) return times.get("user") + times.get("sys");
		}
		return polledCpuTime;
	}

	/**
	 * @return the request's MAX_CPUTIME when it is enforced, or null
	 */
	protected Double getEnforcedCutoff() {
		Object max = request.getScenarioValue("MAX_CPUTIME");
		return (request.getEnforceMaxTime() && max instanceof Number) ? ((Number) max).doubleValue() : null;
	}

	/**
	 * @return the CPU time past which a run whose MAX_CPUTIME is enforced is stopped: 4/3 of it
	 *         plus one second; or null
	 */
	protected Double getStopCutoff() {
		Double max = getEnforcedCutoff();
		return max == null ? null : 4 / 3.0 * max + 1;
	}

	/**
	 * @return whether the run has used so much CPU time that it must be stopped
	 */
	protected boolean isPastCutoff(double cpuTime) {
		Double stop = getStopCutoff();
		return stop != null && cpuTime > stop;
	}

	/**
	 * @return the status a run ends with after its process exited with the given code
	 */
	protected double getFinalStatus(int exitCode) {
		if(getTerminationStatus() != null) return getTerminationStatus();
		Double max = getEnforcedCutoff();
		if(max != null && measureCpuTime() > max) return 0.4;
		return exitCode + 0.3;
	}

	@Override
	public String getRawOutput(String stream) {
		StringBuilder sb = raw.get(stream);
		if(sb == null) return "";
		synchronized(sb) {
			return sb.toString();
		}
	}

	@Override
	public Map<String, String> getRawOutput() {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for(String s : raw.keySet()) {
			out.put(s, getRawOutput(s));
		}
		return out;
	}

	/**
	 * Splits a command line into words at whitespace outside quotes; double or single quotes
	 * group words and are removed.
	 */
	public static String[] tokenize(String commandLine) {
		List<String> out = new ArrayList<String>();
		StringBuilder w = null;
		char quote = 0;
		for(char c : commandLine.toCharArray()) {
			if(quote != 0) {
				if(c == quote) quote = 0;
				else w.append(c);
			} else if(c == '"' || c == '\'') {
				quote = c;
				if(w == null) w = new StringBuilder();
			} else if(Character.isWhitespace(c)) {
				if(w != null) out.add(w.toString());
				w = null;
			} else {
				if(w == null) w = new StringBuilder();
				w.append(c);
			}
		}
		if(w != null) out.add(w.toString());
		return out.toArray(new String[0]);
	}

	/**
	 * Finds the output patterns of one stream in its text as it grows. A match that reaches the
	 * end of the text read so far waits for more text, unless the stream has ended.
	 */
	private static final class OutputParser {

		private final List<Pattern> patterns = new ArrayList<Pattern>();
		private final List<List<String>> vars = new ArrayList<List<String>>();
		private final List<Integer> positions = new ArrayList<Integer>();
		private final StringBuilder text = new StringBuilder();

		OutputParser(JSONArray formats, ParameterSpace outputs) {
			for(Object f : formats == null ? new JSONArray() : formats) {
				List<String> names = new ArrayList<String>();
				patterns.add(Pattern.compile(toRegex(f.toString(), outputs, names)));
				vars.add(names);
				positions.add(0);
			}
		}

		synchronized List<Map<String, Object>> add(String s) {
			text.append(s);
			return match(false);
		}

		synchronized List<Map<String, Object>> finish() {
			return match(true);
		}

		private List<Map<String, Object>> match(boolean atEnd) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for(int i = 0; i < patterns.size(); i++) {
				Matcher m = patterns.get(i).matcher(text);
				int pos = positions.get(i);
				while(pos < text.length() && m.find(pos)) {
					if(m.end() == text.length() && !atEnd) break;
					Map<String, Object> values = new LinkedHashMap<String, Object>();
					for(int g = 1; g <= m.groupCount(); g++) {
						if(m.group(g) != null) values.put(vars.get(i).get(g - 1), m.group(g));
					}
					if(!values.isEmpty()) out.add(values);
					pos = Math.max(m.end(), pos + 1);
				}
				positions.set(i, pos);
			}
			int keep = text.length();
			for(int p : positions) {
				keep = Math.min(keep, p);
			}
			text.delete(0, keep);
			for(int i = 0; i < positions.size(); i++) {
				positions.set(i, positions.get(i) - keep);
			}
			return out;
		}

		/**
		 * Turns a pattern into a regular expression with one group per $name$: a number for a
		 * numerical output, the regex of a text output that has one, else a word that stops at the
		 * plain character after it.
		 */
		private static String toRegex(String format, ParameterSpace outputs, List<String> names) {
			List<String> tokens = new ArrayList<String>();
			for(int i = 0; i < format.length(); i++) {
				char c = format.charAt(i);
				if(c == '`' && i + 1 < format.length()) {
					tokens.add("L" + format.charAt(++i));
				} else if(c == '$') {
					int end = format.indexOf('$', i + 1);
					if(end < 0) throw new IllegalArgumentException("Unclosed $ in " + format);
					tokens.add("V" + format.substring(i + 1, end));
					i = end;
				} else if(c == '[' || c == ']') {
					tokens.add(String.valueOf(c));
				} else if(Character.isWhitespace(c)) {
					if(tokens.isEmpty() || !tokens.get(tokens.size() - 1).equals(" ")) tokens.add(" ");
				} else {
					tokens.add("L" + c);
				}
			}
			StringBuilder re = new StringBuilder();
			for(int i = 0; i < tokens.size(); i++) {
				String t = tokens.get(i);
				if(t.equals("[")) {
					re.append("(?:");
				} else if(t.equals("]")) {
					re.append(")?");
				} else if(t.equals(" ")) {
					boolean last = i + 1 == tokens.size() || tokens.get(i + 1).equals("[");
					re.append(last ? "\\s*" : "\\s+");
				} else if(t.charAt(0) == 'L') {
					re.append(Pattern.quote(t.substring(1)));
				} else {
					String name = t.substring(1);
					names.add(name);
					Domain d = outputs.get(outputs.resolve(name));
					if(d instanceof NumericalDomain) {
						re.append(NUM);
					} else if(d instanceof StringDomain && ((StringDomain) d).getRegex() != null) {
						re.append("(").append(((StringDomain) d).getRegex()).append(")");
					} else {
						String stop = "";
						for(int j = i + 1; j < tokens.size() && stop.isEmpty(); j++) {
							if(tokens.get(j).equals(" ")) break;
							if(tokens.get(j).charAt(0) == 'L') stop = tokens.get(j).substring(1);
						}
						re.append("([^\\s").append(stop.isEmpty() || Character.isLetterOrDigit(stop.charAt(0)) ? stop : "\\" + stop).append("]+)");
					}
				}
			}
			return re.toString();
		}
	}
}
