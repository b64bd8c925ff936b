package com.zallevia.universalserver.util;

//=========================================================
/** A growable array addressed by number. An empty slot, or one past the end, holds null.
 */

public class ObjectArray {
	private Object[] objects = new Object[16];

	//=========================================================
	public void setObjectAt(int index, Object object) {
		if (index >= objects.length) {
			Object[] larger = new Object[Math.max(index + 1, objects.length * 2)];
			System.arraycopy(objects, 0, larger, 0, objects.length);
			objects = larger;
			}
		objects[index] = object;
		} // setObjectAt()

	//=========================================================
	public Object getObject(int index) {
		if (index < 0 || index >= objects.length) return null;
		return objects[index];
		} // getObject()

	//=========================================================
	public void destroyObject(int index) {
		if (index >= 0 && index < objects.length) objects[index] = null;
		} // destroyObject()

	//=========================================================
	/** the highest slot holding an object, -1 when none
	 */
	public int highestIndex() {
		for (int i = objects.length - 1; i >= 0; i--) {
			if (objects[i] != null) return i;
			}
		return -1;
		} // highestIndex()
	} // class ObjectArray
