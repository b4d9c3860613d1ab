/* Stand-in for the framework's cell.core.talk.Primitive: a small working replacement, written from this project's calls. */
package cell.core.talk;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of {@link Stuff} values. Not synchronized: one thread builds it, then it is
 * read.
 */
public class Primitive {

	private final List<Stuff> stuffList;

	public Primitive() {
		this.stuffList = new ArrayList<Stuff>();
	}

	/**
	 * Appends the stuff after those already committed.
	 */
	public void commit(Stuff stuff) {
		this.stuffList.add(stuff);
	}

	public int numStuff() {
		return this.stuffList.size();
	}

	public Stuff getStuff(int index) {
		return this.stuffList.get(index);
	}
}
