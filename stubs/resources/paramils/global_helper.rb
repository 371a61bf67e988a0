# Stand-in for the external configurator program that 007_paramils's ExternalParamILSImplementation
# drives (README, "Stand-ins under stubs/"); written for this project, not that program's code.
# This part reads the command line and the scenario file the plug-in writes.

# "-name value" pairs, as in -numRun 3 -scenariofile scenario.txt, by name without the dash.
def parse_options(argv)
  raise "Options come in -name value pairs: #{argv.join(' ')}" if argv.size.odd?
  argv.each_slice(2).map { |name, value| [name.sub(/\A-/, ''), value] }.to_h
end

# "key = value" lines.
def read_scenario(file)
  File.readlines(file).map(&:strip).reject(&:empty?).map { |line| line.split(/\s*=\s*/, 2) }.to_h
end

# "<seed> <instance>" lines, as [seed, instance] pairs in file order.
def read_instance_seeds(file)
  File.readlines(file).map(&:split).reject(&:empty?).map { |seed, instance| [seed, instance] }
end
