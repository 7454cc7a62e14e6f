/** Item of the convert type choice box: the label it shows and the conversion type */
public class EssexChoiceBoxItem {
	public String label;
	public int type;

	public EssexChoiceBoxItem(String label, int type) {
		this.label = label;
		this.type = type;
	}

	/**
	 * The choice box shows toString, so only the label appears.
	 */
	@Override
	public String toString() {
		return label;
	}
}
