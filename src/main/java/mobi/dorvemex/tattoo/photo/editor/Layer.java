package mobi.dorvemex.tattoo.photo.editor;

/**
 * One layers-list entry. thumbResId holds the path passed in, and only isLocked changes after
 * construction.
 */
public final class Layer {
	public final String name;
	public final String thumbResId;
	public final int elementId;
	public boolean isLocked = false;

	public Layer(int elementId, String name, String path) {
		this.elementId = elementId;
		this.name = name;
		this.thumbResId = path;
	}
}
