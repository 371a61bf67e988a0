# Stand-in for the external configurator program that 007_paramils's ExternalParamILSImplementation
# drives (README, "Stand-ins under stubs/"); written for this project, not that program's code.
# It takes the same command line,
#   ruby param_ils_2_3_run.rb -numRun <seed> -scenariofile <file> -maxEvals <runs> -N <runs per
#        setting> -validN 0 -pruning <0|1> [-stopOnTie <true|false>]
# reads the scenario, parameter and instance files the plug-in writes, and runs an iterated local
# search: from the default setting it moves to better settings that differ in one parameter,
# perturbs the best one found by three such changes (or restarts at random) and searches again.
# Settings are compared on their first k instance-seed pairs by the scenario's run_obj and
# overall_obj, k starting at one and doubling up to N after each local search, when the incumbent
# is reported again on its k runs; with -pruning 1 a setting is dropped once its first runs of a
# runtime objective cost more than all runs of the setting it is compared with; with -stopOnTie
# false a new local optimum that ties the last one is moved to. It stops when maxEvals target
# runs or tunerTimeout seconds of target and own CPU time are used, when the lab runs no more
# targets, or when a hundred searches in a row need no new run. Each better setting found is printed as
#   New Incumbent: <tuner time>, <cost> [<runs>, <cutoff time>]. With state a=v, b=w
require_relative 'global_helper'
require_relative 'param_reader'
require_relative 'algo_specifics'
require_relative 'stats_ils'

$stdout.sync = true

class BudgetExhausted < StandardError; end

class LocalSearch
  def initialize(opts, scenario)
    @space = ParamSpace.new(scenario.fetch('paramfile'))
    @pairs = read_instance_seeds(scenario.fetch('instance_seed_file'))
    n = opts.fetch('N', '0').to_i
    @n = n > 0 ? [n, @pairs.size].min : @pairs.size
    @k = [1, @n].min
    @max_evals = opts.fetch('maxEvals').to_i
    @timeout = scenario.fetch('tunerTimeout', 'Infinity').to_f
    @cutoff = scenario.fetch('cutoff_time').to_f
    @algo = scenario.fetch('algo')
    @run_obj = scenario.fetch('run_obj', 'runtime')
    @overall = scenario.fetch('overall_obj', 'mean')
    @pruning = opts['pruning'] == '1'
    @stop_on_tie = opts.fetch('stopOnTie', 'true') == 'true'
    @rng = Random.new(opts.fetch('numRun').to_i)
    @costs = {}
    @evals = 0
    @run_time = 0.0
  end

  def tuner_time
    @run_time + Process.clock_gettime(Process::CLOCK_PROCESS_CPUTIME_ID)
  end

  # The costs of the setting's runs on the first k pairs, doing the runs not done yet.
  def costs(setting, k)
    done = (@costs[@space.key(setting)] ||= [])
    while done.size < k
      raise BudgetExhausted if @evals >= @max_evals || tuner_time >= @timeout
      seed, instance = @pairs[done.size]
      result = run_target(@algo, instance, seed, @cutoff, setting.select { |name, _| @space.active?(setting, name) })
      @evals += 1
      @run_time += [result.runtime, @cutoff].min
      done << run_cost(result, @run_obj, @overall, @cutoff)
    end
    done.first(k)
  end

  def better?(a, b)
    theirs = costs(b, @k)
    if @pruning && @run_obj == 'runtime'
      (1..@k).each { |k| return false if costs(a, k).sum > theirs.sum }
    end
    aggregate(costs(a, @k), @overall) < aggregate(theirs, @overall)
  end

  def report(setting)
    c = costs(setting, @k)
    state = @space.names.map { |name| "#{name}=#{setting[name]}" }.join(', ')
    puts "New Incumbent: #{tuner_time}, #{aggregate(c, @overall)} [#{c.size}, #{@cutoff}]. With state #{state}"
  end

  # First improvement over the one-parameter changes, in random order, until none is better.
  def local_search(start)
    current = start
    loop do
      move = @space.neighbours(current).shuffle(random: @rng).find { |s| better?(s, current) }
      return current unless move
      current = move
      if better?(current, @incumbent)
        @incumbent = current
        report(current)
      end
    end
  end

  def perturb(setting)
    3.times.reduce(setting) { |s, _| @space.neighbours(s).sample(random: @rng) || s }
  end

  def run
    @incumbent = @space.default_setting
    report(@incumbent)
    current = local_search(@incumbent)
    idle = 0
    while idle < 100
      if @k < @n
        @k = [2 * @k, @n].min
        report(@incumbent)
      end
      evals = @evals
      found = local_search(@rng.rand < 0.01 ? @space.random_setting(@rng) : perturb(current))
      current = found if better?(found, current) || (!@stop_on_tie && !better?(current, found))
      idle = @evals == evals ? idle + 1 : 0
    end
  rescue BudgetExhausted, ExecutionFinished
    nil
  end
end

opts = parse_options(ARGV)
scenario = read_scenario(opts.fetch('scenariofile'))
Dir.chdir(scenario.fetch('execdir', '.'))
LocalSearch.new(opts, scenario).run
