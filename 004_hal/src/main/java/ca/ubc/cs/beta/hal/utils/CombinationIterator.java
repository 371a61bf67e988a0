package ca.ubc.cs.beta.hal.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The cartesian product of lists: each combination takes one element of every list, in order,
 * the last list varying fastest. An empty list gives no combinations.
 */
public class CombinationIterator<T> implements Iterable<List<T>> {

	private final List<List<T>> lists = new ArrayList<List<T>>();

	public CombinationIterator(List<? extends List<T>> lists) {
		this.lists.addAll(lists);
	}

	@Override
	public Iterator<List<T>> iterator() {
		return new Iterator<List<T>>() {
			private final int[] index = new int[lists.size()];
			private boolean more = lists.stream().noneMatch(List::isEmpty);

			public boolean hasNext() {
				return more;
			}

			public List<T> next() {
				if(!more) throw new NoSuchElementException();
				List<T> out = new ArrayList<T>();
				for(int i = 0; i < index.length; i++) {
					out.add(lists.get(i).get(index[i]));
				}
				int i = index.length - 1;
				while(i >= 0 && ++index[i] == lists.get(i).size()) {
					index[i--] = 0;
				}
				more = i >= 0;
				return out;
			}
		};
	}
}
