# Stand-in for the planner that 009_ipc's LearnConfiguration and LearnLPGConfiguration tune (a
# binary reading a PDDL domain and problem), which can't be had here: a plain replacement written
# for this project (README, "Stand-ins under stubs/"). Called as
#   planner.py -o <domain file> -f <problem file> [-seed <n>] [-noise <0..1>] [-restarts <n>] [-lagrange <0|1>]
# it reads the domain's actions and the problem's objects and goal atoms, then walks towards the
# goals: each step reaches an open goal with a chance of 0.9 - |noise - 0.3| (0.05 more with
# lagrange 1), else it adds a useless action. It walks `restarts` times, keeps the shortest plan
# and prints its length as "plan steps <n>". Each step checks every action against every pair of
# objects, so the CPU used grows with the domain, the problem and the restarts.
import random
import re
import sys


def parse(path):
    """The file's s-expressions as nested lists of lower-case tokens."""
    stack = [[]]
    with open(path) as f:
        text = re.sub(r";[^\n]*", "", f.read().lower())
    for token in re.findall(r"[()]|[^\s()]+", text):
        if token == "(":
            stack.append([])
        elif token == ")":
            done = stack.pop()
            stack[-1].append(done)
        else:
            stack[-1].append(token)
    return stack[0]


def sections(tree, name):
    """Every list in the tree headed by name."""
    found = []
    for e in tree:
        if isinstance(e, list):
            if e and e[0] == name:
                found.append(e)
            found += sections(e, name)
    return found


def atoms(e):
    """The atoms of a goal formula."""
    if not isinstance(e, list) or not e:
        return 0
    if e[0] in ("and", "or", "not"):
        return sum(atoms(x) for x in e[1:])
    return 1


args = dict(zip(sys.argv[1::2], sys.argv[2::2]))
try:
    actions = len(sections(parse(args["-o"]), ":action"))
    problem = parse(args["-f"])
except (KeyError, OSError) as e:
    sys.exit("usage: planner.py -o <domain file> -f <problem file> [-name value ...]: %s" % e)
objects = [o for s in sections(problem, ":objects") for i, o in enumerate(s) if i > 0 and "-" not in s[i - 1:i + 1]]
goals = sum(atoms(x) for s in sections(problem, ":goal") for x in s[1:])
noise = float(args.get("-noise", 0.5))
chance = 0.9 - abs(noise - 0.3) + (0.05 if args.get("-lagrange") == "1" else 0)
rng = random.Random(int(args.get("-seed", 1)))

best = None
for walk in range(max(1, int(args.get("-restarts", 1)))):
    plan, open_goals, checked = 0, goals, 0
    while open_goals > 0:
        plan += 1
        checked += sum(1 for a in range(actions) for x in objects for y in objects)
        if rng.random() < chance:
            open_goals -= 1
    best = plan if best is None else min(best, plan)
print("plan steps %d" % best)
