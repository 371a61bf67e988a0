# Stand-in for the external configurator program that 007_paramils's ExternalParamILSImplementation
# drives (README, "Stand-ins under stubs/"); written for this project, not that program's code.
# This part does one target run with the scenario's algo command, called as
#   <algo> <instance> <instance specifics> <cutoff time> <cutoff length> <seed> -name value ...
# from the scenario's execdir, and reads the line
#   Result for ParamILS: <SAT|TIMEOUT|CRASHED>, <runtime>, <runlength>, <quality>, <seed>
# the command prints.
require 'shellwords'

RunResult = Struct.new(:status, :runtime, :runlength, :quality, :seed)

# No run length cutoff is set by the scenario.
NO_CUTOFF_LENGTH = 2147483647

# Raised when the command says the lab will run no more targets.
class ExecutionFinished < StandardError; end

def run_target(algo, instance, seed, cutoff, setting)
  args = [instance, '0', cutoff, NO_CUTOFF_LENGTH, seed] + setting.flat_map { |name, value| ["-#{name}", value] }
  out = `#{algo} #{args.map { |a| Shellwords.escape(a.to_s) }.join(' ')}`
  raise ExecutionFinished if out.include?('Execution finished')
  m = out.match(/Result for ParamILS:\s*(\w+)\s*,\s*([^,\s]+)\s*,\s*([^,\s]+)\s*,\s*([^,\s]+)\s*,\s*(\S+)/)
  return RunResult.new('CRASHED', cutoff.to_f, 0, nil, seed) unless m
  RunResult.new(m[1], m[2].to_f, m[3].to_f, m[4].to_f, m[5])
end

# The cost of a run: for run_obj qual its quality, for runtime its time, where a run that did not
# end SAT costs the cutoff, or ten times the cutoff for overall_obj mean10.
CRASHED_QUALITY = 1e10

def run_cost(result, run_obj, overall_obj, cutoff)
  if run_obj == 'qual'
    return result.status == 'CRASHED' || result.quality.nil? ? CRASHED_QUALITY : result.quality
  end
  return [result.runtime, cutoff].min if result.status == 'SAT'
  overall_obj == 'mean10' ? 10 * cutoff : cutoff
end
