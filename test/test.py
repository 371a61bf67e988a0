# Target program of the analysis tests: "test.py <time> [<hitime>]" uses CPU for a time drawn
# uniformly from [time, hitime] (or for time, without hitime) and prints "foroutput <v> <t>": v the
# CPU seconds used, t the time drawn.
import random
import sys
import time

low = float(sys.argv[1])
high = float(sys.argv[2]) if len(sys.argv) > 2 else low
t = random.uniform(low, max(low, high))
while time.process_time() < t:
    pass
print("foroutput", time.process_time(), t)
