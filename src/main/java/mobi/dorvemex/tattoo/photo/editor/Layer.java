package mobi.dorvemex.tattoo.photo.editor;

/**
 * One layers-list entry. thumbPath is the sticker's asset path. Only isLocked changes after
 * construction.
 */
public final class Layer {
	public final String name;
	public final String thumbPath;
	public final int elementId;
	public boolean isLocked = false;

	public Layer(int elementId, String name, String path) {
		this.elementId = elementId;
		this.name = name;
		this.thumbPath = path;
	}
}
